package com.zallara.android.custapplib.net;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.zallara.android.custapplib.data.AppConfig;

/** Holds the SQS client, with its endpoint and keys from the settings. */
public class AmazonClientManager {

	private final AmazonSQSClient sqsClient;
	private final String endpoint;

	public AmazonClientManager() {
		AppConfig config = AppConfig.getInstance(NetworkUtil.context);
		endpoint = config.getSqsEndpoint();
		sqsClient = new AmazonSQSClient(new BasicAWSCredentials(config.getAwsAccessKey(), config.getAwsSecretKey()));
		sqsClient.setEndpoint(endpoint);
	}

	public AmazonSQSClient sqs() {
		return sqsClient;
	}

	/** The queue URL with its scheme and host replaced by the SQS endpoint of the settings. */
	public String queueUrl(String queueUrl) {
		String path = queueUrl.replaceFirst("^[a-zA-Z]+://[^/]*/?", "");
		return endpoint.replaceAll("/+$", "") + "/" + path;
	}
}
