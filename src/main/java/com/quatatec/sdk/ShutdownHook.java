/*
 * Thread whose run closes the service passed at construction, whether started by the JVM or called
 * directly.
 */
package com.quatatec.sdk;

/**
 * 关闭钩子,JVM退出时关闭服务
 */
public class ShutdownHook extends Thread {

    private final Service service;

    /**
     * @param service 退出时要关闭的服务
     */
    public ShutdownHook(Service service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.close();
    }
}
