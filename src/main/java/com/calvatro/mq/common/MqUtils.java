package com.calvatro.mq.common;

import com.calvatro.mq.common.inner.message.MqMessage;
import com.calvatro.mq.common.protocol.json.JsonBinder;
import com.calvatro.mq.producer.ProducerConfig;

import java.util.Map;

public class MqUtils {

    /**
     * The content is stored as its JSON text; a listener reads it back with JsonBinder.fromJson.
     */
    public static MqMessage generateMqMessage(Object content, Map<String, String> properties, String messageType, ProtocolType protocolType, ProducerConfig producerConfig) {
        MqMessage mqMessage = new MqMessage();
        mqMessage.setContent(JsonBinder.getNonEmptyBinder().toJson(content));
        mqMessage.setProperties(properties);
        mqMessage.setMessageType(messageType);
        mqMessage.setProtocolType(protocolType);
        return mqMessage;
    }
}
