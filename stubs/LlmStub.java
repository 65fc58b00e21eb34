/*
 * 大模型服务（OpenAI兼容 /chat/completions）的本地替身（stand-in），仅用于本地运行和测试，不是模型。
 * 运行：java stubs/LlmStub.java [端口，默认18082]
 * 要求 Authorization: Bearer <LLM_API_KEY，默认 sk-local>，回复中引用请求里最后一条 user 消息。
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LlmStub {

    static final String STRING = "\"(?:[^\"\\\\]|\\\\.)*\"";
    static final Pattern MESSAGE = Pattern.compile("\\{\\s*(?:\"(?:role|content)\"\\s*:\\s*" + STRING + "\\s*,?\\s*){2}}");
    static final Pattern CONTENT = Pattern.compile("\"content\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    public static void main(String[] args) throws IOException {
        String key = System.getenv().getOrDefault("LLM_API_KEY", "sk-local");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18082;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/chat/completions", ex -> {
            if (!("Bearer " + key).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                reply(ex, 401, "{\"error\":{\"message\":\"invalid api key\"}}");
                return;
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String last = null;
            Matcher m = MESSAGE.matcher(body);
            while (m.find()) {
                if (m.group().matches("(?s).*\"role\"\\s*:\\s*\"user\".*")) {
                    Matcher c = CONTENT.matcher(m.group());
                    last = c.find() ? c.group(1) : last;
                }
            }
            if (last == null) {
                reply(ex, 400, "{\"error\":{\"message\":\"no user message\"}}");
                return;
            }
            // Unlike a real chat-completion service, the reply is a fixed sentence that quotes the
            // last user message, and the request's model field is never read.
            String content = "您好，关于“" + last + "”，我们已收到您的问题。";
            // The response leaves out fields the real API returns, such as created, model and
            // usage.
            reply(ex, 200, "{\"id\":\"chatcmpl-local\",\"object\":\"chat.completion\",\"choices\":[{\"index\":0,"
                    + "\"message\":{\"role\":\"assistant\",\"content\":\"" + content + "\"},\"finish_reason\":\"stop\"}]}");
        });
        server.start();
        System.out.println("LLM stand-in on http://127.0.0.1:" + port);
    }

    static void reply(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
