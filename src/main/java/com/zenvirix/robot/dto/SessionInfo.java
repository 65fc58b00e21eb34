/*
 * Data holder for one session: IDs, status, timestamps, metadata text and a latest-message
 * summary, with Lombok @Data supplying accessors.
 */
package com.zenvirix.robot.dto;

import lombok.Data;

import java.time.LocalDateTime;

/**
 * 会话信息DTO
 */
@Data
public class SessionInfo {
    private String sessionId;
    private String customerId;
    private String kfId;
    private String status;
    private String manualCsId;
    private LocalDateTime createdAt;
    private LocalDateTime updatedAt;
    private String metadata;
    /**
     * A primitive int, so an unset count reads 0 rather than null.
     */
    private int messageCount;
    private String lastMessage;
    private LocalDateTime lastMessageTime;
}
