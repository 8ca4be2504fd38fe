package com.google.android.gms.nearby;

import android.content.Context;

import com.google.android.gms.nearby.connection.ConnectionsClient;

/**
 * Stand-in for Nearby Connections (play-services-nearby, not served): each client is one device,
 * and devices in this process find and reach each other through {@link ConnectionsClient}.
 */
public final class Nearby {
    public static ConnectionsClient getConnectionsClient(Context context) { return new ConnectionsClient(); }

    private Nearby() { }
}
