/*
 * Checks TransferService's four transfer rules against a fixed config: keywords, a 0.6 confidence
 * threshold, 20 rounds and 30 minutes. It covers both shouldTransferToManual and the reason string
 * that getTransferReason reports.
 */
package com.zenvirix.robot.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvirix.robot.config.TransferConfig;

import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;

class TransferServiceTest {

    private final TransferService transferService;

    TransferServiceTest() {
        TransferConfig config = new TransferConfig();
        config.setKeywords(List.of("人工", "投诉"));
        config.setConfidenceThreshold(0.6);
        config.setMaxMessageRounds(20);
        // 30 * 60 * 1000 = 1,800,000 ms, which is 30 minutes.
        config.setMaxSessionDuration(30 * 60 * 1000L);
        transferService = new TransferService(config);
    }

    @Test
    void noRuleHolds() {
        // Every input sits just inside its limit: no keyword, 0.85 ≥ 0.6, 19 < 20 rounds, and 29 <
        // 30 minutes.
        assertFalse(transferService.shouldTransferToManual("你好", 0.85, 19, LocalDateTime.now().minusMinutes(29)));
    }

    @Test
    void eachRuleTransfersWithItsReason() {
        LocalDateTime now = LocalDateTime.now();
        assertTrue(transferService.shouldTransferToManual("我要投诉", 0.85, 2, now));
        assertEquals("关键词触发: 投诉", transferService.getTransferReason("我要投诉", 0.85, 2));

        assertTrue(transferService.shouldTransferToManual("你好", 0.5, 2, now));
        assertEquals("AI置信度过低: 0.5", transferService.getTransferReason("你好", 0.5, 2));

        // 20 rounds equals the maximum and already transfers, so the round limit is inclusive.
        assertTrue(transferService.shouldTransferToManual("你好", 0.85, 20, now));
        assertEquals("消息轮次过多: 20", transferService.getTransferReason("你好", 0.85, 20));

        assertTrue(transferService.shouldTransferToManual("你好", 0.85, 2, now.minusMinutes(31)));
        // Only the duration rule fires here. getTransferReason takes no start time, so it falls
        // through to the generic reason.
        assertEquals("其他原因", transferService.getTransferReason("你好", 0.85, 2));
    }
}
