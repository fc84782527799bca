// Stand-in for the MXConnect app's service and the MX device behind it (neither exists here): it
// speaks the Messenger protocol of MXConnectServiceConnector and the SDK stand-in's wire format.
package com.solvilio.mxconnect.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Commands arrive as lines "ID COMMAND\n" in DATA messages; each is answered with a frame
 * "ID OK|ERR LENGTH\n" + payload, and a read is sent on its own as "0 RESULT LENGTH\n" + XML. All
 * frames go to the client that registered last. The device's state is public so that a host
 * (the start, a test) can set it up and look at it.
 */
public class MXConnectService extends Service {
    static final int MESSAGE_ID_REGISTER_EVENT_RECEIVER = 100;
    static final int MESSAGE_ID_DISCONNECT = 101;
    static final int MESSAGE_ID_DATA = 102;
    static final int MESSAGE_ID_CONNECTED = 1001;
    static final int MESSAGE_ID_DISCONNECTED = 1002;
    static final String EXTRA_DATA = "data";

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * A code in front of the scanner; the symbology is a name of the SDK's Symbology, e.g. "QR".
     */
    public static class Code {
        public final String symbology;
        public final String text;

        public Code(String symbology, String text) {
            this.symbology = symbology;
            this.text = text;
        }
    }

    public String deviceName = "MX-1502";
    public String deviceType = "MX-1502";
    public String firmwareVersion = "5.7.2";
    public int batteryLevel = 85;
    /**
     * The actions of the left (0), right (1) and grip (2) buttons.
     */
    public final int[] buttonActions = {1, 1, 1};
    /**
     * The user events (1, 2) received, in order.
     */
    public final List<Integer> userEvents = new ArrayList<>();
    /**
     * Each trigger reads the first code and takes it away.
     */
    public final List<Code> codes = new ArrayList<>();
    public boolean imageEnabled = false;
    public boolean graphicsEnabled = false;
    /**
     * The trigger is pulled and nothing has been read yet.
     */
    public boolean scanning = false;
    /**
     * The client that registered last, null when none.
     */
    public Messenger client;

    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            onMessage(msg);
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    public void addCode(String symbology, String text) {
        codes.add(new Code(symbology, text));
    }

    /**
     * The device goes out of reach: the client is told that it is disconnected.
     */
    public void dropClient() {
        if (client != null) {
            send(client, Message.obtain(null, MESSAGE_ID_DISCONNECTED));
            client = null;
            scanning = false;
        }
    }

    private void onMessage(Message msg) {
        switch (msg.what) {
            case MESSAGE_ID_REGISTER_EVENT_RECEIVER:
                if (msg.replyTo != null) {
                    client = msg.replyTo;
                    received.reset();
                    send(client, Message.obtain(null, MESSAGE_ID_CONNECTED));
                }
                break;
            case MESSAGE_ID_DISCONNECT:
                if (msg.replyTo != null && msg.replyTo.equals(client)) {
                    client = null;
                    scanning = false;
                }
                if (msg.replyTo != null) {
                    send(msg.replyTo, Message.obtain(null, MESSAGE_ID_DISCONNECTED));
                }
                break;
            case MESSAGE_ID_DATA:
                byte[] data = msg.getData().getByteArray(EXTRA_DATA);
                if (data != null) {
                    received.write(data, 0, data.length);
                    takeCommands();
                }
                break;
            default:
                // Other messages (the phone's battery level) mean nothing to this device.
                break;
        }
    }

    private void takeCommands() {
        byte[] bytes = received.toByteArray();
        int start = 0;
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] == '\n') {
                onLine(new String(bytes, start, i - start, UTF8));
                start = i + 1;
            }
        }
        received.reset();
        received.write(bytes, start, bytes.length - start);
    }

    private void onLine(String line) {
        int space = line.indexOf(' ');
        int id;
        try {
            id = Integer.parseInt(line.substring(0, Math.max(space, 0)));
        } catch (NumberFormatException e) {
            return;
        }
        String command = line.substring(space + 1).trim().toUpperCase(Locale.ROOT);
        String[] words = command.split("\\s+");

        if (command.equals("GET DEVICE.NAME")) {
            reply(id, "OK", deviceName);
        } else if (command.equals("GET DEVICE.TYPE")) {
            reply(id, "OK", deviceType);
        } else if (command.equals("GET DEVICE.FIRMWARE-VER")) {
            reply(id, "OK", firmwareVersion);
        } else if (command.equals("GET BATTERY.LEVEL")) {
            reply(id, "OK", String.valueOf(batteryLevel));
        } else if (command.equals("OUTPUT.USER1") || command.equals("OUTPUT.USER2")) {
            userEvents.add(command.endsWith("1") ? 1 : 2);
            reply(id, "OK", "");
        } else if (words.length == 4 && words[0].equals("SET") && words[1].equals("BUTTON.ACTION")) {
            int button = number(words[2]);
            int action = number(words[3]);
            if (button >= 0 && button < buttonActions.length && action >= 0) {
                buttonActions[button] = action;
                reply(id, "OK", "");
            } else {
                reply(id, "ERR", "Invalid button or action");
            }
        } else if (words.length == 3 && words[0].equals("SET") && (words[1].equals("RESULT.IMAGE") || words[1].equals("RESULT.GRAPHICS"))
                && (words[2].equals("0") || words[2].equals("1"))) {
            if (words[1].equals("RESULT.IMAGE")) {
                imageEnabled = words[2].equals("1");
            } else {
                graphicsEnabled = words[2].equals("1");
            }
            reply(id, "OK", "");
        } else if (command.equals("SCAN START")) {
            reply(id, "OK", "");
            scanning = true;
            if (!codes.isEmpty()) {
                scanning = false;
                sendFrame(0, "RESULT", resultXml(codes.remove(0)));
            }
        } else if (command.equals("SCAN STOP")) {
            reply(id, "OK", "");
            if (scanning) {
                // The trigger was let go before a code was found.
                scanning = false;
                sendFrame(0, "RESULT", resultXml(null));
            }
        } else {
            reply(id, "ERR", "Unknown command: " + command);
        }
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * A good read of the code, or a no-read when it is null.
     */
    private String resultXml(Code code) {
        StringBuilder xml = new StringBuilder("<result>");
        if (code == null) {
            xml.append("<read good=\"false\"/>");
        } else {
            xml.append("<read good=\"true\" symbology=\"").append(escape(code.symbology)).append("\">");
            xml.append("<string>").append(escape(code.text)).append("</string>");
            if (imageEnabled) {
                Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
                picture.eraseColor(Color.WHITE);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                picture.compress(Bitmap.CompressFormat.PNG, 100, png);
                xml.append("<image>").append(Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)).append("</image>");
            }
            if (graphicsEnabled) {
                String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"8\" height=\"8\"><title>" + escape(code.text)
                        + "</title><g><rect x=\"1\" y=\"1\" width=\"6\" height=\"6\" fill=\"none\" stroke=\"green\"/></g></svg>";
                xml.append("<graphics>").append(escape(svg)).append("</graphics>");
            }
            xml.append("</read>");
        }
        return xml.append("</result>").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private void reply(int id, String kind, String payload) {
        sendFrame(id, kind, payload);
    }

    private void sendFrame(int id, String kind, String payload) {
        if (client == null) {
            return;
        }
        byte[] body = payload.getBytes(UTF8);
        byte[] header = (id + " " + kind + " " + body.length + "\n").getBytes(UTF8);
        byte[] frame = Arrays.copyOf(header, header.length + body.length);
        System.arraycopy(body, 0, frame, header.length, body.length);
        Message msg = Message.obtain(null, MESSAGE_ID_DATA);
        Bundle bundle = new Bundle();
        bundle.putByteArray(EXTRA_DATA, frame);
        msg.setData(bundle);
        send(client, msg);
    }

    private static void send(Messenger to, Message msg) {
        try {
            to.send(msg);
        } catch (RemoteException e) {
            // The client is gone; it learns that from its own side of the link.
        }
    }
}
