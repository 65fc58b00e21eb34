/*
 * MyBatis-Plus entity for table kf_account: a customer-service account with a display name, keyed
 * by open_kf_id. IdType.INPUT generates nothing, so the caller must set the id before insert.
 */
package com.zenvirix.robot.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.io.Serializable;

/**
 * 客服账号
 */
@Data
@TableName("kf_account")
public class KfAccount implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(value = "open_kf_id", type = IdType.INPUT)
    private String openKfId;

    private String name;
}
