/*
 * Turns conversation events into JSON text frames and hands them to CsWebSocketHandler for
 * delivery to connected agents. Each frame carries a type and a sessionId, plus at most one extra
 * field. The broadcast methods go to every registered connection. pushMessageToCs instead looks up
 * the conversation's assigned agent through SessionManagerService and sends to that agent's
 * connection alone.
 */
package com.zenvirix.robot.service;

import com.alibaba.fastjson.JSON;
import com.zenvirix.robot.dto.WxCallbackMessage;
import com.zenvirix.robot.websocket.CsWebSocketHandler;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * 客服实时通知
 */
@Service
public class WebSocketService {

    private final CsWebSocketHandler csWebSocketHandler;

    private final SessionManagerService sessionManagerService;

    public WebSocketService(final CsWebSocketHandler csWebSocketHandler,
                            final SessionManagerService sessionManagerService) {
        this.csWebSocketHandler = csWebSocketHandler;
        this.sessionManagerService = sessionManagerService;
    }

    /**
     * 通知所有客服：有新的待接入会话
     */
    public void notifyNewPendingSession(String sessionId) {
        csWebSocketHandler.sendToAll(frame("NEW_PENDING_SESSION", sessionId, null, null));
    }

    /**
     * 通知所有客服：待接入会话有新消息
     */
    public void notifyNewMessage(String sessionId, WxCallbackMessage message) {
        csWebSocketHandler.sendToAll(frame("NEW_MESSAGE", sessionId, "message", message));
    }

    /**
     * 推送客户消息给已接入的客服
     */
    public void pushMessageToCs(String sessionId, WxCallbackMessage message) {
        // The frame reaches only the agent recorded on the conversation. If that agent has no open
        // connection, sendToCs drops the frame without an error.
        String csId = sessionManagerService.getSession(sessionId).getManualCsId();
        csWebSocketHandler.sendToCs(csId, frame("CUSTOMER_MESSAGE", sessionId, "message", message));
    }

    /**
     * 通知所有客服：会话已被接入
     */
    public void notifySessionAccepted(String sessionId, String csId) {
        csWebSocketHandler.sendToAll(frame("SESSION_ACCEPTED", sessionId, "csId", csId));
    }

    /**
     * 通知所有客服：会话已关闭
     */
    public void notifySessionClosed(String sessionId) {
        csWebSocketHandler.sendToAll(frame("SESSION_CLOSED", sessionId, null, null));
    }

    /**
     * LinkedHashMap keeps type and sessionId first in the output, and a null key means the value
     * is ignored. For example, frame("SESSION_ACCEPTED", "s1", "csId", "cs7") gives
     * {"type":"SESSION_ACCEPTED","sessionId":"s1","csId":"cs7"}. Under fastjson's default
     * settings, a null value for a non-null key is left out of the text.
     */
    private String frame(String type, String sessionId, String key, Object value) {
        Map<String, Object> frame = new LinkedHashMap<>();
        frame.put("type", type);
        frame.put("sessionId", sessionId);
        if (key != null) {
            frame.put(key, value);
        }
        return JSON.toJSONString(frame);
    }
}
