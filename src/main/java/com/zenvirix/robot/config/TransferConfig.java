package com.zenvirix.robot.config;

import java.util.List;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 转人工策略配置
 */
@Component
@ConfigurationProperties(prefix = "transfer")
@Data
public class TransferConfig {
    /**
     * 转人工关键词
     */
    private List<String> keywords;

    /**
     * 最低置信度阈值
     */
    private double confidenceThreshold;

    /**
     * 最大失败轮次
     */
    private int maxFailRounds;

    /**
     * 最大会话时长
     */
    private long maxSessionDuration;

    /**
     * 最大消息轮次
     */
    private int maxMessageRounds;
}
