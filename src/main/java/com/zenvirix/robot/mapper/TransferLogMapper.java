package com.zenvirix.robot.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.zenvirix.robot.entity.TransferLog;

import org.apache.ibatis.annotations.Mapper;

/**
 * 转接记录Mapper
 */
@Mapper
public interface TransferLogMapper extends BaseMapper<TransferLog> {
}
