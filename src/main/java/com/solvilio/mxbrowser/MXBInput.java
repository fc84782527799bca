package com.solvilio.mxbrowser;

/**
 * One input field of a web page, as the page scripts report it.
 */
public class MXBInput {
    public String mxBrowserTag;
    public String mxBrowserFormTag;
    public String name;
    public String type;

    public MXBInput(String mxBrowserTag, String mxBrowserFormTag, String name, String type) {
        this.mxBrowserTag = mxBrowserTag;
        this.mxBrowserFormTag = mxBrowserFormTag;
        this.name = name;
        this.type = type;
    }
}
