/*
 * Shows the server's premium offers page in a WebView and turns the page's payment outcome into a
 * PaymentResult screen. On create it either reuses a stored cookie that carries the current auth
 * token, or clears cookies and signs in asynchronously; the sign-in callbacks set the token cookie
 * and load the offers page. Links the page follows are reloaded with tracking query parameters
 * taken from the start intent and the app build. When a page URL reports payment_success=true, the
 * screen requests a capabilities refresh and waits for the capabilities broadcast or a five-second
 * timeout, whichever reaches paymentSuccess first; payment_success=false goes straight to
 * paymentFailed.
 */
package com.obnetra.android.premium;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.obnetra.android.R;
import com.obnetra.android.network.NetworkService;
import com.obnetra.android.ui.ScreenHeader;
import com.obnetra.android.ui.dialogs.Dialogs;
import com.obnetra.android.ui.dialogs.aspect.QikActivity;
import com.obnetra.android.utilities.AuthToken;
import com.obnetra.android.utilities.Hosts;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikPrefferences;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.android.utilities.SocialAuthHelper;
import com.obnetra.android.utilities.StringUtils;
import com.obnetra.android.utilities.Version;
import com.obnetra.android.utilities.WebViewHistoryAdapter;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;

/**
 * A premium offers page. The page is delivered from server and displayed in the WebView.
 */
public class PremiumScreen extends QikActivity implements SocialAuthHelper.SocialAuthCallback {

    /**
     * Query parameter names; hasTrackingParameters looks for some of these names in a URL, and
     * getTrackingParameters sends them.
     */
    private static final String CLIENT_VERSION_KEY = "client_version";
    private static final String ENTRY_POINT_KEY    = "entry_point"; 
    private static final String LANG_KEY           = "lang"; 
    private static final String MSISDN_KEY         = "msisdn";
    private static final String PLATFORM_ID_KEY    = "platform_id";
    private static final String VERSION_KEY        = "version";
    private static final String BILLING_KEY        = "billing";
    /**
     * Values of the billing parameter, chosen in getTrackingParameters from the build flags.
     */
    private static final String BILLING_TYPE_SPRINT= "sprint";
    private static final String BILLING_TYPE_TMO   = "tmo";

    private static final String TAG = "PremiumScreen";
    private static final String CUSTOM_ERROR_PAGE_URL = "http://service.example/android_error/";
    private static final int PROGRESS_DIALOG = Dialogs.PREMIUM_PROGRESS.id;

    /**
     * Handler messages: the first shows the progress dialog and requests a capabilities update,
     * the second ends the wait for it.
     */
    private static final int MSG_UPDATE_CAPABILITIES             = 0;
    private static final int MSG_UPDATE_CAPABILITIES_TIMEOUT     = 1;

    private BroadcastReceiver capsReceiver;

	private ScreenHeader header;
    private WebView mWebView;
    private WebViewHistoryAdapter historyAdapter;
    private ProgressBar mPBar;
    private ProgressDialog mProgressDialog;

    /**
     * Set once the timeout message runs; the capabilities receiver then ignores later broadcasts.
     */
    private boolean mUpdateCapabilitiesTimeout = false;
	/**
	 * Set in onResume when the account is limited or the entry point is signup. The receiver
	 * completes the payment only while this is true and clears it when it does, so when it is
	 * false only the timeout reaches paymentSuccess.
	 */
	protected boolean needToShowCongratulations;

    /**
     * Attached to the HTTPS error dialog, so dismissing that dialog closes the whole screen.
     */
    final DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        public void onDismiss(DialogInterface dialog) {
            finish();
        }
    };

    /**
     * Created with no looper argument while the activity is being constructed, so it is bound to
     * the main thread and its messages run there.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            QLog.v(TAG, "handleMessage=" + msg);
            switch (msg.what) {
                case MSG_UPDATE_CAPABILITIES: {
                    showDialog(PROGRESS_DIALOG);
                    NetworkService.sendUpdateCapabilitiesIntent(true);
                    break;
                }
                case MSG_UPDATE_CAPABILITIES_TIMEOUT: {
                    // Marked first so that a broadcast arriving later is ignored by the receiver;
                    // the payment is still reported as a success without fresh capabilities.
                    mUpdateCapabilitiesTimeout = true;
                    QLog.d(TAG, "*** CAPABILITIES TIMED OUT");
                    paymentSuccess();
                    break;
                }
            }
        }
        
    };
    
    
    ///////////////////////////////////////////////////////////////////////////
    //                            
    // lifecycle
    //                            
    ///////////////////////////////////////////////////////////////////////////
    
    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // The progress dialog cannot be cancelled by the user and is cancelled in onDestroy. Every
        // other id goes to the superclass, and only the HTTPS error dialog gets the finishing
        // dismiss listener.
        if (id == PROGRESS_DIALOG) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setMessage(getString(R.string.qik_premium_fetch_capabilities));
            dialog = mProgressDialog;
        } else {
            dialog = super.onCreateDialog(id);
            if (Dialogs.HTTPS_ERROR.id == id) {
                dialog.setOnDismissListener(dismissListener);
            }
        }
        return dialog;
    }
    			
    @Override
    public void onCreate(Bundle savedInstanceState) {
        QLog.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Must run before setContentView, or the platform throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);        
        setContentView(R.layout.premium);
        
    	header = (ScreenHeader) findViewById(R.id.header);
    	header.initHeader(R.string.qik_premium);
    	mPBar = (ProgressBar) findViewById(R.id.header_progressbar);
    	
        mWebView = (WebView) findViewById(R.id.webview);
        historyAdapter = new WebViewHistoryAdapter(mWebView);
        
        // Keeps navigation inside the WebView and adds the tracking parameters to every loaded URL.
        WebViewClient client = new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                QLog.v(TAG, "WebView is trying to load to another page: " + url);
                String processedUrl = null;
                // URLs that already carry the tracking names are loaded unchanged, so the
                // parameters are not appended again on every hop.
                if (!hasTrackingParameters(url)) {
                	processedUrl = addTrackingParameters(url);
                } else {
                	processedUrl= url;
                }
                mWebView.loadUrl(processedUrl);
                // Returning true tells the WebView that this code has handled the navigation
                // itself.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                QLog.v(TAG, "onPageStarted url=" + url);
                // A plain substring test on the whole URL, so /done?payment_success=true&x=1
                // matches. The capabilities request goes out at once and the timeout after 5000
                // ms, and about:blank replaces the page while the result is awaited.
                if (url != null && url.contains("payment_success=true")) {
                    mHandler.sendEmptyMessage(MSG_UPDATE_CAPABILITIES);
                    mHandler.sendEmptyMessageDelayed(MSG_UPDATE_CAPABILITIES_TIMEOUT, 5000);
                    view.loadUrl("about:blank");
                } else if (url != null && url.contains("payment_success=false")) {
                    QLog.v(TAG, "paymentFailed");
                    paymentFailed();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                QLog.v(TAG, "onPageFinished url="+url);
                // Once the local error page has loaded, the back history is cleared, dropping the
                // entries before it.
                if (CUSTOM_ERROR_PAGE_URL.equals(url)) {
                    mWebView.clearHistory();
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                QLog.e(TAG, "onReceivedSslError: " + error.toString());
                // Never proceed past a certificate error; the reason is only logged.
                explainSslError(error);
                handler.cancel();
                // The dialog's dismiss listener finishes the activity, so a certificate error ends
                // the screen.
                showDialog(Dialogs.HTTPS_ERROR.id);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                QLog.d(TAG, "onReceivedError: " + description + " " + errorCode + " " + failingUrl);
                switch (errorCode) {
                    // Only these two codes swap in the local error page. It is loaded with the
                    // error URL as both base and history URL, so onPageFinished recognises it;
                    // other codes leave the WebView's own handling in place.
                    case -6:
                    case -2:
                        mWebView.stopLoading();
                        mWebView.clearView();
                        mWebView.loadDataWithBaseURL(CUSTOM_ERROR_PAGE_URL, SocialAuthHelper.createWebPage(getString(R.string.premium_page_error_message)), "text/html", "utf-8", CUSTOM_ERROR_PAGE_URL);
                        return;
                }
            }

            @Override
            public void onFormResubmission(WebView view, Message dontResend, Message resend) {
                // Form data is always resent, without asking the user.
                resend.sendToTarget();
            }
        };
        mWebView.setWebViewClient(client);                

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // The bar is made visible on every update and hidden again once progress reaches
                // 100.
                mPBar.setVisibility(View.VISIBLE);
                if (progress < 100) {
                    mPBar.setIndeterminate(false);
                    mPBar.setProgress(progress);
                }
                else {
                    mPBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                QLog.d(TAG, "title: " + title);
                // A title containing 403 Forbidden stops and blanks the page and runs sign-in
                // again, whose callbacks load the offers page afresh.
                if (title != null && title.contains("403 Forbidden")) {
                    view.stopLoading();
                    view.clearView();
                    new SocialAuthHelper().performAuthAsync(PremiumScreen.this);
                }
            }
        });
        
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);

        // Initial page: premium host, then the username, then /offers/premium?platform=android;
        // because that query is already present, addTrackingParameters joins its parameters with
        // &.
        final String url = Hosts.premiumUrl() + QikUtil.getUsername() + "/offers/premium?platform=android";

		capsReceiver= new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				// All three must hold: no timeout yet, the account now reported as not limited,
				// and a congratulation still pending. Clearing the flag before paymentSuccess
				// keeps a second broadcast from starting another result screen.
				if (mUpdateCapabilitiesTimeout == false && QikUtil.isLimited() == false && needToShowCongratulations) {
	                QLog.d(TAG, "*** CAPABILITIES UPDATED");
	                needToShowCongratulations= false;
	                paymentSuccess();
	            }
			}
		};
	    // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app; it is unregistered in
	    // onDestroy.
	    registerReceiver(capsReceiver, NetworkService.CAPS_RECEIVED_FILTER, RECEIVER_NOT_EXPORTED);

        CookieSyncManager.createInstance(this);
        CookieManager manager = CookieManager.getInstance();
        QLog.d(TAG, "Web URL: " + url);
        String cookie = manager.getCookie(url);
        AuthToken at = QikUtil.getToken();
        // Reused only when the token is valid and the cookie string holds token=<current token>.
        // For example, a cookie token=abc; other=1 with token abc matches, while a cookie with an
        // older token falls through to sign-in.
        if (at.isValid() && cookie != null && cookie.contains("token=" + at.getToken())) {
            QLog.d(TAG, "Aplying stored cookie");
            mWebView.loadUrl(addTrackingParameters(url));
        } else {
            QLog.d(TAG, "Getting new cookie");
            // All cookies are dropped first, so no old token cookie remains; onAuthSucceed then
            // sets the new one.
            manager.removeAllCookie();
            SocialAuthHelper oauthHelper = new SocialAuthHelper();
            oauthHelper.performAuthAsync(PremiumScreen.this);
        }
    }

    /**
     * Logs the primary cause, and returns false for not-yet-valid, expired and untrusted
     * certificates, and true for a hostname mismatch or any other code.
     */
    public static boolean explainSslError(SslError error) {
        boolean result;
        switch (error.getPrimaryError()) {
            case SslError.SSL_NOTYETVALID:
                QLog.e(TAG, "error = SSL_NOTYETVALID, The certificate is not yet valid");
                result = false;
                break;
            case SslError.SSL_EXPIRED:
                QLog.w(TAG, "error = SSL_EXPIRED, The certificate has expired");
                result = false;
                break;
            case SslError.SSL_IDMISMATCH:
                QLog.e(TAG, "error = SSL_IDMISMATCH, Hostname mismatch");
                result = true;
                break;
            case SslError.SSL_UNTRUSTED:
                QLog.e(TAG, "error = SSL_UNTRUSTED, The certificate authority is not trusted");
                result = false;
                break;
            default:
                QLog.e(TAG, "error = unknown");
                result = true;
                break;
        }
        return result;
    }
    
    //
    // checking tracking parameters
    //
    private boolean hasTrackingParameters(String url) {
    	boolean containsEntryPoint= false;
    	Intent startIntent= getIntent();
    	String entryPoint= startIntent.getStringExtra(ENTRY_POINT_KEY);
    	// The names are passed as plain text, not as name=value pairs, and entry_point is required
    	// only when the start intent carried one. getTrackingParameters adds client_version, whose
    	// name contains the text version.
    	if (entryPoint == null) {
    		containsEntryPoint= StringUtils.containsAll(url, PLATFORM_ID_KEY, VERSION_KEY, LANG_KEY);
    	} else {
    		containsEntryPoint= StringUtils.containsAll(url, PLATFORM_ID_KEY, VERSION_KEY, ENTRY_POINT_KEY, LANG_KEY);
    	}
    	return containsEntryPoint;
    }

    //
    // adding tracking parameters
    //
    private String addTrackingParameters(String url) {
    	String processed;
    	// Only the presence of a '?' matters: /offers/premium?platform=android becomes
    	// /offers/premium?platform=android&<parameters>, while a URL with no query gets
    	// ?<parameters>.
    	int queryStart= url.lastIndexOf('?');
    	if (queryStart>=0) {
			processed= url+"&"+getTrackingParameters();
		} else {
			processed= url+"?"+getTrackingParameters();
		}
    	QLog.v(TAG, "BI Tracking URL: "+processed);
    	return processed;
    }
    
    //
    // tracking parameters
    //
    private String getTrackingParameters() {
        // Order is entry_point if set, platform_id, client_version, msisdn on dev builds, billing,
        // then lang; format encodes each name and value as UTF-8 and joins the pairs with &.
        List<NameValuePair> parameters= new LinkedList<NameValuePair>();
        Intent i= getIntent();
        String entryPoint= i.getStringExtra(ENTRY_POINT_KEY);
        if (entryPoint != null)
        	parameters.add(new BasicNameValuePair(ENTRY_POINT_KEY, entryPoint));
        parameters.add(new BasicNameValuePair(PLATFORM_ID_KEY, Version.getPlatformString()));
        parameters.add(new BasicNameValuePair(CLIENT_VERSION_KEY, QikUtil.getClientVersion()));
        if (QikUtil.isDev()) parameters.add(new BasicNameValuePair(MSISDN_KEY, QikPrefferences.getMSISDN()));
        // The first check wins if both flags are set; with neither flag set, no billing parameter
        // is sent.
        if (QikUtil.isSprintVersion()) {
            parameters.add(new BasicNameValuePair(BILLING_KEY, BILLING_TYPE_SPRINT));
        } else if (QikUtil.isTMobileVersion()) {
        	parameters.add(new BasicNameValuePair(BILLING_KEY, BILLING_TYPE_TMO));
        }
        parameters.add(new BasicNameValuePair(LANG_KEY, QikUtil.getLocale()));
        return URLEncodedUtils.format(parameters, "utf-8");    
    }    
    
    ///////////////////////////////////////////////////////////////////////////
    //                            
    // lifecycle
    //                            
    ///////////////////////////////////////////////////////////////////////////
    
    @Override
    protected void onResume() {
        QLog.d(TAG, "onResume");
        super.onResume();
    	
    	Bundle extras= getIntent().getExtras();
    	// Stays empty when there are no extras; getString may still return null, which the equals
    	// call below handles.
    	String entry_point= "";
    	if (extras != null) {
        	entry_point = extras.getString(ENTRY_POINT_KEY);
        }
        QLog.d(TAG, "entry_point="+entry_point);

        // Decides whether the capabilities broadcast may finish the payment flow; see the receiver
        // in onCreate.
        needToShowCongratulations = QikUtil.isLimited() || "signup".equals(entry_point);
        QikUtil.checkStartupStatus(this);
    }
        
    @Override
    protected void onPause() {
    	// With the chrome client detached, progress updates no longer reach the header bar.
    	mWebView.setWebChromeClient(null);
        mWebView.stopLoading();
        super.onPause();
    }
    
    @Override
    public void onDestroy() {
    	if (capsReceiver != null) {
    		// Set to null after unregistering, so this block runs at most once.
    		unregisterReceiver(capsReceiver);
    		capsReceiver= null;
    	}
        QLog.d(TAG, "onDestroy");
        // Non-null only if the progress dialog was ever created.
        if (mProgressDialog != null) {
            mProgressDialog.cancel();
        }
        super.onDestroy();
    }
    
    private void setCookie() {
        AuthToken at = QikUtil.getToken();
        if (at.isValid()) {
            BasicClientCookie cookie = new BasicClientCookie("token", at.getToken());
            cookie.setPath("/");
            cookie.setDomain(Uri.parse(Hosts.premiumUrl()).getHost());
            CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(this);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);

            // Built as token=<token>; Path=/; Domain=<premium host> and set against that host.
            String value = cookie.getName() + "=" + cookie.getValue() + "; " + "Path=" + cookie.getPath() + "; " + "Domain=" + cookie.getDomain();
            QLog.d(TAG, "Cookie set for domain " + cookie.getDomain());
            cookieManager.setCookie(cookie.getDomain(), value);
            cookieSyncManager.sync();
        } else {
            QLog.d(TAG, "No cookie set");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed when the history adapter reports that it handled it; otherwise it
            // falls to the default key handling.
            boolean result = historyAdapter.onBackPressed();
            if (result) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    ///////////////////////////////////////////////////////////////////////////
    //                            
    // SocialAuthCallback
    //                            
    ///////////////////////////////////////////////////////////////////////////

	public void onAuthError(SocialAuthHelper.SocialAuthCallback.ErrorType reason) {
        QLog.d(TAG, "onAuthError : " + reason);
        QLog.d(TAG, "Loading error info page...");
        // The callbacks come on the sign-in thread; the WebView takes calls on the UI thread only.
        runOnUiThread(new Runnable() {
            public void run() {
                // Here the page goes through Uri.encode and is loaded without a base URL, unlike
                // the network error path in onReceivedError.
                mWebView.loadData(Uri.encode(SocialAuthHelper.createWebPage(getString(R.string.premium_page_error_message))), "text/html", "utf-8");
            }
        });
	}

	public void onAuthSucceed() {
        // setCookie runs on the calling thread before the load is posted, so the token cookie is
        // set first. The URL differs from the initial one: /offers/android, with no query and no
        // tracking parameters added here.
        setCookie();
        final String url = Hosts.premiumUrl() + QikUtil.getUsername() + "/offers/android";
        runOnUiThread(new Runnable() {
            public void run() {
                mWebView.loadUrl(url);
            }
        });
	}

    ///////////////////////////////////////////////////////////////////////////
    //                            
    // results
    //                            
    ///////////////////////////////////////////////////////////////////////////

    private void paymentFailed() {
        QLog.d(TAG, "paymentFailed");

        Intent intent = new Intent(this, PaymentResult.class);
        // The success extra tells PaymentResult the outcome; finish takes this screen off the back
        // stack.
        intent.putExtra("success", false);
        this.startActivity(intent);
        finish();
    }
    
    private void paymentSuccess() {
        QLog.d(TAG, "paymentSuccess");
        
        Intent intent = new Intent(this, PaymentResult.class);
        intent.putExtra("success", true);
        this.startActivity(intent);
        finish();
        
        // Removing a pending timeout keeps it from running paymentSuccess a second time when the
        // broadcast arrived first.
        mHandler.removeMessages(MSG_UPDATE_CAPABILITIES_TIMEOUT);
    }
    
    ///////////////////////////////////////////////////////////////////////////
    //                            
    // show page
    //                            
    ///////////////////////////////////////////////////////////////////////////

    public static void showPremiumPage(Context context, String entryPoint) {
        QLog.d(TAG, "showPremiumPage");
        
        Intent intent = new Intent(context, PremiumScreen.class);
        // The entry point becomes the extra that onResume and the tracking parameters read; if it
        // is null, no entry_point parameter is sent.
        intent.putExtra(ENTRY_POINT_KEY, entryPoint);
        context.startActivity(intent);
    }
}
