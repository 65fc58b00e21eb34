/*
 * Binds the properties under the ai prefix into a Spring bean: a reply switch, a provider name,
 * and a base URL, API key and model for each of two providers. Both provider blocks start
 * non-null, so a missing section gives null fields rather than a null block.
 */
package com.zenvirix.robot.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * AI服务配置
 */
@Component
@ConfigurationProperties(prefix = "ai")
@Data
public class AiConfig {
    /**
     * 是否开启AI回复
     */
    private boolean enabled;

    /**
     * AI服务提供方：deepseek 或 openai
     */
    private String provider;

    private Provider deepseek = new Provider();

    private Provider openai = new Provider();

    @Data
    public static class Provider {
        private String baseUrl;
        private String apiKey;
        private String model;
    }
}
