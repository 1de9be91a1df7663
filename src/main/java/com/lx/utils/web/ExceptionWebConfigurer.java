/*
 * Registers a Spring MVC exception resolver that turns each exception escaping a handler into a
 * JSON Result written with HTTP 200, so clients read the error from the body's code and message.
 * It first walks the cause chain for a ServiceException. Failing that, it maps known framework
 * exceptions to codes 50002 to 50005. Other exceptions get a generic message unless OS.getEnv() is
 * "dev". Before building the result it tries to put a requestId from the Auth header into the
 * logging MDC, so the generic messages and the logs carry it.
 */
package com.lx.utils.web;

import com.lx.entity.AuthInfo;
import com.lx.entity.Result;
import com.lx.util.LX;
import com.lx.util.exception.ResultServiceException;
import com.lx.util.exception.ServiceException;
import com.lx.utils.OS;
import com.lx.utils.constant.DefaultBaseConstant;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.ConstraintViolationException;

import org.apache.ibatis.reflection.ReflectionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Configuration;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.validation.FieldError;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.NoHandlerFoundException;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
@ConditionalOnProperty(name = "exceptionWebConfigurer.enable", havingValue = "true", matchIfMissing = true)
public class ExceptionWebConfigurer implements WebMvcConfigurer {


    private static final Logger log = LoggerFactory.getLogger(ExceptionWebConfigurer.class);

    /**
     * 在异常链中查找业务异常，找到则记录日志并生成返回结果
     *
     * @param method 接口路径
     * @param e      异常对象
     * @return 业务异常对应的结果，没有业务异常时返回null
     */
    private Result serviceExceptionLog(String method, Throwable e) {
        // A do-while, so the thrown exception itself is tested before its causes, and the first
        // ServiceException found, outermost first, decides the result. For example, a
        // RuntimeException wrapping a ResultServiceException with status 40001 yields code 40001
        // with that exception's message and data.
        do {
            if (e instanceof ServiceException) {
                Result result;
                if (e instanceof ResultServiceException) {
                    result = Result.err(((ResultServiceException) e).getStatusCode(), e.getMessage(), ((ResultServiceException) e).getData());
                } else {
                    // A plain ServiceException does not expose its message: the client gets 50001
                    // plus the MDC requestId, so the log entry can be found.
                    result = Result.err(50001, "网络异常,请稍后重试! " + MDC.get("requestId"));
                }
                // Logs the whole thrown exception, not just the matched cause, so the full stack
                // stays in the log.
                log.error("接口 [" + method + "] " + "业务层出错[" + result.getCode() + "]=>", e);
                return result;
            }
        } while ((e = e.getCause()) != null);
        // Null makes the resolver fall through to its framework and fallback mappings.
        return null;
    }

    @Override
    public void configureHandlerExceptionResolvers(List<HandlerExceptionResolver> exceptionResolvers) {
        // Adding a resolver in this callback stops Spring MVC from registering its default
        // exception resolvers, so the mappings below handle exceptions in their place.
        exceptionResolvers.add(new HandlerExceptionResolver() {
            @Override
            public ModelAndView resolveException(HttpServletRequest request, HttpServletResponse response, Object handler, Exception e) {
                //设置每一个请求对应的requestId,打印在日志里面
                setRequestId(request);
                //应用名加请求路径
                String method = OS.getApplicationName() + request.getRequestURI();
                // Business exceptions are checked first, so a ServiceException wrapped inside a
                // framework exception still wins over the type checks below.
                Result result = serviceExceptionLog(method, e);
                if (result == null) {
                    if (e instanceof ConstraintViolationException) {
                        result = Result.err(50002, "接口 [" + method + "] 参数验证出错:" + e);
                        log.error(result.getMessage(), e);
                    } else if (e instanceof MethodArgumentNotValidException) {
                        MethodArgumentNotValidException notValidException = (MethodArgumentNotValidException) e;
                        // Joins the binding errors as "field: message", using the object name for
                        // non-field errors; two field errors give e.g. "name: must not be blank,
                        // age: must be positive".
                        String res = notValidException.getBindingResult().getAllErrors().stream().map(cv -> {
                            return (cv instanceof FieldError ? ((FieldError) cv).getField() : cv.getObjectName()) + ": " + cv.getDefaultMessage();
                        }).collect(Collectors.joining(", "));
                        result = Result.err(50002, "接口 [" + method + "] 参数验证出错:" + res);
                        log.error(result.getMessage(), e);
                    } else if (e instanceof MissingServletRequestParameterException) {
                        result = Result.err(50003, "接口 [" + method + "] 缺少参数:" + e.getMessage());
                        log.error(result.getMessage(), e);
                    } else if (e instanceof HttpMessageNotReadableException) {
                        result = Result.err(50004, "接口 [" + method + "] 参数解析异常:" + e.getMessage());
                        log.error(result.getMessage(), e);
                    } else if (e instanceof NoHandlerFoundException) {
                        result = Result.err(50005, "接口 [" + method + "] 不存在");
                        log.error(result.getMessage(), e);
                    } else if (e instanceof ReflectionException) {
                        result = Result.err(50005, "接口 [" + method + "] 实体缺少字段!");
                        log.error(result.getMessage(), e);
                    } else if (!"dev".equals(OS.getEnv())) {
                        result = Result.err("网络异常,请稍后重试! " + MDC.get("requestId"));
                        log.error(result.getMessage(), e);
                    } else {
                        // Only in "dev" are constraint details and handler names sent back to the
                        // caller.
                        if (e instanceof DataIntegrityViolationException) {
                            result = Result.err(50005, "接口 [" + method + "] 违反约束!" + e.getCause().getMessage());
                            log.error(result.getMessage(), e);
                        } else {
                            String message;
                            // A HandlerMethod lets the message name the bean class and the Java
                            // method that threw.
                            if (handler instanceof HandlerMethod) {
                                HandlerMethod handlerMethod = (HandlerMethod) handler;
                                message = String.format("接口 [%s] 出现异常，方法：%s.%s，异常摘要：%s",
                                        request.getRequestURI(),
                                        handlerMethod.getBean().getClass().getName(),
                                        handlerMethod.getMethod().getName(),
                                        e.getMessage());
                            } else {
                                message = e.getMessage();
                            }
                            result = Result.err(message);
                            log.error(message, e);
                        }
                    }
                }
                // Every branch goes through one writer, so all errors share the same JSON shape.
                responseResult(response, result);
                // An empty ModelAndView tells the DispatcherServlet the exception is handled and
                // no view is rendered, because the body is already written.
                return new ModelAndView();
            }
        });
    }

    private void setRequestId(HttpServletRequest request) {
        try {
            // An existing requestId is kept; the header is decoded only when none is set yet.
            if (MDC.get("requestId") == null && request != null) {
                String auth = request.getHeader(DefaultBaseConstant.AUTH);
                if (LX.isNotEmpty(auth)) {
                    // decodeV1 turns the Auth header into AuthInfo JSON; a null result leaves the
                    // MDC unchanged.
                    String authJson = LX.decodeV1(auth);
                    if (authJson != null) {
                        AuthInfo authInfo = LX.toObj(AuthInfo.class, authJson);
                        MDC.put("requestId", authInfo.getRequestId());
                    }

                }
            }
        } catch (Exception e) {
            // Any decoding or parsing failure is logged and swallowed, so the error response is
            // still produced.
            log.error("解析日志信息错误", e);
        }
    }

    /**
     * Status is forced to 200 for every exception; the failure is carried in Result's code.
     */
    private void responseResult(HttpServletResponse response, Result result) {
        response.setCharacterEncoding("UTF-8");
        response.setHeader("Content-type", "application/json;charset=UTF-8");
        response.setStatus(HttpServletResponse.SC_OK);
        try {
            response.getWriter().write(LX.toJSONString(result));
        } catch (IOException ex) {
            // A write failure is logged by its message only and not rethrown.
            log.error(ex.getMessage());
        }
    }


}
