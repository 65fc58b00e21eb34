/*
 * Starts the Spring Boot application. It registers MyBatis mappers from the mapper package and
 * enables asynchronous methods and scheduled tasks for beans in the context.
 */
package com.zenvirix.robot;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * 企业微信智能客服转人工系统启动类
 */
@SpringBootApplication
@MapperScan("com.zenvirix.robot.mapper")
@EnableAsync
@EnableScheduling
public class WecomRobotApplication {

    public static void main(String[] args) {
        SpringApplication.run(WecomRobotApplication.class, args);
    }

}
