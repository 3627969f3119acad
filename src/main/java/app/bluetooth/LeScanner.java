/*
 * Runs Android BLE scans in low-latency mode, optionally filtered to given service UUIDs, and
 * turns each single or batched ScanResult into an onDeviceFound call carrying the device, RSSI and
 * manufacturer data copied into a map keyed by company identifier. The same object is both the
 * ScanController and the ScanCallback registered with the platform scanner, which lets stopScan
 * and a repeated startScan stop exactly the scan this object started. startScan stores the
 * listener before anything else, and results arriving while it is null are dropped.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LeScanner extends ScanCallback implements ScanController {

    /**
     * The LE scanner fetched by the latest startScan; null when the adapter had none, which makes
     * stopScan do nothing.
     */
    public BluetoothLeScanner scanner;
    /**
     * Rebuilt on each startScan; an empty list starts an unfiltered scan.
     */
    public final List<ScanFilter> filters = new ArrayList<>();
    public ScanController.ScanListener listener;

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        if (listener != null) {
            // Each result gets a fresh map, so a listener may keep it without it changing under
            // later results.
            SparseArray<byte[]> data = result.getScanRecord().getManufacturerSpecificData();
            Map<Integer, byte[]> dataMap = new ConcurrentHashMap<>();
            // SparseArray is walked by index, reading each key with keyAt and its bytes with get
            // on that key.
            for (int i = 0; i < data.size(); ++i) {
                int key = data.keyAt(i);
                byte[] value = data.get(key);
                dataMap.put(key, value);
            }
            listener.onDeviceFound(result.getDevice(),
                    result.getRssi(),
                    dataMap);
        }
    }

    @Override
    public void onScanFailed(int errorCode) {
        // Only prints the code; neither the listener nor BleManager's scanning flag is told of the
        // failure.
        System.out.print(errorCode);
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        // Each batched result is handled the same way as a single onScanResult.
        for (ScanResult result : results) {
            if (listener != null) {
                SparseArray<byte[]> data = result.getScanRecord().getManufacturerSpecificData();
                Map<Integer, byte[]> dataMap = new ConcurrentHashMap<>();
                for (int i = 0; i < data.size(); ++i) {
                    int key = data.keyAt(i);
                    byte[] value = data.get(key);
                    dataMap.put(key, value);
                }
                listener.onDeviceFound(result.getDevice(),
                        result.getRssi(),
                        dataMap);
            }
        }
    }

    @Override
    public void startScan(BluetoothAdapter adapter, List<String> services, ScanListener listener) {
        // With Bluetooth off the adapter has no LE scanner, so no scan starts and stopScan, which
        // checks the scanner, skips its call.
        this.listener = listener;
        scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        filters.clear();
        // Stops any earlier scan using this callback first, since the platform rejects starting a
        // scan with a callback already in use.
        scanner.stopScan(this);
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        // ParcelUuid.fromString throws IllegalArgumentException on a malformed UUID string, which
        // aborts the start after the old scan was already stopped.
        if (services != null && services.size() > 0) {
            for (String service : services) {
                ScanFilter filter = new ScanFilter.Builder()
                        .setServiceUuid(ParcelUuid.fromString(service))
                        .build();
                filters.add(filter);
            }
        }
        scanner.startScan(filters, settings, this);
    }

    @Override
    public void stopScan(BluetoothAdapter adapter) {
        if (scanner != null) {
            scanner.stopScan(this);
        }
    }
}
