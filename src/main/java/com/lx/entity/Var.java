/*
 * String-keyed parameter map whose getStr returns any value as text, with non-string values
 * serialized to JSON through LX.
 */
package com.lx.entity;

import com.lx.util.LX;

import java.util.HashMap;

/**
 * 通用参数Map
 */
public class Var extends HashMap<String, Object> {

    /**
     * 取值为文本, 嵌套对象为JSON, 不存在或为null时返回""
     */
    public String getStr(String key) {
        Object value = get(key);
        if (value == null) {
            return "";
        }
        return value instanceof String ? (String) value : LX.toJSONString(value);
    }
}
