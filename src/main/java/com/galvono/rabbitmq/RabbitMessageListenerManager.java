/*
 * Starts and stops the Spring AMQP listener containers held by the RabbitListenerEndpointRegistry,
 * either all at once or only those consuming a named queue. The per-queue methods scan every
 * registered container and use isQueueListener to match by queue name, changing only containers
 * whose running state differs. The bean is created only when spring.rabbitmq.host is configured.
 */
package com.galvono.rabbitmq;

import com.galvono.mq.MQMessageListenerManager;

import java.util.Collection;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.amqp.rabbit.listener.AbstractMessageListenerContainer;
import org.springframework.amqp.rabbit.listener.MessageListenerContainer;
import org.springframework.amqp.rabbit.listener.RabbitListenerEndpointRegistry;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * 监听器开关
 */
@Component("rabbitMessageListenerManager")
@ConditionalOnProperty(name = "spring.rabbitmq.host")
public class RabbitMessageListenerManager implements MQMessageListenerManager {

	@Autowired
	private RabbitListenerEndpointRegistry rabbitListenerEndpointRegistry;

	@Override
	public void startAll() {
		Collection<MessageListenerContainer> listenerContainers = rabbitListenerEndpointRegistry.getListenerContainers();
		//保证所有都启动，只启动未运行的监听器
		for (MessageListenerContainer listenerContainer : listenerContainers) {
			if (!listenerContainer.isRunning()) {
				listenerContainer.start();
			}
		}
	}

	@Override
	public void start(String queueName) {
		Collection<MessageListenerContainer> listenerContainers = rabbitListenerEndpointRegistry.getListenerContainers();
		//保证队列监听器都启动，只启动未运行的监听器
		for (MessageListenerContainer listenerContainer : listenerContainers) {
			// A container that listens to several queues starts as a whole, so naming any one of
			// its queues also resumes consumption of the others.
			if (!listenerContainer.isRunning() && isQueueListener(queueName, listenerContainer)) {
				listenerContainer.start();
			}
		}
	}

	@Override
	public void stopAll() {
		rabbitListenerEndpointRegistry.stop();
	}

	@Override
	public void stop(String queueName) {
		Collection<MessageListenerContainer> listenerContainers = rabbitListenerEndpointRegistry.getListenerContainers();
		for (MessageListenerContainer listenerContainer : listenerContainers) {
			// Stopping works per container too, so every other queue sharing this container also
			// stops being consumed.
			if (listenerContainer.isRunning() && isQueueListener(queueName, listenerContainer)) {
				listenerContainer.stop();
			}
		}
	}

	private boolean isQueueListener(String queueName, MessageListenerContainer listenerContainer) {
		// Queue names are read only from AbstractMessageListenerContainer; any other container
		// type never matches, so per-queue start and stop skip it. ArrayUtils.contains gives false
		// for a null array.
		if (listenerContainer instanceof AbstractMessageListenerContainer) {
			AbstractMessageListenerContainer abstractMessageListenerContainer = (AbstractMessageListenerContainer) listenerContainer;
			String[] queueNames = abstractMessageListenerContainer.getQueueNames();
			return ArrayUtils.contains(queueNames, queueName);
		}
		return false;
	}
}
