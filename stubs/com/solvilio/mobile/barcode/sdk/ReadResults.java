// Stand-in for the scanner vendor SDK's ReadResults (the SDK is not served by any registry).
package com.solvilio.mobile.barcode.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * The reads of one trigger, from the device's result XML: <result><read .../>...</result>. The
 * first read is the main one; any further reads are its sub results (the parts of a multi-code
 * read).
 */
public class ReadResults {
    private final String xml;
    private final List<ReadResult> results;

    private ReadResults(String xml, List<ReadResult> results) {
        this.xml = xml;
        this.results = results;
    }

    /**
     * Throws when the XML holds no well-formed read.
     */
    static ReadResults parse(String xml) throws Exception {
        List<ReadResult> results = new ArrayList<>();
        int from = 0;
        int start;
        // Reads are cut out as text so that each keeps its own XML; text inside a read has its '<'
        // escaped, so "<read" only starts an element.
        while ((start = xml.indexOf("<read", from)) >= 0) {
            int tagEnd = xml.indexOf('>', start);
            int end;
            if (tagEnd > 0 && xml.charAt(tagEnd - 1) == '/') {
                end = tagEnd + 1;
            } else {
                int close = xml.indexOf("</read>", start);
                if (tagEnd < 0 || close < 0) {
                    throw new IllegalArgumentException("Unclosed read in result");
                }
                end = close + "</read>".length();
            }
            results.add(ReadResult.parse(xml.substring(start, end)));
            from = end;
        }
        if (results.isEmpty()) {
            throw new IllegalArgumentException("No read in result");
        }
        return new ReadResults(xml, results);
    }

    public ReadResult getResultAt(int index) {
        return results.get(index);
    }

    public int getCount() {
        return results.size();
    }

    /**
     * The whole result as the device sent it.
     */
    public String getXml() {
        return xml;
    }

    public List<ReadResult> getSubResults() {
        return new ArrayList<>(results.subList(1, results.size()));
    }
}
