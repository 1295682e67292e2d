/*
 * Integration tests that run the example application against a broker on localhost and check the
 * manager through the listener registry. Stopping one queue must leave the other running, and an
 * unknown name must change nothing. A message sent while its queue is stopped must be consumed
 * after a restart. stopAll and startAll must affect both containers. A final test requires that
 * the manager bean exists only when the RabbitMQ host property is set.
 */
package com.galvono.rabbitmq;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.galvono.example.ExampleApplication;
import com.galvono.mq.MQMessageListenerManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.rabbit.listener.AbstractMessageListenerContainer;
import org.springframework.amqp.rabbit.listener.RabbitListenerEndpointRegistry;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

@SpringBootTest(classes = ExampleApplication.class, properties = "spring.rabbitmq.host=localhost")
@ExtendWith(OutputCaptureExtension.class)
class RabbitMessageListenerManagerTest {

	@Autowired
	private MQMessageListenerManager manager;

	@Autowired
	private RabbitListenerEndpointRegistry registry;

	@Autowired
	private RabbitTemplate rabbitTemplate;

	/**
	 * This is true only if a running container has this queue as its first queue name.
	 */
	private boolean running(String queueName) {
		return registry.getListenerContainers().stream().anyMatch(c -> c.isRunning()
				&& ((AbstractMessageListenerContainer) c).getQueueNames()[0].equals(queueName));
	}

	@Test
	void stopAndStartByQueue(CapturedOutput output) {
		manager.stop("unknown");
		assertThat(running("orders") && running("invoices")).isTrue();
		manager.stop("orders");
		assertThat(running("orders")).isFalse();
		assertThat(running("invoices")).isTrue();
		// The message goes through the default exchange with the queue name as routing key, so it
		// waits in the orders queue while its listener is stopped.
		rabbitTemplate.convertAndSend("orders", "order-17");
		manager.start("orders");
		assertThat(running("orders")).isTrue();
		// Delivery is asynchronous, so the test polls the captured stdout until the orders
		// listener prints the message.
		await().until(() -> output.getOut().contains("orders: order-17"));
	}

	@Test
	void stopAllAndStartAll() {
		manager.stopAll();
		assertThat(running("orders") || running("invoices")).isFalse();
		manager.startAll();
		assertThat(running("orders") && running("invoices")).isTrue();
	}

	@Test
	void beanOnlyWhereHostIsSet() {
		ApplicationContextRunner runner = new ApplicationContextRunner().withBean(RabbitListenerEndpointRegistry.class)
				.withUserConfiguration(RabbitMessageListenerManager.class);
		runner.run(c -> assertThat(c).doesNotHaveBean(MQMessageListenerManager.class));
		runner.withPropertyValues("spring.rabbitmq.host=localhost")
				.run(c -> assertThat(c).hasSingleBean(MQMessageListenerManager.class));
	}
}
