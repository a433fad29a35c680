/*
 * Publishes messages to a durable RabbitMQ topic exchange named after the destination, using the
 * message type as routing key so that consumers' binding keys select them. The constructor opens a
 * dedicated connection and channel and declares the exchange, and sendMessage then reuses that
 * channel for every publish until close shuts the connection.
 */
package com.calvatro.mq.rabbitmq;

import com.calvatro.mq.common.ProtocolType;
import com.calvatro.mq.common.message.Destination;
import com.calvatro.mq.producer.AbstractProducerImpl;
import com.calvatro.mq.producer.ProducerConfig;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.MessageProperties;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RabbitMqProducerImpl extends AbstractProducerImpl {

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    private Channel channel;

    public RabbitMqProducerImpl(Destination destination, ProducerConfig producerConfig) {
        super(destination, producerConfig);
        try {
            Connection connection = RabbitMqUtils.getConnection();
            this.channel = connection.createChannel();
            channel.exchangeDeclare(destination.getAssembleName(), "topic", true);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String sendMessage(Object content, Map<String, String> properties, String messageType, ProtocolType protocolType, Boolean isProducerAck) {
        try {
            // A null message type becomes the empty routing key, which a # binding still matches;
            // MINIMAL_PERSISTENT_BASIC marks the message persistent, and the null return reports
            // no message id.
            channel.basicPublish(this.destination.getAssembleName(), messageType == null ? "" : messageType, MessageProperties.MINIMAL_PERSISTENT_BASIC, RabbitMqUtils.getMessageBody(content, properties, messageType, protocolType, producerConfig));
            return null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void close() {
        try {
            if (channel != null && channel.isOpen()) {
                channel.getConnection().close();
            }
        } catch (Exception e) {
            // Close errors are logged and not rethrown, unlike in the consumer's close.
            logger.error("Failed to close Rabbitmq.", e);
        }
    }


}
