/*
 * Holds the service settings, each resolved from JVM system properties when the object is
 * constructed. Numeric settings are kept as strings and parsed later by the service. Lookup tries
 * the camelCase name, then the hyphenated one, then the underscored one: with only
 * quatatec.dtm.expire_time=3000 set, expireTime is "3000", and with none set it is "5000".
 * apiServerUrl has no default and stays null.
 */
package com.quatatec.dtm.sdk;

import com.quatatec.sdk.Config;
import com.google.common.base.Supplier;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * 数据收集服务配置信息
 */
@Data
@EqualsAndHashCode
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class DataCollectConfig implements Config {

	/** 文件队列存储路径 */
	private String fileQueueStorePath = System.getProperty("java.io.tmpdir");

	/** api服务器地址 */
	private String apiServerUrl = System.getProperty("quatatec.dtm.apiServerUrl",
			System.getProperty("quatatec.dtm.api-server-url", System.getProperty("quatatec.dtm.api_server_url")));

	/** 过期时间 */
	private String expireTime = System.getProperty("quatatec.dtm.expireTime",
			System.getProperty("quatatec.dtm.expire-time", System.getProperty("quatatec.dtm.expire_time", "5000")));

	/** 最大数量 */
	private String maximumSize = System.getProperty("quatatec.dtm.maximumSize",
			System.getProperty("quatatec.dtm.maximum-size", System.getProperty("quatatec.dtm.maximum_size", "100")));

	/**
	 * 时间
	 */
	private DateTime dateTime = new DateTime(new Supplier<Long>() {

		@Override
		public Long get() {
			return System.currentTimeMillis();
		}
	});

}
