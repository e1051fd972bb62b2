/*
 * Screen that reports the outcome of a premium payment and closes when Done is tapped. The
 * layout's own texts serve as the success message. When the launching intent's "success" extra is
 * false or absent, the code swaps in failure strings and hides the welcome line.
 */
package com.obnetra.android.premium;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.obnetra.android.R;
import com.obnetra.android.ui.ScreenHeader;

public class PaymentResult extends Activity {
    private ScreenHeader header;
    private TextView congrats;
    private TextView welcome;
    private TextView description;
    private Button doneButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This call has to come before setContentView, or Android throws an exception for
        // requesting a window feature too late.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.payment_result);

        header = (ScreenHeader) findViewById(R.id.header);
        header.initHeader(R.string.qik_premium);

        congrats = (TextView) findViewById(R.id.congrats);
        welcome = (TextView) findViewById(R.id.welcome);
        description = (TextView) findViewById(R.id.description);

        doneButton = (Button) findViewById(R.id.done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Closing the activity returns to whatever screen launched it; no result is set.
                finish();
            }
        });

        // Check, was payment successful
        boolean success = getIntent().getBooleanExtra("success", false);
        // A missing extra reads as false, so any launch without it shows the failure texts.
        if (!success) {
            congrats.setText(R.string.payment_result_title_failed);
            // GONE rather than INVISIBLE, so the layout closes the gap left by the welcome line.
            welcome.setVisibility(View.GONE);
            description.setText(R.string.payment_result_description_failed);
        }
    }
}
