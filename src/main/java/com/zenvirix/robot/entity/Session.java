/*
 * MyBatis-Plus entity for the session table: one conversation between a customer and a
 * customer-service account. It is keyed by session_id, which must be set before insert because of
 * IdType.INPUT. status holds one of the values listed on it, and manualCsId names the agent who
 * took over the conversation.
 */
package com.zenvirix.robot.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.io.Serializable;
import java.time.LocalDateTime;

@Data
@TableName("session")
public class Session implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(value = "session_id", type = IdType.INPUT)
    private String sessionId;

    /**
     * 客户ID（external_userid）
     */
    private String customerId;

    /**
     * 客服账号ID（open_kfid）
     */
    private String kfId;

    /**
     * 会话状态：AI、PENDING、MANUAL、CLOSED
     */
    private String status;

    /**
     * 接入的人工客服ID
     */
    private String manualCsId;

    private LocalDateTime createdAt;

    private LocalDateTime updatedAt;

    /**
     * 扩展信息
     */
    private String metadata;
}
