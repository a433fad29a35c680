/*
 * Subscribes a consumer to a durable RabbitMQ topic exchange and feeds each delivered JSON message
 * to a listener. setListener has to run before start, because start hands the callback built there
 * to basicConsume. start opens a fresh connection, declares the exchange and a durable queue whose
 * name comes from the destination, the consumer id and the filter keys, binds the queue once per
 * key, then begins consuming. In client-acknowledge mode the callback acks or requeues each
 * delivery after the listener returns, and restart closes the connection and runs start again,
 * replacing the shared channel field.
 */
package com.calvatro.mq.rabbitmq;

import com.calvatro.mq.common.consumer.ConsumerType;
import com.calvatro.mq.common.consumer.MessageFilter;
import com.calvatro.mq.common.inner.message.MqMessage;
import com.calvatro.mq.common.message.Destination;
import com.calvatro.mq.common.protocol.json.JsonBinder;
import com.calvatro.mq.consumer.BackoutMessageException;
import com.calvatro.mq.consumer.Consumer;
import com.calvatro.mq.consumer.ConsumerConfig;
import com.calvatro.mq.consumer.MessageListener;
import com.calvatro.mq.consumer.NeedResendException;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.DeliverCallback;
import com.rabbitmq.client.Delivery;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RabbitMqConsumerImpl implements Consumer {

    private final static Logger LOG = LoggerFactory.getLogger(RabbitMqConsumerImpl.class);

    private static final String ALL_MATCH_EXPRESSION = "#";

    private static final String CONSUMER_ID_DELIMETER = "\t";

    private Channel channel;

    private Destination dest;

    private DeliverCallback deliverCallback;

    private ConsumerConfig config;

    private String consumerId;

    private String queueName;

    public RabbitMqConsumerImpl(Destination dest, ConsumerConfig config, String consumerId) {
        this.dest = dest;
        this.config = config;
        this.consumerId = consumerId;
    }


    /**
     * Reverses RabbitMqUtils.getMessageBody by decoding the body as UTF-8 and binding the JSON to
     * MqMessage; any failure is rethrown unchecked, and the delivery callback then catches and
     * logs it.
     */
    public static MqMessage getMqMessage(Delivery delivery) {
        try {
            String message = new String(delivery.getBody(), RabbitMqUtils.ENCODING);
            JsonBinder jsonBinder = JsonBinder.getNonEmptyBinder();
            return jsonBinder.fromJson(message, MqMessage.class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    public void start() {
        try {
            Connection connection = RabbitMqUtils.getConnection();
            channel = connection.createChannel();
            // Declares the same durable topic exchange as the producer with the same arguments, so
            // either side may start first.
            channel.exchangeDeclare(dest.getAssembleName(), "topic", true);
            String[] subExpression = getSubscribeExpression(config);
            // The queue is durable, non-exclusive and not auto-deleted, and its name is stable for
            // a given destination, id and filter, so a restart reattaches to the same queue.
            queueName = channel.queueDeclare(getRealConsumerId(dest, subExpression), true, false, false, null).getQueue();
            for (String bindingKey : subExpression) {
                channel.queueBind(queueName, dest.getAssembleName(), bindingKey);
            }
            // Only CLIENT_ACKNOWLEDGE turns auto-ack off; with every other type the broker treats
            // a message as acknowledged once it is delivered.
            boolean autoAck = !config.getConsumerType().equals(ConsumerType.CLIENT_ACKNOWLEDGE);
            channel.basicConsume(queueName, autoAck, deliverCallback,  consumerTag -> {});
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /***
     * 生成实际的consumerId,为了同一个消费者能消费不同类型的消息
     * @param dest
     * @param subExpression
     * @return
     */
    private String getRealConsumerId(Destination dest, String[] subExpression) {
        // Example: destination orders, consumer id svc and keys {b, a} give orders\tsvc\ta\tb,
        // while a sole # or no keys gives orders\tsvc; the TreeSet sorts the keys and drops
        // duplicates, so one filter set always yields one queue name.
        String result = dest.getAssembleName() + CONSUMER_ID_DELIMETER + this.consumerId;
        boolean isDefaultFilter = ArrayUtils.isEmpty(subExpression) || (subExpression.length == 1 && ALL_MATCH_EXPRESSION.equals(subExpression[0]));
        if (!isDefaultFilter) {
            TreeSet<String> treeSet = new TreeSet<>(Arrays.asList(subExpression));
            result += CONSUMER_ID_DELIMETER + StringUtils.join(treeSet, CONSUMER_ID_DELIMETER);
        }
        return result;
    }

    /**
     * Turns the message filter into binding keys matched against the routing key, which the
     * producer sets from the message type: AllMatch gives #, which matches every routing key, the
     * empty one included.
     */
    private String[] getSubscribeExpression(ConsumerConfig config) {
        MessageFilter messageFilter = config.getMessageFilter();
        MessageFilter.FilterType filterType = messageFilter.getType();
        String[] subExpression;
        switch (filterType) {
        case AllMatch:
            subExpression = new String[] { ALL_MATCH_EXPRESSION };
            break;
        case InSet:
            Set<String> params = messageFilter.getParam();
            subExpression = params.toArray(new String[params.size()]);
            break;
        default:
            throw new RuntimeException("不支持的消息过滤类型:" + filterType);
        }
        // An empty InSet falls back to #, so an empty filter subscribes to everything rather than
        // nothing.
        if (ArrayUtils.isEmpty(subExpression)) {
            subExpression = new String[] { ALL_MATCH_EXPRESSION };
        }
        return subExpression;
    }

    public void setListener(MessageListener messagelistener) {
            // The callback reads config and the channel field when a message arrives, not when the
            // callback is built.
            this.deliverCallback = (consumerTag, delivery) -> {
            // A delivery tag is valid only on the channel that delivered it, and restart replaces
            // the channel.
            Channel deliveryChannel = channel;
            try {
                MqMessage mqMessage = getMqMessage(delivery);
                if (LOG.isDebugEnabled()) {
                    LOG.debug("receive rabbitmq message:" + mqMessage);
                }
                boolean needResend = false;
                // Both exception types mark the message for redelivery; any other exception from
                // the listener reaches the outer catch and is logged, and no ack or reject is sent
                // for it.
                try {
                    messagelistener.onMessage(mqMessage);
                } catch (BackoutMessageException e) {
                    needResend = true;
                } catch (NeedResendException e) {
                    needResend = true;
                }
                if (LOG.isDebugEnabled()) {
                    LOG.debug("consumed rabbitmq message, needResend:" + needResend);
                }
                if (ObjectUtils.equals(config.getConsumerType(), ConsumerType.CLIENT_ACKNOWLEDGE)) {
                    if (needResend) {
                        // With requeue set to true the broker puts the message back on the queue
                        // for redelivery.
                        deliveryChannel.basicReject(delivery.getEnvelope().getDeliveryTag(), true);
                    } else {
                        // multiple=false acknowledges only this one delivery tag.
                        deliveryChannel.basicAck(delivery.getEnvelope().getDeliveryTag(), false);
                    }
                }
            } catch (Throwable e) {
                // Errors are logged rather than rethrown, so no failure escapes the callback into
                // the client library.
                LOG.error("RabbitMQ consumer exception.", e);
            }
        };
    }

    @Override
    public void close() {
        try {
            // Closing the connection also closes its channels, and because each start opened its
            // own connection, this releases everything start created.
            if (channel.isOpen()) {
                channel.getConnection().close();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getRemoteAddress() {
        return channel.getConnection().getAddress().getHostAddress() + ":" + channel.getConnection().getPort();
    }

    @Override
    public InetSocketAddress getConsumerAddress() {
        InetAddress address = channel.getConnection().getAddress();
        return new InetSocketAddress(address, channel.getConnection().getPort());
    }

    @Override
    public void restart() {
        // start opens a new connection and channel and redeclares the same queue, and messages
        // waiting in that durable queue are then delivered on the new channel.
        this.close();
        this.start();
    }

    @Override
    public Destination getDest() {
        return dest;
    }
}
