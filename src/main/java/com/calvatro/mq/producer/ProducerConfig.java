/*
 * Settings holder for Driver.createProducer; it has no fields.
 */
package com.calvatro.mq.producer;

public class ProducerConfig {
}
