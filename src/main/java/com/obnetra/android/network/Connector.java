/*
 * Opens a TCP connection to an edge server. The edge host name is resolved to all its addresses,
 * one is picked at random, and a socket connected to it on the fixed edge port is wrapped in a
 * ConnectionContext. Every failure is logged and turned into a null result with the socket closed,
 * so callers check for null rather than catching exceptions.
 */
package com.obnetra.android.network;

import android.content.Context;

import com.obnetra.android.utilities.Hosts;
import com.obnetra.android.utilities.QLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Random;

/**
 * Creates connections to the edge servers.
 *
 *
 */
public class Connector {

    /** Tag common for all Connector log records */
    private static final String TAG = "Connector";
    private static final int DEFAULT_EDGE_PORT = 11528;

    /**
     * Both methods are static, so no instance is needed to use them.
     */
    protected Connector() {
    }

    public static ConnectionContext connectEdge(boolean threeGIsLocked, Context cntx) {
        Socket sc = new Socket();

        try {
            InetAddress address = Connector.getEdgeServer(threeGIsLocked, cntx);
            // Without an address the socket would go to the wildcard address, that is this machine.
            if (address == null) {
                throw new UnknownHostException("edge server");
            }
            InetSocketAddress inetSocketAddress = new InetSocketAddress(address, Connector.DEFAULT_EDGE_PORT);

            // Waits at most 60 seconds for the connection. On timeout it throws
            // SocketTimeoutException, which lands in the IOException branch.
            sc.connect(inetSocketAddress, 60 * 1000);
            DataInputStream in = new DataInputStream(sc.getInputStream());
            DataOutputStream out = new DataOutputStream(sc.getOutputStream());

            return  new ConnectionContext(sc, in, out);
        } catch (ConnectException ce) {
            QLog.v(TAG, "connectEdge> connection refused", ce);
        } catch (SocketException se) {
            QLog.v(TAG, "connectEdge> network unreachable");
        } catch (UnknownHostException uhe) {
            QLog.v(TAG, "connectEdge> unknown host");
        } catch (IOException ioe) {
            QLog.v(TAG, "connectEdge> i/o exception");
        }
        // Reached only after a caught failure, so the unconnected socket is released before null
        // is returned.
        try {
            sc.close();
        } catch (IOException ioe) {
            QLog.v(TAG, "close socket> i/o exception");
        }
        return null;
    }

    /**
     * Returns null instead of throwing when resolution or anything else fails; the caller turns
     * that null into UnknownHostException.
     */
    private static InetAddress getEdgeServer(boolean threeGIsLocked, Context cntx) throws UnknownHostException {
        try {
            Hosts hosts = new Hosts();
            String server = hosts.edge();
            InetAddress[] addresses = InetAddress.getAllByName(server);
            // to make it positive
            Random rand = new Random();
            // Example: nextInt gives -2, the unsigned shift turns it into 2147483647, and with
            // three addresses 2147483647 % 3 picks index 1.
            int index = (rand.nextInt() >>> 1) % addresses.length;

            QLog.d(TAG, "getEdgeServer> total addresses = " + addresses.length + " chosen ip = " + addresses[index].getHostAddress());
            return addresses[index];
        } catch (UnknownHostException uhe) {
            QLog.w(TAG, "getEdgeServer> unknown host");
        } catch (Exception e) {
            QLog.e(TAG, "getEdgeServer> ", e);
        }
        return null;
    }
}
