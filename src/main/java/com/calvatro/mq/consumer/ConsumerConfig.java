/*
 * Pairs the acknowledgement mode with the message-type filter for Driver.createConsumer; both are
 * fixed at construction, with no setters.
 */
package com.calvatro.mq.consumer;

import com.calvatro.mq.common.consumer.ConsumerType;
import com.calvatro.mq.common.consumer.MessageFilter;

public class ConsumerConfig {

    private ConsumerType consumerType;

    private MessageFilter messageFilter;

    public ConsumerConfig(ConsumerType consumerType, MessageFilter messageFilter) {
        this.consumerType = consumerType;
        this.messageFilter = messageFilter;
    }

    public ConsumerType getConsumerType() {
        return consumerType;
    }

    public MessageFilter getMessageFilter() {
        return messageFilter;
    }
}
