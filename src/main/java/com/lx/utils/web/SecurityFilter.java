/*
 * Servlet filter on every path. It adds CORS headers and answers preflight OPTIONS requests
 * itself. Other requests pass on, and signed POST bodies are checked first. Such a body is a JSON
 * map with timestamp, nonce, sign and an encoded data field. checkSign verifies the time window,
 * the MD5 signature from generateSignature and one-time nonce use in Redis, then parseData decodes
 * data into the body handlers see. WrappedHttpServletRequest replays that body because the
 * original stream is already read. ResponseWrapper buffers handler output so it can be logged
 * before being copied to the real response. Per-thread MDC and OS state is cleared in finally
 * after each request.
 */
package com.lx.utils.web;

import com.lx.entity.Result;
import com.lx.entity.Var;
import com.lx.util.LX;
import com.lx.utils.OS;
import com.lx.utils.RedisUtil;
import com.lx.utils.constant.DefaultBaseConstant;
import com.lx.utils.constant.DefaultRedisConstant;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ReadListener;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.WriteListener;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.util.StreamUtils;

/**
 * Active unless securityFilter.enable is set to something other than "true"; the URL pattern
 * covers every path.
 */
@Configuration
@ConditionalOnProperty(name = "securityFilter.enable", havingValue = "true", matchIfMissing = true)
@WebFilter(urlPatterns = "/*", filterName = "SecurityFilter")
public class SecurityFilter implements Filter {

    private Logger log = LoggerFactory.getLogger(SecurityFilter.class);

    /**
     * Compared with getMethod() using equals, so matching is case-sensitive.
     */
    public static final String POST = "POST";
    public static final String GET = "GET";

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        try {
            // The request's Origin header is echoed back as the allowed origin.
            String origin = request.getHeader("origin");
            response.setHeader("Access-Control-Allow-Origin", origin);
            //只对server.allowCredentialsOrigin匹配的来源允许携带凭证
            String allowCredentialsOrigin = OS.getProperty(DefaultBaseConstant.SERVER_ALLOWCREDENTIALSORIGIN);
            // String.matches needs the whole origin to match the configured regex; with the
            // property unset or empty, credentials are never allowed.
            if (origin != null && LX.isNotEmpty(allowCredentialsOrigin) && origin.matches(allowCredentialsOrigin)) {
                response.setHeader("Access-Control-Allow-Credentials", "true");
            }
            response.setHeader("Access-Control-Allow-Methods", "GET, HEAD, POST, PUT, PATCH, DELETE, OPTIONS");
            response.setHeader("Access-Control-Max-Age", "86400");
            response.setHeader("Access-Control-Allow-Headers", "*");
            // Preflight requests end here with 204, after the CORS headers are set, without
            // reaching the chain; finally still runs.
            if (HttpMethod.OPTIONS.toString().equals(request.getMethod())) {
                response.setStatus(HttpStatus.NO_CONTENT.value());
                return;
            }
            OS.setLogTraceId();
            String url = request.getServletPath();
            //匹配该配置的路径不做验签和解密
            String notAuthAndEncryption = OS.getProperty(DefaultBaseConstant.SERVER_NOTAUTHANDENCRYPTION);
            // The whole servlet path must match the regex. Matching requests get the original
            // request and response, so there is no body logging, signature check or response
            // buffering.
            if (LX.isNotEmpty(notAuthAndEncryption) && url.matches(notAuthAndEncryption)) {
                filterChain.doFilter(request, response);
                return;
            }
            String dataJson = "";
            // Reading the POST body consumes the container's stream, which is why a wrapped
            // request carrying the body is passed on below; other methods log the parameter map as
            // JSON instead.
            if (POST.equals(request.getMethod())) {
                dataJson = StreamUtils.copyToString(request.getInputStream(), Charset.forName("UTF-8"));
            } else {
                dataJson = LX.toJSONString(request.getParameterMap());
            }
            log.info("开始调用==>" + url + " 参数:{}", dataJson);
            WrappedHttpServletRequest requestWrapper;
            // POST bodies must pass checkSign and are replaced by the decoded data field; other
            // methods keep their raw input stream bytes.
            if (POST.equals(request.getMethod().toUpperCase())) {
                requestWrapper = new WrappedHttpServletRequest(request, checkSign(request, dataJson));
            } else {
                requestWrapper = new WrappedHttpServletRequest(request, StreamUtils.copyToByteArray(request.getInputStream()));
            }
            // Handler output written through getOutputStream lands in the wrapper's buffer and is
            // copied to the real response after the chain returns.
            ResponseWrapper wrapperResponse = new ResponseWrapper(response);
            filterChain.doFilter(requestWrapper, wrapperResponse);
            byte[] content = wrapperResponse.getContent();
            // An empty buffer writes nothing to the real stream; only JSON content types are
            // logged.
            if (content.length > 0) {
                String contentType = wrapperResponse.getContentType();
                if (contentType != null && contentType.contains("application/json")) {
                    String outBody = new String(content, "UTF-8");
                    //过长就缩短到5000
                    if (outBody != null && outBody.length() > 5000) {
                        log.info("响应参数:{}", outBody.substring(0, 5000));
                    } else {
                        log.info("响应参数:{}", outBody);
                    }
                }
                ServletOutputStream out = response.getOutputStream();
                out.write(content);
                out.flush();
            }
        } catch (Exception e) {
            log.error("过滤器错误:", e);
            // Any failure, including checkSign rejections, becomes a Result with code 20001,
            // carrying the cause's message when there is a cause and the exception's own message
            // otherwise.
            setReturnInfo(response, new Result(20001, e.getCause() == null ? e.getMessage() : e.getCause().getMessage()));
        } finally {
            // Runs after the OPTIONS and pass-through returns too, so pooled threads do not carry
            // one request's requestId or OS state into the next.
            MDC.remove("requestId");
            //在此清除线程变量对象，否则复用线程会出现问题
            OS.remove();
        }

    }

    /**
     * 处理返回值
     *
     * @param response 响应对象
     * @param info     返回信息
     */
    private void setReturnInfo(HttpServletResponse response, Result info) {
        try {
            response.setCharacterEncoding("UTF-8");
            response.setContentType("application/json;charset=UTF-8");
            response.getWriter().write(LX.toJSONString(info));
        } catch (Exception e) {
            log.error("过滤器拦截失败!", e);
        }
    }

    /**
     * 判断是否为开发人员在开发环境下调试
     *
     * @param request 请求对象
     * @return 是否跳过验签
     */
    private boolean isDev(HttpServletRequest request) {
        // Signature checking is skipped only when the active profile is exactly "dev" and the
        // Authorization header is exactly "0".
        return "dev".equals(OS.getProperty("spring.profiles.active")) && "0".equals(request.getHeader("Authorization"));
    }

    @Override
    public void destroy() {

    }

    private byte[] checkSign(HttpServletRequest request, String dataJson) throws Exception {
        // In that dev case the raw JSON body is passed on unchanged, without decoding data.
        if (isDev(request)) {
            return dataJson.getBytes(Charset.forName("UTF-8"));
        }
        // Checks run in this order: body present, timestamp, time window, nonce, signature, then
        // the nonce lock.
        LX.exObj(dataJson, "签名验证失败,没有入参");
        Var map = LX.toMap(dataJson);
        String timestamp = map.getStr("timestamp");
        LX.exObj(timestamp, "timestamp不能为空!");
        // The timestamp is compared with System.currentTimeMillis(), so it is epoch milliseconds;
        // a non-numeric value throws NumberFormatException.
        Long t = Long.parseLong(timestamp);
        // Integer division floors the minutes: a 959999 ms gap gives 15 and passes, while 960000
        // ms gives 16 and fails, in either direction because of abs.
        boolean forMoreThan = Math.abs(System.currentTimeMillis() - t) / (1000 * 60) > 15;
        LX.exMsg(forMoreThan, "时间大于15分钟,不能调用接口");
        String nonce = map.getStr("nonce");
        LX.exObj(nonce, "nonce不能为空!");
        // The Authorization header joins the signed fields as "token", replacing any token key
        // sent in the body.
        map.put("token", request.getHeader("Authorization"));
        // Both sides are upper-cased, so the hex case of sign does not matter.
        String sign = map.getStr("sign").toUpperCase();
        String expectedSign = generateSignature(map).toUpperCase();
        LX.exMsg(!sign.equals(expectedSign), "方法签名认证失败!");
        //nonce只能用一次: 记录时长盖过时间窗前后各16分钟,防止重放
        LX.exMsg(!OS.getBean(RedisUtil.class).lock(DefaultRedisConstant.RedisPrefix.NONCE + nonce, timestamp, 32 * 60), "nonce已使用,请勿重复请求!");
        // Only the decoded data field becomes the body handlers read; timestamp, nonce and sign
        // are dropped.
        return parseData(map.getStr("data"), request);
    }


    /**
     * Sorts the keys, skips sign and blank values, trims the rest and MD5-hashes the "k=v" pairs
     * joined with "&". For example {b:"2", a:" 1 ", c:"", sign:"x"} hashes "a=1&b=2".
     */
    public static String generateSignature(final Var data) throws Exception {
        Set<String> keySet = data.keySet();
        String[] keyArray = keySet.toArray(new String[keySet.size()]);
        Arrays.sort(keyArray);
        StringBuilder sb = new StringBuilder();
        for (String k : keyArray) {
            if ("sign".equals(k)) {
                continue;
            }
            // Blank values are left out entirely, so a client sending c="" must omit it from its
            // own signing string as well.
            if (data.getStr(k).trim().length() > 0) {
                if (sb.length() > 0) {
                    sb.append("&");
                }
                sb.append(k).append("=").append(data.getStr(k).trim());
            }
        }
        return LX.md5(sb.toString());
    }

    /**
     * An empty data field yields null, which the request wrapper turns into an empty body.
     */
    private byte[] parseData(String data, HttpServletRequest request) {
        if (LX.isEmpty(data)) {
            return null;
        }
        // LX.decode turns the transmitted data into the plain body text, which is logged after
        // decoding.
        String newBody = LX.decode(data);
        byte[] reqBodyBytes = newBody.getBytes(Charset.forName("UTF-8"));
        log.info("实际请求参数:{}", newBody);
        // Only POST gets the decoded bytes; GET and every other method get null.
        if (POST.equals(request.getMethod())) {
            return reqBodyBytes;
        }
        if (GET.equals(request.getMethod())) {
            return null;
        }
        return null;
    }


    /**
     * Only getOutputStream is redirected to the buffer; getWriter is inherited and writes to the
     * wrapped response directly.
     */
    class ResponseWrapper extends HttpServletResponseWrapper {

        /**
         * Holds every byte the handler writes through getOutputStream; read back through
         * getContent.
         */
        private ByteArrayOutputStream buffer = null;
        private ServletOutputStream out = null;

        /**
         * 构造方法，实例化buffer和out
         */
        public ResponseWrapper(HttpServletResponse response) {
            super(response);
            buffer = new ByteArrayOutputStream();
            out = new WrapperOutputStream(buffer);
        }

        /**
         * Sends each single-byte write into the shared buffer; nothing reaches the client until
         * doFilter copies it.
         */
        class WrapperOutputStream extends ServletOutputStream {

            private ByteArrayOutputStream bos = null;

            public WrapperOutputStream(ByteArrayOutputStream bos) {
                this.bos = bos;
            }

            @Override
            public void write(int b) throws IOException {
                bos.write(b);
            }

            @Override
            public boolean isReady() {
                return false;
            }

            @Override
            public void setWriteListener(WriteListener writeListener) {

            }
        }

        @Override
        public ServletOutputStream getOutputStream() throws IOException {
            return out;
        }

        @Override
        public void flushBuffer() throws IOException {
            // Overridden so flushing only touches the in-memory stream and does not commit the
            // real response early.
            if (out != null) {
                out.flush();
            }
        }

        /**
         * get方法，给外部获取返回内容使用
         *
         * @return 返回内容byte数组
         * @throws IOException
         */
        public byte[] getContent() throws IOException {
            // Returns a copy of everything written so far; a later call also includes bytes
            // written since.
            flushBuffer();
            return buffer.toByteArray();
        }

    }

    /**
     * Carries a fixed body, so handlers can read it after the filter has consumed the original
     * stream.
     */
    class WrappedHttpServletRequest extends HttpServletRequestWrapper {

        private byte[] bytes;

        private WrappedServletInputStream wrappedServletInputStream;

        public WrappedHttpServletRequest(HttpServletRequest request, byte[] bytes) throws IOException {
            super(request);
            // Null becomes an empty body, so reads return end-of-stream instead of failing.
            if (bytes == null) {
                bytes = new byte[0];
            }
            this.bytes = bytes;
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
            this.wrappedServletInputStream = new WrappedServletInputStream(byteArrayInputStream);
            // Swaps in a fresh stream over the same bytes. getInputStream returns that one stream
            // object, so the body reads once unless reWriteInputStream is called again.
            this.reWriteInputStream(bytes);
        }

        public void reWriteInputStream(byte[] bytes) {
            this.wrappedServletInputStream.setStream(new ByteArrayInputStream((bytes != null ? bytes : new byte[0])));
        }

        @Override
        public ServletInputStream getInputStream() throws IOException {
            return this.wrappedServletInputStream;
        }

        @Override
        public BufferedReader getReader() throws IOException {
            // The reader always decodes UTF-8 and shares the stream with getInputStream, so
            // reading one drains the other.
            return new BufferedReader(new InputStreamReader(this.wrappedServletInputStream, Charset.forName("UTF-8")));
        }

        public String getRequestParams() throws IOException {
            return new String(this.bytes, this.getCharacterEncoding()); // 这里最好使用设置的编码，因为可能乱码
        }

        private class WrappedServletInputStream extends ServletInputStream {

            private InputStream stream;

            /**
             * Lets reWriteInputStream point the same ServletInputStream at new bytes.
             */
            public void setStream(InputStream stream) {
                this.stream = stream;
            }

            public WrappedServletInputStream(InputStream stream) {
                this.stream = stream;
            }

            @Override
            public int read() throws IOException {
                return stream.read();
            }

            @Override
            public boolean isFinished() {
                return true;
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setReadListener(ReadListener readListener) {

            }
        }
    }

}
