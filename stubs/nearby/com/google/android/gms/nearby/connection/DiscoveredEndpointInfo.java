package com.google.android.gms.nearby.connection;

/** Stand-in for Nearby Connections' DiscoveredEndpointInfo: the name the endpoint advertises. */
public final class DiscoveredEndpointInfo {
    private final String name;

    DiscoveredEndpointInfo(String name) { this.name = name; }

    public String getEndpointName() { return name; }
}
