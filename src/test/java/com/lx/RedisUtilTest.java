/*
 * Runs RedisUtil against Redis through the booted context. It covers an expiring lock, two
 * counting limiters (one also under concurrency), deletion by key pattern, and a cache in front of
 * a loader function.
 */
package com.lx;

import com.lx.utils.RedisUtil;

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

@SpringBootTest
class RedisUtilTest {

    @Autowired
    RedisUtil redisUtil;

    @Autowired
    StringRedisTemplate redis;

    /** 每次运行各用新key, 互不影响 */
    final String prefix = "test:" + UUID.randomUUID() + ":";

    @Test
    void lockIsTakenOnceUntilExpired() throws Exception {
        // The lock lives one second. The second try fails while it is held, and the third, after
        // 1.2 seconds, succeeds once it has expired.
        assertTrue(redisUtil.lock(prefix + "lock", "v", 1));
        assertFalse(redisUtil.lock(prefix + "lock", "v", 1));
        Thread.sleep(1200);
        assertTrue(redisUtil.lock(prefix + "lock", "v", 1));
    }

    @Test
    void limitsAllowUpToTheirCount() throws Exception {
        // With a count of 2 and a period of 60, calls one and two pass and the third is refused.
        // limit takes its numbers as text and limitCallFrequency as numbers.
        assertTrue(redisUtil.limit(prefix + "limit", "2", "60"));
        assertTrue(redisUtil.limit(prefix + "limit", "2", "60"));
        assertFalse(redisUtil.limit(prefix + "limit", "2", "60"));
        assertTrue(redisUtil.limitCallFrequency(prefix + "freq", 2, 60));
        assertTrue(redisUtil.limitCallFrequency(prefix + "freq", 2, 60));
        assertFalse(redisUtil.limitCallFrequency(prefix + "freq", 2, 60));
        // 并发调用也不超过次数
        ExecutorService pool = Executors.newFixedThreadPool(16);
        int passed = 0;
        // 32 calls across 16 threads share one key with a count of 4, and exactly 4 must pass, so
        // the check and the increment must act atomically.
        for (Future<Boolean> f : pool.invokeAll(Collections.<Callable<Boolean>>nCopies(32, () -> redisUtil.limitCallFrequency(prefix + "many", 4, 60)))) {
            passed += f.get() ? 1 : 0;
        }
        pool.shutdown();
        assertEquals(4, passed);
    }

    @Test
    void delsRemovesMatchingKeysOnly() {
        redis.opsForValue().set(prefix + "dels:a", "1");
        redis.opsForValue().set(prefix + "dels:b", "2");
        redis.opsForValue().set(prefix + "keep", "3");
        // The pattern with * matches both dels keys but not keep, which must survive.
        redisUtil.dels(prefix + "dels:*");
        assertNull(redis.opsForValue().get(prefix + "dels:a"));
        assertNull(redis.opsForValue().get(prefix + "dels:b"));
        assertEquals("3", redis.opsForValue().get(prefix + "keep"));
    }

    @Test
    void settingIsCachedAfterFirstCall() {
        AtomicInteger calls = new AtomicInteger();
        for (int i = 0; i < 2; i++) {
            // The loader runs only on a miss. The second call reads the cached value, so the
            // counter ends at 1.
            assertEquals("db-value", redisUtil.getSystemConfigInRedisOrDb(prefix + "config", k -> {
                calls.incrementAndGet();
                return "db-value";
            }));
        }
        assertEquals(1, calls.get());
    }
}
