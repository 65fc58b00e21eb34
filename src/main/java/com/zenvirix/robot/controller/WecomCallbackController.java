/*
 * Handles WeCom callback requests on /wecom/callback: a GET verifies the callback URL by checking
 * and decrypting echostr, and a POST decrypts an XML message and passes it to
 * MessageProcessService. Both handlers build a WxCryptUtil for each request from the token, AES
 * key and corp id held in WecomConfig. The POST handler replies "success" whether processing
 * completes or throws an exception, and reports failures only through the error log.
 */
package com.zenvirix.robot.controller;

import com.zenvirix.robot.config.WecomConfig;
import com.zenvirix.robot.dto.WxCallbackMessage;
import com.zenvirix.robot.service.MessageProcessService;
import com.zenvirix.robot.util.WxCryptUtil;
import com.zenvirix.robot.util.XmlUtil;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 企业微信回调控制器
 */
@RestController
@RequestMapping("/wecom")
public class WecomCallbackController {

    private static final Logger log = LoggerFactory.getLogger(WecomCallbackController.class);

    private final WecomConfig wecomConfig;
    private final MessageProcessService messageProcessService;

    /**
     * URL验证（GET请求）
     *
     * @param msgSignature 消息签名
     * @param timestamp    时间戳
     * @param nonce        随机数
     * @param echostr      随机字符串
     * @return 解密后的echostr
     */
    @GetMapping("/callback")
    public String verifyUrl(
            @RequestParam("msg_signature") String msgSignature,
            @RequestParam("timestamp") String timestamp,
            @RequestParam("nonce") String nonce,
            @RequestParam("echostr") String echostr) {
        log.info("收到URL验证请求: msgSignature={}, timestamp={}, nonce={}",
                msgSignature, timestamp, nonce);

        // Uses the same three config values as the POST handler, so both endpoints verify
        // signatures and decrypt with the same key material.
        WxCryptUtil cryptUtil = new WxCryptUtil(
                wecomConfig.getToken(),
                wecomConfig.getEncodingAesKey(),
                wecomConfig.getCorpId());

        // The decrypted echostr is returned as the plain response body, and that body is what
        // completes the URL verification.
        return cryptUtil.verifyUrl(msgSignature, timestamp, nonce, echostr);
    }

    /**
     * 接收消息（POST请求）
     *
     * @param msgSignature 消息签名
     * @param timestamp    时间戳
     * @param nonce        随机数
     * @param requestBody  请求体
     * @return success
     */
    @PostMapping("/callback")
    public String handleCallback(
            @RequestParam(value = "msg_signature", required = false) String msgSignature,
            @RequestParam(value = "timestamp", required = false) String timestamp,
            @RequestParam(value = "nonce", required = false) String nonce,
            @RequestBody String requestBody) {
        log.info("收到回调消息: msgSignature={}, timestamp={}, nonce={}",
                msgSignature, timestamp, nonce);
        // The raw body is still encrypted here, and it is logged only at debug level.
        log.debug("消息内容: {}", requestBody);

        // The POST query parameters are optional, so a missing one arrives as null and is passed
        // to decryptMsg unchanged.
        try {
            // 解密消息
            WxCryptUtil cryptUtil = new WxCryptUtil(
                    wecomConfig.getToken(),
                    wecomConfig.getEncodingAesKey(),
                    wecomConfig.getCorpId());

            // 解析加密消息
            Map<String, String> xmlMap = XmlUtil.parseXml(requestBody);
            // The outer XML carries the ciphertext in its Encrypt element; if the element is
            // absent, encrypt is null.
            String encrypt = xmlMap.get("Encrypt");

            // 解密
            String decryptedXml = cryptUtil.decryptMsg(msgSignature, timestamp, nonce, encrypt);
            // Logs the full decrypted plaintext at info level.
            log.info("解密后的XML: {}", decryptedXml);

            // 解析消息
            Map<String, String> messageMap = XmlUtil.parseXml(decryptedXml);
            // Converts the flat tag-to-text map of the decrypted XML into the message object used
            // by the processing service.
            WxCallbackMessage message = WxCallbackMessage.fromMap(messageMap);

            // 处理消息
            messageProcessService.processMessage(message);

            return "success";
        } catch (Exception e) {
            log.error("处理回调消息失败", e);
            // Failures get the same reply as successes, so the sender cannot tell them apart and
            // they show up only in the error log above.
            return "success";
        }
    }

    /**
     * Spring injects both dependencies through this constructor.
     */
    public WecomCallbackController(final WecomConfig wecomConfig,
                                   final MessageProcessService messageProcessService) {
        this.wecomConfig = wecomConfig;
        this.messageProcessService = messageProcessService;
    }
}
