/*
 * Uniform response body with a code, a message and optional data. The err factories build it, and
 * the message-only form falls back to the generic code 50000 with null data.
 */
package com.lx.entity;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class Result {
    /**
     * 通用错误码
     */
    private static final int ERROR = 50000;

    private int code;
    private String message;
    private Object data;

    public Result(int code, String message) {
        this(code, message, null);
    }

    public static Result err(int code, String message, Object data) {
        return new Result(code, message, data);
    }

    public static Result err(int code, String message) {
        return new Result(code, message);
    }

    public static Result err(String message) {
        return err(ERROR, message);
    }
}
