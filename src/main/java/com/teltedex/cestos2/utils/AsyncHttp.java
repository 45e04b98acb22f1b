package com.teltedex.cestos2.utils;

import com.teltedex.cestos2.Conf;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Each request runs on its own new thread, so listener callbacks arrive off the caller's thread.
 */
public class AsyncHttp {
	public static abstract class AsyncListener {
		public abstract void gotURL(String data);
		public void requestFailed() { };
	}
	
	/**
	 * Fire-and-forget request; the response and any failure are ignored.
	 */
	public static void getURL(String url) {
		getURL(url, null);
	}
	
	public static void getURL(final String url, final AsyncListener listener) {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				// Create a new HttpParams instance
				HttpParams hParams = new BasicHttpParams();
				// Set the timeout in milliseconds until a connection is established.
				HttpConnectionParams.setConnectionTimeout(hParams, 10000);
				// Set the default socket timeout (SO_TIMEOUT) 
				// in milliseconds which is the timeout for waiting for data.
				HttpConnectionParams.setSoTimeout(hParams, 10000);
				// Connect and read each give up after 10 seconds.
				HttpConnectionParams.setTcpNoDelay(hParams, true);
				DefaultHttpClient httpclient = new DefaultHttpClient(hParams);
				
			    HttpGet httpget = new HttpGet(Conf.webUrl(url));
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
			    try {				
					// Execute HTTP GET request
					String responseData = httpclient.execute(httpget, responseHandler); 
					if (listener != null) listener.gotURL(responseData);
				} catch (Exception e) {
					if (listener != null) listener.requestFailed();
				} finally {
					httpclient.getConnectionManager().shutdown();
				}
			}
		});
		t.start();
	}
}
