package com.zallara.android.custapplib.net;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.zallara.android.custapplib.data.AppConfig;

/**
 * Holds the SQS client, with its endpoint and keys from the settings. The activities make it
 * before they read their settings, so the client is built on first use.
 */
public class AmazonClientManager {

	private AmazonSQSClient sqsClient;
	private String endpoint;

	/**
	 * Built once from the settings at first use. Settings changed later do not reach this client.
	 */
	public synchronized AmazonSQSClient sqs() {
		if (sqsClient == null) {
			// Relies on NetworkUtil.context, which an earlier AppConfig.getInstance call sets.
			AppConfig config = AppConfig.getInstance(NetworkUtil.context);
			endpoint = config.getSqsEndpoint();
			sqsClient = new AmazonSQSClient(new BasicAWSCredentials(config.getAwsAccessKey(), config.getAwsSecretKey()));
			sqsClient.setEndpoint(endpoint);
		}
		return sqsClient;
	}

	/** The queue URL with its scheme and host replaced by the SQS endpoint of the settings. */
	public String queueUrl(String queueUrl) {
		// Makes sure endpoint has been read before it is used below.
		sqs();
		String path = queueUrl.replaceFirst("^[a-zA-Z]+://[^/]*/?", "");
		return endpoint.replaceAll("/+$", "") + "/" + path;
	}
}
