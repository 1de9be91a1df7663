/*
 * Registers a springfox Swagger 2 Docket with the Knife4j UI, unless swagger.enable is set to a
 * value other than true. All settings come through OS.getProperty, so firm-prefixed overrides
 * apply here too. Documentation is switched on only when swagger.basePackage has a value, and the
 * same value limits which controllers are scanned. swagger.defaultHeaders, parsed into Var
 * entries, adds optional string header parameters to every operation.
 */
package com.lx.utils;

import com.github.xiaoymin.knife4j.spring.annotations.EnableKnife4j;
import com.lx.entity.Var;
import com.lx.util.LX;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import springfox.documentation.builders.ApiInfoBuilder;
import springfox.documentation.builders.ParameterBuilder;
import springfox.documentation.builders.PathSelectors;
import springfox.documentation.builders.RequestHandlerSelectors;
import springfox.documentation.schema.ModelRef;
import springfox.documentation.service.ApiInfo;
import springfox.documentation.service.Parameter;
import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spring.web.plugins.Docket;
import springfox.documentation.swagger2.annotations.EnableSwagger2;

/**
 * swagger构建RESTful API
 */
@Configuration
@EnableSwagger2
@EnableKnife4j
@ConditionalOnProperty(name="swagger.enable",havingValue="true",matchIfMissing = true)
public class SwaggerConfig {

    /**
     * 构建Docket
     * @return spring的bean
     */
    @Bean
    public Docket buildDocket() {
        // Stays empty when no default headers are configured, so no global parameters are added.
        List<Parameter> pars = new ArrayList<>();
        if (LX.isNotEmpty(OS.getProperty("swagger.defaultHeaders"))){
             // Each entry's name, description and defaultValue become one optional string header;
             // two entries give two headers on every endpoint.
             pars = LX.toList(Var.class,OS.getProperty("swagger.defaultHeaders")).stream().map(v -> new ParameterBuilder().name(v.getStr("name")).description(v.getStr("description")).defaultValue(v.getStr("defaultValue")).modelRef(new ModelRef("string")).parameterType("header").required(false).build()).collect(Collectors.toList());
        }
        // An empty basePackage both turns the Docket off and leaves its package selector with
        // nothing to match.
        return new Docket(DocumentationType.SWAGGER_2)
                .enable(LX.isNotEmpty(OS.getProperty("swagger.basePackage")))
                .apiInfo(buildApiInfo())
                .select()
                .apis(RequestHandlerSelectors.basePackage(OS.getProperty("swagger.basePackage")))
                .paths(PathSelectors.any())
                .build().globalOperationParameters(pars);
    }

    /**
     * 构建 api文档的信息
     */
    private ApiInfo buildApiInfo() {
        // The page title is the application name; version and description are fixed text.
        return new ApiInfoBuilder()
                .title(OS.getProperty("spring.application.name"))
                .description("前端调用接口路径为：ip:端口/服务名/接口地址")
                .version("1.0")
                .build();
    }
}
