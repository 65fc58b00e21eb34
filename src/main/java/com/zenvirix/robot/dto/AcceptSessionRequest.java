/*
 * Carries a single csId string; Lombok @Data generates its accessors, equals, hashCode and
 * toString.
 */
package com.zenvirix.robot.dto;

import lombok.Data;

@Data
public class AcceptSessionRequest {
    private String csId;
}
