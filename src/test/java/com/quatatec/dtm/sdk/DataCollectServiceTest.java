/*
 * Each test gets a fresh MockWebServer whose dispatcher answers /get_time with SERVER_TIME and
 * records every other request body in batches, answering 500 while failuresLeft is positive.
 * Services are built through config() and start(), which registers them so stop() closes them
 * before the server shuts down. Assertions read uploads through nextBatch, which waits for one
 * body and parses it as a JSON list of event maps.
 */
package com.quatatec.dtm.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quatatec.sdk.Config;
import com.quatatec.sdk.ShutdownHook;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs DataCollectService as a host application does, against a test API server on loopback.
 */
class DataCollectServiceTest {

	/** The test server's clock, far from the local one. */
	static final long SERVER_TIME = 1_000_000_000_000L;

	final MockWebServer server = new MockWebServer();

	final BlockingQueue<String> batches = new LinkedBlockingQueue<>();

	/**
	 * Number of upcoming uploads answered with 500; set(1) gives 1 > 0 for the first upload (500),
	 * then 0 and below (200) for every later one.
	 */
	final AtomicInteger failuresLeft = new AtomicInteger();

	final List<DataCollectService> services = new ArrayList<>();

	/**
	 * A new directory for each test; stores with the same name within one test share a queue
	 * directory.
	 */
	@TempDir
	Path storeDir;

	@BeforeEach
	void startServer() throws Exception {
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				// Answered first so clock requests never land in batches.
				if (request.getPath().equals("/get_time")) {
					return new MockResponse().setBody(String.valueOf(SERVER_TIME));
				}
				batches.add(request.getBody().readUtf8());
				return new MockResponse().setResponseCode(failuresLeft.getAndDecrement() > 0 ? 500 : 200).setBody("{}");
			}
		});
		server.start();
	}

	@AfterEach
	void stop() throws Exception {
		// Services close while the server still runs, so a request made during close can still be
		// answered.
		services.forEach(DataCollectService::close);
		server.shutdown();
	}

	/**
	 * Limits are passed as strings because the setters take text; a value such as "5s" only fails
	 * later, at start.
	 */
	DataCollectConfig config(String store, long expireTime, long maximumSize) {
		DataCollectConfig config = new DataCollectConfig();
		config.setApiServerUrl(server.url("/").toString());
		config.setFileQueueStorePath(storeDir.resolve(store).toString());
		config.setExpireTime(String.valueOf(expireTime));
		config.setMaximumSize(String.valueOf(maximumSize));
		return config;
	}

	/**
	 * The service is registered only after start returns, so a start that throws is never closed
	 * by stop().
	 */
	DataCollectService start(DataCollectConfig config) throws InterruptedException {
		DataCollectService service = new DataCollectService();
		service.config(config);
		service.start();
		services.add(service);
		// Past the first flush, which runs 5 ms after start.
		Thread.sleep(200);
		return service;
	}

	List<Map<String, Object>> nextBatch() throws Exception {
		String batch = batches.poll(10, TimeUnit.SECONDS);
		assertNotNull(batch, "no batch reached the server");
		return new ObjectMapper().readValue(batch, new TypeReference<List<Map<String, Object>>>() {
		});
	}

	@Test
	void configIgnoresNullAndOtherConfigTypes() throws Exception {
		DataCollectService service = new DataCollectService();
		service.config(config("a", 60000, 1));
		service.config(null);
		service.config(new Config() {
		});
		service.start();
		services.add(service);
		service.getCollectOperation().total("host", "kept", 3);
		assertEquals("kept", nextBatch().get(0).get("eventSerialNumber"));
	}

	@Test
	void failedStartThrowsAndCanBeRetried() throws Exception {
		DataCollectConfig config = config("a", 60000, 1);
		config.setExpireTime("5s");
		DataCollectService service = new DataCollectService();
		service.config(config);
		assertThrows(IllegalStateException.class, service::start);
		config.setExpireTime("60000");
		service.start();
		services.add(service);
		service.getCollectOperation().total("host", "retried start", 1);
		assertEquals("retried start", nextBatch().get(0).get("eventSerialNumber"));
	}

	@Test
	void configClockDoesNotKeepTheJvmAlive() {
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		new DataCollectConfig();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			assertTrue(before.contains(thread) || thread.isDaemon(), thread.getName());
		}
	}

	@Test
	void recordsEveryKindAndFlushesAtMaximumSize() throws Exception {
		CollectOperation op = start(config("a", 60000, 7)).getCollectOperation();
		op.total("h", "s1", 10);
		op.increment("h", "s2", "t2", 20);
		op.increment("h", "s3", 30);
		op.increment(null, "s4");
		op.decrement("h", "s5", "t5", 50);
		op.decrement("h", "s6", 60);
		op.decrement("h", "s7");

		List<Map<String, Object>> batch = nextBatch();
		assertEquals(7, batch.size());
		// Field order in the JSON is asserted, not only the field set.
		assertEquals(Arrays.asList("timestamp", "endpoint", "transactionId", "eventSerialNumber", "event", "value"),
				new ArrayList<>(batch.get(0).keySet()));
		Object[][] expected = { { "h", "TOTAL", null, 10 }, { "h", "INCREMENT", "t2", 20 }, { "h", "INCREMENT", null, 30 },
				{ "unknown", "INCREMENT", null, 1 }, { "h", "DECREMENT", "t5", 50 }, { "h", "DECREMENT", null, 60 },
				{ "h", "DECREMENT", null, 1 } };
		for (int i = 0; i < expected.length; i++) {
			Map<String, Object> event = batch.get(i);
			assertEquals("s" + (i + 1), event.get("eventSerialNumber"));
			assertEquals(Arrays.asList(expected[i]), Arrays.asList(event.get("endpoint"), event.get("event"),
					event.get("transactionId"), event.get("value")));
		}
	}

	@Test
	void flushesWhenExpireTimePasses() throws Exception {
		start(config("a", 300, 100)).getCollectOperation().increment("h", "late");
		assertEquals("late", nextBatch().get(0).get("eventSerialNumber"));
	}

	@Test
	void timestampsFollowServerClock() throws Exception {
		// The local clock is far past SERVER_TIME + 10000, so the range check passes only if
		// timestamps follow /get_time.
		CollectOperation op = start(config("a", 60000, 1)).getCollectOperation();
		Thread.sleep(800);
		op.total("h", "s", 1);
		long timestamp = ((Number) nextBatch().get(0).get("timestamp")).longValue();
		assertTrue(timestamp >= SERVER_TIME && timestamp < SERVER_TIME + 10000, "timestamp " + timestamp);
	}

	@Test
	void failedUploadIsRetriedUntilAccepted() throws Exception {
		failuresLeft.set(1);
		start(config("a", 60000, 1)).getCollectOperation().total("h", "retried", 5);
		String first = batches.poll(10, TimeUnit.SECONDS);
		String second = batches.poll(30, TimeUnit.SECONDS);
		assertNotNull(first);
		assertEquals(first, second);
		assertEquals(null, batches.poll(2, TimeUnit.SECONDS));
	}

	@Test
	void shutdownHookQueuesBufferedEventsForNextStart() throws Exception {
		// maximumSize 100 and a 60 s expiry keep the event buffered, so only closing through the
		// hook can move it on; the second start reuses store "a".
		DataCollectService service = start(config("a", 60000, 100));
		service.getCollectOperation().total("h", "buffered", 8);
		new ShutdownHook(service).run();
		// Sent before the queue stopped, or kept on disk and sent by the next start.
		start(config("a", 60000, 100));
		assertEquals("buffered", nextBatch().get(0).get("eventSerialNumber"));
	}
}
