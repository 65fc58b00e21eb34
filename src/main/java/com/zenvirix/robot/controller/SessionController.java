/*
 * Exposes REST endpoints under /api/sessions that agents use to list sessions, inspect one, read
 * its history, accept a pending transfer, reply to the customer and close the session. Reads query
 * the session and message mappers directly. Changes go through SessionManagerService, followed by
 * a WebSocketService notification for accept and close. Accepting is allowed only when the session
 * status is PENDING, and replying only when it is MANUAL. Failures come back as ApiResponse error
 * codes such as 404 or 400 rather than as thrown exceptions.
 */
package com.zenvirix.robot.controller;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.zenvirix.robot.dto.AcceptSessionRequest;
import com.zenvirix.robot.dto.ApiResponse;
import com.zenvirix.robot.dto.MessageInfo;
import com.zenvirix.robot.dto.SendMessageRequest;
import com.zenvirix.robot.dto.SessionInfo;
import com.zenvirix.robot.entity.Message;
import com.zenvirix.robot.entity.Session;
import com.zenvirix.robot.mapper.MessageMapper;
import com.zenvirix.robot.mapper.SessionMapper;
import com.zenvirix.robot.service.SessionManagerService;
import com.zenvirix.robot.service.WebSocketService;
import com.zenvirix.robot.service.WecomApiService;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 会话管理控制器
 */
@RestController
@RequestMapping("/api/sessions")
public class SessionController {

    private static final Logger log = LoggerFactory.getLogger(SessionController.class);

    /**
     * The mappers serve the read paths and existence checks; all session and message writes go
     * through sessionManagerService instead of these mappers.
     */
    private final SessionMapper sessionMapper;
    private final MessageMapper messageMapper;
    private final SessionManagerService sessionManagerService;
    private final WecomApiService wecomApiService;
    private final WebSocketService webSocketService;

    /**
     * 获取会话列表
     *
     * @param status 可选的状态过滤
     * @param csId   可选的客服ID过滤
     * @return 会话列表
     */
    @GetMapping
    public ApiResponse<List<SessionInfo>> getSessions(
            @RequestParam(required = false) String status,
            @RequestParam(required = false) String csId) {
        // A filter is added only when its parameter is non-null, so a request with neither lists
        // every session, most recently updated first; an empty string is not null, so "?status="
        // filters on an empty status value.
        LambdaQueryWrapper<Session> query = new LambdaQueryWrapper<>();
        if (status != null) {
            query.eq(Session::getStatus, status);
        }
        if (csId != null) {
            query.eq(Session::getManualCsId, csId);
        }
        query.orderByDesc(Session::getUpdatedAt);

        List<Session> sessions = sessionMapper.selectList(query);
        // Each session triggers two more lookups, its newest message and its message count, so
        // listing N sessions costs 1 + 2N queries.
        List<SessionInfo> sessionInfos = sessions.stream()
                .map(session -> {
                    SessionInfo info = new SessionInfo();
                    info.setSessionId(session.getSessionId());
                    info.setCustomerId(session.getCustomerId());
                    info.setKfId(session.getKfId());
                    info.setStatus(session.getStatus());
                    info.setManualCsId(session.getManualCsId());
                    info.setCreatedAt(session.getCreatedAt());
                    info.setUpdatedAt(session.getUpdatedAt());
                    info.setMetadata(session.getMetadata());

                    // 获取最后一条消息
                    LambdaQueryWrapper<Message> msgQuery = new LambdaQueryWrapper<>();
                    // The newest message is found by sorting createdAt descending and appending a
                    // raw "LIMIT 1" clause, which keeps selectOne from seeing more than one row.
                    msgQuery.eq(Message::getSessionId, session.getSessionId())
                            .orderByDesc(Message::getCreatedAt)
                            .last("LIMIT 1");
                    Message lastMsg = messageMapper.selectOne(msgQuery);
                    // A session with no messages leaves lastMessage and lastMessageTime unset, so
                    // they are null in the response.
                    if (lastMsg != null) {
                        info.setLastMessage(lastMsg.getContent());
                        info.setLastMessageTime(lastMsg.getCreatedAt());
                    }

                    // 获取消息数量
                    info.setMessageCount(sessionManagerService.getMessageCount(session.getSessionId()));

                    return info;
                })
                .collect(Collectors.toList());

        return ApiResponse.success(sessionInfos);
    }

    /**
     * 获取会话详情
     *
     * @param sessionId 会话ID
     * @return 会话详情
     */
    @GetMapping("/{sessionId}")
    public ApiResponse<SessionInfo> getSession(@PathVariable String sessionId) {
        // Unlike the list entries, the detail view copies only the session's own columns and
        // carries no last message or message count.
        Session session = sessionMapper.selectById(sessionId);
        if (session == null) {
            return ApiResponse.error(404, "会话不存在");
        }

        SessionInfo info = new SessionInfo();
        info.setSessionId(session.getSessionId());
        info.setCustomerId(session.getCustomerId());
        info.setKfId(session.getKfId());
        info.setStatus(session.getStatus());
        info.setManualCsId(session.getManualCsId());
        info.setCreatedAt(session.getCreatedAt());
        info.setUpdatedAt(session.getUpdatedAt());
        info.setMetadata(session.getMetadata());

        return ApiResponse.success(info);
    }

    /**
     * 获取会话历史消息
     *
     * @param sessionId 会话ID
     * @return 消息列表
     */
    @GetMapping("/{sessionId}/history")
    public ApiResponse<List<MessageInfo>> getSessionHistory(@PathVariable String sessionId) {
        // Messages are returned oldest first for chronological display; an unknown sessionId is
        // not checked and simply yields a successful empty list.
        LambdaQueryWrapper<Message> query = new LambdaQueryWrapper<>();
        query.eq(Message::getSessionId, sessionId)
                .orderByAsc(Message::getCreatedAt);

        List<Message> messages = messageMapper.selectList(query);
        List<MessageInfo> messageInfos = messages.stream()
                .map(msg -> {
                    MessageInfo info = new MessageInfo();
                    info.setMsgId(msg.getMsgId());
                    info.setSessionId(msg.getSessionId());
                    info.setSenderType(msg.getSenderType());
                    info.setSenderId(msg.getSenderId());
                    info.setContent(msg.getContent());
                    info.setMsgType(msg.getMsgType());
                    info.setCreatedAt(msg.getCreatedAt());
                    return info;
                })
                .collect(Collectors.toList());

        return ApiResponse.success(messageInfos);
    }

    /**
     * 接受会话转接
     *
     * @param sessionId 会话ID
     * @param request   接受请求
     * @return 操作结果
     */
    @PostMapping("/{sessionId}/accept")
    public ApiResponse<Void> acceptSession(
            @PathVariable String sessionId,
            @RequestBody AcceptSessionRequest request) {
        String csId = request.getCsId();
        // The agent ID is checked before the session lookup, so a request without csId gets 400
        // even when the session does not exist.
        if (csId == null || csId.isEmpty()) {
            return ApiResponse.error(400, "客服ID不能为空");
        }

        Session session = sessionMapper.selectById(sessionId);
        if (session == null) {
            return ApiResponse.error(404, "会话不存在");
        }

        // Only PENDING sessions can be accepted; the WebSocket notification is sent only after
        // acceptTransfer has returned.
        if (!"PENDING".equals(session.getStatus())) {
            return ApiResponse.error(400, "会话状态不正确");
        }

        // 接受转接
        sessionManagerService.acceptTransfer(sessionId, csId);

        // 发送WebSocket通知
        webSocketService.notifySessionAccepted(sessionId, csId);

        return ApiResponse.success(null);
    }

    /**
     * 客服发送消息
     *
     * @param sessionId 会话ID
     * @param request   发送消息请求
     * @return 操作结果
     */
    @PostMapping("/{sessionId}/message")
    public ApiResponse<Void> sendMessage(
            @PathVariable String sessionId,
            @RequestBody SendMessageRequest request) {
        // The request body is not checked here, so a null or empty content value is passed to the
        // delivery call unchanged.
        Session session = sessionMapper.selectById(sessionId);
        if (session == null) {
            return ApiResponse.error(404, "会话不存在");
        }

        // Agent replies are refused unless the session is MANUAL, which PENDING and any other
        // status fail.
        if (!"MANUAL".equals(session.getStatus())) {
            return ApiResponse.error(400, "会话状态不正确");
        }

        // 发送消息到微信用户
        boolean success = wecomApiService.sendTextMessage(
                session.getCustomerId(),
                session.getKfId(),
                request.getContent());

        // Nothing is stored when delivery fails, so history keeps only replies the messaging API
        // reported as sent. The stored record gets an ID of "manual_" followed by the current
        // epoch milliseconds. Its sender is the session's manualCsId, not a value from the
        // request. Its type falls back to "text" when the request gives none.
        if (!success) {
            return ApiResponse.error("消息发送失败");
        }

        // 保存消息到数据库
        sessionManagerService.saveMessage(
                "manual_" + System.currentTimeMillis(),
                sessionId,
                "manual",
                session.getManualCsId(),
                request.getContent(),
                request.getMsgType() != null ? request.getMsgType() : "text",
                null);

        return ApiResponse.success(null);
    }

    /**
     * 关闭会话
     *
     * @param sessionId 会话ID
     * @return 操作结果
     */
    @PostMapping("/{sessionId}/close")
    public ApiResponse<Void> closeSession(@PathVariable String sessionId) {
        // Closing has no status check, so a session in any state, including one that is already
        // closed, is closed again and a notification is sent.
        Session session = sessionMapper.selectById(sessionId);
        if (session == null) {
            return ApiResponse.error(404, "会话不存在");
        }

        // 关闭会话
        sessionManagerService.closeSession(sessionId);

        // 发送WebSocket通知
        webSocketService.notifySessionClosed(sessionId);

        return ApiResponse.success(null);
    }

    /**
     * All five collaborators come in through the constructor, letting Spring inject them and
     * keeping the fields final.
     */
    public SessionController(final SessionMapper sessionMapper,
                             final MessageMapper messageMapper,
                             final SessionManagerService sessionManagerService,
                             final WecomApiService wecomApiService,
                             final WebSocketService webSocketService) {
        this.sessionMapper = sessionMapper;
        this.messageMapper = messageMapper;
        this.sessionManagerService = sessionManagerService;
        this.wecomApiService = wecomApiService;
        this.webSocketService = webSocketService;
    }
}
