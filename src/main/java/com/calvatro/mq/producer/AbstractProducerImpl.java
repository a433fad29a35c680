/*
 * Base for producers: keeps the destination and configuration given at construction in protected
 * fields that subclasses send with.
 */
package com.calvatro.mq.producer;

import com.calvatro.mq.common.message.Destination;

public abstract class AbstractProducerImpl implements Producer {

    protected Destination destination;

    protected ProducerConfig producerConfig;

    public AbstractProducerImpl(Destination destination, ProducerConfig producerConfig) {
        this.destination = destination;
        this.producerConfig = producerConfig;
    }
}
