/*
 * Starts the WeCom stub and the LLM stub once per JVM, each as a child Java process running a
 * single source file from stubs/ with its port as the argument. Each stub gets SERVICE_URL
 * pointing at the service's port, and its output goes to target/<name>.log. A shutdown hook
 * destroys each process when the JVM exits.
 */
package com.zenvirix.robot;

import java.io.File;
import java.net.Socket;

/**
 * 测试用：启动 stubs/ 中的企业微信和大模型替身（每个JVM一次）。
 */
public final class Stubs {

    public static final int SERVICE_PORT = 18090;
    public static final String WECOM = "http://localhost:18091";
    public static final String LLM = "http://localhost:18092";

    private static boolean started;

    private Stubs() {
    }

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        launch("WecomStub", 18091);
        launch("LlmStub", 18092);
        started = true;
    }

    private static void launch(String name, int port) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/" + name + ".java", String.valueOf(port));
        builder.environment().put("SERVICE_URL", "http://localhost:" + SERVICE_PORT);
        Process process = builder.redirectErrorStream(true)
                .redirectOutput(new File("target/" + name + ".log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Waits for the stub by trying a socket connection every 100 ms, up to 300 tries, which is
        // about 30 s.
        for (int i = 0; i < 300; i++) {
            try (Socket socket = new Socket("localhost", port)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException(name + " did not start");
    }
}
