/*
 * Redis key prefixes; SecurityFilter appends each request nonce to NONCE and locks that key.
 */
package com.lx.utils.constant;

public class DefaultRedisConstant {

    public interface RedisPrefix {
        /**
         * redis前缀
         */
        String NUMBER_OF_LIMIT = "system-server:numberOfLimit:";

        /**
         * 已使用的请求nonce
         */
        String NONCE = "system-server:nonce:";
    }
}
