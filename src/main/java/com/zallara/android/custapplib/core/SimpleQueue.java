package com.zallara.android.custapplib.core;

import com.amazonaws.services.sqs.model.CreateQueueRequest;
import com.amazonaws.services.sqs.model.SendMessageRequest;
import com.zallara.android.custapplib.net.AmazonClientManager;

/** Sends messages to, and creates, the app's SQS queues through the client of clientManager. */
public class SimpleQueue {

	/**
	 * Must be set before either call, since both use it without a null check.
	 */
	public static AmazonClientManager clientManager;

	public static void sendMessage(String queueUrl, String body) {
		// The given URL is moved onto the configured SQS endpoint before sending.
		clientManager.sqs().sendMessage(new SendMessageRequest(clientManager.queueUrl(queueUrl), body));
	}

	public static void createQueue(String name) {
		clientManager.sqs().createQueue(new CreateQueueRequest(name));
	}
}
