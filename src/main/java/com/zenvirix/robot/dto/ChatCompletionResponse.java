/*
 * Response body of a chat completion. getContent reads the first choice's message text, and throws
 * if choices is null or empty.
 */
package com.zenvirix.robot.dto;

import lombok.Data;

import java.util.List;

/**
 * OpenAI兼容的对话响应
 */
@Data
public class ChatCompletionResponse {
    private List<Choice> choices;

    /**
     * 第一个候选回复的内容
     */
    public String getContent() {
        return choices.get(0).getMessage().getContent();
    }

    @Data
    public static class Choice {
        private ChatCompletionRequest.Message message;
    }
}
