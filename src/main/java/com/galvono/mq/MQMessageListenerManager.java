/*
 * Declares how to start or stop message listeners, either all at once or by queue name.
 */
package com.galvono.mq;

/**
 * 监听器开关
 */
public interface MQMessageListenerManager {

	void startAll();

	void start(String queueName);

	void stopAll();

	void stop(String queueName);
}
