package com.solvilio.mxbrowser;

/**
 * Details of the connected MX device that AboutActivity shows.
 */
public class MXReaderInfo {
    public String mxName;
    public String mxType;
    public String mxFirmware;
    public int mxBattery = 100;
}
