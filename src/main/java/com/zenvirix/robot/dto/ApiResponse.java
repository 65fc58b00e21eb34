/*
 * Uniform response envelope holding a numeric code, a message and an optional payload. success
 * always uses code 200 with message success, and the one-argument error defaults to code 500; both
 * error forms leave data null.
 */
package com.zenvirix.robot.dto;

import lombok.Data;

/**
 * 统一接口响应
 */
@Data
public class ApiResponse<T> {
    private int code;
    private String message;
    private T data;

    public ApiResponse(int code, String message, T data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public static <T> ApiResponse<T> success(T data) {
        return new ApiResponse<>(200, "success", data);
    }

    public static <T> ApiResponse<T> error(int code, String message) {
        return new ApiResponse<>(code, message, null);
    }

    public static <T> ApiResponse<T> error(String message) {
        return error(500, message);
    }
}
