/*
 * Wraps one Apache DefaultHttpClient with a thread-safe connection manager for http on port 80 and
 * https on 443, so one instance can serve concurrent requests. Each get, post and delete builds
 * its request, adds the device id header, executes it and logs the status line. It then copies the
 * status code and the whole body text into a Response. Non-2xx statuses don't throw; I/O failures
 * propagate as IOException.
 */
package com.obnetra.android.utilities;

import android.text.TextUtils;
import android.util.Log;


import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * Reusable Http Client class 
 *
 */
public class HttpClient {
	
	private static final String TAG = HttpClient.class.getSimpleName();
	
	public static final int DEFAULT_CONNECTION_TIMEOUT = 60000;
	public static final int INDEFINITE_CONNECTION_TIMEOUT = 0;
	public static final int DEFAULT_SO_TIMEOUT = 20000;
	public static final int INDEFINITE_SO_TIMEOUT = 0;
	
	/**
	 * Shared by every request made through this instance; its connection manager pools the
	 * connections.
	 */
	private DefaultHttpClient httpClient;
	
	/**
	 * The first argument becomes the connection timeout and the second the socket read timeout,
	 * both in milliseconds, with 0 meaning no limit. The no-argument form gives 60 s to connect
	 * and 20 s per read.
	 */
	public HttpClient(int sto, int cto) {
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

		BasicHttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, sto);
		HttpConnectionParams.setSoTimeout(params, cto);
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		ThreadSafeClientConnManager tscm = new ThreadSafeClientConnManager(params, schemeRegistry);
		httpClient = new DefaultHttpClient(tscm, params);		
	}
	
	public HttpClient() {
		this(DEFAULT_CONNECTION_TIMEOUT, DEFAULT_SO_TIMEOUT);
	}

	/**
	 * A blank device id is skipped silently unless it is required. In that case
	 * IllegalArgumentException is thrown before anything is sent.
	 */
	private void setDeviceId(HttpRequestBase request, boolean isRequired){
		String deviceId = QikUtil.getDeviceId();
		
		if (!StringUtils.isBlank(deviceId)) {
			request.addHeader("X-Qik-Device-Id", deviceId);
		} else if (isRequired) throw new IllegalArgumentException("DeviceId is required!");
	}
	
	public Response get(String url) throws IOException{
		return get(url, false);
	}
	
	public Response get(String url, boolean isDeviceIdRequired) throws IOException{
		Response res = new Response();

		HttpGet method = new HttpGet(url);

		setDeviceId(method, isDeviceIdRequired);

		HttpResponse response = httpClient.execute(method);
		Log.i(TAG, "get() | QE Status:["+response.getStatusLine().toString()+"]");
		
		HttpEntity entity = response.getEntity();
		// The status code is kept even when the response has no body; data then stays null.
		res.statusCode = response.getStatusLine().getStatusCode();
		if (entity != null) {
			String result = StringUtils.toString(entity.getContent());
			res.data = result;
		}
		
		return res;
	}
	
	public Response post(HttpEntity httpEntity, String url, String contentType) throws IOException{
		return post(httpEntity, url, contentType, false);
	}
	
	public Response post(HttpEntity httpEntity, String url, String contentType, boolean isDeviceIdRequired) throws IOException{
		Response res = new Response();
		
		HttpPost method = new HttpPost(url);
	
	   	setDeviceId(method,isDeviceIdRequired);

		// A null entity sends the POST without a body.
		if (httpEntity != null) {
			method.setEntity(httpEntity);
		}

		if (null != contentType && !TextUtils.isEmpty(contentType)) {
			method.addHeader("Content-Type", contentType);
		}

		HttpResponse response = httpClient.execute(method);
		Log.i(TAG, "post() | QE Status:["+response.getStatusLine().toString()+"]");
		
		HttpEntity entity = response.getEntity();
		res.statusCode = response.getStatusLine().getStatusCode();
		if (entity != null) {
			String result = StringUtils.toString(entity.getContent());
			res.data = result;
		}
		
		return res;
	}
	
	public Response delete(String url, String value) throws IOException{
		return delete(url, value, false);
	}
	
	public Response delete(String url, String value, boolean isDeviceIdRequired) throws IOException{
		Response res = new Response();
		
		HttpDelete method = new HttpDelete(url);
		
		// A non-empty value is sent as the device id header in place of the stored id, and the
		// required check is skipped.
		if (TextUtils.isEmpty(value)) {
			setDeviceId(method,isDeviceIdRequired);
		} else {
			method.addHeader("X-Qik-Device-Id", value);
		}

		HttpResponse response = httpClient.execute(method);
		Log.i(TAG, "delete() | QE Status:["+response.getStatusLine().toString()+"]");
		
		HttpEntity entity = response.getEntity();
		res.statusCode = response.getStatusLine().getStatusCode();
		if (entity != null) {
			String result = StringUtils.toString(entity.getContent());
			res.data = result;
		}

		return res;
	}
	
  public Response postJson(String json, String url) throws IOException{
	  // The JSON is encoded as UTF-8 and sent with an explicit application/json Content-Type
	  // header.
	  return post(new StringEntity(json, "UTF-8"), url, "application/json");	
  }
	
  public Response postJson(String json, String url, boolean isDeviceIdRequired) throws IOException{
	  return post(new StringEntity(json, "UTF-8"), url, "application/json", isDeviceIdRequired);	
	}
	
	public static class Response {
		private String data;
		private int statusCode;	
		
		public Status getStatus() {
			// 200 maps to OK, 201 to CREATED and 404 to NOT_FOUND. Every other code, such as 204,
			// 302 or 400, maps to SERVER_ERROR.
			return statusCode == HttpStatus.SC_OK ? Status.OK : 
				statusCode == HttpStatus.SC_CREATED ? Status.CREATED :
				statusCode == HttpStatus.SC_NOT_FOUND ? Status.NOT_FOUND : Status.SERVER_ERROR;
		}
		
		public String getData() {
			return data;
		}
		
		public int getStatusCode() {
			return statusCode;
		}
	}
	
	public enum Status { OK, CREATED, NOT_FOUND, SERVER_ERROR }
}
