package com.google.android.gms.nearby.connection;

import java.util.Locale;

/**
 * Stand-in for Nearby Connections' ConnectionInfo: the other end's name and the authentication
 * token that both ends of one connection see.
 */
public final class ConnectionInfo {
    private final String name;
    private final byte[] token;
    private final boolean incoming;

    ConnectionInfo(String name, byte[] token, boolean incoming) {
        this.name = name;
        this.token = token;
        this.incoming = incoming;
    }

    public String getEndpointName() { return name; }

    public byte[] getRawAuthenticationToken() { return token.clone(); }

    /** Five digits taken from the token, for the users to compare. */
    public String getAuthenticationDigits() {
        return String.format(Locale.ROOT, "%05d", (((token[0] & 255) << 16) | ((token[1] & 255) << 8) | (token[2] & 255)) % 100000);
    }

    public boolean isIncomingConnection() { return incoming; }
}
