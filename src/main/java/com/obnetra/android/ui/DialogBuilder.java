/*
 * Static factories for the app's dialogs: plain info and error messages, an about box, a selection
 * list, sign-off and update prompts, and an item list. None of them shows its dialog; each returns
 * it for the caller to show. Button actions either just close the dialog or act on the activity
 * passed in: finishing it with a result code, starting the sign-off screen, or opening a URL. The
 * resource-ID info overload resolves its strings and then delegates to the String overload.
 */
package com.obnetra.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obnetra.android.R;
import com.obnetra.android.SignOff;
import com.obnetra.android.utilities.QikUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DialogBuilder {

    /**
     * Both arguments are string resource IDs, resolved through the activity before building the
     * dialog.
     */
    public static AlertDialog createInfoDialog(int title, int message, final Activity context) {
        return createInfoDialog(context.getString(title), context.getString(message), context);
    }

    /**
     * OK sets `result` as the activity's result code and finishes it, so a caller waiting in
     * onActivityResult receives that code. Backing out of the dialog only cancels it, because it
     * stays cancelable and has no cancel listener.
     */
    public static AlertDialog createErrorDialogBeforeFinish(int title, int message, final Activity context, final int result) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(title));
        builder.setMessage(context.getString(message));
        builder.setNeutralButton(R.string.infodialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                context.setResult(result);
                context.finish();
            }
        });
        return builder.create();
    }

    public static AlertDialog createAboutDialog(final Activity activity) {
        // Linkify builds each URL as the scheme plus this filter's output. Returning "" makes the
        // URL exactly the link string passed as the scheme below.
        Linkify.TransformFilter transformFilter = new Linkify.TransformFilter() {

            @Override
            public String transformUrl(final Matcher match, String url) {
                return "";
            }
        };

        // Accepts every match, so any occurrence of the pattern becomes a link.
        Linkify.MatchFilter matchFilter = new Linkify.MatchFilter() {

            @Override
            public boolean acceptMatch(CharSequence s, int start, int end) {
                return true;
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.about_layout,
                (ViewGroup) activity.findViewById(R.id.about_layout));

        TextView tv = (TextView) layout.findViewById(R.id.qik_name);
        String appFor = activity.getString(R.string.app_for);
        String appName = activity.getString(R.string.app_name);
        // If app_for is empty, only the app name is shown. Otherwise the result is "<app_name> for
        // <app_for>".
        String qikNameAllVersion = appFor.length() > 0 ? appName + " for " + appFor : appName;
        tv.setText(qikNameAllVersion);

        TextView tv2 = (TextView) layout.findViewById(R.id.version);
        String version = QikUtil.getVersionString();
        tv2.setText(version);

        TextView tv3 = (TextView) layout.findViewById(R.id.terms_of_service);
        // The pattern is compiled from the view's own text, so the whole displayed label links to
        // the terms address. Regex metacharacters in that label would be read as pattern syntax.
        Linkify.addLinks(tv3, Pattern.compile(tv3.getText().toString()), activity.getString(R.string.qtn_terms_of_service_link),
                matchFilter, transformFilter);

        TextView tv4 = (TextView) layout.findViewById(R.id.privacy_policy);
        // Same technique as above: the privacy-policy label becomes one link to its address.
        Linkify.addLinks(tv4, Pattern.compile(tv4.getText().toString()), activity.getString(R.string.qtn_privacy_policy_link),
                matchFilter, transformFilter);

        builder.setView(layout);
        builder.setTitle(R.string.qtn_qik_about);
        // A null listener means OK only closes the dialog.
        builder.setPositiveButton(R.string.id_ok, null);
        return builder.create();
    }

    public static AlertDialog createInfoDialog(String title, String message, Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNeutralButton(R.string.infodialog_ok, null);
        AlertDialog dialog = builder.create();
        return dialog;
    }

    /**
     * Reuses the String info dialog with the generic error title and the no-network message.
     */
    public static AlertDialog noNetworkError(Activity activity) {
        return createInfoDialog(activity.getString(R.string.errordialog_title),
                activity.getResources().getString(R.string.no_network_error_message), activity);
    }

    /**
     * A plain Dialog whose list rows show each selection through ArrayAdapter, which uses
     * toString. A tap does not close the dialog, so clickListener must dismiss it if needed.
     */
    public static Dialog createSelectionDialog(Context context, String screenLabel, final Object[] selections,
            final DialogInterface.OnClickListener clickListener) {
        final Dialog dialog = new Dialog(context);
        dialog.setTitle(screenLabel);
        dialog.setContentView(R.layout.selection_dialog);
        ListView list = (ListView) dialog.findViewById(R.id.selectionDialog_listView);
        list.setAdapter(new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, selections));
        list.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int i, long l) {
                // The row position is passed as `which`. For example, tapping the third row calls
                // onClick(dialog, 2), which indexes `selections`.
                clickListener.onClick(dialog, i);
            }
        });
        return dialog;
    }

    /**
     * Yes opens the SignOff activity and finishes the current one. No only closes the dialog.
     */
    public static Dialog createSignOffDialog(final Activity context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string._qtn_sign_off_logout);
        builder.setPositiveButton(R.string.r_qik_common_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent signoffIntent = new Intent();
                signoffIntent.setClass(context, SignOff.class);
                context.startActivity(signoffIntent);
                context.finish();
            }
        });
        builder.setNegativeButton(R.string.r_qik_common_no, null);
        return builder.create();
    }

    /**
     * Yes opens the market address of the newer version; No only closes the dialog.
     */
    public static AlertDialog createUpdateDialog(final Activity context, final String marketUrl) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.update_available);
        builder.setPositiveButton(R.string.r_qik_common_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // If no installed app can view the parsed URI, startActivity throws
                // ActivityNotFoundException.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl)));
            }
        });
        builder.setNegativeButton(R.string.r_qik_common_no, null);
        return builder.create();
    }

    /**
     * setItems calls `listener` with the tapped index and closes the dialog. `cancelListener` runs
     * when the dialog is cancelled, for example with the back key.
     */
    public static Dialog createListDialog(final Context context, String title, final String[] items,
            final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setItems(items, listener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        return dialog;
    }
}
