/*
 * Implements the Driver factory for RabbitMQ by handing each request to the RabbitMQ consumer or
 * producer class, passing the arguments through unchanged.
 */
package com.calvatro.mq;

import com.calvatro.mq.common.message.Destination;
import com.calvatro.mq.consumer.Consumer;
import com.calvatro.mq.consumer.ConsumerConfig;
import com.calvatro.mq.producer.Producer;
import com.calvatro.mq.producer.ProducerConfig;
import com.calvatro.mq.rabbitmq.RabbitMqConsumerImpl;
import com.calvatro.mq.rabbitmq.RabbitMqProducerImpl;

public class RabbitMqDriver implements Driver {

    @Override
    public Consumer createConsumer(Destination dest, String consumerId, ConsumerConfig config) {
        // The consumer constructor takes the config before the consumer id, so the argument order
        // differs from this method's.
        return new RabbitMqConsumerImpl(dest, config, consumerId);
    }

    @Override
    public Producer createProducer(Destination destination, ProducerConfig config) {
        return new RabbitMqProducerImpl(destination, config);
    }

}
