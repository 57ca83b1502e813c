/*
 * Buffers event messages in memory and moves them in batches into a persistent file queue. Each
 * total, increment or decrement call builds one timestamped EventMessage through collect. A batch
 * is handed off either when the buffer reaches maximumSize or when the scheduled ReleaseTask
 * fires. collect and release both lock this object, so adds and hand-offs never interleave, and
 * release clears the buffer only after the file queue accepts the copy.
 */
package com.quatatec.dtm.sdk;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.stimulussoft.filequeue.FileQueue;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据收集操作实现
 */
@Data
@EqualsAndHashCode
class CollectOperationImpl implements CollectOperation {

	private static final Logger log = LoggerFactory.getLogger(CollectOperationImpl.class);

	/**
	 * Copy-on-write list; within this class, add and clear both run under this object's lock.
	 */
	private List<EventMessage> eventMessages = Lists.newCopyOnWriteArrayList();

	/**
	 * 时间,发布消息时需要使用
	 */
	private DateTime dateTime;

	/**
	 * 过期时间
	 */
	private long expireTime;

	/** 阀值 */
	private long maximumSize;

	/** 集合时回调方法 */
	private Function<List<EventMessage>, Boolean> collectFunction;

	private FileQueue fileQueue;

	/**
	 * Single thread that runs ReleaseTask; the service shuts it down on close.
	 */
	private final ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1);

	public CollectOperationImpl(DateTime dateTime, FileQueue fileQueue) {
		// Defaults: flush every 5000 ms or once 100 messages are buffered.
		this.expireTime = 5000;
		this.maximumSize = 100;
		this.dateTime = dateTime;
		this.fileQueue = fileQueue;
	}

	public CollectOperationImpl(DateTime dateTime, long expireTime, long maximumSize, FileQueue fileQueue) {
		this(dateTime, fileQueue);
		this.expireTime = expireTime;
		this.maximumSize = maximumSize;
	}

	/**
	 * 开始固定时间如果eventMessages里有数据进文件队列
	 */
	public void startSchedule() {
		// First run after 5 ms, then expireTime ms after each run ends, so with 5000 a batch is
		// flushed roughly every five seconds even when traffic is low.
		scheduledExecutorService.scheduleWithFixedDelay(new ReleaseTask(this), 5, expireTime, TimeUnit.MILLISECONDS);
	}

	/**
	 * endpoint为空时使用unknown
	 *
	 * @param endpoint
	 * @param eventSerialNumber
	 * @param transactionId
	 *            唯一
	 * @param event
	 * @param value
	 */
	private synchronized void collect(String endpoint, String eventSerialNumber, String transactionId, Event event,
			long value) {

		if (endpoint == null) {
			endpoint = "unknown";
		}

		EventMessage em = new EventMessage();
		// Timestamp comes from the shared DateTime clock rather than the local clock, so it
		// follows the last sync.
		em.setTimestamp(this.dateTime.getTimeInMillis());
		em.setEndpoint(endpoint);
		em.setEventSerialNumber(eventSerialNumber);
		em.setTransactionId(transactionId);
		em.setValue(value);
		em.setEvent(event);
		eventMessages.add(em);

		// With maximumSize 100, the 100th add triggers release; if the file queue write fails, the
		// buffer stays at or above the limit and every later add retries release.
		if (eventMessages.size() >= maximumSize) {
			// 达到最大值直接把队列写入文件队列
			release();
		}
	}

	@Override
	public void total(String endpoint, String eventSerialNumber, long value) {
		collect(endpoint, eventSerialNumber, null, Event.TOTAL, value);
	}

	@Override
	public void increment(String endpoint, String eventSerialNumber, String transactionId, long value) {
		collect(endpoint, eventSerialNumber, transactionId, Event.INCREMENT, value);
	}

	@Override
	public void increment(String endpoint, String eventSerialNumber, long value) {
		collect(endpoint, eventSerialNumber, null, Event.INCREMENT, value);
	}

	@Override
	public void increment(String endpoint, String eventSerialNumber) {
		collect(endpoint, eventSerialNumber, null, Event.INCREMENT, 1);
	}

	@Override
	public void decrement(String endpoint, String eventSerialNumber, String transactionId, long value) {
		collect(endpoint, eventSerialNumber, transactionId, Event.DECREMENT, value);
	}

	@Override
	public void decrement(String endpoint, String eventSerialNumber, long value) {
		collect(endpoint, eventSerialNumber, null, Event.DECREMENT, value);
	}

	@Override
	public void decrement(String endpoint, String eventSerialNumber) {
		collect(endpoint, eventSerialNumber, null, Event.DECREMENT, 1);
	}

	/**
	 * 把消息列表存入文件队列
	 */
	synchronized void release() {
		if (eventMessages.size() > 0) {
			EventFileQueueItem queueItem = new EventFileQueueItem();
			// Immutable snapshot, so the queued item does not change when the buffer is cleared
			// below.
			queueItem.setEventMessages(ImmutableList.copyOf(eventMessages));
			try {
				this.fileQueue.queueItem(queueItem);
				// Cleared only after a successful write; on IOException the messages stay buffered
				// and are retried on the next add or scheduled run.
				eventMessages.clear();
			} catch (IOException e) {
				log.error("写入文件队列失败", e);
			}
		}
	}

	class ReleaseTask implements Runnable {

		private CollectOperationImpl collectOperation;

		public ReleaseTask(CollectOperationImpl collectOperation) {
			this.collectOperation = collectOperation;
		}

		@Override
		public void run() {
			if (this.collectOperation != null) {
				this.collectOperation.release();
			}
		}
	}
}
