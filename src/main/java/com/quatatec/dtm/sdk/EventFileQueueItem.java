/*
 * One persisted file-queue entry carrying a batch of event messages, uploaded together in one
 * request.
 */
package com.quatatec.dtm.sdk;

import com.stimulussoft.filequeue.FileQueueItem;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * 数据收集文件队列项目
 */
@Data
@EqualsAndHashCode(callSuper = false)
@ToString
public class EventFileQueueItem extends FileQueueItem {

	List<EventMessage> eventMessages;

}
