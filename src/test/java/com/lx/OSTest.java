/*
 * Exercises the OS helper in a booted context: firm-specific property lookup, the per-request map
 * and log trace id, and reflective calls on beans and plain classes. Each test leaves state in OS,
 * MDC and system properties, so clear resets all of them after every test.
 */
package com.lx;

import com.lx.util.exception.ServiceException;
import com.lx.utils.OS;
import com.lx.utils.RedisUtil;

import java.util.Arrays;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.slf4j.MDC;
import org.springframework.boot.test.context.SpringBootTest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

@SpringBootTest
class OSTest {

    @AfterEach
    void clear() {
        // The request map is not reset by the tests themselves, so without this a firmId set in
        // one test would change property lookups in the next.
        OS.remove();
        MDC.remove("requestId");
        System.clearProperty("greeting");
        System.clearProperty("f1.greeting");
    }

    @Test
    void firmPropertyWinsOverPlainOne() {
        System.setProperty("greeting", "plain");
        System.setProperty("f1.greeting", "firm");
        assertEquals("plain", OS.getProperty("greeting"));
        // Once firmId is f1, the lookup of greeting prefers f1.greeting, so the firm value wins
        // over the plain one.
        OS.put("firmId", "f1");
        assertEquals("firm", OS.getProperty("greeting"));
        assertEquals("d", OS.getProperty("missing.key", "d"));
        // The default is given as text and parsed to an int.
        assertEquals(7, OS.getIntProperty("missing.key", "7"));
        assertEquals("example", OS.getApplicationName());
        assertNull(OS.getEnv());
    }

    @Test
    void requestContextStaysOnItsThread() {
        OS.put("k", 1);
        assertEquals(1, (int) OS.get("k"));
        OS.remove();
        assertNull(OS.get("k"));
        OS.setLogTraceId();
        assertEquals(10, OS.getLogTraceId().length());
        OS.setLogTraceId("rq-1");
        assertEquals("rq-1", MDC.get("requestId"));
        // Afterwards the request map holds requestId, the id last set for logging.
        OS.setChildThreadLocal();
        assertEquals("rq-1", OS.get("requestId"));
    }

    @Test
    void invokeCallsBeanMethodWithConvertedParameters() throws Exception {
        assertSame(OS.getBean("redisUtil"), OS.getBean(RedisUtil.class));
        OS.TestReflcection call = new OS.TestReflcection();
        call.setClassName(RedisUtil.class.getName());
        call.setMethodName("limitCallFrequency");
        // Types are resolved by name, both boxed and primitive, and the arguments 1 and 60 must
        // convert to Integer and long.
        call.setParameterTypes(Arrays.asList("java.lang.String", "java.lang.Integer", "long"));
        String key = "test:" + UUID.randomUUID();
        call.setParamters(new Object[]{key, 1, 60});
        // Results come back as text. With a count of 1, the first call is allowed and the second,
        // on the same key, is refused.
        assertEquals("true", OS.invoke(call));
        assertEquals("false", OS.invoke(call));
        // 非bean的类新建对象调用
        call.setClassName("java.util.ArrayList");
        call.setMethodName("size");
        call.setParameterTypes(null);
        call.setParamters(null);
        assertEquals("0", OS.invoke(call));
        call.setClassName("com.lx.NoSuchClass");
        ServiceException e = assertThrows(ServiceException.class, () -> OS.invoke(call));
        assertTrue(e.getMessage().startsWith("获取对象失败"));
    }
}
