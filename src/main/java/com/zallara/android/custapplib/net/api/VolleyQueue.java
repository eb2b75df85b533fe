package com.zallara.android.custapplib.net.api;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;

/** The app's one Volley request queue, started on first use. */
public class VolleyQueue {

	private static RequestQueue queue;

	public static synchronized RequestQueue getQueue() {
		if (queue == null) {
			// There is no cache, so every request goes to the network. The queue is started once
			// and never stopped.
			queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
			queue.start();
		}
		return queue;
	}
}
