/*
 * Wires the collection pipeline and owns its lifecycle. start builds an HTTP client for the
 * collector, a file queue whose consumer uploads batches, and a CollectOperationImpl whose clock
 * is resynced from the server's time, and it registers its own shutdown hook. close flushes the
 * in-memory buffer into the file queue before stopping the queue, so that order must be kept.
 * Until start succeeds, getCollectOperation returns null.
 */
package com.quatatec.dtm.sdk;

import com.quatatec.sdk.Config;
import com.quatatec.sdk.Service;
import com.quatatec.sdk.ShutdownHook;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.stimulussoft.filequeue.FileQueue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

/**
 * 数据收集服务
 */
public class DataCollectService implements Service {

	private static final Logger log = LoggerFactory.getLogger(DataCollectService.class);

	private final AtomicBoolean isStarted = new AtomicBoolean();

	private DataCollectConfig config;

	private ShutdownHook shutdownHook;

	private final static String FILE_QUEUE_NAME = "QUATATEC_DTM";

	private FileQueue fileQueue;

	private ApiService apiService;

	private CollectOperationImpl collectOperation;

	private DateTime dateTime;

	/**
	 * 数据收集服务启动
	 */
	@Override
	public synchronized void start() {
		try {
			init();
			shutdownHook = new ShutdownHook(this);
			shutdownHook.setName("DataCollectService");
			shutdownHook.setPriority(Thread.MAX_PRIORITY);
			Runtime.getRuntime().addShutdownHook(shutdownHook);

			// 10-second read, write and connect timeouts; redirects are not followed.
			OkHttpClient okHttpClient = new OkHttpClient().newBuilder().readTimeout(10000, TimeUnit.MILLISECONDS)
					.writeTimeout(10000, TimeUnit.MILLISECONDS).connectTimeout(10000, TimeUnit.MILLISECONDS)
					.followRedirects(false).build();
			// A missing URL throws here; like every failure in start, it is caught below, close
			// tears down whatever was built, and an IllegalStateException is thrown.
			Preconditions.checkNotNull(this.config.getApiServerUrl(), "apiServerUrl == null");
			Retrofit retrofit = new Retrofit.Builder().client(okHttpClient).baseUrl(this.config.getApiServerUrl())
					.addConverterFactory(JacksonConverterFactory.create()).build();
			apiService = retrofit.create(ApiService.class);

			fileQueue = FileQueue.fileQueue();
			Path storePath = Paths.get(this.config.getFileQueueStorePath());
			// The queue holds at most 20000 items, and failed uploads are retried with
			// exponentially growing delays.
			FileQueue.Config fileQueueConfig = FileQueue
					.config(FILE_QUEUE_NAME, storePath, EventFileQueueItem.class, new DataCollectConsumer(apiService))
					.maxQueueSize(20000).retryDelayAlgorithm(FileQueue.RetryDelayAlgorithm.EXPONENTIAL).maxTries(0)
					.persistRetryDelay(20);
			fileQueue.startQueue(fileQueueConfig);

			// 移除文件队列自带的关闭钩子,由本服务的关闭钩子统一处理
			Field shutdownHookField = fileQueue.getClass().getDeclaredField("shutdownHook");
			shutdownHookField.setAccessible(true);
			Object hook = shutdownHookField.get(fileQueue);
			// If the field does not exist, getDeclaredField throws NoSuchFieldException and start
			// fails.
			if (hook instanceof Thread) {
				Runtime.getRuntime().removeShutdownHook((Thread) hook);
			}

			// expireTime and maximumSize are parsed here; a non-numeric value throws
			// NumberFormatException and start fails.
			collectOperation = new CollectOperationImpl(new DateTime(new Supplier<Long>() {

				@Override
				public Long get() {

					// Called by DateTime every 30 seconds. An unsuccessful HTTP response yields a
					// null body, which DateTime ignores; only an IOException falls back to local
					// time.
					Call<Long> call = apiService.getServerTimestamp();
					Long serverTimestamp = null;
					try {
						serverTimestamp = call.execute().body();
					} catch (IOException e) {
						serverTimestamp = System.currentTimeMillis();
						log.error("获取服务器时间异常", e);
					}
					return serverTimestamp;
				}
			}), Long.parseLong(this.config.getExpireTime()), Long.parseLong(this.config.getMaximumSize()), fileQueue);
			collectOperation.startSchedule();
			isStarted.set(true);
			log.info("数据收集启动成功!");
		} catch (Exception e) {
			log.error("数据收集启动失败!", e);
			close();
			throw new IllegalStateException("数据收集启动失败!", e);
		}
	}

	public void init() {
		// Falls back to a config read from system properties when config was never called.
		if (config == null) {
			config = new DataCollectConfig();
		}
	}

	@Override
	public void close() {
		log.info("shutdown hook close");
		if (collectOperation != null) {
			collectOperation.release();
			collectOperation.getScheduledExecutorService().shutdown();
		}
		if (fileQueue != null) {
			fileQueue.stopQueue();
		}
		isStarted.set(false);
	}

	@Override
	public void config(Config config) {
		// Any other Config type is ignored with a warning, keeping the previous config.
		if (config == null || !(config instanceof DataCollectConfig)) {
			log.warn("config is null or config type not is DataCollectConfig");
			return;
		}
		this.config = (DataCollectConfig) config;
	}

	@Override
	public CollectOperation getCollectOperation() {
		return collectOperation;
	}

}
