/*
 * MyBatis-Plus entity for the message table, one row per chat message, linked to its conversation
 * by sessionId. The msg_id key uses IdType.INPUT, so it must be filled in before insert. rawData
 * keeps the original message as JSON text.
 */
package com.zenvirix.robot.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.io.Serializable;
import java.time.LocalDateTime;

@Data
@TableName("message")
public class Message implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(value = "msg_id", type = IdType.INPUT)
    private String msgId;

    /**
     * 关联会话ID
     */
    private String sessionId;

    /**
     * 发送方类型：customer、ai、manual
     */
    private String senderType;

    private String senderId;

    private String content;

    private String msgType;

    private LocalDateTime createdAt;

    /**
     * 原始消息（JSON）
     */
    private String rawData;
}
