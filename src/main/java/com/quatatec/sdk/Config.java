package com.quatatec.sdk;

/**
 * 配置类
 */
public interface Config {

}
