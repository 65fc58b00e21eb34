/*
 * Keeps conversation state: sessions, messages and transfer logs go to the database through
 * MyBatis-Plus mappers, and Redis caches each session's status and message count. A session moves
 * from AI to PENDING (transferToManual), then to MANUAL (acceptTransfer/assignManualCs), then to
 * CLOSED (closeSession). Status changes write the database first, then refresh the cache with a
 * 24-hour expiry. saveMessage bumps the Redis counter, and getMessageCount seeds it from a
 * database count when the key is absent.
 */
package com.zenvirix.robot.service;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.zenvirix.robot.entity.Message;
import com.zenvirix.robot.entity.Session;
import com.zenvirix.robot.entity.TransferLog;
import com.zenvirix.robot.mapper.MessageMapper;
import com.zenvirix.robot.mapper.SessionMapper;
import com.zenvirix.robot.mapper.TransferLogMapper;

import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SessionManagerService {

    private static final Logger log = LoggerFactory.getLogger(SessionManagerService.class);

    /**
     * Redis keys are these prefixes followed by the session ID.
     */
    private static final String SESSION_STATUS_KEY_PREFIX = "session:status:";
    private static final String SESSION_MESSAGE_COUNT_KEY_PREFIX = "session:msg_count:";

    private final SessionMapper sessionMapper;

    private final MessageMapper messageMapper;

    private final TransferLogMapper transferLogMapper;

    private final StringRedisTemplate redisTemplate;

    public SessionManagerService(final SessionMapper sessionMapper, final MessageMapper messageMapper,
            final TransferLogMapper transferLogMapper, final StringRedisTemplate redisTemplate) {
        this.sessionMapper = sessionMapper;
        this.messageMapper = messageMapper;
        this.transferLogMapper = transferLogMapper;
        this.redisTemplate = redisTemplate;
    }

    /**
     * 获取或创建会话
     */
    public synchronized Session getOrCreateSession(String customerId, String kfId) {
        // 查询活跃会话（状态不是CLOSED的会话）
        LambdaQueryWrapper<Session> query = new LambdaQueryWrapper<>();
        // Picks the newest session for this customer and account that is not CLOSED; the method is
        // synchronized, so within this process two concurrent messages cannot both miss and create
        // two sessions.
        query.eq(Session::getCustomerId, customerId)
                .eq(Session::getKfId, kfId)
                .ne(Session::getStatus, "CLOSED")
                .orderByDesc(Session::getCreatedAt)
                .last("LIMIT 1");
        Session session = sessionMapper.selectOne(query);

        // An existing session is returned as read; its status is not re-cached here.
        if (session == null) {
            // 创建新会话
            session = new Session();
            // For example kfId "kf1", customerId "c9" and a clock of 12345 ms give "kf1_c9_12345".
            session.setSessionId(generateSessionId(customerId, kfId));
            session.setCustomerId(customerId);
            session.setKfId(kfId);
            session.setStatus("AI");
            session.setCreatedAt(LocalDateTime.now());
            session.setUpdatedAt(LocalDateTime.now());
            sessionMapper.insert(session);

            // 缓存会话状态
            cacheSessionStatus(session.getSessionId(), "AI");
        }

        return session;
    }

    /**
     * 获取会话信息
     */
    public Session getSession(String sessionId) {
        return sessionMapper.selectById(sessionId);
    }

    /**
     * 获取会话状态（优先从Redis获取）
     */
    public String getSessionStatus(String sessionId) {
        // Cache hit returns at once; on a miss the status is read from the database and cached
        // again with a fresh 24-hour expiry.
        String cachedStatus = redisTemplate.opsForValue().get(SESSION_STATUS_KEY_PREFIX + sessionId);
        if (cachedStatus != null) {
            return cachedStatus;
        }

        Session session = sessionMapper.selectById(sessionId);
        if (session != null) {
            cacheSessionStatus(sessionId, session.getStatus());
            return session.getStatus();
        }

        // Null when neither Redis nor the database knows the session.
        return null;
    }

    /**
     * 更新会话状态
     */
    public void updateSessionStatus(String sessionId, String status) {
        // Builds a partial entity so only status and update time are set; with MyBatis-Plus's
        // default not-null update strategy other columns keep their values.
        Session session = new Session();
        session.setSessionId(sessionId);
        session.setStatus(status);
        session.setUpdatedAt(LocalDateTime.now());
        sessionMapper.updateById(session);
        // The cache is written after the database, so a failed update leaves the cached status
        // unchanged.
        cacheSessionStatus(sessionId, status);
    }

    /**
     * 分配人工客服
     */
    public void assignManualCs(String sessionId, String csId) {
        Session session = new Session();
        session.setSessionId(sessionId);
        // Status and agent ID are set in one update, so a MANUAL session always carries the
        // accepting agent here.
        session.setStatus("MANUAL");
        session.setManualCsId(csId);
        session.setUpdatedAt(LocalDateTime.now());
        sessionMapper.updateById(session);
        cacheSessionStatus(sessionId, "MANUAL");
    }

    /**
     * 转人工
     */
    @Transactional
    public void transferToManual(String sessionId, String reason) {
        // 1. 更新会话状态为待接入
        updateSessionStatus(sessionId, "PENDING");

        // 2. 记录转人工日志
        TransferLog transferLog = new TransferLog();
        // The status change and this log insert run in one database transaction; acceptedTime
        // stays null until an agent accepts.
        transferLog.setSessionId(sessionId);
        transferLog.setTriggerReason(reason);
        transferLog.setTriggerTime(LocalDateTime.now());
        transferLogMapper.insert(transferLog);

        log.info("会话转人工: sessionId={}, reason={}", sessionId, reason);
    }

    /**
     * 客服接入会话
     */
    public void acceptTransfer(String sessionId, String csId) {
        // 更新会话状态
        assignManualCs(sessionId, csId);

        // 更新转人工日志
        LambdaQueryWrapper<TransferLog> query = new LambdaQueryWrapper<>();
        // Targets the newest log not yet accepted; if none exists, only the session is updated.
        query.eq(TransferLog::getSessionId, sessionId)
                .isNull(TransferLog::getAcceptedTime)
                .orderByDesc(TransferLog::getTriggerTime)
                .last("LIMIT 1");
        TransferLog transferLog = transferLogMapper.selectOne(query);

        if (transferLog != null) {
            transferLog.setAcceptedTime(LocalDateTime.now());
            transferLog.setAcceptedCsId(csId);
            transferLogMapper.updateById(transferLog);
        }

        log.info("客服接入会话: sessionId={}, csId={}", sessionId, csId);
    }

    /**
     * 关闭会话
     */
    public void closeSession(String sessionId) {
        // Writes CLOSED, then drops both cache keys, so later reads reload the status from the
        // database and recount messages.
        updateSessionStatus(sessionId, "CLOSED");
        // 清除Redis缓存
        redisTemplate.delete(SESSION_STATUS_KEY_PREFIX + sessionId);
        redisTemplate.delete(SESSION_MESSAGE_COUNT_KEY_PREFIX + sessionId);
        log.info("会话已关闭: sessionId={}", sessionId);
    }

    /**
     * 保存消息
     */
    public void saveMessage(String msgId, String sessionId, String senderType,
                            String senderId, String content, String msgType, String rawData) {
        Message message = new Message();
        message.setMsgId(msgId);
        message.setSessionId(sessionId);
        message.setSenderType(senderType);
        message.setSenderId(senderId);
        message.setContent(content);
        message.setMsgType(msgType);
        message.setCreatedAt(LocalDateTime.now());
        message.setRawData(rawData);
        // Each saved message, customer or AI, bumps the Redis counter used by the transfer rule on
        // message rounds.
        messageMapper.insert(message);

        // 更新消息计数
        incrementMessageCount(sessionId);
    }

    /**
     * 获取会话消息历史
     */
    public List<Message> getSessionMessages(String sessionId) {
        LambdaQueryWrapper<Message> query = new LambdaQueryWrapper<>();
        // Oldest first, so AiService's last-10 window takes the newest messages.
        query.eq(Message::getSessionId, sessionId)
                .orderByAsc(Message::getCreatedAt);
        return messageMapper.selectList(query);
    }

    /**
     * 获取会话消息数量（优先从Redis获取）
     */
    public int getMessageCount(String sessionId) {
        String count = redisTemplate.opsForValue().get(SESSION_MESSAGE_COUNT_KEY_PREFIX + sessionId);
        if (count != null) {
            // The cached value is a decimal string written by increment or by the seeding below.
            return Integer.parseInt(count);
        }

        LambdaQueryWrapper<Message> query = new LambdaQueryWrapper<>();
        query.eq(Message::getSessionId, sessionId);
        long dbCount = messageMapper.selectCount(query);
        // Seeds the counter without an expiry; for example a database count of 7 stores "7", and
        // the next saveMessage makes it 8.
        redisTemplate.opsForValue().set(SESSION_MESSAGE_COUNT_KEY_PREFIX + sessionId, String.valueOf(dbCount));
        return (int) dbCount;
    }

    private void cacheSessionStatus(String sessionId, String status) {
        // Every status write restarts the 24-hour expiry.
        redisTemplate.opsForValue().set(
                SESSION_STATUS_KEY_PREFIX + sessionId,
                status,
                24,
                TimeUnit.HOURS
        );
    }

    private void incrementMessageCount(String sessionId) {
        // Redis INCR adds one atomically, so concurrent saves do not lose counts.
        redisTemplate.opsForValue().increment(SESSION_MESSAGE_COUNT_KEY_PREFIX + sessionId);
    }

    private String generateSessionId(String customerId, String kfId) {
        return kfId + "_" + customerId + "_" + System.currentTimeMillis();
    }
}
