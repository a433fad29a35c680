/*
 * Lifecycle of one subscription: set the listener, start, then close or restart; it also reports
 * the broker address and destination.
 */
package com.calvatro.mq.consumer;

import com.calvatro.mq.common.message.Destination;

import java.net.InetSocketAddress;

public interface Consumer {

    void start();

    /**
     * Must be called before start.
     */
    void setListener(MessageListener messagelistener);

    void close();

    String getRemoteAddress();

    InetSocketAddress getConsumerAddress();

    void restart();

    Destination getDest();
}
