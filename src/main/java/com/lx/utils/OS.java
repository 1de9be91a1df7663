/*
 * Gives static code access to three kinds of state: a per-thread map of request values, the SLF4J
 * MDC trace ID, and the Spring ApplicationContext and Environment. Spring hands over the context
 * and environment through its Aware callbacks when it creates this bean, so bean and property
 * lookups only work after that. getProperty first tries the key prefixed with the firm ID from the
 * current thread's map, so per-firm overrides depend on a firm ID having been put on that thread
 * first. invoke resolves a class by name, takes its Spring bean or a new instance, converts the
 * arguments, calls a declared method reflectively and returns the result as JSON.
 */
package com.lx.utils;

import com.lx.util.LX;
import com.lx.utils.constant.DefaultBaseConstant;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

@Configuration
public class OS  implements BeanPostProcessor, ApplicationContextAware,EnvironmentAware {
    private static final Logger log = LoggerFactory.getLogger(OS.class);
    /**
     * initialValue gives each thread its own empty map on its first get, so put and get never meet
     * a null map; remove() discards it, and a reused pooled thread would otherwise still see the
     * last task's values.
     */
    private static final ThreadLocal<Map<String, Object>> tl= new ThreadLocal<Map<String, Object>>() {
        @Override
        protected Map<String, Object> initialValue() {
            return new HashMap<>(4);
        }
    };
    /**
     * Both statics stay null until Spring has run the callbacks below on this bean.
     */
    private static Environment environment;
    private static ApplicationContext applicationContext;


    /**
     * The cast is unchecked, so a stored value of another type fails only at the caller's
     * assignment; an absent key returns null.
     */
    public static  <T> T get(String key) {
        return (T)tl.get().get(key);
    }
    public static void put(String key,Object obj) {
        tl.get().put(key,obj);
    }
    /**
     * Stores the given map itself, not a copy, so later put calls on this thread also change the
     * caller's map.
     */
    public static void set(Map<String, Object> map){
        tl.set(map);
    }
    public static void remove() {
        tl.remove();
    }
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        OS.applicationContext = applicationContext;
    }

    @Override
    public void setEnvironment(Environment environment) {
        OS.environment = environment;
    }


    public static Object getBean(String beanName){
        return applicationContext.getBean(beanName);
    }
    public static <T> T getBean(Class<T> clazz){
        return applicationContext.getBean(clazz);
    }

    public static String getFirmId(){
        return get(DefaultBaseConstant.FIRM_ID);
    }




    public static String getProperty(String key){
        LX.exObj(environment,"请在程序初始化之后调用此方法!");
        // With firm ID "F1" and key "db.url", "F1.db.url" is tried before "db.url"; with no firm
        // ID the concatenation looks up "null.db.url".
        if (environment.containsProperty(OS.getFirmId()+"."+key)){
            return environment.getProperty(OS.getFirmId()+"."+key);
        }else{
            return environment.getProperty(key);
        }
    }
    public static String getProperty(String key,String defaultValue){
        // The default applies only when both the prefixed and the plain lookup return null.
        return Optional.ofNullable(getProperty(key)).orElse(defaultValue);
    }
    public static int getIntProperty(String key,String defaultValue){
        // The default is passed as text, and a non-numeric value from either source makes parseInt
        // throw NumberFormatException.
        return Integer.parseInt(getProperty(key,defaultValue));
    }
    public static String getApplicationName(){
        return getProperty("spring.application.name");
    }
    public static String getEnv(){
        return getProperty("spring.profiles.active");
    }





    public static void setLogTraceId(){
        setLogTraceId(LX.uuid32(10));
    }
    public static void setLogTraceId(String requestId){
        MDC.put("requestId", requestId);
    }
    public static String getLogTraceId(){
        return MDC.get("requestId");
    }
    /**
     * Copies the MDC trace ID into this thread's map under "requestId", so it can then be read
     * with get("requestId").
     */
    public static void setChildThreadLocal(){
        Map<String, Object> map = tl.get();
        map.put("requestId", MDC.get("requestId"));
        OS.set(map);
    }




    /**
     * 利用反射取得对象执行方法
     */
    public static Object invoke(TestReflcection reflection) throws Exception {
        // Uses the Spring bean of that type when one is available, otherwise builds a fresh
        // instance through its no-argument constructor.
        Object o = Optional.ofNullable(applicationContext.getBeanProvider(toClass(reflection.getClassName())).getIfAvailable()).orElseGet(() -> BeanUtils.instantiateClass(toClass(reflection.getClassName())));
        Method declaredMethod = null;
        if (LX.isNotEmpty(reflection.getParameterTypes())) {
            // Type names go through toClass, so primitive keywords such as "int" resolve as well
            // as fully qualified class names.
            Class[] parameterTypes = reflection.getParameterTypes().stream().map(v -> toClass(v)).collect(Collectors.toList()).toArray(new Class[reflection.getParameterTypes().size()]);
            Object[] parameters = reflection.getParamters();
            // Precondition: paramters holds at least as many entries as parameterTypes; each
            // non-null argument whose runtime type doesn't fit, such as a map for a DTO parameter,
            // is converted with LX.toObj and written back into the same array.
            for (int i = 0; i < parameterTypes.length; i++) {
                if(parameters[i] != null && !parameterTypes[i].isAssignableFrom(parameters[i].getClass())){
                    parameters[i] = LX.toObj(parameterTypes[i],parameters[i]);
                }
            }
            // getDeclaredMethod matches only methods declared on that exact class, not inherited
            // ones, and throws NoSuchMethodException when nothing matches.
            declaredMethod = o.getClass().getDeclaredMethod(reflection.getMethodName(),parameterTypes);
        }else{
            declaredMethod =  o.getClass().getDeclaredMethod(reflection.getMethodName());
        }
        LX.exObj(declaredMethod,"未查询到方法");
        // Lets private and package-private methods be invoked as well.
        declaredMethod.setAccessible(true);
        return LX.toJSONString(declaredMethod.invoke(o, reflection.getParamters()));
    }

    @Data
    public static class TestReflcection {
        private String className;
        private String methodName;
        private List<String>  parameterTypes;
        private Object[] paramters;
    }
    /**
     * Primitive keywords need the switch because Class.forName does not accept them; a class that
     * cannot be found is reported through LX.exMsg, and null is returned if that call returns.
     */
    static Class toClass(String className)  {
        try {
            switch (className) {
                case "boolean":
                    return boolean.class;
                case "char":
                    return char.class;
                case "int":
                    return int.class;
                case "long":
                    return long.class;
                case "double":
                    return double.class;
                case "float":
                    return float.class;
                case "byte":
                    return byte.class;
                case "short":
                    return short.class;
                default:
                    return Class.forName(className);
            }
        } catch (ClassNotFoundException e) {
            LX.exMsg("获取对象失败:" + e);
        }
        return null;
    }

}
