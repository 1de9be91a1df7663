/*
 * Static helpers shared by the library: emptiness checks that feed the ex methods, which throw
 * ServiceException, JSON conversion through one shared Jackson mapper, MD5 hex and Base64
 * decoding. Checked JSON failures are rethrown as unchecked IllegalArgumentException. decodeV1
 * catches that same exception type from Base64 decoding and returns null instead of failing.
 */
package com.lx.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lx.entity.Var;
import com.lx.util.exception.ServiceException;

import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.util.DigestUtils;

/**
 * 通用静态工具: 判空、抛业务异常、JSON、MD5、Base64
 */
public class LX {

    /**
     * The shared mapper ignores unknown JSON properties, so extra fields in input do not fail
     * conversion to a target class.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            return ((CharSequence) obj).length() == 0;
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        // Any other non-null object counts as not empty, including a number or a non-empty array;
        // for example 0 and a string of two spaces are both not empty.
        return obj.getClass().isArray() && Array.getLength(obj) == 0;
    }

    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }

    /**
     * 对象为空时抛出业务异常
     */
    public static void exObj(Object obj, String msg) {
        exMsg(isEmpty(obj), msg);
    }

    public static void exMsg(String msg) {
        throw new ServiceException(msg);
    }

    public static void exMsg(boolean flag, String msg) {
        if (flag) {
            exMsg(msg);
        }
    }

    /**
     * n位随机串(n不大于32)
     */
    public static String uuid32(int n) {
        // A UUID without dashes is 32 hex characters, so an n above 32 or below 0 makes substring
        // throw, and an n of 0 gives an empty string.
        return UUID.randomUUID().toString().replace("-", "").substring(0, n);
    }

    public static String toJSONString(Object obj) {
        try {
            return MAPPER.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * 字符串按JSON解析, 其他对象按类型转换
     */
    public static <T> T toObj(Class<T> clazz, Object obj) {
        try {
            // A String is parsed as JSON text, while maps and beans are converted by Jackson. For
            // example, the text {"a":1} and a map holding a=1 both give a Var with a=1.
            return obj instanceof String ? MAPPER.readValue((String) obj, clazz) : MAPPER.convertValue(obj, clazz);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static <T> List<T> toList(Class<T> clazz, String json) {
        try {
            return MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(List.class, clazz));
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static Var toMap(String json) {
        return toObj(Var.class, json);
    }

    public static String md5(String str) {
        return DigestUtils.md5DigestAsHex(str.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 请求data字段: Base64转UTF-8文本
     */
    public static String decode(String str) {
        // Base64.getDecoder rejects malformed input with IllegalArgumentException, which decode
        // lets through and decodeV1 catches.
        return new String(Base64.getDecoder().decode(str), StandardCharsets.UTF_8);
    }

    /**
     * Auth请求头: Base64转UTF-8文本, 无法解码时返回null
     */
    public static String decodeV1(String str) {
        try {
            return decode(str);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
