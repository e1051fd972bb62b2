/*
 * Loads the URL from the vod_url extra in a WebView with JavaScript, plugins and cookies on, keeps
 * link navigation inside that view and shows load progress in the title bar. When the page starts
 * a download, that URL is passed to QikUtil.playVideoStream, and the activity finishes the next
 * time it resumes.
 */
package com.obnetra.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obnetra.android.utilities.QikUtil;

public class Profile extends Activity implements DownloadListener {
	private WebView mWebView;
	private boolean mVideoViewed;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    requestWindowFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.profile);

        
        // getExtras returns null when the intent has no extras, so a vod_url extra is required
        // here.
        String url = getIntent().getExtras().getString("vod_url");
        
	    CookieManager.getInstance().setAcceptCookie(true);
        mWebView = (WebView) findViewById(R.id.webview);
        WebSettings settings = mWebView.getSettings();
        mWebView.setDownloadListener(this);
        
        mWebView.setBackgroundColor(0);
        
        mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Loading the link here and returning true keeps navigation inside this WebView.
				mWebView.loadUrl(url);
				return true;
			}
			@Override
			public void onLoadResource(WebView view, String url)
			{
			}
        	
		});
        final Activity activity = this;
        mWebView.setWebChromeClient(new WebChromeClient() {
        	public void onProgressChanged(WebView view, int progress) {
        		// WebView reports 0 to 100 and the window progress bar takes 0 to 10000, so 50
        		// becomes 5000.
        		activity.setProgress(progress * 100);
        	}
        });
        settings.setJavaScriptEnabled(true);
        settings.setPluginsEnabled(true);

        mWebView.loadUrl(url);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Set by onDownloadStart; coming back from playback closes this screen instead of showing
		// the page again.
		if(mVideoViewed) {
		    finish();
		}
	}
	
	@Override
	public void onDownloadStart(String url, String userAgent,
			String contentDisposition, String mimetype, long contentLength) {
		mVideoViewed = true;
    	QikUtil.playVideoStream(Profile.this, url);
	}

}
