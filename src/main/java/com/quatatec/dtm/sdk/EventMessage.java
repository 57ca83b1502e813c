/*
 * Holds one event record; Lombok @Data generates its accessors, equals, hashCode and toString.
 */
package com.quatatec.dtm.sdk;

import lombok.Data;

@Data
public class EventMessage {
    private long timestamp;
    private String endpoint;
    private String transactionId;
    private String eventSerialNumber;
    private Event event;
    private long value;

}
