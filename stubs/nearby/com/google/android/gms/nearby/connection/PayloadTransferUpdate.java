/*
 * Holds only the id and status; the library also reports byte counts.
 */
package com.google.android.gms.nearby.connection;

/** Stand-in for Nearby Connections' PayloadTransferUpdate: how a payload's transfer ended. */
public final class PayloadTransferUpdate {
    public @interface Status {
        int SUCCESS = 1;
        int FAILURE = 2;
        int IN_PROGRESS = 3;
        int CANCELED = 4;
    }

    private final long payloadId;
    private final int status;

    PayloadTransferUpdate(long payloadId, int status) {
        this.payloadId = payloadId;
        this.status = status;
    }

    public long getPayloadId() { return payloadId; }

    public int getStatus() { return status; }
}
