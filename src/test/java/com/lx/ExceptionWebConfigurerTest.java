/*
 * Checks the code and message in the error body that each kind of failure produces, using a
 * controller that throws on demand and a validated form. Request errors come from a missing
 * parameter and from unparsable or invalid bodies. Handler errors come from wrapped,
 * result-carrying and plain exceptions. Bodies go out in the signed envelope from
 * SecurityFilterTest so that they get past the filter and reach parsing.
 */
package com.lx;

import com.lx.util.exception.ResultServiceException;
import com.lx.util.exception.ServiceException;

import java.util.Collections;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Import;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.matchesPattern;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

@SpringBootTest
@AutoConfigureMockMvc
@Import(ExceptionWebConfigurerTest.FailingController.class)
class ExceptionWebConfigurerTest {

    /**
     * 抛出各类异常的测试接口
     */
    @RestController
    static class FailingController {

        @PostMapping("/valid")
        public Form valid(@Valid @RequestBody Form form) {
            return form;
        }

        @GetMapping("/fail")
        public String fail(@RequestParam String kind) {
            if ("service".equals(kind)) {
                // Here the ServiceException is only the cause of an IllegalStateException. The
                // test expects code 50001 for it, unlike the 50000 expected for a plain
                // IllegalStateException.
                throw new IllegalStateException(new ServiceException("inner"));
            }
            if ("result".equals(kind)) {
                // It carries its own code and data, which are expected back unchanged: code 40001,
                // message custom and data.k equal to v.
                throw new ResultServiceException(40001, "custom", Collections.singletonMap("k", "v"));
            }
            throw new IllegalStateException("boom");
        }
    }

    public static class Form {
        @NotBlank
        public String name;
    }

    @Autowired
    MockMvc mvc;

    private ResultActions expect(ResultActions actions, int code) throws Exception {
        // Every error is expected with HTTP status 200, so a failure shows only in the code field
        // of the body.
        return actions.andExpect(status().isOk()).andExpect(jsonPath("$.code").value(code));
    }

    private ResultActions postSigned(String path, String body) throws Exception {
        return mvc.perform(post(path).contentType(MediaType.APPLICATION_JSON)
                .content(SecurityFilterTest.signed(body, System.currentTimeMillis(), null)));
    }

    @Test
    void requestErrorsGetTheirCodes() throws Exception {
        expect(mvc.perform(get("/hello")), 50003)
                .andExpect(jsonPath("$.message", containsString("接口 [example/hello] 缺少参数")));
        // The envelope is valid, but its decoded data {bad is not JSON, so parsing fails with
        // 50004.
        expect(postSigned("/echo", "{bad"), 50004)
                .andExpect(jsonPath("$.message", containsString("参数解析异常")));
        expect(postSigned("/valid", "{\"name\":\"\"}"), 50002)
                .andExpect(jsonPath("$.message", containsString("参数验证出错:name: ")));
    }

    @Test
    void handlerExceptionsGetTheirCodes() throws Exception {
        expect(mvc.perform(get("/fail").param("kind", "service")), 50001)
                .andExpect(jsonPath("$.message", matchesPattern("网络异常,请稍后重试! \\w{10}")));
        expect(mvc.perform(get("/fail").param("kind", "result")), 40001)
                .andExpect(jsonPath("$.message").value("custom"))
                .andExpect(jsonPath("$.data.k").value("v"));
        expect(mvc.perform(get("/fail").param("kind", "other")), 50000)
                .andExpect(jsonPath("$.message", matchesPattern("网络异常,请稍后重试! \\w{10}")));
    }
}
