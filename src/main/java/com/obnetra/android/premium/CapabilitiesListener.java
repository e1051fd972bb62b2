/*
 * Callback through which PremiumStatus hands over newly fetched premium capabilities.
 */
package com.obnetra.android.premium;

public interface CapabilitiesListener {

    public void onCapabilitiesUpdate(Capabilities capabilities);
}
