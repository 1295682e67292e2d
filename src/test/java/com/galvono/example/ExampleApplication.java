/*
 * Example Spring Boot application that consumes the orders and invoices queues and controls its
 * listeners through command-line arguments. main starts the context and reads each argument as a
 * command. After each recognized command it prints every registered container's first queue name
 * and whether that container is running.
 */
package com.galvono.example;

import com.galvono.mq.MQMessageListenerManager;

import org.springframework.amqp.rabbit.annotation.Queue;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.amqp.rabbit.listener.AbstractMessageListenerContainer;
import org.springframework.amqp.rabbit.listener.RabbitListenerEndpointRegistry;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * 示例：按参数启停监听器
 */
@SpringBootApplication(scanBasePackages = "com.galvono")
public class ExampleApplication {

	@RabbitListener(queuesToDeclare = @Queue("orders"))
	public void orders(String message) {
		System.out.println("orders: " + message);
	}

	@RabbitListener(queuesToDeclare = @Queue("invoices"))
	public void invoices(String message) {
		System.out.println("invoices: " + message);
	}

	public static void main(String[] args) {
		// Try-with-resources closes the context after the last argument has been handled.
		try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args)) {
			MQMessageListenerManager manager = context.getBean(MQMessageListenerManager.class);
			for (int i = 0; i < args.length; i++) {
				switch (args[i]) {
					case "startAll" -> manager.startAll();
					case "stopAll" -> manager.stopAll();
					// start and stop use the next argument as the queue name. For example, with
					// the arguments stop orders, i moves from 0 to 1, and the loop then resumes at
					// 2.
					case "start" -> manager.start(args[++i]);
					case "stop" -> manager.stop(args[++i]);
					default -> {
						// Unrecognized arguments skip the status printout.
						continue;
					}
				}
				context.getBean(RabbitListenerEndpointRegistry.class).getListenerContainers().forEach(c -> System.out.println(
						((AbstractMessageListenerContainer) c).getQueueNames()[0] + " running: " + c.isRunning()));
			}
		}
	}
}
