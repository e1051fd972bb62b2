package com.obnetra.android.utilities;

import com.obnetra.android.Status;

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

	

	public int[] m2m_ports(){
		return Status.InStageMode() ? M2M_PORTS_STAGE : M2M_PORTS_PROD;
	}
	public String[] m2m_hosts(){
		return Status.InStageMode() ? M2M_HOSTS_STAGE : M2M_HOSTS_PROD;
	}
	public String conversation(){
		return Status.InStageMode() ? CONVERSATION_STAGE : CONVERSATION_PROD;
	}
	public String api2(){
		return Status.InStageMode() ? API2_STAGE : API2_PROD;
	}
	public String api2Secure(){
		return Status.InStageMode() ? API2_STAGE : API2_PROD;
	}
	public String edge(){
		return Status.InStageMode() ? EDGE_STAGE : EDGE_PROD;
	}
	public String qikEngine(){
		return Status.InStageMode() ? ENGINE_STAGE : ENGINE_PROD;
	}
	public String img(){
		return Status.InStageMode() ? IMG_STAGE : IMG_PROD;
	}
	public String profile(){
		return Status.InStageMode() ? PROFILE_STAGE : PROFILE_PROD;
	}
	public String vod(){
		return Status.InStageMode() ? VOD_STAGE : VOD_PROD;
	}
	public String vodUrl(){
		return Status.InStageMode() ? VOD_URL_STAGE : VOD_URL_PROD;
	}
	public String webAppUrlSecure(){
		return Status.InStageMode() ? WEB_APP_STAGE_SECURE : WEB_APP_SECURE;
	}
	public String feedUrl(){
		return Status.InStageMode() ? FEED_URL_STAGE : FEED_URL_PROD;
	}
	public String premiumUrl(){
		return Status.InStageMode() ? PREMIUM_URL_STAGE : PREMIUM_URL_PROD;
	}
}
