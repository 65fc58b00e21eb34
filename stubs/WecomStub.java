/*
 * 企业微信服务端的本地替身（stand-in），仅用于本地运行和测试，不是企业微信。
 * 运行：java stubs/WecomStub.java [端口，默认18081]
 *
 * 作为企业微信API（供 WecomApiService 调用）：
 *   GET  /cgi-bin/gettoken?corpid=&corpsecret=   校验后签发access_token
 *   POST /cgi-bin/kf/send_msg?access_token=      校验token，保存并打印消息
 *   GET  /sent                                   查看已保存的消息（JSON数组）
 * 作为企业微信回调方（对服务发起请求）：
 *   POST /simulate/verify                        加密签名echostr，发起URL验证，报告结果
 *   POST /simulate/message  (表单 user、kf、content)  加密签名客户消息XML，POST到服务回调
 *
 * 配置（环境变量，默认值与 application.yml 一致）：WECOM_CORP_ID、WECOM_SECRET、WECOM_TOKEN、
 * WECOM_AES_KEY，以及服务地址 SERVICE_URL（默认 http://localhost:8080）。
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class WecomStub {

    static final String CORP_ID = env("WECOM_CORP_ID", "ww0123456789abcdef");
    static final String SECRET = env("WECOM_SECRET", "local-kf-secret");
    static final String TOKEN = env("WECOM_TOKEN", "localToken");
    static final byte[] AES_KEY = Base64.getDecoder()
            .decode(env("WECOM_AES_KEY", "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFG") + "=");
    static final String SERVICE_URL = env("SERVICE_URL", "http://localhost:8080");

    /**
     * Issued tokens are kept for the life of the process and never expire, even though gettoken
     * reports expires_in 7200 the way the real API does.
     */
    static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();
    static final List<String> SENT = new CopyOnWriteArrayList<>();
    static final HttpClient CLIENT = HttpClient.newHttpClient();
    static final SecureRandom RANDOM = new SecureRandom();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18081;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/cgi-bin/gettoken", WecomStub::getToken);
        server.createContext("/cgi-bin/kf/send_msg", WecomStub::sendMsg);
        // The /sent and /simulate paths exist only in this stub. They let you inspect sent replies
        // and drive the service's callback, and real WeCom has neither.
        server.createContext("/sent", ex -> reply(ex, 200, "[" + String.join(",", SENT) + "]"));
        server.createContext("/simulate/verify", WecomStub::simulateVerify);
        server.createContext("/simulate/message", WecomStub::simulateMessage);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("WeCom stand-in on http://127.0.0.1:" + port + ", service " + SERVICE_URL);
    }

    static void getToken(HttpExchange ex) throws IOException {
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        if (!CORP_ID.equals(q.get("corpid")) || !SECRET.equals(q.get("corpsecret"))) {
            reply(ex, 200, "{\"errcode\":40001,\"errmsg\":\"invalid corpid or corpsecret\"}");
            return;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        TOKENS.add(token);
        reply(ex, 200, "{\"errcode\":0,\"errmsg\":\"ok\",\"access_token\":\"" + token + "\",\"expires_in\":7200}");
    }

    /**
     * Only the token is checked. Unlike the real send_msg, the msgtype, recipient and account are
     * not validated, any body is accepted, and only touser, open_kfid and content are kept.
     */
    static void sendMsg(HttpExchange ex) throws IOException {
        if (!TOKENS.contains(form(ex.getRequestURI().getRawQuery()).get("access_token"))) {
            reply(ex, 200, "{\"errcode\":40014,\"errmsg\":\"invalid access_token\"}");
            return;
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String kept = "{\"touser\":" + jsonField(body, "touser") + ",\"open_kfid\":" + jsonField(body, "open_kfid")
                + ",\"content\":" + jsonField(body, "content") + "}";
        SENT.add(kept);
        System.out.println("send_msg " + kept);
        reply(ex, 200, "{\"errcode\":0,\"errmsg\":\"ok\",\"msgid\":\"" + UUID.randomUUID() + "\"}");
    }

    static void simulateVerify(HttpExchange ex) throws IOException {
        String echostr = "echo" + System.nanoTime();
        String answer = send(HttpRequest.newBuilder(), encrypt(echostr), "echostr").body();
        reply(ex, 200, "{\"ok\":" + echostr.equals(answer) + ",\"echostr\":\"" + echostr
                + "\",\"answer\":" + quote(answer) + "}");
    }

    /**
     * Real WeCom customer-service callbacks carry a kf_msg_or_event event, and the messages are
     * then pulled with sync_msg. Here the text message itself is encrypted straight into the
     * callback.
     */
    static void simulateMessage(HttpExchange ex) throws IOException {
        Map<String, String> f = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String msgId = "msg" + System.nanoTime();
        String xml = "<xml><ToUserName><![CDATA[" + CORP_ID + "]]></ToUserName>"
                + "<CreateTime>" + System.currentTimeMillis() / 1000 + "</CreateTime>"
                + "<MsgType><![CDATA[text]]></MsgType><Content><![CDATA[" + f.get("content") + "]]></Content>"
                + "<MsgId>" + msgId + "</MsgId><OpenKfId><![CDATA[" + f.get("kf") + "]]></OpenKfId>"
                + "<ExternalUserId><![CDATA[" + f.get("user") + "]]></ExternalUserId></xml>";
        String encrypt = encrypt(xml);
        String body = "<xml><ToUserName><![CDATA[" + CORP_ID + "]]></ToUserName><Encrypt><![CDATA["
                + encrypt + "]]></Encrypt></xml>";
        String answer = send(HttpRequest.newBuilder().POST(HttpRequest.BodyPublishers.ofString(body)),
                encrypt, null).body();
        reply(ex, 200, "{\"msgId\":\"" + msgId + "\",\"answer\":" + quote(answer) + "}");
    }

    /** 对服务的 /wecom/callback 发起签名请求；echoParam 非空时密文放入该查询参数（GET）。 */
    static HttpResponse<String> send(HttpRequest.Builder builder, String encrypt, String echoParam) throws IOException {
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        String nonce = String.valueOf(RANDOM.nextInt(1_000_000_000));
        String[] parts = {TOKEN, timestamp, nonce, encrypt};
        Arrays.sort(parts);
        String query = "msg_signature=" + sha1(String.join("", parts)) + "&timestamp=" + timestamp + "&nonce=" + nonce
                + (echoParam == null ? "" : "&" + echoParam + "=" + URLEncoder.encode(encrypt, StandardCharsets.UTF_8));
        try {
            return CLIENT.send(builder.uri(URI.create(SERVICE_URL + "/wecom/callback?" + query)).build(),
                    HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    /** 16字节随机串 + 4字节长度 + 明文 + corpId，PKCS#7补位到32字节，AES-256-CBC，Base64。 */
    static String encrypt(String text) {
        byte[] msg = text.getBytes(StandardCharsets.UTF_8);
        byte[] corp = CORP_ID.getBytes(StandardCharsets.UTF_8);
        int length = 20 + msg.length + corp.length;
        int pad = 32 - length % 32;
        ByteBuffer plain = ByteBuffer.allocate(length + pad);
        byte[] random = new byte[16];
        RANDOM.nextBytes(random);
        plain.put(random).putInt(msg.length).put(msg).put(corp);
        while (plain.hasRemaining()) {
            plain.put((byte) pad);
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AES_KEY, "AES"),
                    new IvParameterSpec(Arrays.copyOfRange(AES_KEY, 0, 16)));
            return Base64.getEncoder().encodeToString(cipher.doFinal(plain.array()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String sha1(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1")
                    .digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** JSON中某个字符串字段的原样（带引号、保留转义）值，找不到时为 JSON 的 null。 */
    static String jsonField(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\")").matcher(json);
        return m.find() ? m.group(1) : "null";
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    static Map<String, String> form(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return map;
    }

    static void reply(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    static String env(String name, String fallback) {
        String value = System.getenv(name);
        return value == null || value.isEmpty() ? fallback : value;
    }
}
