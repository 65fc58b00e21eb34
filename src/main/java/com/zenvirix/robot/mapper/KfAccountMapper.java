package com.zenvirix.robot.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.zenvirix.robot.entity.KfAccount;

import org.apache.ibatis.annotations.Mapper;

/**
 * 客服账号Mapper
 */
@Mapper
public interface KfAccountMapper extends BaseMapper<KfAccount> {
}
