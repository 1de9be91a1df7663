/*
 * Boots the example app with one default Swagger header and a pattern of open paths. It then
 * checks the generated API docs and the docs page, and checks that a plain JSON POST to an open
 * path comes back unchanged.
 */
package com.lx;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * The first property is a JSON list of default headers, here one named Auth. The second is a
 * regular expression of paths separated by |, with dots escaped and .* covering every docs
 * subpath; /echo is listed so that the unsigned POST below is expected to reach the handler as
 * sent.
 */
@SpringBootTest(properties = {"swagger.defaultHeaders=[{\"name\":\"Auth\",\"description\":\"login\",\"defaultValue\":\"x\"}]",
        "server.notAuthAndEncryption=/doc\\.html|/v2/api-docs.*|/echo"})
@AutoConfigureMockMvc
class ApiDocsTest {

    @Autowired
    MockMvc mvc;

    @Test
    void docsListEndpointsWithDefaultHeaders() throws Exception {
        // MockMvc leaves the servlet path empty unless it is set, so it is given explicitly here.
        // The expectations require Auth as the first, optional header parameter on both /echo and
        // /hello.
        mvc.perform(get("/v2/api-docs").servletPath("/v2/api-docs"))
                .andExpect(jsonPath("$.info.title").value("example"))
                .andExpect(jsonPath("$.paths./echo.post.parameters[0].name").value("Auth"))
                .andExpect(jsonPath("$.paths./echo.post.parameters[0].in").value("header"))
                .andExpect(jsonPath("$.paths./echo.post.parameters[0].required").value(false))
                .andExpect(jsonPath("$.paths./hello.get.parameters[0].name").value("Auth"));
        // The docs page must be served with status 200, and its content must mention knife4j.
        mvc.perform(get("/doc.html").servletPath("/doc.html"))
                .andExpect(status().isOk())
                .andExpect(content().string(containsString("knife4j")));
    }

    @Test
    void openPathPostKeepsItsBody() throws Exception {
        // The comparison is strict, so the echoed body must equal the input exactly, with no extra
        // fields.
        mvc.perform(post("/echo").servletPath("/echo").contentType(MediaType.APPLICATION_JSON).content("{\"a\":1}"))
                .andExpect(content().json("{\"a\":1}", true));
    }
}
