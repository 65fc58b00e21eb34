/*
 * Plain data carrier for one chat message: its ids, sender type and id, content, type and creation
 * time.
 */
package com.zenvirix.robot.dto;

import lombok.Data;

import java.time.LocalDateTime;

/**
 * 消息信息DTO
 */
@Data
public class MessageInfo {
    private String msgId;
    private String sessionId;
    private String senderType;
    private String senderId;
    private String content;
    private String msgType;
    private LocalDateTime createdAt;
}
