/*
 * Wraps a StringRedisTemplate for coordination and caching: a lock taken with one SET NX EX, two
 * fixed-window call limiters (a Lua counter and a setIfAbsent/increment pair), a pattern delete
 * run as a Lua script, and a read-through cache for config values. Keys and values pass through
 * the template's own serializers.
 */
package com.lx.utils;

import com.lx.util.LX;
import com.lx.utils.constant.DefaultRedisConstant;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.stereotype.Component;

/**
 * redis操作类
 */
@Component
public class RedisUtil {
    @Autowired
    private StringRedisTemplate redis;

    /**
     *
     * @Description redis实现加锁,解决并发和重复问题
     * @param key 加key值
     * @param value 保存指
     * @param exptime 锁过期的时间(秒内)
     * @return java.lang.Boolean
     */
    public boolean lock(final String key, final Serializable value, final long exptime){
        Boolean result = redis.execute(new RedisCallback<Boolean>() {
            @Override
            public Boolean doInRedis(RedisConnection connection) throws DataAccessException {
                RedisSerializer valueSerializer = redis.getValueSerializer();
                RedisSerializer keySerializer = redis.getKeySerializer();
                // Sends a raw SET with NX and EX so the key is created and given its expiry in one
                // atomic command; the value is stored as its String.valueOf text.
                Object obj = connection.execute("set",
                        keySerializer.serialize(key),
                        valueSerializer.serialize(String.valueOf(value)),
                        "NX".getBytes(StandardCharsets.UTF_8),
                        "EX".getBytes(StandardCharsets.UTF_8),
                        String.valueOf(exptime).getBytes(StandardCharsets.UTF_8));
                // Redis replies null when NX finds the key already present, so any non-null reply
                // means the lock was taken.
                return obj != null;
            }
        });
        return result;
    }
    /**
     * 限流
     * @param key 功能标记
     * @param limit 限流值
     * @param time 时间 单位:秒
     * @return true:不超过设置的次数 false:超过
     */
    public boolean limit(String key,String limit,String time){
        // ttl is read before incr, so the first call sees -2, counts 1, sets the expiry and
        // returns 0. With limit 3 and time 60, calls 1 to 3 return 0, and call 4 inside the window
        // returns the remaining seconds, say 55. A key with no expiry (ttl -1) gets the expiry set
        // again.
        String lua = "local limit = tonumber(ARGV[1]);local time = tonumber(ARGV[2]);" +
                        "local ttl = redis.call(\"ttl\",KEYS[1]);local incr = redis.call(\"incr\",KEYS[1]);"+
                        "if (ttl > 0) then if incr > limit then return ttl;end;else redis.call(\"expire\",KEYS[1],ARGV[2]);end;return 0;";
        key = DefaultRedisConstant.RedisPrefix.NUMBER_OF_LIMIT + key;
        DefaultRedisScript<Long> redisScript = new DefaultRedisScript<Long>();
        redisScript.setScriptText(lua);
        redisScript.setResultType(Long.class);
        // Any non-zero script result is a remaining TTL, meaning the limit was exceeded, so only 0
        // yields true.
        return redis.execute(redisScript, Arrays.asList(key),limit, time)==0;
    }

    /**
     * 批量删除
     * @param key
     */
    public void dels(String key){
        // KEYS takes a glob pattern such as "order:*", and unpack passes every match to one DEL
        // inside the script; nothing is deleted when no key matches.
        String lua = "local keys = redis.call(\"keys\",KEYS[1]); if (#keys > 0) then redis.call(\"del\",unpack(keys));end;";
        this.evalsha(lua, key);
    }

    /**
     * @描述 Redis 脚本运行模式
     * @param lua lua脚本
     * @param args 脚本参数
     */
    private void evalsha(String lua, String... args) {
        // Result type Object; the script's reply is discarded.
        this.evalsha(lua, Object.class, args);
    }

    /**
     * @描述 Redis 脚本运行模式
     * @param lua lua脚本
     * @param t 返回值类型
     * @param args 脚本参数
     * @return T
     */
    private <T> T evalsha(String lua, Class<T> t, String... args) {
        // Every argument goes in as a KEYS entry and none as ARGV; Spring Data runs the script by
        // its SHA and falls back to sending the full text when Redis doesn't have it cached.
        DefaultRedisScript<T> redisScript = new DefaultRedisScript<T>();
        redisScript.setScriptText(lua);
        redisScript.setResultType(t);
        return redis.execute(redisScript, Arrays.asList(args));
    }

    /***
     * 
     * @Description: 限制过期时间内可调用此api多少次
     * @param maxTimes 可调用多少次
     * @param key 此api唯一标识
     * @param expireSecond 计数过期时间 单位:秒
     * @return
     */
    public boolean limitCallFrequency(String key, Integer maxTimes, long expireSecond) {
        //判断此api已调用多少次
        Boolean hasKey = !redis.opsForValue().setIfAbsent(key, "1", expireSecond, TimeUnit.SECONDS);
        // When setIfAbsent created the key, this call is counted as 1 with a fresh expiry and is
        // allowed at once.
        if (hasKey){
            //计数加一后判断是否超过频率阈值
            Long nowFrequency = redis.opsForValue().increment(key, 1);
            if (nowFrequency == 1){
                //计数期间key已过期,重新设置过期时间
                redis.expire(key, expireSecond, TimeUnit.SECONDS);
            }
            // With maxTimes 2: call 1 sets "1" and passes, call 2 increments to 2 and passes, call
            // 3 reaches 3 and is refused.
            if (nowFrequency.compareTo(maxTimes.longValue()) > 0){
                //已达上限,限制请求
                return false;
            }
        }
        return true;
    }
    /***
     * 
     * @Description: 从redis获取配置,不存在时通过function获取并缓存30分钟
     * @param key 配置key
     * @param function 获取配置的方法
     * @return
     */
    public String getSystemConfigInRedisOrDb(String key,Function<String, String> function) {
        // Read-through: on a value LX.isEmpty treats as empty, function is called with the key. A
        // non-null result is cached for 30 minutes; a null one is not cached, so function runs
        // again on the next call.
        String value = redis.opsForValue().get(key);
        if (LX.isEmpty(value)){
           value = function.apply(key);
           if (value != null){
               redis.opsForValue().set(key,value,30, TimeUnit.MINUTES);
           }
        }
        return value;
    }
}
