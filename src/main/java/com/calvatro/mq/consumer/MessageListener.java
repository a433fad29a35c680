package com.calvatro.mq.consumer;

import com.calvatro.mq.common.inner.message.MqMessage;

/**
 * Under CLIENT_ACKNOWLEDGE, throwing NeedResendException or BackoutMessageException has the message
 * requeued; under AUTO_ACKNOWLEDGE it is already acknowledged.
 */
public interface MessageListener {

    void onMessage(MqMessage message);
}
