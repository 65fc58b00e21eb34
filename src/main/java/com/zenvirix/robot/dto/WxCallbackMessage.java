/*
 * Typed view of a decrypted callback whose XML elements have already been read into a name-to-text
 * map. fromMap copies six known elements into fields and keeps the whole map as rawData for any
 * other element.
 */
package com.zenvirix.robot.dto;

import lombok.Data;

import java.util.Map;

/**
 * 企业微信回调消息（解密后的XML）
 */
@Data
public class WxCallbackMessage {
    private String msgType;
    private String event;
    private String msgId;
    private String content;
    private String openKfId;
    private String externalUserId;

    /**
     * 原始字段
     */
    private Map<String, String> rawData;

    /**
     * Keys are case-sensitive element names such as MsgType, and any absent key leaves its field
     * null. The same map instance becomes rawData, so later changes to the map show through.
     */
    public static WxCallbackMessage fromMap(Map<String, String> map) {
        WxCallbackMessage message = new WxCallbackMessage();
        message.setMsgType(map.get("MsgType"));
        message.setEvent(map.get("Event"));
        message.setMsgId(map.get("MsgId"));
        message.setContent(map.get("Content"));
        message.setOpenKfId(map.get("OpenKfId"));
        message.setExternalUserId(map.get("ExternalUserId"));
        message.setRawData(map);
        return message;
    }
}
