/*
 * Carries the byte stream of an MX device over Android Messenger IPC to a service in the MXConnect
 * app. connectImpl starts and binds that service. onServiceConnected builds both Messengers and
 * registers this client, and the service's connected or failed reply, handled by MessageHandler,
 * wakes the waiting connect through connectLock. Incoming data messages are appended to readBuffer
 * and notify readLock; readImpl waits there and copies bytes out through feedBuffer, with
 * readBufferPos tracking how much has been consumed. terminate sets readBufferPos to -1 and wakes
 * both waiters, so pending reads return -1 and a pending connect fails.
 */
package com.solvilio.dataman.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.solvilio.dataman.sdk.exceptions.MXConnectException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;

/**
 * Class handles connection to MX Connect Service
 *
 * Connects to the MX device through the MXConnect app's service using Messenger IPC. Incoming
 * bytes are buffered here and handed out by readImpl.
 */
class MXConnectServiceConnector extends SystemConnectorBase {
    private Context context;
    private Messenger mServiceMessenger;
    private Messenger mClientMessenger;
    private final Object connectLock = new Object();
    private final Object readLock = new Object();
    private boolean isBound = false;
    /**
     * Volatile because connectImpl reads it outside connectLock after the wait, and handler
     * callbacks and terminate write it from another thread.
     */
    private volatile boolean connected = false;
    /**
     * Only the initial capacity of readBuffer; the ByteArrayOutputStream grows past it if more
     * unread data arrives.
     */
    private final static int MAX_BUF_SIZE = 65536;
    private ByteArrayOutputStream readBuffer = new ByteArrayOutputStream(MAX_BUF_SIZE);
    /**
     * Index of the next unread byte in readBuffer. -1 marks a terminated connection: readImpl then
     * returns -1 until connectImpl resets it to 0.
     */
    private int readBufferPos = 0;
    /**
     * Sent to the service with the disconnect request as EXTRA_FULL_DISCONNECT.
     */
    private boolean fullDisconnect = false;

    private final static int DEFAULT_CONNECT_TIMEOUT = 15000;

    /**
     * Ids 100 to 103 are sent to the service, and 102 also arrives carrying incoming bytes; 1001,
     * 1002 and 1005 are the replies MessageHandler acts on.
     */
    interface ServiceConstants {
        public final static String EXTRA_CLIENT_PACKAGE_NAME = "package_name";
        public final static String EXTRA_DATA = "data";
        public final static String EXTRA_ERROR_MESSAGE = "errorMessage";
        public final static String EXTRA_BATTERY_PERCENTAGE = "battery_percentage";
        public final static String EXTRA_FULL_DISCONNECT = "full_disconnect";
        public final static int MESSAGE_ID_REGISTER_EVENT_RECEIVER = 100;
        public final static int MESSAGE_ID_DISCONNECT = 101;
        public final static int MESSAGE_ID_DATA = 102;
        public final static int MESSAGE_ID_BATTERY_UPDATE = 103;
        public final static int MESSAGE_ID_CONNECTED = 1001;
        public final static int MESSAGE_ID_DISCONNECTED = 1002;
        public final static int MESSAGE_ID_ISCONNECTED = 1004;
        public final static int MESSAGE_ID_CONNECTION_FAILED = 1005;
    }

    /**
     * Holds the connector through a WeakReference, so a queued message doesn't keep it alive;
     * messages that arrive after it is collected are dropped.
     */
    private static class MessageHandler extends Handler {
        private WeakReference<MXConnectServiceConnector> weakConnector;

        public MessageHandler(MXConnectServiceConnector connector) {
            weakConnector = new WeakReference<MXConnectServiceConnector>(connector);
        }

        @Override
        public void handleMessage(Message message) {
            MXConnectServiceConnector connector = weakConnector.get();
            if (connector != null) {
                switch (message.what) {
                    case ServiceConstants.MESSAGE_ID_CONNECTED:
                        synchronized(connector.connectLock) {
                            connector.connected = true;
                            connector.connectLock.notify();
                        }
                        break;
                    case ServiceConstants.MESSAGE_ID_CONNECTION_FAILED:
                        connector.log("MXConnectServiceConnector.handleMessage", "Connection failed");
                        synchronized(connector.connectLock) {
                            connector.connected = false;
                            connector.connectLock.notify();
                        }
                        break;
                    case ServiceConstants.MESSAGE_ID_DATA:
                        // A null payload makes write throw; the catch only logs it, and the reader
                        // is still notified below.
                        byte [] data = message.getData().getByteArray(ServiceConstants.EXTRA_DATA);
                        synchronized(connector.readBuffer) {
                            try {
                                connector.readBuffer.write(data);
                            } catch (Exception e) {
                                connector.log("MXConnectServiceConnector.handleMessage MESSAGE_ID_DATA", "Error " + e.getMessage());
                            }
                        }

                        if (data != null)
                            connector.log("MXConnectServiceConnector.handleMessage", "Read data len: " + data.length);

                        // Taken after readBuffer is released, so this thread never holds both
                        // locks and can't deadlock with readImpl, which takes readLock first.
                        synchronized (connector.readLock) {
                            connector.readLock.notify();
                        }
                        break;
                    case ServiceConstants.MESSAGE_ID_DISCONNECTED:
                        connector.log("MXConnectServiceConnector.handleMessage", "disconnected");
                        // The service reported the link as gone: unbind, then wake every waiter
                        // with the terminated state.
                        connector.unbindService();
                        connector.terminate();
                        break;
                    default:
                        super.handleMessage(message);
                }
            }
        }
    }

    MXConnectServiceConnector(Context context, boolean fullDisconnect) {
        this.context = context;
        this.fullDisconnect = fullDisconnect;
    }

    /**
     * Implementation for ConnectImpl
     * Connects to MX device
     * @param timeout after which throws MXConnectException
     *                exception
     * @return Number of milliseconds that it took to Connect
     * @throws Exception Could throw MXConnectException
     */
    @Override
    protected int connectImpl(int timeout) throws Exception {
        long startTime = System.currentTimeMillis();
        log("MXConnectServiceConnector.connectImpl", "timeout=" + timeout);

        // 0 selects the 15000 ms default; any other value is used as given, e.g. 5000 waits at
        // most 5 s for the connected reply.
        int timeoutMillis = (timeout == 0) ? DEFAULT_CONNECT_TIMEOUT : timeout;

        // Drops bytes left from an earlier session and clears a -1 left by terminate, so reads
        // work again after reconnecting.
        synchronized (readBuffer) {
            readBufferPos = 0;
            readBuffer.reset();
        }

        ComponentName cnm = new ComponentName("com.solvilio.mxconnect", "com.solvilio.mxconnect.service.MXConnectService");
        Intent intent = new Intent();

        intent.setComponent(cnm);

        ComponentName cn;

        try {
            // From Android O the service is started with startForegroundService; a null
            // ComponentName means no such service was found.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                cn = context.startForegroundService(intent);
            else
                cn = context.startService(intent);
            if (cn == null) throw new MXConnectException("Unable to start service, please check, whether MXConnect app is installed on your device.");
            context.bindService(intent, serviceConnection,   Context.BIND_AUTO_CREATE );
            log("MXConnectServiceConnector.connectImpl", "Service bound");

            // connected is checked while connectLock is held, so a notify from the handler can't
            // slip in between the check and the wait. The wait ends on connected, connection
            // failed, terminate or timeout, and connected is tested again afterwards.
            synchronized (connectLock) {
                if (!connected)
                    connectLock.wait(timeoutMillis);
            }
            if (!connected) {
                log("MXConnectServiceConnector.connectImpl", "Connection has failed: The device might be busy or offline.");
                throw new MXConnectException("The device might be busy or offline.");
            }
        }
        catch(InterruptedException e) {
            log("connectImpl", "Interrupted: " + e.getMessage());
            // If the connected reply already arrived, the interrupt is ignored and the connect
            // succeeds.
            if (!connected)
                throw new MXConnectException("Connecting was interrupted.");
        }
        catch (MXConnectException e) {
            throw e;
        }
        catch(Exception e) {
            // Every other failure is rethrown with this generic message; the original exception is
            // not kept.
            throw new MXConnectException("An unknown error is occurred while connecting via MX Connect. Please make sure that you have the latest version of MX Connect installed.");
        }
        finally {
            // On every failed path, including timeout, failure reply and thrown exceptions, the
            // binding made above is released.
            if (!connected) {
                unbindService();
            }
        }

        // Elapsed time in milliseconds, cast to int.
        return (int)(System.currentTimeMillis() - startTime);
    }

    @Override
    protected void disconnectImpl() throws Exception {
        // Does nothing unless the service is bound; otherwise sends the disconnect request with
        // this app's package name and the fullDisconnect flag.
        if (isBound) {
            log("MXConnectServiceConnector.disconnectImpl", "");
            Message msg = Message.obtain(null, ServiceConstants.MESSAGE_ID_DISCONNECT, 0, 0);
            msg.replyTo = mClientMessenger;
            Bundle bundle = new Bundle();
            bundle.putString(ServiceConstants.EXTRA_CLIENT_PACKAGE_NAME, context.getApplicationContext().getPackageName());
            bundle.putBoolean(ServiceConstants.EXTRA_FULL_DISCONNECT, fullDisconnect);
            msg.setData(bundle);

            try {
                mServiceMessenger.send(msg);
            } catch (Exception e) {
                throw new MXConnectException(e.getMessage());
            }
            finally {
                // terminate runs even if sending failed, so blocked readers still wake and return
                // -1.
                if (connected)
                    unbindService();
                terminate();
            }
        }
    }

    @Override
    protected void writeImpl(byte[] data, int offset, int count) throws Exception {
        Bundle bundle = new Bundle();

        // Only the requested slice is copied; e.g. a 10-byte array with offset 2 and count 5 sends
        // bytes 2 to 6. Math.min keeps the end within the array. A call covering the whole array
        // sends it without a copy.
        if (offset > 0 || (count + offset) < data.length) {
            byte[] data2 = Arrays.copyOfRange(data, offset, Math.min(count + offset, data.length));
            bundle.putByteArray(ServiceConstants.EXTRA_DATA, data2);
        }
        else
            bundle.putByteArray(ServiceConstants.EXTRA_DATA, data);

        try {
            sendMessageToServer(ServiceConstants.MESSAGE_ID_DATA, bundle);
        } catch (Exception e) {
            // Any send failure, including the RemoteException rethrown by sendMessageToServer,
            // surfaces as an IOException.
            throw new IOException("Failed to send IPC message");
        }
        Thread.sleep(1);
    }

    @Override
    protected int readImpl(byte[] data, int offset, int count) {
        // Calls the base class read with a timeout of 0, and wait(0) in the four-argument form
        // waits without limit.
        return read(data, offset, count, 0);
    }

    @Override
    protected int readImpl(byte[] data, int offset, int count, int timeout) {
        // A zero-length read returns at once, without waiting for data.
        if (count == 0)
            return 0;

        log("MXConnectServiceConnector.readImpl", "timeout=" + timeout);

        // A wait that times out with no data only leads to another check and wait. The loop ends
        // only with bytes copied, on termination (-1) or on interrupt (-1).
        while (true) {
            try {
                // The buffer is checked while readLock is held, so a notify sent after the check
                // can't come before the wait and be lost.
                synchronized (readLock) {
                    synchronized (readBuffer) {
                        if (readBufferPos == -1)
                            return -1;

                        // Returns at most count bytes of what is buffered and 0 when the buffer is
                        // empty, in which case the thread waits for the next notify.
                        int lenRead = feedBuffer(data, offset, count);
                        if (lenRead > 0) {
                            log("MXConnectServiceConnector.readImpl", "ReadLen " + lenRead);
                            return lenRead;
                        }
                    }
                    readLock.wait(timeout);
                }
            } catch (InterruptedException e) {
                return -1;
            }
        }
    }

    /**
     * Any failure is swallowed, including the exception thrown when no service Messenger is set.
     */
    protected void sendBatteryStatusUpdateToMXConnect(int percentage) {
        Bundle bundle = new Bundle();
        bundle.putInt(ServiceConstants.EXTRA_BATTERY_PERCENTAGE, percentage);
        try {
            sendMessageToServer(ServiceConstants.MESSAGE_ID_BATTERY_UPDATE, bundle);
        }
        catch (Exception ignored) {
        }
    }

    /**
     * Must be called with the readBuffer lock held and readBufferPos not -1. toByteArray copies
     * the whole buffer on each call. Example: 10 bytes buffered, position 4, len 8: toRead is 6,
     * bytes 4 to 9 are copied, the position reaches 10, so the buffer is emptied and the position
     * returns to 0.
     */
    private int feedBuffer(byte[] data, int offset, int len) {
        int toRead;
        byte [] readBufferArray = readBuffer.toByteArray();
        if (readBufferPos + len <= readBufferArray.length)
            toRead = len;
        else
            toRead = readBufferArray.length - readBufferPos;
        System.arraycopy(readBufferArray, readBufferPos, data, offset, toRead);
        readBufferPos += toRead;
        if (readBufferPos >= readBufferArray.length) {
            readBuffer.reset();
            readBufferPos = 0;
        }
        return toRead;
    }

    /**
     * Gives the service this client's reply Messenger and package name, so connection events and
     * data are sent to MessageHandler. A failure is only logged, and connectImpl then waits until
     * its timeout.
     */
    private void registerEventReceiver() {
        Message msg = Message.obtain(null, ServiceConstants.MESSAGE_ID_REGISTER_EVENT_RECEIVER, 0, 0);
        msg.replyTo = mClientMessenger;
        Bundle bundle = new Bundle();
        bundle.putString(ServiceConstants.EXTRA_CLIENT_PACKAGE_NAME, context.getApplicationContext().getPackageName());
        msg.setData(bundle);
        try {
            mServiceMessenger.send(msg);
        } catch (Exception e) {
            log("registerEventReceiver", "Failed to send message " + e.getMessage());
        }
    }

    /**
     * onServiceConnected runs after bindService succeeds and starts registration.
     * onServiceDisconnected runs when the service is lost and ends the connection through
     * terminate.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            isBound = true;
            mServiceMessenger = new Messenger(service);
            mClientMessenger = new Messenger(new MessageHandler(MXConnectServiceConnector.this));
            registerEventReceiver();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mServiceMessenger = null;
            isBound = false;
            terminate();
        }
    };

    /**
     * connected is cleared before the notifies, so a woken connectImpl sees the failure and a
     * woken readImpl sees -1.
     */
    private void terminate() {
        log("MXConnectServiceConnector.terminate", "");
        connected = false;
        synchronized (readBuffer) {
            readBufferPos = -1;
        }
        synchronized(readLock) {
            readLock.notify();
        }
        synchronized(connectLock) {
            connectLock.notify();
        }
    }

    private void unbindService() {
        if (serviceConnection != null) {
            try {
                // Unbinding when not bound throws IllegalArgumentException; this is ignored, so it
                // is harmless to call this twice.
                context.unbindService(serviceConnection );
            } catch (Exception ignored) {
            }
            log("unbindService", "Service unbound");
        }
        isBound = false;
    }

    /**
     * Sends without a replyTo Messenger. A RemoteException is logged and rethrown; with no bound
     * service, mServiceMessenger is null and the send throws NullPointerException instead.
     */
    private void sendMessageToServer(int messageId, Bundle data) throws RemoteException {
        Message msg = Message.obtain(null, messageId);
        if (data != null) {
            msg.setData(data);
        }
        try {
            mServiceMessenger.send(msg);
        } catch (RemoteException e) {
            log("sendMessageToServer", "Failed to send message to remote " + e.getMessage());
            throw e;
        }
    }
}
