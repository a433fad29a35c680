/*
 * Command-line demo that subscribes to a destination and then publishes to it through one driver.
 * The third argument picks the filter: "#" takes all types, anything else is split on commas into
 * an InSet filter. Each later argument is sent with its argument index as the position property.
 * The program waits one second before closing the producer and the consumer, so messages not yet
 * delivered by then go unprinted.
 */
package com.calvatro.mq.example;

import com.calvatro.mq.Driver;
import com.calvatro.mq.RabbitMqDriver;
import com.calvatro.mq.common.ProtocolType;
import com.calvatro.mq.common.consumer.ConsumerType;
import com.calvatro.mq.common.consumer.MessageFilter;
import com.calvatro.mq.common.message.Destination;
import com.calvatro.mq.common.protocol.json.JsonBinder;
import com.calvatro.mq.consumer.Consumer;
import com.calvatro.mq.consumer.ConsumerConfig;
import com.calvatro.mq.producer.Producer;
import com.calvatro.mq.producer.ProducerConfig;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

/**
 * Usage: RabbitMqExample destination consumerId types type=text... where types is a comma-separated
 * list of the message types to receive, or "#" for all of them.
 */
public class RabbitMqExample {

    public static void main(String[] args) throws Exception {
        // Only three arguments are required; with none after them nothing is sent.
        if (args.length < 3) {
            System.err.println("usage: RabbitMqExample <destination> <consumerId> <types> <type=text>...");
            return;
        }
        Driver driver = new RabbitMqDriver();
        Destination dest = new Destination(args[0]);
        MessageFilter filter = "#".equals(args[2])
                ? new MessageFilter(MessageFilter.FilterType.AllMatch, null)
                : new MessageFilter(MessageFilter.FilterType.InSet, new HashSet<>(Arrays.asList(args[2].split(","))));
        Consumer consumer = driver.createConsumer(dest, args[1], new ConsumerConfig(ConsumerType.CLIENT_ACKNOWLEDGE, filter));
        consumer.setListener(message -> System.out.println("received " + message.getMessageType() + ": "
                + JsonBinder.getNonEmptyBinder().fromJson(message.getContent(), String.class) + " " + message.getProperties()));
        consumer.start();

        Producer producer = driver.createProducer(dest, new ProducerConfig());
        for (int i = 3; i < args.length; i++) {
            // Limit 2 keeps later equals signs in the text, so paid=a=b sends type paid with text
            // a=b; with no equals sign the text is empty.
            String[] typeAndText = args[i].split("=", 2);
            producer.sendMessage(typeAndText.length > 1 ? typeAndText[1] : "", Collections.singletonMap("position", String.valueOf(i)), typeAndText[0], ProtocolType.JSON, false);
            System.out.println("sent " + args[i]);
        }
        Thread.sleep(1000);
        producer.close();
        consumer.close();
    }
}
