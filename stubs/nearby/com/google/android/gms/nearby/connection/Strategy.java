package com.google.android.gms.nearby.connection;

/** Stand-in for Nearby Connections' Strategy: the stand-in connects any two endpoints alike. */
public final class Strategy {
    public static final Strategy P2P_POINT_TO_POINT = new Strategy();

    private Strategy() { }
}
