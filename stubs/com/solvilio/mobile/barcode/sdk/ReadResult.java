// Stand-in for the scanner vendor SDK's ReadResult (the SDK is not served by any registry).
package com.solvilio.mobile.barcode.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

/**
 * One read as the device reports it, from a "read" element of its result XML:
 * <read good="true" symbology="QR"><string>text</string><image>base64 PNG</image>
 * <graphics>escaped SVG</graphics></read>, or <read good="false"/> for a no-read. The image and
 * the graphics are there only when the device sent them.
 */
public class ReadResult {
    private final boolean goodRead;
    private final String readString;
    private final Symbology symbology;
    private final String xml;
    private final String imageGraphics;
    private final Bitmap image;

    private ReadResult(boolean goodRead, String readString, Symbology symbology, String xml, String imageGraphics, Bitmap image) {
        this.goodRead = goodRead;
        this.readString = readString;
        this.symbology = symbology;
        this.xml = xml;
        this.imageGraphics = imageGraphics;
        this.image = image;
    }

    static ReadResult parse(String xml) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, "read");
        boolean goodRead = "true".equals(parser.getAttributeValue(null, "good"));
        String symbologyName = parser.getAttributeValue(null, "symbology");
        String readString = null;
        String imageGraphics = null;
        Bitmap image = null;
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            String name = parser.getName();
            String text = parser.nextText();
            if ("string".equals(name)) {
                readString = text;
            } else if ("graphics".equals(name)) {
                imageGraphics = text;
            } else if ("image".equals(name)) {
                byte[] png = Base64.decode(text, Base64.DEFAULT);
                image = BitmapFactory.decodeByteArray(png, 0, png.length);
            }
        }
        Symbology symbology = goodRead && symbologyName != null ? Symbology.fromDevice(symbologyName) : null;
        if (goodRead && readString == null) {
            readString = "";
        }
        return new ReadResult(goodRead, goodRead ? readString : null, symbology, xml, imageGraphics, image);
    }

    public boolean isGoodRead() {
        return goodRead;
    }

    /**
     * Null for a no-read.
     */
    public String getReadString() {
        return readString;
    }

    /**
     * Null for a no-read.
     */
    public Symbology getSymbology() {
        return symbology;
    }

    /**
     * This read's element as the device sent it.
     */
    public String getXml() {
        return xml;
    }

    /**
     * An SVG drawing of where the code was found, or null.
     */
    public String getImageGraphics() {
        return imageGraphics;
    }

    /**
     * The picture the device took, or null.
     */
    public Bitmap getImage() {
        return image;
    }
}
