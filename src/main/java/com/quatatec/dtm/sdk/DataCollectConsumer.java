/*
 * Uploads one queued batch of event messages to the collector and tells the file queue whether to
 * drop or retry it.
 */
package com.quatatec.dtm.sdk;

import com.stimulussoft.filequeue.processor.Consumer;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Response;

/**
 * 数据收集消费者
 */
public class DataCollectConsumer implements Consumer<EventFileQueueItem> {

	private static final Logger log = LoggerFactory.getLogger(DataCollectConsumer.class);

	ApiService apiService;

	public DataCollectConsumer(ApiService apiService) {
		this.apiService = apiService;
	}

	@Override
	public Consumer.Result consume(EventFileQueueItem eventFileQueueItem) {
		try {
			Call<Object> collect = this.apiService.collect(eventFileQueueItem.getEventMessages());
			// Blocking call; a non-2xx response and an IOException both fall through to
			// FAIL_REQUEUE, so the batch stays queued for retry.
			Response<Object> response = collect.execute();
			if (response.isSuccessful()) {
				return Consumer.Result.SUCCESS;
			}
		} catch (IOException e) {
			log.error("上传数据失败", e);
		}
		return Consumer.Result.FAIL_REQUEUE;
	}
}
