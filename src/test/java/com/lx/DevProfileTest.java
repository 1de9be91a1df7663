/*
 * Runs under the dev profile and reuses the failing controller from ExceptionWebConfigurerTest. It
 * checks that the Authorization value 0 skips signing and that errors carry detailed messages
 * instead of the generic one.
 */
package com.lx;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Import;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

/**
 * Unmatched paths must raise an exception rather than fall through to static resources, so /nope
 * reaches error handling as a missing-handler case with code 50005.
 */
@SpringBootTest(properties = {"spring.profiles.active=dev",
        "spring.mvc.throw-exception-if-no-handler-found=true", "spring.web.resources.add-mappings=false"})
@AutoConfigureMockMvc
@Import(ExceptionWebConfigurerTest.FailingController.class)
class DevProfileTest {

    @Autowired
    MockMvc mvc;

    @Test
    void devHeaderSkipsSigning() throws Exception {
        // Plain JSON sent with header value 0 is echoed unchanged here, while SecurityFilterTest
        // shows the same header refused outside dev.
        mvc.perform(post("/echo").contentType(MediaType.APPLICATION_JSON).header("Authorization", "0").content("{\"a\":1}"))
                .andExpect(content().json("{\"a\":1}", true));
    }

    @Test
    void devErrorsAreDetailed() throws Exception {
        mvc.perform(get("/fail").param("kind", "other"))
                .andExpect(jsonPath("$.code").value(50000))
                .andExpect(jsonPath("$.message").value("接口 [/fail] 出现异常，方法："
                        + ExceptionWebConfigurerTest.FailingController.class.getName() + ".fail，异常摘要：boom"));
        // The expected message joins the application name, example, to the requested path.
        mvc.perform(get("/nope"))
                .andExpect(jsonPath("$.code").value(50005))
                .andExpect(jsonPath("$.message").value("接口 [example/nope] 不存在"));
    }
}
