/*
 * ServiceException subtype that also carries a status code and data, both of which
 * ExceptionWebConfigurerTest expects to see copied into the error response.
 */
package com.lx.util.exception;

import lombok.Getter;

/**
 * 带返回码和数据的业务异常
 */
@Getter
public class ResultServiceException extends ServiceException {

    private final int statusCode;
    private final Object data;

    public ResultServiceException(int statusCode, String message, Object data) {
        super(message);
        this.statusCode = statusCode;
        this.data = data;
    }
}
