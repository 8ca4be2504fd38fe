package com.google.android.gms.nearby.connection;

/** Stand-in for Nearby Connections' EndpointDiscoveryCallback; called on the main thread. */
public abstract class EndpointDiscoveryCallback {
    public abstract void onEndpointFound(String endpointId, DiscoveredEndpointInfo info);

    public abstract void onEndpointLost(String endpointId);
}
