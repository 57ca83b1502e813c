package com.quatatec.example;

import com.quatatec.dtm.sdk.CollectOperation;
import com.quatatec.dtm.sdk.DataCollectConfig;
import com.quatatec.dtm.sdk.DataCollectService;

/**
 * A host application using the SDK. apiServerUrl is read from the quatatec.dtm.apiServerUrl
 * system property by DataCollectConfig itself.
 */
public class HostExample {

	public static void main(String[] args) throws InterruptedException {
		DataCollectConfig config = new DataCollectConfig();
		config.setFileQueueStorePath("target/example-queue");
		config.setExpireTime("1000");

		DataCollectService service = new DataCollectService();
		service.config(config);
		service.start();

		CollectOperation operation = service.getCollectOperation();
		operation.total("web-1", "online-users", 42);
		operation.increment("web-1", "orders", "order-1001", 3);
		operation.increment("web-1", "orders", 2);
		operation.increment(null, "logins");
		operation.decrement("web-1", "stock", "order-1001", 3);
		operation.decrement("web-1", "stock", 5);
		operation.decrement("web-1", "sessions");

		// Past expireTime the batch is queued and uploaded.
		Thread.sleep(3000);
		// The JVM's exit runs the SDK's ShutdownHook, which closes the service.
		System.exit(0);
	}
}
