// Stand-in for the scanner vendor SDK's symbology type (the SDK is not served by any registry).
package com.solvilio.mobile.barcode.sdk;

/**
 * The kind of code a good read found. The device names it by the constant's name.
 */
public enum Symbology {
    UNKNOWN("Unknown"),
    DATAMATRIX("Data Matrix"),
    QR("QR Code"),
    C128("Code 128"),
    C39("Code 39"),
    EAN13("EAN-13"),
    UPCA("UPC-A"),
    PDF417("PDF417");

    private final String name;

    Symbology(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    static Symbology fromDevice(String value) {
        for (Symbology symbology : values()) {
            if (symbology.name().equals(value)) {
                return symbology;
            }
        }
        return UNKNOWN;
    }
}
