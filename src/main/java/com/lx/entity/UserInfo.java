package com.lx.entity;

/**
 * 用户登录信息
 */
public class UserInfo {
}
