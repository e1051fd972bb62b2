/*
 * Hosts the gallery tabs under a titled header and forwards network events to the gallery activity
 * while it is the selected tab. A showTab extra, at first launch or in a later intent, selects a
 * tab by its tag. The network listener is bound in onResume and unbound in onPause, and each
 * resume also asks PremiumStatus for capabilities while ignoring the result.
 */
package com.obnetra.android;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

import com.obnetra.android.network.NetworkEvent;
import com.obnetra.android.network.NetworkEventListener;
import com.obnetra.android.premium.Capabilities;
import com.obnetra.android.premium.CapabilitiesListener;
import com.obnetra.android.premium.PremiumStatus;
import com.obnetra.android.ui.ScreenHeader;
import com.obnetra.android.ui.controls.GalleryTabs;
import com.obnetra.android.utilities.Hosts;
import com.obnetra.android.utilities.HttpClient;
import com.obnetra.android.utilities.NsBindUtil;

public class GalleryTab extends TabActivity implements NetworkEventListener {
	private NsBindUtil nsBinder;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.gallerytab);
	    ScreenHeader header = (ScreenHeader) findViewById(R.id.header);
	    header.initHeader(R.string.home_gallery_title);

	    TabHost tabHost = getTabHost();
	    // The GalleryTabs constructor is used only for its effect on the tab host; the object is
	    // not kept.
	    new GalleryTabs(tabHost);
	    nsBinder = new NsBindUtil(this);
	    
	    String showTab = getIntent().getStringExtra("showTab");
	    if(showTab != null) {
	    	getTabHost().setCurrentTabByTag(showTab);
	    }
		
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String showTab = intent.getStringExtra("showTab");
	    if(showTab != null) {
	    	getTabHost().setCurrentTabByTag(showTab);
	    }
	}

	@Override
	protected void onResume() {
		super.onResume();
		nsBinder.bindListener();
		
		PremiumStatus premiumStatus = new PremiumStatus(new Hosts(), new HttpClient());
		premiumStatus.capabilities(this, new CapabilitiesListener() {
			
			@Override
			public void onCapabilitiesUpdate(Capabilities capabilities) {
				//Do nothing
			}
		});
		
	}

	@Override
	protected void onPause() {
		if(nsBinder != null) {
			nsBinder.unbindListener();
		}
		super.onPause();
	}

	@Override
	public void onEvent(NetworkEvent event) {
		// Events are passed on only when tab 0 is selected and its activity is a QikGallery;
		// otherwise they are dropped.
		if(getTabHost().getCurrentTab() == 0) {
			
			Activity active = getCurrentActivity();
			if(active instanceof QikGallery) {
				((QikGallery) active).onEvent(event);
			}
		}
	}

	@Override
	public void onError(String msg) {
		// Here the tab 0 activity is cast straight to QikGallery, so this relies on that tab
		// hosting one.
		if(getTabHost().getCurrentTab() == 0) {
			((QikGallery)getCurrentActivity()).onError(msg);
		}
		
	}

	@Override
	public boolean isActive() {
		return true;
	}
	
}
