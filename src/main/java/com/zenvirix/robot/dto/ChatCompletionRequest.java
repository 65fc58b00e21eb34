/*
 * Request body for an OpenAI-compatible chat completion: a model name and an ordered list of role
 * and content messages, which create sets in one step. Message has only its two-argument
 * constructor, because declaring it removes the default one.
 */
package com.zenvirix.robot.dto;

import lombok.Data;

import java.util.List;

/**
 * OpenAI兼容的对话请求
 */
@Data
public class ChatCompletionRequest {
    private String model;
    private List<Message> messages;

    public static ChatCompletionRequest create(String model, List<Message> messages) {
        ChatCompletionRequest request = new ChatCompletionRequest();
        request.setModel(model);
        request.setMessages(messages);
        return request;
    }

    @Data
    public static class Message {
        private String role;
        private String content;

        public Message(String role, String content) {
            this.role = role;
            this.content = content;
        }
    }
}
