/*
 * Each getter picks the stage or production address by asking Status.InStageMode() on every call.
 * It then runs the address through http() or tcp(), which read the server address setting anew
 * each time, so a mode or setting change shows up on the next call. All getters are static, and
 * the constructors hold no state.
 */
package com.obnetra.android.utilities;

import android.content.Context;

import com.obnetra.android.QikApp;
import com.obnetra.android.Status;

import java.util.Arrays;

/**
 * The servers' addresses, production or stage. When the server address setting
 * (StaticPreferences) is set, its host[:port] stands in place of every host name: HTTP addresses
 * take host and port, TCP servers (edge, push, m2m) take the host and keep their own ports.
 */
public class Hosts {

	private static final String[] M2M_HOSTS_PROD = {"me1.videoshare.example", "me2.videoshare.example", "me3.videoshare.example"};
	private static final String[] M2M_HOSTS_STAGE = { "me1.stage.videoshare.example" };
	
	private static final int[] M2M_PORTS_PROD = { 11628, 11728, 11828, 11928, 12028, 12128, 12228, 12328 };
	private static final int[] M2M_PORTS_STAGE = { 11628 };
	
	private static final String CONVERSATION_PROD = "videoshare.example/conversation/";
	private static final String CONVERSATION_STAGE = "stage.videoshare.example/conversation/";

	private static final String API2_PROD = "http://videoshare.example/api2/";
	private static final String API2_STAGE = "http://stage.videoshare.example/api2/";

	private static final String EDGE_PROD = "edge.videoshare.example";
	private static final String EDGE_STAGE = "edge2.stage.videoshare.example";
	
	private static final String ENGINE_PROD = "http://engine.videoshare.example/api/jsonrpc/?apikey=YOUR_API_KEY";
	private static final String ENGINE_STAGE = "http://engine.stage.videoshare.example/api/jsonrpc/";
	
	private static final String IMG_PROD = "http://videoshare-img.example/media.thumbnails.128/";
	private static final String IMG_STAGE = "http://stage.videoshare-img.example/media.thumbnails.128/";
	
	private static final String PROFILE_PROD = "http://videoshare.example/m/u/";
	private static final String PROFILE_STAGE = "http://stage.videoshare.example/m/u/";
	
	private static final String VOD_PROD = "http://media.videoshare.example/vod/";
	private static final String VOD_STAGE = "http://media.stage.videoshare.example/vod/";
	
	private static final String WEB_APP_SECURE = "http://videoshare.example/";
	private static final String WEB_APP_STAGE_SECURE = "http://stage.videoshare.example/";
	
	private static final String VOD_URL_PROD = "http://videoshare-img.example/vod/";
	private static final String VOD_URL_STAGE = "http://stage.videoshare-img.example/vod/";
	
	private static final String FEED_URL_PROD = "http://videoshare.example/embedded/";
	private static final String FEED_URL_STAGE = "http://stage.videoshare.example/embedded/";
	
	private static final String PREMIUM_URL_PROD = "http://videoshare.example/embedded/";
	private static final String PREMIUM_URL_STAGE = "http://stage.videoshare.example/embedded/";

	private static final String[] NOTIFICATION_PROD = { "push.videoshare.example" };
	private static final String[] NOTIFICATION_STAGE = { "push.stage.videoshare.example" };

	public Hosts() {
	}

	/**
	 * The addresses come from the app's settings; the context is not needed to read them.
	 */
	public Hosts(Context context) {
	}

	/**
	 * Puts the server address setting's host[:port] in place of the host of an address such as
	 * "http://host/path/" or "host/path/".
	 */
	public static String http(String address) {
		String server = new StaticPreferences(QikApp.context()).getServerAddress();
		if (server == null) {
			return address;
		}
		int start = address.indexOf("://");
		start = start < 0 ? 0 : start + 3;
		// Everything from the first '/' after the host is kept, query string included. The address
		// must have such a slash, or indexOf gives -1 and substring throws.
		return address.substring(0, start) + server + address.substring(address.indexOf('/', start));
	}

	/**
	 * Puts the server address setting's host, without its port, in place of TCP host names.
	 */
	private static String[] tcp(String... names) {
		String server = new StaticPreferences(QikApp.context()).getServerAddress();
		// Copied so that Arrays.fill never writes into the constant arrays.
		String[] hosts = names.clone();
		if (server != null) {
			Arrays.fill(hosts, server.replaceFirst(":\\d+$", ""));
		}
		return hosts;
	}

	

	/**
	 * Ports are never overridden by the setting. The stored constant array itself is returned, not
	 * a copy.
	 */
	public static int[] m2m_ports(){
		return Status.InStageMode() ? M2M_PORTS_STAGE : M2M_PORTS_PROD;
	}
	public static String[] m2m_hosts(){
		return tcp(Status.InStageMode() ? M2M_HOSTS_STAGE : M2M_HOSTS_PROD);
	}
	public static String conversation(){
		return http(Status.InStageMode() ? CONVERSATION_STAGE : CONVERSATION_PROD);
	}
	public static String api2(){
		return http(Status.InStageMode() ? API2_STAGE : API2_PROD);
	}
	/**
	 * Gives the same address as api2().
	 */
	public static String api2Secure(){
		return http(Status.InStageMode() ? API2_STAGE : API2_PROD);
	}
	public static String edge(){
		// The single name goes through tcp() as a one-item array, and its only entry is returned.
		return tcp(Status.InStageMode() ? EDGE_STAGE : EDGE_PROD)[0];
	}
	public static String qikEngine(){
		// The override replaces only the host, so the path and query of the engine address are
		// kept.
		return http(Status.InStageMode() ? ENGINE_STAGE : ENGINE_PROD);
	}
	public static String img(){
		return http(Status.InStageMode() ? IMG_STAGE : IMG_PROD);
	}
	public static String profile(){
		return http(Status.InStageMode() ? PROFILE_STAGE : PROFILE_PROD);
	}
	public static String vod(){
		return http(Status.InStageMode() ? VOD_STAGE : VOD_PROD);
	}
	public static String vodUrl(){
		return http(Status.InStageMode() ? VOD_URL_STAGE : VOD_URL_PROD);
	}
	public static String webAppUrlSecure(){
		return http(Status.InStageMode() ? WEB_APP_STAGE_SECURE : WEB_APP_SECURE);
	}
	public static String feedUrl(){
		return http(Status.InStageMode() ? FEED_URL_STAGE : FEED_URL_PROD);
	}
	public static String premiumUrl(){
		return http(Status.InStageMode() ? PREMIUM_URL_STAGE : PREMIUM_URL_PROD);
	}
	/**
	 * Returns the push host list after the same override that the m2m hosts get.
	 */
	public static String[] notification(){
		return tcp(Status.InStageMode() ? NOTIFICATION_STAGE : NOTIFICATION_PROD);
	}
}
