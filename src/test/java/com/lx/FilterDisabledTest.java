/*
 * With the security filter disabled, checks that the request id from the Base64 JSON Auth header
 * ends the generic error message.
 */
package com.lx;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

@SpringBootTest(properties = "securityFilter.enable=false")
@AutoConfigureMockMvc
class FilterDisabledTest {

    @Autowired
    MockMvc mvc;

    @Test
    void requestIdComesFromAuthHeader() throws Exception {
        // The header is Base64 over JSON holding requestId, firmId and an empty userInfo object.
        String auth = Base64.getEncoder().encodeToString(
                "{\"requestId\":\"rq-42\",\"firmId\":\"f1\",\"userInfo\":{}}".getBytes(StandardCharsets.UTF_8));
        // /hello maps only GET, so this POST fails with the generic code 50000, and its message
        // ends with rq-42 taken from the header.
        mvc.perform(post("/hello").header("Auth", auth))
                .andExpect(jsonPath("$.code").value(50000))
                .andExpect(jsonPath("$.message").value("网络异常,请稍后重试! rq-42"));
    }
}
