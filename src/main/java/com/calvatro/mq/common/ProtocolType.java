/*
 * Wire-format tag carried by each message; JSON is its sole constant.
 */
package com.calvatro.mq.common;

public enum ProtocolType {
    JSON
}
