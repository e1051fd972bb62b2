package com.obnetra.android.utilities;

import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;

import java.net.URI;
import java.util.regex.Pattern;

public class WebViewHistoryAdapter {
	/**
	 * A host matches when it equals an entry or ends with "." plus that entry. The first is the
	 * host of the premium pages, as Hosts.premiumUrl() names it.
	 */
	final String[] permanentHosts;
	final Pattern[] redirectPatterns;

	private final static String TAG = WebViewHistoryAdapter.class.getSimpleName();
	private final WebView webView;

	public WebViewHistoryAdapter(WebView webView) {
		this.webView = webView;
		String host = URI.create(Hosts.premiumUrl()).getHost();
		String web = "^https?://[\\.\\w\\-]*" + Pattern.quote(host) + "(:\\d+)?";
		permanentHosts = new String[] { host, "paypal.com" };
		redirectPatterns = new Pattern[] {
			// Backstack redirect
			Pattern.compile(web + ".*/external_redirect$"),
			// Request payment (PayPal)
			QikUtil.isSamsung() ?
					// Skip every PayPal offer page
					Pattern.compile(web + "/embedded/.+/offers/[\\d]+/paypal([\\W].*|$)") :
					// Skip PayPal offer pages except "/new"
					Pattern.compile(web + "/embedded/.+/offers/[\\d]+/paypal(?!/new)([\\W].*|$)"),

			// Social networks integration
			Pattern.compile(web + ".*/networks/.*$") };
	}

	/**
	 * URLs whose host is not one of the permanent hosts are skipped on back-press.
	 */
	private boolean isTransient(String url) {
		try {
			String host = URI.create(url).getHost();
			for (String p : permanentHosts) {
				// the host itself or any of its subdomains
				if (p.equals(host) || host.endsWith("." + p))
					return false;
			}
		} catch (RuntimeException e) {
			// unparsable URL or missing host is treated as transient
		}
		QLog.d(TAG, url + " skipped as transient");
		return true;
	}

	/**
	 * Patterns of URL we want to skip on back-press.
	 */
	private boolean isRedirect(String url) {
		for (Pattern p : redirectPatterns) {
			if (p.matcher(url).matches()) {
				QLog.d(TAG, url + " skipped as " + p.pattern());
				return true;
			}
		}
		return false;
	}

	private String unhash(String url) {
		// Drops the fragment, so "page#x" and "page" compare equal.
		int h = url.indexOf('#');
		return h < 0 ? url : url.substring(0, h);
	}

	private boolean urlsEqual(String u1, String u2) {
		return unhash(u1).equals(unhash(u2));
	}

	public boolean onBackPressed() {
		QLog.w(TAG, "Assume BACK pressed");

		WebBackForwardList bfl = webView.copyBackForwardList();
		int current = bfl.getCurrentIndex();

		for (int i = 0; i <= current; ++i)
			QLog.d(TAG, i + ": " + getHistoryUrl(bfl, i));

		String currentUrl = getHistoryUrl(bfl, current);
		if (null != currentUrl) {
			// Walks back from the entry before current. The first entry that differs from the
			// current URL, isn't a redirect and is on a permanent host becomes the target. If none
			// qualifies, false leaves BACK handling to the caller.
			for (int i = current; i > 0;) {
				String historyUrl = getHistoryUrl(bfl, --i);
				// if the URL looks like previous but has hash, we nevertheless
				// have pressed the Back Button
				if (null == historyUrl || urlsEqual(currentUrl, historyUrl) || isRedirect(historyUrl) || isTransient(historyUrl)) {
					continue;
				} else {
					// The offset is negative and skips the passed entries in one jump. For
					// example, current 5 and target 2 gives -3.
					webView.goBackOrForward(i - current);
					return true;
				}
			}
		}
		return false;
	}

	private String getHistoryUrl(WebBackForwardList bfl, int i) {
		String url;
		WebHistoryItem item = bfl.getItemAtIndex(i);
		if (item == null) {
			url = null;
		} else {
			// fall back to the original URL when getUrl() returns null
			url = item.getUrl();
			if (null == url)
				url = item.getOriginalUrl();
		}
		return url;
	}
}
