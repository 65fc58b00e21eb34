/*
 * MyBatis-Plus entity for rows of the transfer_log table, pairing a session ID, trigger reason and
 * trigger time with the accepting ID and acceptance time; Lombok @Data supplies accessors.
 */
package com.zenvirix.robot.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.io.Serializable;
import java.time.LocalDateTime;

@Data
@TableName("transfer_log")
public class TransferLog implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * IdType.AUTO leaves the key to the database's auto-increment, so the id is assigned on insert
     * rather than by the caller.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;
    
    /**
     * 关联会话ID
     */
    private String sessionId;
    
    /**
     * 触发原因
     */
    private String triggerReason;
    
    /**
     * 触发时间
     */
    private LocalDateTime triggerTime;
    
    /**
     * 接待时间
     */
    private LocalDateTime acceptedTime;
    
    /**
     * 接待客服ID
     */
    private String acceptedCsId;
}
