package com.calvatro.mq.common.consumer;

public enum ConsumerType {
    /** The broker counts a message as acknowledged once it is delivered. */
    AUTO_ACKNOWLEDGE,
    /** The consumer acknowledges each message, or requeues it, after its listener ran. */
    CLIENT_ACKNOWLEDGE
}
