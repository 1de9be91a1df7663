/*
 * Shared string keys, such as the Auth header name that ExceptionWebConfigurer decodes for a
 * request id and the property names SecurityFilter reads as regex rules.
 */
package com.lx.utils.constant;

public class DefaultBaseConstant {



    /**
     * REQAUTHSTRING 请求认证字符串
     */
    public static final String REQAUTHSTRING = "REQAUTHSTRING";

    public static final String USER_INFO = "USER_INFO";

    /**
     * 登录token值
     */
    public static final String AUTH = "Auth";

    /**
     * token值中的firmId
     */
    public static final String FIRM_ID = "firmId";

    /**
     * 客户端版本
     */
    public static final String VERSION = "version";

    /**
     * 客户端类型
     */
    public static final String CLIENT_TYPE = "clientType";

    /**
     * Regex over servlet paths; a full match makes SecurityFilter skip signature checking and
     * decoding.
     */
    public static final String SERVER_NOTAUTHANDENCRYPTION = "server.notAuthAndEncryption";

    /**
     * 允许携带凭证跨域请求的来源(正则)
     */
    public static final String SERVER_ALLOWCREDENTIALSORIGIN = "server.allowCredentialsOrigin";
}
