/*
 * Runs the whole service on a fixed port against two stub processes, one for WeCom and one for the
 * LLM. Tests post simulated customer messages to the WeCom stub, then poll until the expected
 * state appears in several places: the session REST API, the stub's log of sent messages, the
 * transfer log table, and frames received by agent WebSocket clients. All tests share one service
 * and one test database. Each test therefore starts from a fresh nanoTime-based user id and finds
 * its own session by customerId, not by position. Waiting goes through await, which makes up to
 * 100 tries with a 100 ms pause between them.
 */
package com.zenvirix.robot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.zenvirix.robot.config.WecomConfig;
import com.zenvirix.robot.entity.TransferLog;
import com.zenvirix.robot.mapper.TransferLogMapper;
import com.zenvirix.robot.service.SessionManagerService;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.handler.TextWebSocketHandler;

/**
 * 各业务流程：经由企业微信替身、HTTP接口和WebSocket，对运行中的服务进行测试。
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT, properties = {
        "server.port=" + Stubs.SERVICE_PORT,
        "spring.datasource.url=jdbc:mariadb://127.0.0.1:3306/wecom_robot_test?createDatabaseIfNotExist=true",
        "wecom.api-base-url=" + Stubs.WECOM,
        "ai.deepseek.base-url=" + Stubs.LLM})
class RobotFlowTest {

    // The get and post helpers append a suffix such as "/{id}/history", "?status=AI" or "" to this
    // base. Their results are the JSON bodies, and tests read the outcome from the body's code
    // field rather than the HTTP status.
    private static final String API = "http://localhost:" + Stubs.SERVICE_PORT + "/api/sessions";

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private TransferLogMapper transferLogMapper;

    @Autowired
    private WecomConfig wecomConfig;

    @Autowired
    private SessionManagerService sessionManagerService;

    // Stubs.start only launches once, so this class and AiServiceTest reuse the same stub
    // processes within one JVM.
    @BeforeAll
    static void startStubs() throws Exception {
        Stubs.start();
    }

    @Test
    void urlCheckAnswersPlainEchostr() {
        // The verify call is made on the stub, and the stub reports the result in its ok field.
        // The whole reply is passed as the assertion message for diagnosis.
        JSONObject result = JSON.parseObject(rest.postForObject(Stubs.WECOM + "/simulate/verify", null, String.class));
        assertTrue(result.getBooleanValue("ok"), result.toJSONString());
    }

    @Test
    void customerMessageGetsAiReply() {
        String user = newUser();
        customerSays(user, "你好，我想查询订单");
        // A messageCount of 2 means both the customer message and the AI reply were stored.
        // Polling is needed because the reply is produced after the simulated post returns.
        JSONObject session = awaitSession(user, s -> s.getIntValue("messageCount") == 2);

        JSONArray history = get("/" + session.getString("sessionId") + "/history").getJSONArray("data");
        assertEquals("customer", history.getJSONObject(0).getString("senderType"));
        assertEquals("你好，我想查询订单", history.getJSONObject(0).getString("content"));
        assertEquals("ai", history.getJSONObject(1).getString("senderType"));
        String reply = history.getJSONObject(1).getString("content");
        // The reply built from the LLM stub is expected to contain the customer's text. The same
        // reply must also appear among the messages the WeCom stub recorded for this user.
        assertTrue(reply.contains("你好，我想查询订单"));
        assertTrue(sentToCustomer(user).contains(reply));
    }

    @Test
    void quickMessagesShareOneSession() throws Exception {
        // Eight tasks are released together by a latch, and each calls getOrCreateSession for the
        // same new user. Every future must return the first task's session id. Repeating this for
        // five users raises the chance of two calls interleaving.
        ExecutorService handlers = Executors.newFixedThreadPool(8);
        for (int round = 0; round < 5; round++) {
            String user = newUser();
            CountDownLatch start = new CountDownLatch(1);
            List<Future<String>> sessionIds = new ArrayList<>();
            for (int i = 0; i < 8; i++) {
                sessionIds.add(handlers.submit(() -> {
                    // Each task blocks here until countDown, so all eight reach getOrCreateSession
                    // as close together as possible.
                    start.await();
                    return sessionManagerService.getOrCreateSession(user, "wkTest").getSessionId();
                }));
            }
            start.countDown();
            for (Future<String> sessionId : sessionIds) {
                assertEquals(sessionIds.get(0).get(), sessionId.get());
            }
        }
        handlers.shutdown();
    }

    @Test
    void keywordHandsSessionOver() throws Exception {
        // The agent connects before the session exists, so it can receive the NEW_PENDING_SESSION
        // frame. Frames sent before connecting never reach its queue.
        Agent agent = new Agent("watcher" + System.nanoTime());
        String sessionId = pendingSession(newUser());

        // The transfer log records the keyword reason and has no accepting agent yet, because
        // nobody has accepted the session.
        TransferLog transferLog = transferLog(sessionId);
        assertEquals("关键词触发: 人工", transferLog.getTriggerReason());
        assertNull(transferLog.getAcceptedCsId());
        agent.await("NEW_PENDING_SESSION", sessionId);
    }

    @Test
    void agentsReadSessions() {
        String user = newUser();
        customerSays(user, "请问发货时间");
        JSONObject session = awaitSession(user, s -> s.getIntValue("messageCount") == 2);
        String sessionId = session.getString("sessionId");

        assertTrue(session.getString("lastMessage").contains("我们已收到您的问题"));
        // The status filter must list this session under AI and not under PENDING, because an
        // ordinary question stays with the AI.
        assertTrue(get("?status=AI").getJSONArray("data").stream()
                .anyMatch(s -> sessionId.equals(((JSONObject) s).getString("sessionId"))));
        assertTrue(get("?status=PENDING").getJSONArray("data").stream()
                .noneMatch(s -> sessionId.equals(((JSONObject) s).getString("sessionId"))));
        assertEquals(user, get("/" + sessionId).getJSONObject("data").getString("customerId"));
        JSONArray history = get("/" + sessionId + "/history").getJSONArray("data");
        assertEquals("customer", history.getJSONObject(0).getString("senderType"));
        assertEquals("ai", history.getJSONObject(1).getString("senderType"));
    }

    @Test
    void agentAcceptsPendingSession() throws Exception {
        String csId = "cs" + System.nanoTime();
        Agent agent = new Agent(csId);
        String sessionId = pendingSession(newUser());

        // Accepting moves the session to MANUAL under this csId. It also fills the accepting agent
        // and accept time in the transfer log, and sends SESSION_ACCEPTED to the agent's socket.
        assertEquals(200, post("/" + sessionId + "/accept", Map.of("csId", csId)).getIntValue("code"));
        JSONObject session = get("/" + sessionId).getJSONObject("data");
        assertEquals("MANUAL", session.getString("status"));
        assertEquals(csId, session.getString("manualCsId"));
        TransferLog transferLog = transferLog(sessionId);
        assertEquals(csId, transferLog.getAcceptedCsId());
        assertNotNull(transferLog.getAcceptedTime());
        assertEquals(csId, agent.await("SESSION_ACCEPTED", sessionId).getString("csId"));
    }

    @Test
    void agentMessageReachesCustomer() {
        String user = newUser();
        String sessionId = manualSession(user, "cs" + System.nanoTime());

        assertEquals(200, post("/" + sessionId + "/message", Map.of("content", "您好，我是客服小王")).getIntValue("code"));
        assertTrue(sentToCustomer(user).contains("您好，我是客服小王"));
        JSONArray history = get("/" + sessionId + "/history").getJSONArray("data");
        // The agent's message must be the newest history entry, with senderType manual.
        JSONObject last = history.getJSONObject(history.size() - 1);
        assertEquals("manual", last.getString("senderType"));
        assertEquals("您好，我是客服小王", last.getString("content"));
    }

    @Test
    void closedSessionStartsAnewOnNextMessage() throws Exception {
        Agent agent = new Agent("watcher" + System.nanoTime());
        String user = newUser();
        String sessionId = manualSession(user, "cs" + System.nanoTime());

        // After close, the next message from the same customer must open a different session in AI
        // status rather than reuse the closed one.
        assertEquals(200, post("/" + sessionId + "/close", Map.of()).getIntValue("code"));
        assertEquals("CLOSED", get("/" + sessionId).getJSONObject("data").getString("status"));
        agent.await("SESSION_CLOSED", sessionId);

        customerSays(user, "还在吗");
        JSONObject next = awaitSession(user, s -> "AI".equals(s.getString("status")));
        assertNotEquals(sessionId, next.getString("sessionId"));
    }

    @Test
    void customerMessageOnManualSessionGoesToItsAgentOnly() throws Exception {
        String csId = "cs" + System.nanoTime();
        Agent mine = new Agent(csId);
        Agent other = new Agent("other" + System.nanoTime());
        String user = newUser();
        String sessionId = manualSession(user, csId);

        customerSays(user, "订单号是12345");
        assertEquals("订单号是12345", mine.await("CUSTOMER_MESSAGE", sessionId).getJSONObject("message").getString("content"));
        // The 300 ms pause gives a wrongly routed frame time to arrive. The noneMatch check can
        // only see frames received by then.
        Thread.sleep(300);
        assertTrue(other.frames.stream().noneMatch(f -> "CUSTOMER_MESSAGE".equals(f.getString("type"))));
    }

    @Test
    void controllerErrors() {
        // The expected body codes are 404 for an unknown session id, and 400 in three cases: a
        // blank csId, accepting a session that is still in AI status, and sending an agent message
        // to a non-manual session.
        assertEquals(404, get("/none").getIntValue("code"));
        String user = newUser();
        customerSays(user, "你好");
        String aiSession = awaitSession(user, s -> s.getIntValue("messageCount") == 2).getString("sessionId");
        assertEquals(400, post("/" + aiSession + "/accept", Map.of("csId", "")).getIntValue("code"));
        assertEquals(400, post("/" + aiSession + "/accept", Map.of("csId", "cs1")).getIntValue("code"));
        assertEquals(400, post("/" + aiSession + "/message", Map.of("content", "hi")).getIntValue("code"));

        String manual = manualSession(newUser(), "cs1");
        String apiBaseUrl = wecomConfig.getApiBaseUrl();
        // WecomConfig is the singleton bean the running service reads. Pointing its base URL at
        // port 1 makes the outgoing send fail and yield 500, and the finally block restores the
        // URL so later tests still reach the stub.
        wecomConfig.setApiBaseUrl("http://localhost:1");
        try {
            assertEquals(500, post("/" + manual + "/message", Map.of("content", "hi")).getIntValue("code"));
        } finally {
            wecomConfig.setApiBaseUrl(apiBaseUrl);
        }
    }

    // The message contains the transfer keyword, and the method waits until the session for this
    // user reaches PENDING.
    private String pendingSession(String user) {
        customerSays(user, "请帮我转人工");
        return awaitSession(user, s -> "PENDING".equals(s.getString("status"))).getString("sessionId");
    }

    // Builds on pendingSession, then accepts the session as csId and requires code 200, leaving it
    // in MANUAL for that agent.
    private String manualSession(String user, String csId) {
        String sessionId = pendingSession(user);
        assertEquals(200, post("/" + sessionId + "/accept", Map.of("csId", csId)).getIntValue("code"));
        return sessionId;
    }

    // Posts form fields to the stub's simulate endpoint. The kf value wkTest matches the one used
    // in the concurrency test.
    private void customerSays(String user, String content) {
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("user", user);
        form.add("kf", "wkTest");
        form.add("content", content);
        rest.postForObject(Stubs.WECOM + "/simulate/message", form, String.class);
    }

    // Fetches the full session list on every try. Returning null when no session matches both the
    // user and the condition keeps await polling.
    private JSONObject awaitSession(String user, Predicate<JSONObject> condition) {
        return await(() -> get("").getJSONArray("data").stream().map(s -> (JSONObject) s)
                .filter(s -> user.equals(s.getString("customerId")) && condition.test(s))
                .findFirst().orElse(null));
    }

    // selectOne expects at most one transfer log row per session id. MyBatis-Plus throws if
    // several rows match.
    private TransferLog transferLog(String sessionId) {
        return transferLogMapper.selectOne(new LambdaQueryWrapper<TransferLog>().eq(TransferLog::getSessionId, sessionId));
    }

    // Joins, in stub order, the content of every message the WeCom stub recorded for this user.
    // For example, "a" then "b" gives "ab", so contains checks work across several messages.
    private String sentToCustomer(String user) {
        return await(() -> {
            String sent = JSON.parseArray(rest.getForObject(Stubs.WECOM + "/sent", String.class)).stream()
                    .map(m -> (JSONObject) m).filter(m -> user.equals(m.getString("touser")))
                    .map(m -> m.getString("content")).reduce("", String::concat);
            // An empty join means nothing has been sent yet. Mapping it to null makes await try
            // again.
            return sent.isEmpty() ? null : sent;
        });
    }

    private JSONObject get(String path) {
        return JSON.parseObject(rest.getForObject(API + path, String.class));
    }

    private JSONObject post(String path, Object body) {
        return JSON.parseObject(rest.postForObject(API + path, body, String.class));
    }

    private static String newUser() {
        return "wm" + System.nanoTime();
    }

    // Polls up to 100 times with 100 ms sleeps, so about 10 s plus the time of the calls. On
    // timeout it throws AssertionError, which JUnit reports as a failure. An interrupt is rethrown
    // unchecked.
    private static <T> T await(Supplier<T> supplier) {
        for (int i = 0; i < 100; i++) {
            T value = supplier.get();
            if (value != null) {
                return value;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /**
     * 一个通过WebSocket连接的客服
     */
    private static class Agent extends TextWebSocketHandler {
        /**
         * Every text frame is parsed and kept in arrival order and never removed. await can
         * therefore match a frame that arrived at any time after connecting.
         */
        final BlockingQueue<JSONObject> frames = new LinkedBlockingQueue<>();

        Agent(String csId) throws Exception {
            // Opens /ws/cs/{csId} and blocks up to 10 s for the handshake, failing the test if it
            // does not complete.
            WebSocketSession session = new StandardWebSocketClient().execute(this, null,
                    URI.create("ws://localhost:" + Stubs.SERVICE_PORT + "/ws/cs/" + csId)).get(10, TimeUnit.SECONDS);
            assertTrue(session.isOpen());
        }

        @Override
        protected void handleTextMessage(WebSocketSession session, TextMessage message) {
            frames.add(JSON.parseObject(message.getPayload()));
        }

        JSONObject await(String type, String sessionId) {
            // Looks for the first frame with the given type and sessionId, and returns null until
            // one arrives so the shared await keeps polling.
            return RobotFlowTest.await(() -> frames.stream()
                    .filter(f -> type.equals(f.getString("type")) && sessionId.equals(f.getString("sessionId")))
                    .findFirst().orElse(null));
        }
    }
}
