/*
 * Publishing side: sendMessage sends one message, and close releases the producer.
 */
package com.calvatro.mq.producer;

import com.calvatro.mq.common.ProtocolType;

import java.util.Map;

public interface Producer {

    String sendMessage(Object content, Map<String, String> properties, String messageType, ProtocolType protocolType, Boolean isProducerAck);

    void close();
}
