/*
 * Minimal Spring Boot app used as the target of the tests. One controller echoes a JSON body on
 * POST and PUT, and answers a GET with a greeting for a required name.
 */
package com.lx;

import com.lx.entity.Var;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 示例服务: 扫描com.lx即接入本库
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @RestController
    public static class ExampleController {

        /**
         * Both methods map to the same handler, so the PUT and POST tests both get back the parsed
         * Var.
         */
        @RequestMapping(path = "/echo", method = {RequestMethod.POST, RequestMethod.PUT})
        public Var echo(@RequestBody Var body) {
            return body;
        }

        /**
         * name is required, so a GET without it fails as a missing parameter, which
         * ExceptionWebConfigurerTest expects as code 50003.
         */
        @GetMapping("/hello")
        public String hello(@RequestParam String name) {
            return "hello " + name;
        }
    }
}
