// Stand-in for the Facebook Android SDK (com.facebook.android.AsyncFacebookRunner): runs a Graph API
// request of the Facebook stand-in on its own thread and answers the listener there.
package com.facebook.android;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import android.os.Bundle;

public class AsyncFacebookRunner {
	public interface RequestListener {
		public void onComplete(String response);
		public void onIOException(IOException e);
		public void onFileNotFoundException(FileNotFoundException e);
		public void onMalformedURLException(MalformedURLException e);
		public void onFacebookError(FacebookError e);
	}

	private final Facebook m_fb;

	public AsyncFacebookRunner(Facebook fb) {
		m_fb = fb;
	}

	public void request(String graphPath, RequestListener listener) {
		request(graphPath, new Bundle(), "GET", listener);
	}

	public void request(final String graphPath, final Bundle parameters, final String httpMethod, final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				// Only onComplete is ever called here; the SDK's runner reports failures through
				// the listener's exception callbacks instead.
				listener.onComplete(m_fb.request(graphPath, parameters, httpMethod));
			}
		}.start();
	}
}
