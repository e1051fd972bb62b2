package com.obnetra.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obnetra.android.network.vod.VodActivity;
import com.obnetra.android.utilities.Hosts;
import com.obnetra.android.utilities.QikUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * "Feed", the second tab of GalleryTab: the web page of the videos shared with the user. A video
 * there plays through VodActivity.
 */
public class SocialFeed extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.profile);

        WebView webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                String uuid = streamUuid(url);
                if (uuid == null) {
                    // Other links stay in the feed.
                    return false;
                }
                Intent intent = new Intent(SocialFeed.this, VodActivity.class);
                intent.putExtra(VodActivity.STREAM_UUID_KEY, uuid);
                intent.putExtra(VodActivity.SHARING_LINK_KEY, url);
                intent.putExtra(VodActivity.SOURCE_NAME_KEY, VodActivity.SOURCE_GALLERY_FEED);
                startActivity(intent);
                return true;
            }
        });

        // The page is the signed-in user's, who is known by the device id.
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("X-Qik-Device-Id", QikUtil.getDeviceId());
        webView.loadUrl(Hosts.feedUrl(), headers);
    }

    /**
     * @return the uuid of a link ".../streams/&lt;uuid&gt;" to a video of the feed, or null for
     *         any other link
     */
    static String streamUuid(String url) {
        List<String> segments = Uri.parse(url).getPathSegments();
        int n = segments.size();
        return n >= 2 && "streams".equals(segments.get(n - 2)) ? segments.get(n - 1) : null;
    }
}
