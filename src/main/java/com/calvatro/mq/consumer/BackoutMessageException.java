package com.calvatro.mq.consumer;

/**
 * Thrown by a listener to have the message requeued under CLIENT_ACKNOWLEDGE.
 */
public class BackoutMessageException extends RuntimeException {
}
