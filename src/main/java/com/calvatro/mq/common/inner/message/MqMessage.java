/*
 * Holds one message as a mutable bean with four fields: the content text, string properties, an
 * optional message type and the protocol tag. MqUtils.generateMqMessage fills all four when a
 * producer sends, and listeners receive the bean in onMessage.
 */
package com.calvatro.mq.common.inner.message;

import com.calvatro.mq.common.ProtocolType;

import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * A message as it travels. The content is the JSON text of what the producer sent.
 */
public class MqMessage {

    private String content;

    /**
     * Stored as the reference the caller passed, not copied; a sender may pass null.
     */
    private Map<String, String> properties;

    /**
     * Null when a message is sent without a type.
     */
    private String messageType;

    private ProtocolType protocolType;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public ProtocolType getProtocolType() {
        return protocolType;
    }

    public void setProtocolType(ProtocolType protocolType) {
        this.protocolType = protocolType;
    }

    @Override
    public String toString() {
        // Reflection prints every field, including the full content text.
        return ToStringBuilder.reflectionToString(this);
    }
}
