/*
 * Integration tests that run the RabbitMQ driver against a live broker, the one
 * RabbitMqUtils.getConnection reaches. Each test makes a destination with a random name and builds
 * consumers and producers through helpers. The helpers record those clients together with the
 * exchange names and the queue names the driver is expected to use. Tests then wait on the shared
 * received queue or on raw channel reads. After each test, cleanUp closes the clients and deletes
 * what was recorded. The await helper polls for up to WAIT_MILLIS, while QUIET_MILLIS bounds the
 * waits that show nothing more arrives.
 */
package com.calvatro.mq;

import static com.calvatro.mq.common.consumer.ConsumerType.AUTO_ACKNOWLEDGE;
import static com.calvatro.mq.common.consumer.ConsumerType.CLIENT_ACKNOWLEDGE;
import static com.calvatro.mq.common.consumer.MessageFilter.FilterType.AllMatch;
import static com.calvatro.mq.common.consumer.MessageFilter.FilterType.InSet;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;

import com.calvatro.mq.common.ProtocolType;
import com.calvatro.mq.common.consumer.ConsumerType;
import com.calvatro.mq.common.consumer.MessageFilter;
import com.calvatro.mq.common.inner.message.MqMessage;
import com.calvatro.mq.common.message.Destination;
import com.calvatro.mq.common.properties.OmqConfigUtil;
import com.calvatro.mq.common.protocol.json.JsonBinder;
import com.calvatro.mq.consumer.BackoutMessageException;
import com.calvatro.mq.consumer.Consumer;
import com.calvatro.mq.consumer.ConsumerConfig;
import com.calvatro.mq.consumer.MessageListener;
import com.calvatro.mq.consumer.NeedResendException;
import com.calvatro.mq.producer.Producer;
import com.calvatro.mq.producer.ProducerConfig;
import com.calvatro.mq.rabbitmq.RabbitMqUtils;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.GetResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

/**
 * The driver's jobs against the broker of omq.properties; cleanUp deletes what each test declared.
 */
public class RabbitMqDriverTest {

    /**
     * Upper bound for each await, so a missing message fails the test with the nothing-within
     * message instead of hanging.
     */
    private static final long WAIT_MILLIS = 10000;

    /**
     * How long a test waits to show that no further message arrives; a late redelivery after this
     * window goes unseen.
     */
    private static final long QUIET_MILLIS = 1000;

    /**
     * No type set, so consumers built with it take every message.
     */
    private static final MessageFilter ALL = new MessageFilter(AllMatch, null);

    private final Driver driver = new RabbitMqDriver();

    /**
     * Exchange names recorded by destination(), deleted in cleanUp.
     */
    private final List<String> exchanges = new ArrayList<>();

    /**
     * Queue names recorded by consumer(), built from the destination, the id and the sorted types.
     */
    private final List<String> queues = new ArrayList<>();

    private final List<Consumer> consumers = new ArrayList<>();

    private final List<Producer> producers = new ArrayList<>();

    /**
     * Filled by listeners on the client's delivery threads and drained by the test thread; the
     * blocking queue hands messages across without further locking.
     */
    private final BlockingQueue<MqMessage> received = new LinkedBlockingQueue<>();

    @After
    public void cleanUp() throws Exception {
        // Clients are closed first, so no consumer is still attached to a queue that is being
        // deleted.
        consumers.forEach(Consumer::close);
        producers.forEach(Producer::close);
        try (Connection connection = RabbitMqUtils.getConnection()) {
            Channel channel = connection.createChannel();
            // Queues are removed before the exchanges; deleting a queue also drops its bindings.
            for (String queue : queues) {
                channel.queueDelete(queue);
            }
            for (String exchange : exchanges) {
                channel.exchangeDelete(exchange);
            }
        }
    }

    @Test
    public void producerPublishesPersistentJsonRoutedByMessageType() throws Exception {
        Destination dest = destination("publish");
        Producer producer = producer(dest);
        try (Connection connection = RabbitMqUtils.getConnection()) {
            Channel channel = connection.createChannel();
            // A server-named queue observes the raw publishes; the test relies on the "#" binding
            // matching both routing keys sent below.
            String queue = channel.queueDeclare().getQueue();
            channel.queueBind(queue, dest.getAssembleName(), "#");

            // With producer ack off, sendMessage is expected to return null.
            assertNull(producer.sendMessage("paid", null, "paid", ProtocolType.JSON, false));
            producer.sendMessage("untyped", null, null, ProtocolType.JSON, false);

            // basicGet returns null until a message is queued, so await retries it; autoAck true
            // removes the message at once.
            GetResponse paid = await(() -> channel.basicGet(queue, true));
            assertEquals("paid", paid.getEnvelope().getRoutingKey());
            // Delivery mode 2 is the AMQP persistent mode.
            assertEquals(Integer.valueOf(2), paid.getProps().getDeliveryMode());
            // A null message type is expected to go out with the empty routing key.
            assertEquals("", await(() -> channel.basicGet(queue, true)).getEnvelope().getRoutingKey());
        }
    }

    @Test
    public void allMatchConsumerReceivesEveryMessageAndNamesTheBroker() throws Exception {
        Destination dest = destination("all");
        // With the all filter, both the typed and the untyped message below must reach this
        // consumer.
        Consumer consumer = consumer(dest, "c1", AUTO_ACKNOWLEDGE, ALL, received::add);
        Producer producer = producer(dest);
        producer.sendMessage(Arrays.asList(1, 2), Collections.singletonMap("shop", "north"), "paid", ProtocolType.JSON, false);
        producer.sendMessage("untyped", null, null, ProtocolType.JSON, false);

        MqMessage paid = await(received::poll);
        assertEquals("paid", paid.getMessageType());
        // The content is JSON text, so [1,2] reads back through the binder as a List of Integers
        // equal to the sent list.
        assertEquals(Arrays.asList(1, 2), JsonBinder.getNonEmptyBinder().fromJson(paid.getContent(), List.class));
        assertEquals(Collections.singletonMap("shop", "north"), paid.getProperties());
        // One consumer on one queue gets messages in send order, so the second poll is the untyped
        // one.
        assertNull(await(received::poll).getMessageType());

        assertSame(dest, consumer.getDest());
        String address = OmqConfigUtil.getProperty("omq.rabbitmq.address", null);
        assertEquals(address, consumer.getRemoteAddress());
        assertEquals(address, consumer.getConsumerAddress().getAddress().getHostAddress() + ":" + consumer.getConsumerAddress().getPort());
    }

    @Test
    public void inSetConsumersShareOneQueueAndReceiveOnlyTheirTypes() throws Exception {
        Destination dest = destination("inset");
        // The types are sorted into the queue name, so this set maps to the name ending in paid,
        // then sent, whatever its iteration order.
        MessageFilter paidAndSent = new MessageFilter(InSet, new HashSet<>(Arrays.asList("sent", "paid")));
        consumer(dest, "c1", AUTO_ACKNOWLEDGE, paidAndSent, received::add);
        // The same id and filter are expected to share one queue, so each matching message goes to
        // just one of the two consumers.
        consumer(dest, "c1", AUTO_ACKNOWLEDGE, paidAndSent, received::add);
        BlockingQueue<MqMessage> everything = new LinkedBlockingQueue<>();
        // An empty InSet set is expected to act like no filter: a queue named by id alone that
        // takes every type.
        consumer(dest, "c2", AUTO_ACKNOWLEDGE, new MessageFilter(InSet, Collections.emptySet()), everything::add);
        Producer producer = producer(dest);
        // lost matches no type of the c1 filter, so only paid and sent should reach received.
        List<String> types = Arrays.asList("lost", "paid", "sent");
        for (String type : types) {
            producer.sendMessage(type, null, type, ProtocolType.JSON, false);
        }

        // Two messages in total are expected from the shared queue; a set ignores which consumer
        // got each one and in what order.
        Set<String> chosen = new HashSet<>(Arrays.asList(await(received::poll).getMessageType(), await(received::poll).getMessageType()));
        assertEquals(new HashSet<>(Arrays.asList("paid", "sent")), chosen);
        for (String type : types) {
            assertEquals(type, await(everything::poll).getMessageType());
        }
        // Nothing more within QUIET_MILLIS shows that neither paid nor sent came twice and that
        // lost was filtered out.
        assertNull(received.poll(QUIET_MILLIS, MILLISECONDS));
        try (Connection connection = RabbitMqUtils.getConnection()) {
            Channel channel = connection.createChannel();
            // Both c1 consumers are expected on one queue named by destination, id and sorted
            // types joined by tabs.
            assertEquals(2, channel.queueDeclarePassive(dest.getAssembleName() + "\tc1\tpaid\tsent").getConsumerCount());
            assertEquals(1, channel.queueDeclarePassive(dest.getAssembleName() + "\tc2").getConsumerCount());
        }
    }

    @Test
    public void clientAcknowledgeRequeuesOnResendExceptionsAndAcksOtherwise() throws Exception {
        Destination dest = destination("client-ack");
        AtomicInteger deliveries = new AtomicInteger();
        // Throws on the first two deliveries and returns normally from the third on, so later
        // messages are acked.
        Consumer consumer = consumer(dest, "c1", CLIENT_ACKNOWLEDGE, ALL, message -> {
            received.add(message);
            int delivery = deliveries.incrementAndGet();
            if (delivery == 1) {
                throw new NeedResendException();
            } else if (delivery == 2) {
                throw new BackoutMessageException();
            }
        });
        Producer producer = producer(dest);
        producer.sendMessage("once", null, "paid", ProtocolType.JSON, false);
        // One send, three deliveries: NeedResendException and then BackoutMessageException each
        // requeue the message, and the third run acks it.
        for (int i = 0; i < 3; i++) {
            assertEquals("\"once\"", await(received::poll).getContent());
        }
        // Deliveries of a channel run in turn, so once the marker arrives "once" has been acked.
        producer.sendMessage("marker", null, "paid", ProtocolType.JSON, false);
        assertEquals("\"marker\"", await(received::poll).getContent());

        // The loop lets the marker come back but fails if once is redelivered, which would mean
        // its third delivery was never acked.
        consumer.restart();
        MqMessage again;
        while ((again = received.poll(QUIET_MILLIS, MILLISECONDS)) != null) {
            assertEquals("\"marker\"", again.getContent());
        }
    }

    @Test
    public void autoAcknowledgeDropsAMessageWhoseListenerThrows() throws Exception {
        Destination dest = destination("auto-ack");
        Consumer consumer = consumer(dest, "c1", AUTO_ACKNOWLEDGE, ALL, message -> {
            received.add(message);
            // Every delivery throws, yet under AUTO_ACKNOWLEDGE the broker already counts the
            // message as acknowledged.
            throw new NeedResendException();
        });
        producer(dest).sendMessage("once", null, "paid", ProtocolType.JSON, false);
        await(received::poll);

        consumer.restart();
        // Nothing redelivered after the restart shows the throw did not requeue the message.
        assertNull(received.poll(QUIET_MILLIS, MILLISECONDS));
    }

    @Test
    public void consumerGetsWhatWasSentWhileClosedAndCloseReleasesEveryConnection() throws Exception {
        // Counted before any client here connects, so the final await can check that every
        // connection opened by this test is gone.
        long connectionsBefore = connectionThreads();
        Destination dest = destination("restart");
        CountDownLatch restarted = new CountDownLatch(1);
        // The slow message blocks its listener until the latch is released, keeping one delivery
        // in flight across the restart.
        Consumer consumer = consumer(dest, "c1", CLIENT_ACKNOWLEDGE, ALL, message -> {
            received.add(message);
            try {
                if ("\"slow\"".equals(message.getContent())) {
                    restarted.await(WAIT_MILLIS, MILLISECONDS);
                }
            } catch (InterruptedException e) {
                // onMessage declares no checked exceptions, so the interrupt is rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
        });
        Producer producer = producer(dest);
        // Closing before the send shows the queue keeps the message while nothing consumes it, and
        // start must reattach to that queue.
        consumer.close();
        producer.sendMessage("while closed", null, "paid", ProtocolType.JSON, false);
        consumer.start();
        assertEquals("\"while closed\"", await(received::poll).getContent());

        // A delivery still in its listener during restart must not be acked on the new channel.
        producer.sendMessage("slow", null, "paid", ProtocolType.JSON, false);
        assertEquals("\"slow\"", await(received::poll).getContent());
        // Restarting while slow is blocked, then releasing the latch, lets the old delivery
        // finish; slow is expected a second time because it was never acked.
        consumer.restart();
        restarted.countDown();
        assertEquals("\"slow\"", await(received::poll).getContent());
        producer.sendMessage("after restart", null, "paid", ProtocolType.JSON, false);
        assertEquals("\"after restart\"", await(received::poll).getContent());

        // A second restart followed by close must leave no connection from either restart open.
        consumer.restart();
        consumer.close();
        producer.close();
        // Any RuntimeException counts as the expected failure of a send after close.
        assertThrows(RuntimeException.class, () -> producer.sendMessage("closed", null, "paid", ProtocolType.JSON, false));
        // The client runs one thread for each open connection.
        await(() -> connectionThreads() == connectionsBefore ? true : null);
    }

    private Destination destination(String job) {
        // A random suffix keeps names unique per run, so leftovers of an earlier run cannot clash.
        String name = "test-" + job + "-" + UUID.randomUUID();
        exchanges.add(name);
        return new Destination(name);
    }

    private Consumer consumer(Destination dest, String consumerId, ConsumerType type, MessageFilter filter, MessageListener listener) {
        // TreeSet sorts the types for the expected queue name; an AllMatch filter has a null set
        // and an empty set gives no suffix.
        Set<String> types = filter.getParam() == null ? Collections.emptySet() : new TreeSet<>(filter.getParam());
        // For example, id c1 with types sent and paid gives the destination name, c1, paid and
        // sent joined by tabs.
        queues.add(dest.getAssembleName() + "\t" + consumerId + (types.isEmpty() ? "" : "\t" + String.join("\t", types)));
        Consumer consumer = driver.createConsumer(dest, consumerId, new ConsumerConfig(type, filter));
        // Set before start, as Consumer requires.
        consumer.setListener(listener);
        consumer.start();
        // Recorded only after start, so a consumer whose start throws is not closed in cleanUp,
        // though its queue name is already recorded.
        consumers.add(consumer);
        return consumer;
    }

    private Producer producer(Destination dest) {
        Producer producer = driver.createProducer(dest, new ProducerConfig());
        producers.add(producer);
        return producer;
    }

    /** Polls until the call gives a value, for WAIT_MILLIS at most. */
    private static <T> T await(Callable<T> call) throws Exception {
        // The deadline is checked only after a null result, so the call always runs at least once.
        long deadline = System.currentTimeMillis() + WAIT_MILLIS;
        T value;
        // Sleeps 50 ms between tries; a value found on the last try is still returned.
        while ((value = call.call()) == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertNotNull("nothing within " + WAIT_MILLIS + " ms", value);
        return value;
    }

    private static long connectionThreads() {
        // Counts threads by the name prefix the client gives its connection threads.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("AMQP Connection")).count();
    }
}
