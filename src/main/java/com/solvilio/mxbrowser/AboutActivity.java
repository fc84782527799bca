/*
 * Shows the app and MXConnect versions and, while an MX device is connected, its name, type,
 * firmware and battery level. Once connected, readerConnected issues three GET commands and a
 * battery query. Each reply stores its value in mxReaderInfo and calls updateMXInfo. The device
 * rows appear only once name, type and firmware are all known, and a disconnect or failed
 * connection clears them and hides the rows again.
 */
package com.solvilio.mxbrowser;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.solvilio.dataman.sdk.ConnectionState;
import com.solvilio.dataman.sdk.DataManSystem;
import com.solvilio.dataman.sdk.DmccResponse;
import com.solvilio.mobile.barcode.sdk.ReadResults;
import com.solvilio.mobile.barcode.sdk.ReaderDevice;

/**
 * Shows the app version, the MXConnect version and details of the connected MX device. The device
 * is connected in onStart, again in onResume after a pause, and disconnected in onPause and
 * onStop.
 */
public class AboutActivity extends AppCompatActivity implements ReaderDevice.OnConnectionCompletedListener, ReaderDevice.ReaderDeviceListener {

    private ReaderDevice readerDevice;
    private TextView tvVersion;
    private TextView tvConnectedDevice;
    private TextView tvDeviceName;
    private TextView tvDeviceType;
    private TextView tvDeviceFW;
    private TextView tvDeviceBattery;

    /**
     * Filled in piecemeal by the asynchronous replies; null fields mean the value hasn't arrived
     * or the device disconnected.
     */
    private MXReaderInfo mxReaderInfo;

    /**
     * Keeps availability listening from starting twice; onStop clears it, so the next onStart
     * starts it again.
     */
    private boolean listeningForUSB = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        mxReaderInfo = new MXReaderInfo();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        tvVersion = findViewById(R.id.tvVersion);
        tvConnectedDevice = findViewById(R.id.tvConnectedDevice);
        tvDeviceName = findViewById(R.id.tvMXName);
        tvDeviceType = findViewById(R.id.tvMXType);
        tvDeviceFW = findViewById(R.id.tvMXFirmware);
        tvDeviceBattery = findViewById(R.id.tvMXBattery);

        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = packageInfo.versionName;
            tvVersion.setText("Version: " + version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // If MXConnect isn't installed, getPackageInfo throws and the exception is ignored; the
        // version line is made visible only when a version name is found.
        try {
            String pkgName = "com.solvilio.mxconnect";
            String version;
            PackageInfo packageInfo = getPackageManager().getPackageInfo(pkgName, 0);
            version = packageInfo.versionName;
            if (version != null) {
                TextView tvMXConnectVer;
                tvMXConnectVer = findViewById(R.id.tvMXConnectVersion);
                tvMXConnectVer.setVisibility(View.VISIBLE);
                tvMXConnectVer.setText("MXConnect version: " + version);
            }
        }
        catch(Exception e) {

        }

        updateMXInfo();
    }

    private void updateMXInfo() {

        // Battery isn't checked here, so once the three strings are set the battery row shows its
        // current value, e.g. 100 after readerDisconnected, until a level arrives.
        if (mxReaderInfo.mxFirmware == null ||
                mxReaderInfo.mxName == null ||
                mxReaderInfo.mxType == null) {
            tvConnectedDevice.setVisibility(View.GONE);
            tvDeviceName.setVisibility(View.GONE);
            tvDeviceType.setVisibility(View.GONE);
            tvDeviceFW.setVisibility(View.GONE);
            tvDeviceBattery.setVisibility(View.GONE);
        }
        else {
            tvConnectedDevice.setVisibility(View.VISIBLE);
            tvDeviceName.setVisibility(View.VISIBLE);
            tvDeviceType.setVisibility(View.VISIBLE);
            tvDeviceFW.setVisibility(View.VISIBLE);
            tvDeviceBattery.setVisibility(View.VISIBLE);

            tvDeviceName.setText("Name: " + mxReaderInfo.mxName);
            tvDeviceType.setText("Type: " + mxReaderInfo.mxType);
            tvDeviceFW.setText("Firmware Version: " + mxReaderInfo.mxFirmware);

            tvDeviceBattery.setText("Battery: " + mxReaderInfo.mxBattery + '%');
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    private void initDevice() {
        // Runs on every onStart: registers this activity as listener, turns off image transfer and
        // starts the connection, with this activity as the completion listener.
        readerDevice = ReaderDevice.getMXDevice(this);
        if (!listeningForUSB) {
            readerDevice.startAvailabilityListening();
            listeningForUSB = true;
        }
        readerDevice.setReaderDeviceListener(this);
        readerDevice.enableImage(false);
        readerDevice.enableImageGraphics(false);
        readerDevice.connect(this);
    }

    @Override
    public void onConnectionCompleted(ReaderDevice readerDevice, Throwable throwable) {
        // A failed connection clears any shown device details.
        if (throwable != null) {
            readerDisconnected();
        }
    }

    @Override
    public void onConnectionStateChanged(ReaderDevice readerDevice) {
        if (readerDevice.getConnectionState() == ConnectionState.Connected) {
            readerConnected();
        } else if (readerDevice.getConnectionState() == ConnectionState.Disconnected) {
            readerDisconnected();
        }

        // On Connected this hides nothing new yet; the device values arrive later through the
        // callbacks in readerConnected.
        updateMXInfo();
    }

    @Override
    public void onAvailabilityChanged(ReaderDevice readerDevice) {
        // Reconnects as soon as the device becomes available again; any other availability clears
        // the details.
        if (readerDevice.getAvailability() == ReaderDevice.Availability.AVAILABLE) {
            readerDevice.connect(this);
        } else {
            readerDisconnected();
        }
    }

    @Override
    public void onReadResultReceived(ReaderDevice readerDevice, ReadResults readResults) {

    }

    private void readerConnected() {
        // The battery query and the three commands run at once, and each reply updates the view on
        // its own. The rows appear after the last of name, type and firmware arrives, and a failed
        // reply leaves its field unset.
        readerDevice.getDeviceBatteryLevel(new ReaderDevice.OnDeviceBatteryLevelListener() {
            @Override
            public void onDeviceBatteryLevelReceived(ReaderDevice readerDevice, int battLevel, Throwable throwable) {
                if (throwable == null) {
                    mxReaderInfo.mxBattery = battLevel;
                    updateMXInfo();
                }
            }
        });

        readerDevice.getDataManSystem().sendCommand("GET DEVICE.FIRMWARE-VER", new DataManSystem.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(DataManSystem dataManSystem, DmccResponse dmccResponse) {
                if (dmccResponse.getError() == null) {
                    mxReaderInfo.mxFirmware = dmccResponse.getPayLoad();
                    updateMXInfo();
                }
            }
        });

        readerDevice.getDataManSystem().sendCommand("GET DEVICE.NAME", new DataManSystem.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(DataManSystem dataManSystem, DmccResponse dmccResponse) {
                if (dmccResponse.getError() == null) {
                    mxReaderInfo.mxName = dmccResponse.getPayLoad();
                    updateMXInfo();
                }
            }
        });

        readerDevice.getDataManSystem().sendCommand("GET DEVICE.TYPE", new DataManSystem.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(DataManSystem dataManSystem, DmccResponse dmccResponse) {
                if (dmccResponse.getError() == null) {
                    mxReaderInfo.mxType = dmccResponse.getPayLoad();
                    updateMXInfo();
                }
            }
        });

    }

    private void readerDisconnected() {
        mxReaderInfo.mxType = null;
        mxReaderInfo.mxName = null;
        mxReaderInfo.mxFirmware = null;
        // Battery is reset to 100 rather than cleared, since updateMXInfo doesn't check it.
        mxReaderInfo.mxBattery = 100;
        updateMXInfo();
    }

    @Override
    protected void onStart() {
        super.onStart();
        initDevice();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause disconnected the device; when the screen comes back without a stop, onStart
        // doesn't run, so the device is connected again here.
        if (readerDevice != null && readerDevice.getConnectionState() == ConnectionState.Disconnected) {
            readerDevice.connect(this);
        }
    }

    @Override
    protected void onPause() {

        if (readerDevice != null) {
            readerDevice.disconnect();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (readerDevice != null) {
            readerDevice.disconnect();
        }
        // Failures from stopping availability listening are ignored, and listeningForUSB is
        // cleared in any case.
        try {
            readerDevice.stopAvailabilityListening();
        }
        catch (Exception e) {
        }
        listeningForUSB = false;
        super.onStop();
    }
}
