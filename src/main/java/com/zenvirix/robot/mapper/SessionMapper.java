package com.zenvirix.robot.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.zenvirix.robot.entity.Session;

import org.apache.ibatis.annotations.Mapper;

/**
 * 会话Mapper
 */
@Mapper
public interface SessionMapper extends BaseMapper<Session> {
}
