/*
 * Sends text replies to WeChat customers through the WeCom customer-service send_msg endpoint, and
 * reports success as a boolean instead of throwing. Each send first asks getAccessToken for a
 * token. getAccessToken caches one token and its expiry time in instance fields, and calls
 * gettoken again only when nothing is cached or the expiry has passed.
 */
package com.zenvirix.robot.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zenvirix.robot.config.WecomConfig;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * 企业微信客服API
 */
@Service
public class WecomApiService {

    private static final Logger log = LoggerFactory.getLogger(WecomApiService.class);

    private final WecomConfig wecomConfig;

    private final RestTemplate restTemplate = new RestTemplate();

    /**
     * This field and tokenExpireTime hold the cached token and the wall-clock millisecond at which
     * it stops being reused. Both are read and written only inside the synchronized
     * getAccessToken.
     */
    private String accessToken;

    private long tokenExpireTime;

    public WecomApiService(final WecomConfig wecomConfig) {
        this.wecomConfig = wecomConfig;
    }

    /**
     * 发送文本消息给微信客户
     *
     * @return 企业微信是否接收成功
     */
    public boolean sendTextMessage(String externalUserId, String openKfId, String content) {
        try {
            Map<String, Object> body = new HashMap<>();
            body.put("touser", externalUserId);
            body.put("open_kfid", openKfId);
            body.put("msgtype", "text");
            body.put("text", Map.of("content", content));
            // getAccessToken runs before the request is made, and it fills the {token} template
            // variable. If fetching a token fails, the exception is caught below and the method
            // returns false.
            String response = restTemplate.postForObject(
                    wecomConfig.getApiBaseUrl() + "/cgi-bin/kf/send_msg?access_token={token}",
                    body, String.class, getAccessToken());
            JSONObject result = JSON.parseObject(response);
            // WeCom reports errors in errcode while still answering with HTTP 200, so any nonzero
            // code counts as a rejection. A response without errcode reads as 0 through
            // getIntValue.
            if (result.getIntValue("errcode") != 0) {
                log.error("发送消息失败: {}", response);
                return false;
            }
            return true;
        } catch (Exception e) {
            log.error("发送消息失败: externalUserId={}", externalUserId, e);
            return false;
        }
    }

    /**
     * 获取access_token，过期前复用
     */
    private synchronized String getAccessToken() {
        // Fetches a new token when nothing is cached or the current time has reached the expiry.
        // Because the method is synchronized, concurrent senders wait for one fetch instead of
        // each replacing the fields.
        if (accessToken == null || System.currentTimeMillis() >= tokenExpireTime) {
            JSONObject result = JSON.parseObject(restTemplate.getForObject(
                    wecomConfig.getApiBaseUrl() + "/cgi-bin/gettoken?corpid={corpid}&corpsecret={secret}",
                    String.class, wecomConfig.getCorpId(), wecomConfig.getSecret()));
            // A nonzero errcode throws before any field is written, so the earlier token and
            // expiry stay as they were.
            if (result.getIntValue("errcode") != 0) {
                throw new IllegalStateException("获取access_token失败: " + result);
            }
            accessToken = result.getString("access_token");
            // expires_in is given in seconds, so 7200 sets the expiry two hours after now. A
            // missing expires_in reads as 0, which makes the token expire at once, and the next
            // call fetches again.
            tokenExpireTime = System.currentTimeMillis() + result.getLongValue("expires_in") * 1000;
        }
        return accessToken;
    }
}
