package com.quatatec.dtm.sdk;

/**
 * 数据收集事件类型
 */
public enum Event {
    /**
     * 绝对值事件
     */
    TOTAL,
    /**
     * 增量事件
     */
    INCREMENT,
    /**
     * 减量事件
     */
    DECREMENT

}
