/*
 * Drives the request security filter through MockMvc. Signed POST bodies reach the handler
 * decoded, while replays and malformed envelopes are refused with code 20001 and a specific
 * message. CORS preflight is answered without a handler, and GET and PUT go through unsigned. The
 * signed helper builds the envelope that ExceptionWebConfigurerTest also uses.
 */
package com.lx;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.util.DigestUtils;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.options;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

@SpringBootTest
@AutoConfigureMockMvc
class SecurityFilterTest {

    @Autowired
    MockMvc mvc;

    /**
     * 按README签名: token为Authorization请求头, 为null时不参与签名; nonce每次不同
     */
    static String signed(String body, long timestamp, String token) {
        // A fresh nonce per call keeps each envelope unique, since a nonce seen before is rejected
        // as a replay.
        String nonce = UUID.randomUUID().toString();
        String data = Base64.getEncoder().encodeToString(body.getBytes(StandardCharsets.UTF_8));
        // Fields are joined in alphabetical order as key=value pairs. For example, body {} with
        // timestamp 1000 and no token signs the text data=e30=&nonce=<nonce>&timestamp=1000.
        String text = "data=" + data + "&nonce=" + nonce + "&timestamp=" + timestamp + (token == null ? "" : "&token=" + token);
        String sign = DigestUtils.md5DigestAsHex(text.getBytes(StandardCharsets.UTF_8));
        // data needs no JSON escaping, because the Base64 alphabet contains no quotes or
        // backslashes.
        return "{\"timestamp\":" + timestamp + ",\"nonce\":\"" + nonce + "\",\"data\":\"" + data + "\",\"sign\":\"" + sign + "\"}";
    }

    @Test
    void signedPostReachesHandlerDecoded() throws Exception {
        mvc.perform(post("/echo").contentType(MediaType.APPLICATION_JSON)
                        .header("Authorization", "tk1").content(signed("{\"msg\":\"你好\"}", System.currentTimeMillis(), "tk1")))
                .andExpect(content().json("{\"msg\":\"你好\"}", true));
        // The same envelope string is posted twice, so the second post carries a nonce that has
        // already been used.
        String once = signed("{\"msg\":\"no token\"}", System.currentTimeMillis(), null);
        mvc.perform(post("/echo").contentType(MediaType.APPLICATION_JSON).content(once))
                .andExpect(content().json("{\"msg\":\"no token\"}", true));
        // 同一请求重放被拒
        mvc.perform(post("/echo").contentType(MediaType.APPLICATION_JSON).content(once))
                .andExpect(jsonPath("$.code").value(20001))
                .andExpect(jsonPath("$.message").value("nonce已使用,请勿重复请求!"));
    }

    @Test
    void badRequestsAreRefusedWithTheirMessage() throws Exception {
        long now = System.currentTimeMillis();
        String good = signed("{}", now, null);
        // Each refusal checks one rule: an empty body, a body without a timestamp, timestamps 16
        // minutes old and 17 minutes ahead (both past the 15-minute limit), an empty nonce, and a
        // sign altered by a prefixed digit.
        refused("", "签名验证失败,没有入参");
        refused("{\"a\":1}", "timestamp不能为空!");
        refused(signed("{}", now - 16 * 60 * 1000, null), "时间大于15分钟,不能调用接口");
        refused(signed("{}", now + 17 * 60 * 1000, null), "时间大于15分钟,不能调用接口");
        // The regex blanks only the nonce value and leaves the rest of the envelope intact.
        refused(good.replaceFirst("\"nonce\":\"[^\"]*\"", "\"nonce\":\"\""), "nonce不能为空!");
        refused(good.replace("\"sign\":\"", "\"sign\":\"0"), "方法签名认证失败!");
    }

    private void refused(String body, String message) throws Exception {
        // Authorization: 0 跳过验签只在dev环境生效
        mvc.perform(post("/echo").contentType(MediaType.APPLICATION_JSON).header("Authorization", "0").content(body))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.code").value(20001))
                .andExpect(jsonPath("$.message").value(message));
    }

    @Test
    void preflightAnswersWithoutHandler() throws Exception {
        // The origin is echoed back as allowed, even though it gets no credentials header.
        mvc.perform(options("/echo").header("Origin", "http://a.example"))
                .andExpect(header().string("Access-Control-Allow-Origin", "http://a.example"))
                .andExpect(header().doesNotExist("Access-Control-Allow-Credentials"));
        // 只有server.allowCredentialsOrigin匹配的来源可带凭证
        mvc.perform(options("/echo").header("Origin", "http://app.example"))
                .andExpect(status().isNoContent())
                .andExpect(header().string("Access-Control-Allow-Origin", "http://app.example"))
                .andExpect(header().string("Access-Control-Allow-Credentials", "true"))
                .andExpect(header().string("Access-Control-Allow-Methods", "GET, HEAD, POST, PUT, PATCH, DELETE, OPTIONS"))
                .andExpect(header().string("Access-Control-Max-Age", "86400"))
                .andExpect(header().doesNotExist("Allow"));
    }

    @Test
    void getPassesUnsignedWithParameters() throws Exception {
        // Query parameters reach the handler with no signing, and the handler's string is returned
        // as is.
        mvc.perform(get("/hello").param("name", "x")).andExpect(content().string("hello x"));
    }

    @Test
    void putKeepsItsBody() throws Exception {
        // Unlike the POSTs above, a plain unsigned PUT body is echoed back unchanged.
        mvc.perform(put("/echo").contentType(MediaType.APPLICATION_JSON).content("{\"msg\":\"put\"}"))
                .andExpect(content().json("{\"msg\":\"put\"}", true));
    }
}
