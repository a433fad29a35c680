package com.calvatro.mq.consumer;

import com.calvatro.mq.common.inner.message.MqMessage;

/**
 * Throwing NeedResendException or BackoutMessageException asks for the message to be delivered
 * again.
 */
public interface MessageListener {

    void onMessage(MqMessage message);
}
