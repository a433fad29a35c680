package com.calvatro.mq.consumer;

/**
 * Thrown by a listener to have the message requeued.
 */
public class BackoutMessageException extends RuntimeException {
}
