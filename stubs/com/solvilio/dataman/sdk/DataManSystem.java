// Stand-in for the scanner vendor SDK's DataManSystem (the SDK is not served by any registry).
package com.solvilio.dataman.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sends commands to a device over a connector and hands each answer to the listener of its
 * command, on the main thread.
 *
 * Wire format (this stand-in's own, UTF-8 text):
 * - to the device, one line per command: "ID COMMAND\n", ID a positive number;
 * - from the device, frames "ID KIND LENGTH\n" followed by LENGTH bytes of payload. KIND is OK (the
 *   answer to command ID), ERR (command ID failed; the payload says why) or RESULT (ID 0, sent by
 *   the device on its own; the payload is a read result's XML).
 */
public class DataManSystem {

    public interface OnResponseReceivedListener {
        void onResponseReceived(DataManSystem dataManSystem, DmccResponse response);
    }

    /**
     * What the device sends on its own, and the end of the link. Called on the main thread.
     */
    public interface OnEventListener {
        void onResultReceived(DataManSystem dataManSystem, String xml);

        void onDisconnected(DataManSystem dataManSystem);
    }

    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * A reader waits at most this long before looking at the connector's buffer again.
     */
    private static final int READ_TIMEOUT = 100;
    /**
     * Shared by all systems, so an answer meant for an earlier link never matches a new command.
     */
    private static final AtomicInteger nextId = new AtomicInteger(1);

    private final SystemConnectorBase connector;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Listeners by command id, in the order the commands were sent.
     */
    private final Map<Integer, OnResponseReceivedListener> waiting = new TreeMap<>();
    private final Object writeLock = new Object();
    private volatile boolean connected = false;
    private Thread reader;
    private volatile OnEventListener eventListener;

    /**
     * A system that reaches the MX device through the MXConnect app's service.
     */
    public static DataManSystem createForMXDevice(Context context) {
        return new DataManSystem(new MXConnectServiceConnector(context.getApplicationContext(), false));
    }

    DataManSystem(SystemConnectorBase connector) {
        this.connector = connector;
    }

    public void setOnEventListener(OnEventListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * Blocks until the link is up, so it must not run on the main thread, which delivers the
     * service's replies.
     */
    public void connect(int timeout) throws Exception {
        connector.connect(timeout);
        synchronized (this) {
            connected = true;
            reader = new Thread(new Runnable() {
                @Override
                public void run() {
                    readFrames(Thread.currentThread());
                }
            }, "DataManSystem-reader");
            reader.setDaemon(true);
            reader.start();
        }
    }

    public void disconnect() {
        Thread oldReader;
        synchronized (this) {
            if (!connected) {
                return;
            }
            connected = false;
            oldReader = reader;
            reader = null;
        }
        try {
            connector.disconnect();
        } catch (Exception e) {
            connector.log("DataManSystem.disconnect", "" + e.getMessage());
        }
        oldReader.interrupt();
        failWaiting("Disconnected");
    }

    public void sendCommand(String command) {
        sendCommand(command, null);
    }

    /**
     * The listener, when given, gets the device's answer, or an error when the command could not
     * be sent or the link ended first.
     */
    public void sendCommand(String command, OnResponseReceivedListener listener) {
        int id = nextId.getAndIncrement();
        if (!connected || command.indexOf('\n') >= 0) {
            if (listener != null) {
                respond(listener, new DmccResponse(new Exception(connected ? "Invalid command" : "Not connected"), null));
            }
            return;
        }
        if (listener != null) {
            synchronized (waiting) {
                waiting.put(id, listener);
            }
        }
        byte[] frame = (id + " " + command + "\n").getBytes(UTF8);
        try {
            synchronized (writeLock) {
                connector.write(frame, 0, frame.length);
            }
        } catch (Exception e) {
            OnResponseReceivedListener failed;
            synchronized (waiting) {
                failed = waiting.remove(id);
            }
            if (failed != null) {
                respond(failed, new DmccResponse(e, null));
            }
        }
    }

    private void readFrames(Thread self) {
        InputStream in = new BufferedInputStream(new InputStream() {
            @Override
            public int read() {
                byte[] one = new byte[1];
                return read(one, 0, 1) <= 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] data, int offset, int count) {
                return connector.read(data, offset, count, READ_TIMEOUT);
            }
        });
        try {
            String header;
            while ((header = readLine(in)) != null) {
                String[] parts = header.split(" ");
                if (parts.length != 3) {
                    throw new IOException("Bad frame header: " + header);
                }
                byte[] payload = new byte[Integer.parseInt(parts[2])];
                int filled = 0;
                while (filled < payload.length) {
                    int n = in.read(payload, filled, payload.length - filled);
                    if (n < 0) {
                        throw new IOException("Link ended inside a frame");
                    }
                    filled += n;
                }
                onFrame(Integer.parseInt(parts[0]), parts[1], new String(payload, UTF8));
            }
        } catch (Exception e) {
            connector.log("DataManSystem.readFrames", "" + e.getMessage());
        }
        linkEnded(self);
    }

    /**
     * Returns null when the link ends.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b < 0) {
                return null;
            }
            line.write(b);
        }
        return new String(line.toByteArray(), UTF8);
    }

    private void onFrame(int id, String kind, final String payload) {
        if ("RESULT".equals(kind)) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    OnEventListener listener = eventListener;
                    if (listener != null) {
                        listener.onResultReceived(DataManSystem.this, payload);
                    }
                }
            });
            return;
        }
        OnResponseReceivedListener listener;
        synchronized (waiting) {
            listener = waiting.remove(id);
        }
        // Commands sent without a listener are not waited for, so their answers are dropped here.
        if (listener != null) {
            if ("OK".equals(kind)) {
                respond(listener, new DmccResponse(null, payload));
            } else {
                respond(listener, new DmccResponse(new Exception(payload), null));
            }
        }
    }

    /**
     * The reader has stopped. If nobody asked for it, the device or its service ended the link.
     */
    private void linkEnded(Thread self) {
        synchronized (this) {
            if (reader != self) {
                return;
            }
            connected = false;
            reader = null;
        }
        try {
            connector.disconnect();
        } catch (Exception e) {
            connector.log("DataManSystem.linkEnded", "" + e.getMessage());
        }
        failWaiting("The link to the device ended");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                OnEventListener listener = eventListener;
                if (listener != null) {
                    listener.onDisconnected(DataManSystem.this);
                }
            }
        });
    }

    private void failWaiting(String reason) {
        List<OnResponseReceivedListener> listeners;
        synchronized (waiting) {
            listeners = new ArrayList<>(waiting.values());
            waiting.clear();
        }
        for (OnResponseReceivedListener listener : listeners) {
            respond(listener, new DmccResponse(new Exception(reason), null));
        }
    }

    private void respond(final OnResponseReceivedListener listener, final DmccResponse response) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onResponseReceived(DataManSystem.this, response);
            }
        });
    }
}
