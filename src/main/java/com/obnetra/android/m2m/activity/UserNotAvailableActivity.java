/*
 * Shown when a callee cannot be reached. It offers to leave a video mail, or to upgrade when
 * composing video mail is not allowed. showNotAvailableScreen packs the phone, names, optional
 * decline reason and optional entry point into extras, and onCreate reads them back and starts the
 * avatar lookup. onResume picks the offer each time the screen returns: Yes opens Compose, while
 * No or the skip link just finish. The upgrade button opens PremiumScreen for a result, and
 * onActivityResult closes the screen if composing is still not allowed on return.
 */
package com.obnetra.android.m2m.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.obnetra.android.Compose;
import com.obnetra.android.R;
import com.obnetra.android.contacts.ContactsBitmapSearcher;
import com.obnetra.android.premium.PremiumScreen;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.android.utilities.SingleImageUpdateHandler;

public class UserNotAvailableActivity extends Activity {
	
	private final static String TAG = UserNotAvailableActivity.class.getSimpleName();
	private static final String DECLINE_REASON = "out_text";
	private static final String PHONE_PARAMETER = "phone";
	private static final String QIK_NAME_PARAMETER = "qik_name";
	private static final String DISPLAY_NAME_PARAMETER = "display_name";
	
	private RelativeLayout premiumPanel;
	private Button enableButton;
	private TextView callto;
	private TextView skipText;
	private ImageView avatar;
	private ContactsBitmapSearcher contactsBitmapSearcher;
	private TableLayout buttonPanel;
	
	private String phone;
	private String displayName;
	private String qikName;
	private String declineReason;
	private Button noButton;
	private Button yesButton;
	private String entryPoint;
	private TextView textOut;
	
	/**
	 * Request code used for PremiumScreen and matched again in onActivityResult.
	 */
	public static int RETURNED_FROM_PAYMENTS = 3;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.user_not_available);
        
        phone = getIntent().getStringExtra(PHONE_PARAMETER);
        displayName = getIntent().getStringExtra(DISPLAY_NAME_PARAMETER);
        qikName = getIntent().getStringExtra(QIK_NAME_PARAMETER);
        declineReason=getIntent().getStringExtra(DECLINE_REASON);
        entryPoint = getIntent().getStringExtra("entry_point");
        avatar = (ImageView) findViewById(R.id.avatarImage);
        callto = (TextView) findViewById(R.id.recipient);
        // The title prefers the display name, then the qik name; with neither, the layout's own
        // text stays.
        if(displayName!=null) {
        	callto.setText(displayName);
        } else if(qikName!=null) {
        	callto.setText(qikName);
        }
        
        ViewStub stub = (ViewStub)findViewById(R.id.header_stub);
		if(QikUtil.isTMobileVersion()){
			stub.setLayoutResource(R.layout.tmobile_header);
		}else{
			stub.setLayoutResource(R.layout.qik_header);	
		}
		stub.inflate();
		
		textOut = (TextView) findViewById(R.id.textout);
		
        premiumPanel = (RelativeLayout) findViewById(R.id.premium_area);
        buttonPanel = (TableLayout) findViewById(R.id.call_buttonsPanel);
        
		getContactsBitmapSearcher().getBitmapByPhoneOrDisplayName(new SingleImageUpdateHandler(avatar), phone, displayName, qikName, true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Android delivers this before onResume, so if the upgrade made video mail allowed, the
		// following onResume switches to the Yes/No buttons instead of finishing.
		if(requestCode==RETURNED_FROM_PAYMENTS) {
			if(!QikUtil.isComposingVideoMailAllowed()) {
				finish();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		//make sure ask to leave videomail will get decline reason
		if(declineReason==null) {
			declineReason=getString(R.string.user_na);
		}
		
		// Re-checked on every resume, because the allowed state can change while PremiumScreen is
		// open.
		if(QikUtil.isComposingVideoMailAllowed()) {
			buttonPanel.setVisibility(View.VISIBLE);
			premiumPanel.setVisibility(View.GONE);
			getNoButton();
			getYesButton();
			textOut.setText(declineReason+"\n"+getString(R.string.user_na_leave_video_mail));
		} else {
			getEnableVideoMailButton();
			getSkipText();
			textOut.setText(declineReason+"\n"+getString(R.string.user_na_upgrade));
		}
		
		
	}
	
	@Override
	protected void onDestroy() {
		getContactsBitmapSearcher().onDestroy();
		super.onDestroy();
	}
	
	/**
	 * Lazy getters attach each click listener once, even though onResume calls them every time.
	 */
	private Button getNoButton() {
		if (noButton == null) {
			noButton = (Button) findViewById(R.id.btn_no);
			noButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					UserNotAvailableActivity.this.finish();
				}
			});
		}
		return noButton;
	}
	
	private Button getYesButton() {
		if (yesButton == null) {
			yesButton = (Button) findViewById(R.id.btn_yes);
			yesButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Compose.composeMessage(UserNotAvailableActivity.this, phone, qikName, null);
					UserNotAvailableActivity.this.finish();
				}
			});
		}
		return yesButton;
	}
	
	private Button getEnableVideoMailButton() {
		if (enableButton == null) {
			enableButton = (Button) findViewById(R.id.enable_btn);
			enableButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(UserNotAvailableActivity.this, PremiumScreen.class);
					// A null entry point defaults to "vm.from_vc.failed" before being passed on to
					// PremiumScreen.
					if(entryPoint==null) {
						entryPoint = "vm.from_vc.failed";
					}
					intent.putExtra("entry_point", entryPoint);
					UserNotAvailableActivity.this.startActivityForResult(intent, RETURNED_FROM_PAYMENTS);
				}
			});
		}
		return enableButton;
	}
	
	private TextView getSkipText() {
		if (skipText == null) {
			skipText = (TextView) findViewById(R.id.skip_link);
			CharSequence link = getResources().getString(R.string.qik_premium_skip);
			SpannableString str = new SpannableString(link);
			// Underlines the whole label, from index 0 to its length, so it reads as a link.
			str.setSpan(new UnderlineSpan(), 0, str.length(), 0);
			skipText.setText(str);
			
			skipText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Greys the link as click feedback just before the screen closes.
					skipText.setTextColor(Color.GRAY);
					UserNotAvailableActivity.this.finish();
				}
			});
		}
		return skipText;
	}
	
	private ContactsBitmapSearcher getContactsBitmapSearcher() {
		if (contactsBitmapSearcher == null) {
			contactsBitmapSearcher = new ContactsBitmapSearcher(this.getApplicationContext());
		}
		return contactsBitmapSearcher;
	}
	
	/**
	 * Phone and names are always put, even when null. The reason and entry point are left out when
	 * null, so the receiving screen falls back to its own defaults.
	 */
	public static void showNotAvailableScreen(Context context, String phone, String display_name,
			String qikName, String decline_reason,String entry_point) {
		Intent intent = new Intent();
		intent.setClass(context, UserNotAvailableActivity.class);
		intent.putExtra(PHONE_PARAMETER, phone);
		intent.putExtra(DISPLAY_NAME_PARAMETER, display_name);
		intent.putExtra(QIK_NAME_PARAMETER, qikName);
		if(decline_reason!=null) {
			intent.putExtra(DECLINE_REASON, decline_reason);
		}
		if(entry_point!=null) {
			intent.putExtra("entry_point", entry_point);
		}
		context.startActivity(intent);
	}
	
}
