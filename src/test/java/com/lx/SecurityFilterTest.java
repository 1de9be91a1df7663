package com.lx;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.util.DigestUtils;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

@SpringBootTest
@AutoConfigureMockMvc
class SecurityFilterTest {

    @Autowired
    MockMvc mvc;

    /**
     * 按README签名: token为Authorization请求头, 为null时不参与签名
     */
    static String signed(String body, long timestamp, String token) {
        String data = Base64.getEncoder().encodeToString(body.getBytes(StandardCharsets.UTF_8));
        String text = "data=" + data + "&nonce=n1&timestamp=" + timestamp + (token == null ? "" : "&token=" + token);
        String sign = DigestUtils.md5DigestAsHex(text.getBytes(StandardCharsets.UTF_8));
        return "{\"timestamp\":" + timestamp + ",\"nonce\":\"n1\",\"data\":\"" + data + "\",\"sign\":\"" + sign + "\"}";
    }

    @Test
    void signedPostReachesHandlerDecoded() throws Exception {
        mvc.perform(post("/echo").contentType(MediaType.APPLICATION_JSON)
                        .header("Authorization", "tk1").content(signed("{\"msg\":\"你好\"}", System.currentTimeMillis(), "tk1")))
                .andExpect(content().json("{\"msg\":\"你好\"}", true));
    }
}
