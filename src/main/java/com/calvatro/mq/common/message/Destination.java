package com.calvatro.mq.common.message;

/**
 * A named destination. The assembled name names the exchange and prefixes the queues.
 */
public class Destination {

    private String name;

    public Destination(String name) {
        this.name = name;
    }

    public String getAssembleName() {
        return name;
    }
}
