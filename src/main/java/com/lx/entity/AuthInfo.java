/*
 * Lombok-generated data holder with accessors, a builder and both constructors, carrying a
 * request's log ID, the logged-in UserInfo, and the firm and hospital IDs of the current call,
 * described for Swagger.
 */
package com.lx.entity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@ApiModel(value = "验证登录信息")
public class AuthInfo {
    @ApiModelProperty(value = "日志统一串")
    private String  requestId;
    @ApiModelProperty(value = "用户登录信息")
    private UserInfo userInfo;
    @ApiModelProperty(value = "当前接口公司ID")
    private String firmId;
    @ApiModelProperty(value = "当前接口医院ID")
    private String hosId;

}
