package com.quatatec.dtm.sdk;

/**
 * 数据收集操作
 */
public interface CollectOperation {
    /**
     * 绝对值
     * 
     * @param endpoint
     * @param eventSerialNumber
     * @param value
     */
    void total(String endpoint, String eventSerialNumber, long value);

    /**
     * 增量
     * 
     * @param endpoint
     * @param eventSerialNumber
     * @param transactionId
     * @param value
     */
    void increment(String endpoint, String eventSerialNumber, String transactionId, long value);

    /**
     * 增量
     * 
     * @param eventSerialNumber
     * @param value
     */
    void increment(String endpoint, String eventSerialNumber, long value);

    /**
     * 增加1
     * 
     * @param eventSerialNumber
     */
    void increment(String endpoint, String eventSerialNumber);

    /**
     * 减量
     * 
     * @param endpoint
     * @param eventSerialNumber
     * @param transactionId
     * @param value
     */
    void decrement(String endpoint, String eventSerialNumber, String transactionId, long value);

    /**
     * 减量
     * 
     * @param value
     */
    void decrement(String endpoint, String eventSerialNumber, long value);

    /**
     * 减1
     */
    void decrement(String endpoint, String eventSerialNumber);

}
