/*
 * Decides whether an AI-handled conversation should go to a human agent. Four rules from
 * TransferConfig are checked in a fixed order, and the first match wins: a keyword in the message,
 * AI confidence below the threshold, message count at or above the round limit, and session age at
 * or above the duration limit. getTransferReason repeats the first three checks in the same order
 * to build a label, so a transfer caused only by session age gets the generic label.
 */
package com.zenvirix.robot.service;

import com.zenvirix.robot.config.TransferConfig;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class TransferService {

    private static final Logger log = LoggerFactory.getLogger(TransferService.class);

    private final TransferConfig transferConfig;

    public TransferService(final TransferConfig transferConfig) {
        this.transferConfig = transferConfig;
    }

    /**
     * 判断是否需要转人工
     *
     * @param message       当前消息内容
     * @param aiConfidence  AI回复置信度 (0-1)
     * @param messageCount  会话消息总数
     * @param sessionCreatedAt 会话创建时间
     * @return 是否需要转人工
     */
    public boolean shouldTransferToManual(String message, double aiConfidence,
                                          int messageCount, LocalDateTime sessionCreatedAt) {
        // 1. 关键词匹配
        if (containsKeywords(message)) {
            // Keywords are checked first, so a keyword match wins even when confidence is high.
            log.info("触发转人工: 关键词匹配");
            return true;
        }

        // 2. AI置信度过低
        if (aiConfidence < transferConfig.getConfidenceThreshold()) {
            // The comparison is strict: with a threshold of 0.6, a reply scored 0.6 stays with the
            // AI and one scored 0.5 is transferred.
            log.info("触发转人工: AI置信度过低 confidence={}", aiConfidence);
            return true;
        }

        // 3. 消息轮次过多
        if (messageCount >= transferConfig.getMaxMessageRounds()) {
            // Reached at the limit itself, not only beyond it: with a limit of 20, the 20th
            // counted message triggers it.
            log.info("触发转人工: 消息轮次过多 count={}", messageCount);
            return true;
        }

        // 4. 会话时长超限
        if (sessionCreatedAt != null) {
            // The creation time is read in the system default zone, and the age is in
            // milliseconds; for example a session created 30 minutes ago gives 1,800,000, which is
            // compared with the configured limit.
            long duration = System.currentTimeMillis()
                    - sessionCreatedAt.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            if (duration >= transferConfig.getMaxSessionDuration()) {
                log.info("触发转人工: 会话时长超限 duration={}ms", duration);
                return true;
            }
        }

        // A null creation time skips the age rule entirely.
        return false;
    }

    /**
     * 获取转人工原因
     */
    public String getTransferReason(String message, double aiConfidence, int messageCount) {
        // 检查关键词
        List<String> keywords = transferConfig.getKeywords();
        // A null keyword list or a null message skips the keyword label.
        if (keywords != null) {
            for (String keyword : keywords) {
                if (message != null && message.contains(keyword)) {
                    // The first keyword in list order that the message contains is the one
                    // reported.
                    return "关键词触发: " + keyword;
                }
            }
        }

        // 检查置信度
        if (aiConfidence < transferConfig.getConfidenceThreshold()) {
            return "AI置信度过低: " + aiConfidence;
        }

        // 检查消息轮次
        if (messageCount >= transferConfig.getMaxMessageRounds()) {
            return "消息轮次过多: " + messageCount;
        }

        // Returned when only the session-age rule fired, since age is not checked here.
        return "其他原因";
    }

    private boolean containsKeywords(String message) {
        if (message == null) {
            return false;
        }
        List<String> keywords = transferConfig.getKeywords();
        if (keywords == null) {
            return false;
        }
        for (String keyword : keywords) {
            // Plain substring match that is case-sensitive; one hit is enough.
            if (message.contains(keyword)) {
                return true;
            }
        }
        return false;
    }
}
