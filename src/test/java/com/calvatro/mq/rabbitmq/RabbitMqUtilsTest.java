/*
 * Checks how RabbitMqUtils.getConnection reads and rejects the omq.rabbitmq.address system
 * property, restoring the earlier value after each test so later tests see it unchanged.
 */
package com.calvatro.mq.rabbitmq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;

import org.junit.After;
import org.junit.Test;

public class RabbitMqUtilsTest {

    private static final String ADDRESS = "omq.rabbitmq.address";

    /**
     * Captured at construction, which JUnit 4 does once per test, before the test changes the
     * property.
     */
    private final String savedAddress = System.getProperty(ADDRESS);

    @After
    public void restoreAddress() {
        if (savedAddress == null) {
            System.clearProperty(ADDRESS);
        } else {
            System.setProperty(ADDRESS, savedAddress);
        }
    }

    @Test
    public void connectionGoesToTheConfiguredAddress() {
        // Nothing listens on port 1, so a connection there fails where the shipped address works.
        System.setProperty(ADDRESS, "127.0.0.1:1");
        assertThrows(IOException.class, RabbitMqUtils::getConnection);
    }

    @Test
    public void malformedAddressesFailWithTheDriversMessage() {
        // Each case expects an IllegalArgumentException with exactly this message: empty, no port,
        // a lone comma, an empty first entry and a non-numeric port.
        assertAddressRejected("", "RabbitMQ address can't be empty");
        assertAddressRejected("127.0.0.1", "RabbitMQ address is not correct.");
        assertAddressRejected(",", "RabbitMQ address is not correct.");
        assertAddressRejected(",127.0.0.1:5672", "RabbitMQ address is not correct.");
        assertAddressRejected("127.0.0.1:abc", "RabbitMQ port is not correct.");
    }

    private static void assertAddressRejected(String address, String message) {
        System.setProperty(ADDRESS, address);
        // assertThrows returns the thrown exception, so its message can be compared.
        assertEquals(message, assertThrows(IllegalArgumentException.class, RabbitMqUtils::getConnection).getMessage());
    }
}
