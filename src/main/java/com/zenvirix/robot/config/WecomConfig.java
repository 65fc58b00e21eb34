package com.zenvirix.robot.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 企业微信配置
 */
@Component
@ConfigurationProperties(prefix = "wecom")
@Data
public class WecomConfig {
    /**
     * 企业ID
     */
    private String corpId;

    /**
     * 微信客服Secret
     */
    private String secret;

    /**
     * 回调Token
     */
    private String token;

    /**
     * 回调EncodingAESKey
     */
    private String encodingAesKey;

    /**
     * 企业微信API地址
     */
    private String apiBaseUrl;
}
