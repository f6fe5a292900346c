/*
 * Fixed user identifier and loopback client IP held as constants for the evaluating user.
 */
package com.beltelin.ssound.config;

/**
 * 用户信息配置类
 */
public class UserInfoConfig {
    /**
     * 测评用户身份标识，测评过程中的唯一身份标识
     */
    public static final String UserID = "sample_android";
    public static final String IP = "127.0.0.1";
}
