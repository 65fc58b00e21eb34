/*
 * Asks an OpenAI-style chat completion API for a customer-service reply and scores how sure that
 * reply looks. generateReply picks the DeepSeek or OpenAI settings and builds the message list:
 * the system prompt, at most the last 10 history entries, then the current text. It posts that
 * list as JSON with a bearer token and reads the reply content. It then stores a heuristic
 * confidence in a per-thread slot, so getLastConfidence must be called on the same thread right
 * after generateReply. Any exception yields a fixed fallback text and a confidence of 0.0.
 */
package com.zenvirix.robot.service;

import com.alibaba.fastjson.JSON;
import com.zenvirix.robot.config.AiConfig;
import com.zenvirix.robot.dto.ChatCompletionRequest;
import com.zenvirix.robot.dto.ChatCompletionResponse;
import com.zenvirix.robot.entity.Message;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class AiService {

    private static final Logger log = LoggerFactory.getLogger(AiService.class);

    /**
     * Sent as the first message of every request; it tells the model to suggest a human agent when
     * unsure, which matches the keywords calculateConfidence looks for.
     */
    private static final String SYSTEM_PROMPT = "你是一个专业的客服助手，请用简洁、友好的语言回答客户的问题。如果不确定答案，请诚实告知客户，并建议转接人工客服。回答要准确、专业，避免过于冗长。";

    private final AiConfig aiConfig;

    /**
     * One RestTemplate with default settings, shared by all calls to this service.
     */
    private final RestTemplate restTemplate = new RestTemplate();

    /**
     * 当前线程最近一次生成回复的置信度
     */
    private final ThreadLocal<Double> lastConfidence = ThreadLocal.withInitial(() -> 1.0);

    public AiService(final AiConfig aiConfig) {
        this.aiConfig = aiConfig;
    }

    /**
     * 生成AI回复
     */
    public String generateReply(String userMessage, List<Message> history) {
        // When AI is disabled, a fixed text is returned and lastConfidence is not touched, so the
        // caller reads whatever this thread stored last (1.0 if nothing yet).
        if (!aiConfig.isEnabled()) {
            return "AI服务暂未开启，请联系人工客服。";
        }

        try {
            String apiUrl;
            String apiKey;
            String model;

            // 根据配置使用不同的AI服务
            String provider = aiConfig.getProvider();
            // The match ignores case; any other provider value, including null, falls through to
            // the OpenAI settings.
            if ("deepseek".equalsIgnoreCase(provider)) {
                apiUrl = aiConfig.getDeepseek().getBaseUrl() + "/chat/completions";
                apiKey = aiConfig.getDeepseek().getApiKey();
                model = aiConfig.getDeepseek().getModel();
            } else {
                apiUrl = aiConfig.getOpenai().getBaseUrl() + "/chat/completions";
                apiKey = aiConfig.getOpenai().getApiKey();
                model = aiConfig.getOpenai().getModel();
            }

            // 构建消息列表
            List<ChatCompletionRequest.Message> messages = buildMessages(history, userMessage);

            // 构建请求
            ChatCompletionRequest request = ChatCompletionRequest.create(model, messages);

            // 设置请求头
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            headers.setBearerAuth(apiKey);

            // The request object is serialized to a JSON string with fastjson and sent as the
            // body.
            HttpEntity<String> entity = new HttpEntity<>(JSON.toJSONString(request), headers);

            // 发送请求
            ResponseEntity<String> response = restTemplate.postForEntity(apiUrl, entity, String.class);

            // 解析响应
            ChatCompletionResponse completionResponse =
                    JSON.parseObject(response.getBody(), ChatCompletionResponse.class);

            String reply = completionResponse.getContent();

            // 计算置信度（简化实现：根据回复长度和关键词判断）
            lastConfidence.set(calculateConfidence(reply));

            log.info("AI回复生成成功: confidence={}", lastConfidence.get());
            return reply;

        } catch (Exception e) {
            // Network, HTTP-status and parsing failures all land here; confidence 0.0 marks the
            // reply as the least reliable for the transfer check.
            log.error("AI回复生成失败", e);
            lastConfidence.set(0.0);
            return "抱歉，我暂时无法回答您的问题，正在为您转接人工客服...";
        }
    }

    /**
     * Reads the value for the calling thread only; it is meaningful just after generateReply ran
     * on that same thread.
     */
    public double getLastConfidence() {
        return lastConfidence.get();
    }

    private List<ChatCompletionRequest.Message> buildMessages(List<Message> history, String currentMessage) {
        List<ChatCompletionRequest.Message> messages = new ArrayList<>();

        // 系统提示
        messages.add(new ChatCompletionRequest.Message("system", SYSTEM_PROMPT));

        // 历史消息（最近10条）
        int startIndex = Math.max(0, history.size() - 10);
        // Keeps the newest 10 entries: with 25 history items startIndex is 15 and indices 15 to 24
        // are sent; with fewer than 10 everything is sent.
        for (int i = startIndex; i < history.size(); i++) {
            Message msg = history.get(i);
            // Only senderType "customer" becomes "user"; every other sender, such as "ai", is sent
            // as "assistant".
            String role = "customer".equals(msg.getSenderType()) ? "user" : "assistant";
            messages.add(new ChatCompletionRequest.Message(role, msg.getContent()));
        }

        // 当前消息
        messages.add(new ChatCompletionRequest.Message("user", currentMessage));

        return messages;
    }

    /**
     * 计算置信度（简化实现）
     */
    private double calculateConfidence(String reply) {
        // A missing or empty reply gets the lowest score.
        if (reply == null || reply.isEmpty()) {
            return 0.0;
        }

        // 检查是否包含"不确定"相关的关键词
        if (reply.contains("不确定") || reply.contains("不清楚")
                || reply.contains("无法回答")) {
            // Checked before the transfer-suggestion words, so a reply containing both kinds
            // scores 0.4, not 0.5.
            return 0.4;
        }

        // 检查是否建议转人工
        if (reply.contains("转接人工") || reply.contains("人工客服")) {
            return 0.5;
        }

        // 根据回复长度判断（太短可能是拒绝回答）
        if (reply.length() < 10) {
            // Reached only without any keyword; for example a 5-character reply scores 0.6, while
            // one of 10 or more characters scores 0.85.
            return 0.6;
        }

        // 默认高置信度
        return 0.85;
    }
}
