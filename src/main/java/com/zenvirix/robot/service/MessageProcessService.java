/*
 * Handles one WeCom customer-service callback on an async thread. Event callbacks are only logged.
 * For a customer message, it finds or creates the session, saves the message, loads the full
 * history, and then routes by the session status. AI sessions get a generated reply and may be
 * moved to PENDING for a human agent. PENDING and MANUAL sessions only get a WebSocket push to the
 * agents. The saved message is counted before the transfer check, so the count that the check sees
 * includes the current message.
 */
package com.zenvirix.robot.service;

import com.alibaba.fastjson.JSON;
import com.zenvirix.robot.dto.WxCallbackMessage;
import com.zenvirix.robot.entity.Message;
import com.zenvirix.robot.entity.Session;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class MessageProcessService {

    private static final Logger log = LoggerFactory.getLogger(MessageProcessService.class);

    private final SessionManagerService sessionManagerService;

    private final AiService aiService;

    private final TransferService transferService;

    private final WecomApiService wecomApiService;

    private final WebSocketService webSocketService;

    public MessageProcessService(final SessionManagerService sessionManagerService, final AiService aiService,
            final TransferService transferService, final WecomApiService wecomApiService,
            final WebSocketService webSocketService) {
        this.sessionManagerService = sessionManagerService;
        this.aiService = aiService;
        this.transferService = transferService;
        this.wecomApiService = wecomApiService;
        this.webSocketService = webSocketService;
    }

    /**
     * 处理收到的消息（异步）
     */
    @Async
    public void processMessage(WxCallbackMessage message) {
        // Because the method is @Async, the caller returns at once and exceptions thrown here do
        // not reach it.
        log.info("处理消息: msgType={}, event={}", message.getMsgType(), message.getEvent());

        // 处理事件消息
        if ("event".equals(message.getMsgType())) {
            // Event callbacks end here and are never stored as messages.
            processEvent(message);
            return;
        }

        String customerId = message.getExternalUserId();
        String kfId = message.getOpenKfId();

        // Both IDs are needed because a session is keyed by the customer and customer-service
        // account pair.
        if (customerId == null || kfId == null) {
            log.warn("消息缺少必要字段: customerId={}, kfId={}", customerId, kfId);
            return;
        }

        // 1. 获取或创建会话
        Session session = sessionManagerService.getOrCreateSession(customerId, kfId);
        String sessionId = session.getSessionId();
        // The status comes from the Redis cache first; a newly created session was just cached as
        // "AI".
        String status = sessionManagerService.getSessionStatus(sessionId);

        // 2. 保存客户消息
        sessionManagerService.saveMessage(
                message.getMsgId(),
                sessionId,
                "customer",
                customerId,
                message.getContent(),
                message.getMsgType(),
                JSON.toJSONString(message.getRawData())
        );

        // 3. 获取历史消息
        List<Message> history = sessionManagerService.getSessionMessages(sessionId);

        // 4. 根据会话状态处理
        switch (status) {
            // Only here, and in the CLOSED branch, is the AI called and a reply sent to the
            // customer.
            case "AI":
                processAiMessage(session, message, history);
                break;
            // No reply goes to the customer while waiting for an agent; agents are only notified.
            case "PENDING":
                // 待接入，通知客服有新消息
                webSocketService.notifyNewMessage(sessionId, message);
                break;
            // The assigned agent answers; the AI stays silent.
            case "MANUAL":
                // 人工客服已接入，推送给该客服
                webSocketService.pushMessageToCs(sessionId, message);
                break;
            // Runs the lookup again; it skips CLOSED sessions, so it returns a non-closed session
            // or creates a new AI one, while the history passed on is still the list loaded above.
            case "CLOSED":
                // 会话已关闭，创建新会话
                session = sessionManagerService.getOrCreateSession(customerId, kfId);
                processAiMessage(session, message, history);
                break;
            // An unknown or null-free unexpected status leaves the message saved but unanswered.
            default:
                log.warn("未知的会话状态: {}", status);
        }
    }

    /**
     * 处理事件消息
     */
    private void processEvent(WxCallbackMessage message) {
        // Only three event names are recognized, and each is just logged; any other event is
        // ignored.
        String event = message.getEvent();
        log.info("处理事件: event={}", event);

        // 客户消息事件
        if ("kf_msg_from_customer".equals(event)) {
            // 客户消息已经在普通消息流程中处理
            log.info("客户消息事件，已在普通消息流程处理");
        }
        // 客服账号事件（上线/下线）
        else if ("kf_account_online".equals(event)) {
            log.info("客服账号上线: openKfId={}", message.getOpenKfId());
        }
        else if ("kf_account_offline".equals(event)) {
            log.info("客服账号下线: openKfId={}", message.getOpenKfId());
        }
    }

    /**
     * 处理AI消息
     */
    private void processAiMessage(Session session, WxCallbackMessage message, List<Message> history) {
        // 1. 调用AI生成回复
        String reply = aiService.generateReply(message.getContent(), history);
        // Must be read right after generateReply on the same thread, because AiService keeps the
        // confidence in a ThreadLocal.
        double confidence = aiService.getLastConfidence();

        // 2. 判断是否需要转人工
        int messageCount = sessionManagerService.getMessageCount(session.getSessionId());
        // The count already includes the customer message saved in processMessage.
        boolean shouldTransfer = transferService.shouldTransferToManual(
                message.getContent(),
                confidence,
                messageCount,
                session.getCreatedAt()
        );

        // On transfer, the AI reply plus a notice is sent but is not stored as a message; only the
        // non-transfer branch saves the AI reply.
        if (shouldTransfer) {
            // 触发转人工流程
            String reason = transferService.getTransferReason(
                    message.getContent(),
                    confidence,
                    messageCount
            );
            // Sets the session to PENDING, so the customer's next message takes the PENDING branch
            // instead of reaching the AI.
            sessionManagerService.transferToManual(session.getSessionId(), reason);

            // 发送提示消息给客户
            reply += "\n\n正在为您转接人工客服，请稍候...";
            // The customer gets the AI's answer followed by the transfer notice in one text.
            wecomApiService.sendTextMessage(
                    message.getExternalUserId(),
                    message.getOpenKfId(),
                    reply
            );

            // 推送到人工客服待接入队列
            webSocketService.notifyNewPendingSession(session.getSessionId());
        } else {
            // 3. 发送AI回复给客户
            wecomApiService.sendTextMessage(
                    message.getExternalUserId(),
                    message.getOpenKfId(),
                    reply
            );

            // 4. 保存AI回复消息
            sessionManagerService.saveMessage(
                    "ai_" + message.getMsgId(),
                    session.getSessionId(),
                    "ai",
                    "AI",
                    reply,
                    "text",
                    null
            );
        }
    }
}
