// Stand-in for the scanner vendor SDK's ReaderDevice (the SDK is not served by any registry).
package com.solvilio.mobile.barcode.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.solvilio.dataman.sdk.ConnectionState;
import com.solvilio.dataman.sdk.DataManSystem;
import com.solvilio.dataman.sdk.DmccResponse;
import com.solvilio.dataman.sdk.MXHelper;
import com.solvilio.dataman.sdk.exceptions.MXConnectException;

import java.util.ArrayList;
import java.util.List;

/**
 * An MX reader reached through the MXConnect app. Listeners are called on the main thread; call
 * connect and disconnect from the main thread too.
 */
public class ReaderDevice {

    public enum Availability {
        UNKNOWN,
        AVAILABLE,
        UNAVAILABLE
    }

    public interface OnConnectionCompletedListener {
        /**
         * The error is null when the device is connected.
         */
        void onConnectionCompleted(ReaderDevice readerDevice, Throwable error);
    }

    public interface ReaderDeviceListener {
        void onConnectionStateChanged(ReaderDevice readerDevice);

        void onReadResultReceived(ReaderDevice readerDevice, ReadResults readResults);

        void onAvailabilityChanged(ReaderDevice readerDevice);
    }

    public interface OnDeviceBatteryLevelListener {
        void onDeviceBatteryLevelReceived(ReaderDevice readerDevice, int batteryLevel, Throwable error);
    }

    private final Context context;
    private final DataManSystem dataManSystem;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile ConnectionState connectionState = ConnectionState.Disconnected;
    private volatile Availability availability = Availability.UNKNOWN;
    private volatile ReaderDeviceListener listener;
    private boolean imageEnabled = false;
    private boolean imageGraphicsEnabled = false;
    private boolean listeningForAvailability = false;
    /**
     * Counts connects and disconnects. A connect that finishes when it is no longer the latest
     * was overtaken by a disconnect, and is undone.
     */
    private int attempt = 0;
    private List<OnConnectionCompletedListener> waitingForConnection = new ArrayList<>();
    private Thread connectThread;

    private final Runnable availabilityCheck = new Runnable() {
        @Override
        public void run() {
            if (!listeningForAvailability) {
                return;
            }
            Availability now = MXHelper.isMXConnectInstalled(context) ? Availability.AVAILABLE : Availability.UNAVAILABLE;
            if (now != availability) {
                availability = now;
                ReaderDeviceListener current = listener;
                if (current != null) {
                    current.onAvailabilityChanged(ReaderDevice.this);
                }
            }
        }
    };

    public static ReaderDevice getMXDevice(Context context) {
        return new ReaderDevice(context, DataManSystem.createForMXDevice(context));
    }

    private ReaderDevice(Context context, DataManSystem dataManSystem) {
        this.context = context.getApplicationContext();
        this.dataManSystem = dataManSystem;
        dataManSystem.setOnEventListener(new DataManSystem.OnEventListener() {
            @Override
            public void onResultReceived(DataManSystem system, String xml) {
                ReadResults results;
                try {
                    results = ReadResults.parse(xml);
                } catch (Exception e) {
                    Log.w("ReaderDevice", "Dropped a result that could not be read: " + e.getMessage());
                    return;
                }
                ReaderDeviceListener current = listener;
                if (current != null) {
                    current.onReadResultReceived(ReaderDevice.this, results);
                }
            }

            @Override
            public void onDisconnected(DataManSystem system) {
                synchronized (ReaderDevice.this) {
                    if (connectionState != ConnectionState.Connected) {
                        return;
                    }
                    attempt++;
                    setState(ConnectionState.Disconnected);
                }
            }
        });
    }

    public DataManSystem getDataManSystem() {
        return dataManSystem;
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    public Availability getAvailability() {
        return availability;
    }

    public void setReaderDeviceListener(ReaderDeviceListener listener) {
        this.listener = listener;
    }

    /**
     * Reports, on the main thread, whether the MXConnect app is there.
     */
    public void startAvailabilityListening() {
        listeningForAvailability = true;
        mainHandler.post(availabilityCheck);
    }

    public void stopAvailabilityListening() {
        listeningForAvailability = false;
        mainHandler.removeCallbacks(availabilityCheck);
    }

    /**
     * Whether a result carries the picture the device took. Kept for later links too.
     */
    public synchronized void enableImage(boolean enable) {
        imageEnabled = enable;
        if (connectionState == ConnectionState.Connected) {
            dataManSystem.sendCommand("SET RESULT.IMAGE " + (enable ? 1 : 0));
        }
    }

    /**
     * Whether a result carries an SVG drawing of where the code was found. Kept for later links
     * too.
     */
    public synchronized void enableImageGraphics(boolean enable) {
        imageGraphicsEnabled = enable;
        if (connectionState == ConnectionState.Connected) {
            dataManSystem.sendCommand("SET RESULT.GRAPHICS " + (enable ? 1 : 0));
        }
    }

    /**
     * Connects in the background. While a connection is being made or is up, no second one is
     * started: the listener just hears how that one ends.
     */
    public synchronized void connect(OnConnectionCompletedListener completedListener) {
        if (connectionState == ConnectionState.Connected) {
            if (completedListener != null) {
                complete(completedListener, null);
            }
            return;
        }
        if (connectionState == ConnectionState.Disconnected) {
            waitingForConnection = new ArrayList<>();
        }
        if (completedListener != null) {
            waitingForConnection.add(completedListener);
        }
        if (connectionState == ConnectionState.Connecting) {
            return;
        }

        final int thisAttempt = ++attempt;
        final List<OnConnectionCompletedListener> listeners = waitingForConnection;
        // A connect overtaken by a disconnect may still be running; this one waits for it, so that
        // one link never has two connects at once.
        final Thread previous = connectThread;
        setState(ConnectionState.Connecting);
        connectThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Throwable error = null;
                try {
                    if (previous != null) {
                        previous.join();
                    }
                    if (!MXHelper.isMXConnectInstalled(context)) {
                        throw new MXConnectException("MXConnect is not installed.");
                    }
                    dataManSystem.connect(0);
                    synchronized (ReaderDevice.this) {
                        if (thisAttempt != attempt) {
                            dataManSystem.disconnect();
                        }
                    }
                } catch (Throwable e) {
                    error = e;
                }
                final Throwable result = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        connectFinished(thisAttempt, listeners, result);
                    }
                });
            }
        }, "ReaderDevice-connect");
        connectThread.setDaemon(true);
        connectThread.start();
    }

    private synchronized void connectFinished(int thisAttempt, List<OnConnectionCompletedListener> listeners, Throwable error) {
        if (thisAttempt != attempt) {
            if (error == null) {
                error = new MXConnectException("Disconnected before the connection was made.");
            }
        } else if (error == null) {
            setState(ConnectionState.Connected);
            dataManSystem.sendCommand("SET RESULT.IMAGE " + (imageEnabled ? 1 : 0));
            dataManSystem.sendCommand("SET RESULT.GRAPHICS " + (imageGraphicsEnabled ? 1 : 0));
        } else {
            setState(ConnectionState.Disconnected);
        }
        for (OnConnectionCompletedListener completedListener : listeners) {
            complete(completedListener, error);
        }
    }

    public synchronized void disconnect() {
        if (connectionState == ConnectionState.Disconnected) {
            return;
        }
        attempt++;
        setState(ConnectionState.Disconnected);
        dataManSystem.disconnect();
    }

    /**
     * Pulls the trigger: the device reads until it finds a code or stopScanning is called.
     */
    public void startScanning() {
        dataManSystem.sendCommand("SCAN START");
    }

    public void stopScanning() {
        dataManSystem.sendCommand("SCAN STOP");
    }

    public void getDeviceBatteryLevel(final OnDeviceBatteryLevelListener batteryListener) {
        dataManSystem.sendCommand("GET BATTERY.LEVEL", new DataManSystem.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(DataManSystem system, DmccResponse response) {
                if (response.getError() != null) {
                    batteryListener.onDeviceBatteryLevelReceived(ReaderDevice.this, 0, response.getError());
                    return;
                }
                int level;
                try {
                    level = Integer.parseInt(response.getPayLoad().trim());
                } catch (NumberFormatException e) {
                    batteryListener.onDeviceBatteryLevelReceived(ReaderDevice.this, 0, e);
                    return;
                }
                batteryListener.onDeviceBatteryLevelReceived(ReaderDevice.this, level, null);
            }
        });
    }

    private void setState(ConnectionState state) {
        connectionState = state;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ReaderDeviceListener current = listener;
                if (current != null) {
                    current.onConnectionStateChanged(ReaderDevice.this);
                }
            }
        });
    }

    private void complete(final OnConnectionCompletedListener completedListener, final Throwable error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                completedListener.onConnectionCompleted(ReaderDevice.this, error);
            }
        });
    }
}
