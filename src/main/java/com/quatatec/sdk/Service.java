package com.quatatec.sdk;

import com.quatatec.dtm.sdk.CollectOperation;

/**
 * 具体连接和数据传输服务抽象
 */
public interface Service {

    /**
     * 配置该服务
     * @param config 配置
     */
    void config(Config config);

    /**
     * 获取事件收集接口
     * @return  CollectOperation
     */
    CollectOperation getCollectOperation();

    /**
     * 启动服务
     */
    void start();

    /**
     * 关闭该服务
     */
    void close();
}
