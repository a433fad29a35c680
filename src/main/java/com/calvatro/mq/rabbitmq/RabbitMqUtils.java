/*
 * Holds the RabbitMQ connection setup and the message encoding that the consumer and producer
 * share. getConnection reads the broker addresses, virtual host and credentials from configuration
 * and opens a new connection on every call, so each client owns its own connection. getMessageBody
 * builds an MqMessage and serializes it to UTF-8 JSON, the form the consumer decodes.
 */
package com.calvatro.mq.rabbitmq;

import com.calvatro.mq.common.MqUtils;
import com.calvatro.mq.common.ProtocolType;
import com.calvatro.mq.common.inner.message.MqMessage;
import com.calvatro.mq.common.properties.OmqConfigUtil;
import com.calvatro.mq.common.protocol.json.JsonBinder;
import com.calvatro.mq.producer.ProducerConfig;
import com.rabbitmq.client.Address;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class RabbitMqUtils {

    private static final String RABBIT_MQ_ADDRESS = "omq.rabbitmq.address";
    private static final String RABBIT_MQ_VIRTUAL_HOST = "omq.rabbitmq.virtualHost";
    private static final String RABBIT_MQ_USERNAME = "omq.rabbitmq.username";
    private static final String RABBIT_MQ_PASSWORD = "omq.rabbitmq.password";
    public static final String ENCODING = "UTF-8";

    public static Connection getConnection() throws Exception{
        ConnectionFactory factory = new ConnectionFactory();
        List<Address> addressList = getAddressList();
        factory.setVirtualHost(OmqConfigUtil.getProperty(RABBIT_MQ_VIRTUAL_HOST, null));
        factory.setUsername(OmqConfigUtil.getProperty(RABBIT_MQ_USERNAME, null));
        factory.setPassword(OmqConfigUtil.getProperty(RABBIT_MQ_PASSWORD, null));
        return factory.newConnection(addressList);
    }

    /**
     * Parses a comma-separated host:port list, e.g. mq1:5672,mq2:5673 gives two addresses; each
     * entry must split into exactly two parts with a numeric port, or an IllegalArgumentException
     * is thrown.
     */
    private static List<Address> getAddressList() {
        String addressStr = OmqConfigUtil.getProperty(RABBIT_MQ_ADDRESS, null);
        if (StringUtils.isEmpty(addressStr)) {
            throw new IllegalArgumentException("RabbitMQ address can't be empty");
        }
        String[] addressList = addressStr.split(",");
        // split drops trailing empty strings, so a value made only of commas, such as ",,", yields
        // no entries and ends here, while "a:1," passes as one entry.
        if (addressList.length == 0) {
            throw new IllegalArgumentException("RabbitMQ address is not correct.");
        }

        List<Address> result = new ArrayList<>();
        for (String address : addressList) {
            // An empty entry in the middle, as in a:1,,b:2, is rejected here.
            if (StringUtils.isEmpty(address)) {
                throw new IllegalArgumentException("RabbitMQ address is not correct.");
            }
            String[] parts = address.split(":");
            // Examples: mq1 or mq1:5672:x fails this check.
            if (parts.length != 2) {
                throw new IllegalArgumentException("RabbitMQ address is not correct.");
            }

            int port;
            try {
                port = Integer.parseInt(parts[1]);
            } catch (Exception e) {
                throw new IllegalArgumentException("RabbitMQ port is not correct.");
            }
            result.add(new Address(parts[0], port));
        }
        return result;
    }

    public static byte[] getMessageBody(Object content, Map<String, String> properties, String messageType, ProtocolType protocolType, ProducerConfig producerConfig) throws UnsupportedEncodingException {
        MqMessage mqMessage = MqUtils.generateMqMessage(content, properties, messageType, protocolType, producerConfig);
        JsonBinder jsonBinder = JsonBinder.getNonEmptyBinder();
        // Encodes with ENCODING, the same charset getMqMessage decodes with.
        return jsonBinder.toJson(mqMessage).getBytes(ENCODING);
    }

}
