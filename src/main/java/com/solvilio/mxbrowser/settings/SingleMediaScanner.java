package com.solvilio.mxbrowser.settings;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * Makes the media scanner scan one file, so that a written file shows up for other apps.
 */
public class SingleMediaScanner {

    public SingleMediaScanner(Context context, String path) {
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{path}, null, null);
    }
}
