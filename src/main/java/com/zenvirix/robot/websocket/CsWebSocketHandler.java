/*
 * Keeps one open WebSocket per customer-service agent, keyed by the last path segment of the
 * connection URI. It sends text frames either to one agent or to all of them. Connections register
 * when they open and unregister when they close. A second connection with the same id replaces the
 * first in the map. Sends to one connection are serialized, and send failures are logged rather
 * than thrown.
 */
package com.zenvirix.robot.websocket;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;

/**
 * 客服WebSocket连接，路径 /ws/cs/{csId}
 */
@Component
public class CsWebSocketHandler extends TextWebSocketHandler {

    private static final Logger log = LoggerFactory.getLogger(CsWebSocketHandler.class);

    private final Map<String, WebSocketSession> sessions = new ConcurrentHashMap<>();

    @Override
    public void afterConnectionEstablished(WebSocketSession session) {
        String csId = csId(session);
        sessions.put(csId, session);
        log.info("客服已连接: csId={}", csId);
    }

    @Override
    public void afterConnectionClosed(WebSocketSession session, CloseStatus status) {
        String csId = csId(session);
        // The two-argument remove deletes the entry only if it still maps to this session. Without
        // it, closing an older, replaced connection would drop the newer one.
        sessions.remove(csId, session);
        log.info("客服已断开: csId={}", csId);
    }

    /**
     * 发送给指定客服
     */
    public void sendToCs(String csId, String text) {
        // A null csId makes ConcurrentHashMap.get throw NullPointerException. An id with no open
        // connection sends nothing.
        WebSocketSession session = sessions.get(csId);
        if (session != null) {
            send(session, text);
        }
    }

    /**
     * 发送给所有在线客服
     */
    public void sendToAll(String text) {
        // Iterates a live view of the map. A failed send to one agent is logged, and the loop goes
        // on to the rest.
        sessions.values().forEach(session -> send(session, text));
    }

    private void send(WebSocketSession session, String text) {
        try {
            // Locking on the session stops two threads from writing to the same connection at
            // once, for example a broadcast and a direct send.
            synchronized (session) {
                session.sendMessage(new TextMessage(text));
            }
        } catch (IOException e) {
            log.warn("WebSocket消息发送失败: csId={}", csId(session), e);
        }
    }

    private String csId(WebSocketSession session) {
        String path = session.getUri().getPath();
        // For /ws/cs/cs7 this yields cs7. A path ending in '/' yields an empty id.
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
