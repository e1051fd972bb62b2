/*
 * Fetches a URL with a plain HTTP GET and returns the whole response body as bytes, or null when
 * the response has no entity.
 */
package com.obnetra.android.utilities;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Internal utils class
 */
public final class URLUtilities {

  private URLUtilities() {}

  public static byte[] readUrl(final String targetUrl) 
    throws ClientProtocolException, IOException {
	DefaultHttpClient client = new DefaultHttpClient();
	HttpGet get = new HttpGet(targetUrl);
	
	try {
	HttpResponse response = client.execute(get);
    HttpEntity entity = response.getEntity();
    return entity!=null?EntityUtils.toByteArray(entity):null;
	} finally {
	  // Each call builds its own client, so shutting its connection manager here releases its
	  // connections even when execute or reading throws.
	  client.getConnectionManager().shutdown();
	}
  }
}
