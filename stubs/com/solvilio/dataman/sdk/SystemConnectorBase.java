// Stand-in for the scanner vendor SDK's SystemConnectorBase (the SDK is not served by any
// registry).
package com.solvilio.dataman.sdk;

import android.util.Log;

/**
 * A byte link to a device. Subclasses implement the *Impl methods; callers use connect,
 * disconnect, write and read.
 */
public abstract class SystemConnectorBase {

    /**
     * Blocks until the link is up or fails; a timeout of 0 means the connector's default.
     * Returns the milliseconds it took.
     */
    protected abstract int connectImpl(int timeout) throws Exception;

    protected abstract void disconnectImpl() throws Exception;

    protected abstract void writeImpl(byte[] data, int offset, int count) throws Exception;

    protected abstract int readImpl(byte[] data, int offset, int count);

    /**
     * Blocks until at least one byte arrives and returns how many were read, or -1 once the link
     * has ended.
     */
    protected abstract int readImpl(byte[] data, int offset, int count, int timeout);

    public int connect(int timeout) throws Exception {
        return connectImpl(timeout);
    }

    public void disconnect() throws Exception {
        disconnectImpl();
    }

    public void write(byte[] data, int offset, int count) throws Exception {
        writeImpl(data, offset, count);
    }

    public int read(byte[] data, int offset, int count, int timeout) {
        return readImpl(data, offset, count, timeout);
    }

    protected void log(String tag, String message) {
        Log.d(tag, message);
    }
}
