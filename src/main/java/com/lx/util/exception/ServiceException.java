/*
 * Unchecked exception for business errors, thrown by LX.exMsg with its message.
 */
package com.lx.util.exception;

/**
 * 业务异常
 */
public class ServiceException extends RuntimeException {

    public ServiceException(String message) {
        super(message);
    }
}
