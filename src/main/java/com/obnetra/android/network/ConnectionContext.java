/*
 * Wraps one connected socket and its data streams, sets the socket options in the constructor, and
 * records when output was last handed out so callers can tell how long the link has been idle.
 * Whether it is closed depends on a local flag and on the socket's own state.
 */
package com.obnetra.android.network;

import android.os.SystemClock;

import com.obnetra.android.utilities.QLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;

/**
 * A set of means to maintain a connection
 *
 */
public class ConnectionContext {

    private Socket mSocket;
    private DataInputStream mSocketInput;
    private DataOutputStream mSocketOutput;
    /**
     * Uptime in milliseconds of the last getSocketOutput call made while open. It stays 0 until
     * the first such call.
     */
    private long mLastOutputActivity;
    private boolean closed;

    ConnectionContext(Socket sc, DataInputStream in, DataOutputStream out) throws SocketException {
        mSocket = sc;
        mSocketInput = in;
        mSocketOutput = out;

        mSocket.setKeepAlive(true);
        mSocket.setTcpNoDelay(true);
        // Reads from the input stream block for at most 10 seconds, then throw
        // SocketTimeoutException.
        mSocket.setSoTimeout(10000);

        QLog.v("ConnectionContext", "constructor");
    }

    public long getLastOutputActivity() {
        return mLastOutputActivity;
    }

    public DataInputStream getSocketInput() {
        return mSocketInput;
    }

    public DataOutputStream getSocketOutput() {
        // Fetching the stream counts as output activity, whether or not anything is then written.
        if (!closed) {
            mLastOutputActivity = SystemClock.uptimeMillis();
        }

        return mSocketOutput;
    }

    public boolean isClosed() {
        return closed || mSocket.isClosed() || !mSocket.isConnected();
    }

    public void close() {
        // The flag is set first so later getSocketOutput calls stop updating the activity time.
        // Each close below has its own try, so one failure does not skip the rest.
        closed = true;

        if (mSocketInput != null) {
            try {
                mSocketInput.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (mSocketOutput != null) {
            try {
                mSocketOutput.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
