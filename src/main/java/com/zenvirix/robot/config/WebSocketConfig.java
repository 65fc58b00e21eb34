/*
 * Registers the injected CsWebSocketHandler with Spring's WebSocket support so that clients can
 * open socket connections under the /ws/cs/ prefix.
 */
package com.zenvirix.robot.config;

import com.zenvirix.robot.websocket.CsWebSocketHandler;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;

/**
 * WebSocket配置
 */
@Configuration
@EnableWebSocket
public class WebSocketConfig implements WebSocketConfigurer {

    private final CsWebSocketHandler csWebSocketHandler;

    public WebSocketConfig(CsWebSocketHandler csWebSocketHandler) {
        this.csWebSocketHandler = csWebSocketHandler;
    }

    @Override
    public void registerWebSocketHandlers(WebSocketHandlerRegistry registry) {
        registry.addHandler(csWebSocketHandler, "/ws/cs/*")
                .setAllowedOrigins("*");
    }
}
