/*
 * Turns a numeric server result code into a user-facing message from Android string resources.
 * getMessage switches on the code. Share messages go through FillShareNetwork, which inserts a
 * display name chosen by matching net_name. Two share messages go through RemoveFormat to drop
 * their placeholder, and the "already exists" codes fill one template with a localized field
 * label. Codes with no case return net_name itself, so that argument doubles as fallback text.
 */
package com.obnetra.android.network;

import android.content.Context;

import com.obnetra.android.R;
import com.obnetra.android.utilities.QLog;

public class MsgLocalizer
{
    private static final String TAG = "MsgLocalizer";

    /**
     * Used only as switch labels in getMessage, so each value must equal the code a caller passes
     * in.
     */
    private static final int SRV_BANNED_BY_QIK = 5;

    private static final int SRV_SHARE_PREFERENCE = 112;
    private static final int SRV_NOT_HAVE_SETUP = 115;
    private static final int SRV_SUCCESS_SHARED_ON = 111;
    private static final int SRV_ERROR_CANT_SHARE_ON = 114;

    private static final int SRV_SUCCESS_SHARED = 121;
    private static final int SRV_ERROR_CANT_SHARE = 122;

    private static final int SRV_ERROR_INVALID_NAME_OR_PASS = 210;
    private static final int SRV_ERROR_INVALID_NAME = 211;
    private static final int SRV_ERROR_TOO_LONG_NAME = 212;
    private static final int SRV_ERROR_NAME_EXIST = 213;
    private static final int SRV_ERROR_BLANK_NAME = 214;
    private static final int SRV_ERROR_BLANK_PASS = 220;
    private static final int SRV_ERROR_FAILED_PASS = 221;
    private static final int SRV_ERROR_TOO_LONG_PASS = 222;

    private static final int SRV_ERROR_PHONE_NUM_EXIST = 230;

    private static final int SRV_ERROR_EMAIL_EXIST = 250;
    private static final int SRV_ERROR_EMAIL_INVALID = 251;

    
	public MsgLocalizer()
	{
	}

	
	/**
	 * Removes every "%s", then trims one trailing space and after that one trailing colon. For
	 * example, "Shared: %s" becomes "Shared: ", then "Shared:", then "Shared". A string without
	 * "%s" is returned untouched.
	 */
	private static String RemoveFormat(String str)
	{
		String rt = str;
		if(str.contains("%s"))
		{
			// replaceAll takes a regex, but "%s" has no regex metacharacters, so it matches
			// literally.
			str = str.replaceAll("%s", "");

			if (str.endsWith(" "))
				str = str.substring(0, str.length() - 1);
			if (str.endsWith(":"))
				str = str.substring(0, str.length() - 1);
		
			rt = str;
		}
		return rt;
	}	

	/**
	 * Matches net_name case-insensitively and fills the template with a fixed display name, so "My
	 * Tweets" yields "Twitter". Any other name, including an empty one, fills in an empty string.
	 * net_name must not be null here.
	 */
	private static String FillShareNetwork(String str, String net_name)
	{
		String rt = "";
		
		if (net_name.toLowerCase().contains("facebook"))
			rt = String.format(str, "Facebook");
		else if (net_name.toLowerCase().contains("twitter")
				|| net_name.toLowerCase().contains("twitt")
				|| net_name.toLowerCase().contains("tweet"))
		{
			rt = String.format(str, "Twitter");

		}
		else if (net_name.toLowerCase().contains("youtube")
				|| net_name.toLowerCase().contains("scheduled for upload"))
			rt = String.format(str, "YouTube");
		else
			rt = String.format(str, "");
		
		return rt;
	}

	public static String getMessage(Context context, int code, String net_name)
	{
		String rt;
		switch (code)
		{
		case SRV_BANNED_BY_QIK:
			rt = context.getString(R.string.srv_banned_by_qik);
			break;
			
		case SRV_SHARE_PREFERENCE:
			rt = FillShareNetwork(context.getString(R.string.srv_share_preference), net_name);
			break;
		case SRV_ERROR_CANT_SHARE_ON:
			rt = FillShareNetwork(context.getString(R.string.srv_cant_be_shared_on), net_name);
			break;
		case SRV_NOT_HAVE_SETUP:
			rt = context.getString(R.string.srv_not_have_set_up);
			break;
		case SRV_SUCCESS_SHARED_ON:
			rt = FillShareNetwork(context.getString(R.string.srv_successfully_shared_on), net_name);
			break;
		case SRV_SUCCESS_SHARED:
			rt = RemoveFormat(context.getString(R.string.srv_successfully_shared));
			break;
		case SRV_ERROR_CANT_SHARE:
			rt = RemoveFormat(context.getString(R.string.srv_cant_be_shared));
			break;
		case SRV_ERROR_EMAIL_INVALID:
			rt = context.getString(R.string.rls_error_text);
			break;

		// All these credential errors map to one invalid-username message, so the user is not told
		// which field failed.
		case SRV_ERROR_INVALID_NAME_OR_PASS:
		case SRV_ERROR_INVALID_NAME:
		case SRV_ERROR_TOO_LONG_NAME:
		case SRV_ERROR_BLANK_NAME:
		case SRV_ERROR_BLANK_PASS:
		case SRV_ERROR_FAILED_PASS:
		case SRV_ERROR_TOO_LONG_PASS:
			rt = context.getString(R.string.srv_invalid_username);
			break;
		
		// The localized field label is the template's argument, so one resource covers name, email
		// and phone duplicates.
		case SRV_ERROR_NAME_EXIST:
			rt = String.format( 
						context.getString(R.string.srv_smth_exists), 
						context.getString(R.string.Registration_List_Field_Name_User_Name) 
					);
			break;

		case SRV_ERROR_EMAIL_EXIST:
			rt = String.format( 
						context.getString(R.string.srv_smth_exists), 
						context.getString(R.string.Registration_List_Field_Name_EMail) 
					);
			break;

		case SRV_ERROR_PHONE_NUM_EXIST:
			rt = String.format( 
						context.getString(R.string.srv_smth_exists), 
						context.getString(R.string.Registration_List_Field_Name_Phone) 
					);
			break;
			
		default:
			// A code with no case returns net_name unchanged, which is null if the caller passed
			// null.
			rt = net_name;
			
			break;
		}
		QLog.v(TAG, "GetMessage> " + code + " -> " + rt);
		return rt;
	}	
	
}
