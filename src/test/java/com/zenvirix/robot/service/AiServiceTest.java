/*
 * Tests AiService without Spring, using a hand-built AiConfig that points the deepseek provider at
 * the LLM stub. After each generateReply call the test reads getLastConfidence.
 */
package com.zenvirix.robot.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvirix.robot.Stubs;
import com.zenvirix.robot.config.AiConfig;

import java.util.List;

import org.junit.jupiter.api.Test;

class AiServiceTest {

    private final AiConfig config = new AiConfig();
    private final AiService aiService = new AiService(config);

    AiServiceTest() throws Exception {
        Stubs.start();
        config.setEnabled(true);
        config.setProvider("deepseek");
        config.getDeepseek().setBaseUrl(Stubs.LLM);
        config.getDeepseek().setApiKey("sk-local");
        config.getDeepseek().setModel("deepseek-chat");
    }

    @Test
    void confidenceFollowsTheReply() {
        assertTrue(aiService.generateReply("你好，我想查询订单", List.of()).contains("你好，我想查询订单"));
        // The asserted confidences are 0.85 for a plain question, 0.4 for an uncertain one and 0.5
        // for a transfer request.
        assertEquals(0.85, aiService.getLastConfidence());
        aiService.generateReply("我不确定怎么下单", List.of());
        assertEquals(0.4, aiService.getLastConfidence());
        aiService.generateReply("可以帮我转接人工吗", List.of());
        assertEquals(0.5, aiService.getLastConfidence());
    }

    @Test
    void confidenceStaysWithTheThreadThatAsked() throws Exception {
        aiService.generateReply("你好，我想查询订单", List.of());
        // The other thread's low-confidence call must not change the value read here, so the last
        // confidence is kept per calling thread.
        Thread other = new Thread(() -> aiService.generateReply("我不确定怎么下单", List.of()));
        other.start();
        other.join();
        assertEquals(0.85, aiService.getLastConfidence());
    }

    @Test
    void unreachableLlmFallsBackWithZeroConfidence() {
        // JUnit creates a new test instance for each method, so redirecting the URL to port 1
        // affects only this test. The failed call yields the fallback text and 0.0.
        config.getDeepseek().setBaseUrl("http://localhost:1");
        assertEquals("抱歉，我暂时无法回答您的问题，正在为您转接人工客服...",
                aiService.generateReply("你好", List.of()));
        assertEquals(0.0, aiService.getLastConfidence());
    }
}
