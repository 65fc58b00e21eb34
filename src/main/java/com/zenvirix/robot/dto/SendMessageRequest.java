/*
 * Request body carrying a message's content and its type.
 */
package com.zenvirix.robot.dto;

import lombok.Data;

@Data
public class SendMessageRequest {
    private String content;
    private String msgType;
}
