/*
 * Abstraction over a BLE scan: startScan begins reporting found devices to a ScanListener, with
 * optional service UUID filtering, and stopScan ends it.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.List;
import java.util.Map;

public interface ScanController {
    interface ScanListener {
        void onDeviceFound(BluetoothDevice device, int rssi, Map<Integer, byte[]> manufacturerData);
    }

    void startScan(BluetoothAdapter adapter, List<String> services, ScanListener listener);
    void stopScan(BluetoothAdapter adapter);
}
