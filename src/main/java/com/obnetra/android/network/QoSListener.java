/*
 * Callbacks raised when ping time or ping count passes its limit.
 */
package com.obnetra.android.network;

public interface QoSListener {
    void pingTimoutExceeded(long timeout);
    
    void pingCountExceeded(int count);
}
