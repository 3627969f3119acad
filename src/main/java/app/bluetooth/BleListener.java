/*
 * Callbacks through which BleManager reports device discovery updates, connection changes,
 * characteristic notifications and MTU status to the app.
 */
package app.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;

public interface BleListener {
    void onDeviceUpdated(BleDevice device);
    void onDeviceConnected(BleDevice device);
    void onDeviceDisconnected(BleDevice device);
    void onDeviceLost(BleDevice device);
    void onCharacteristicRead(BleDevice device, BluetoothGattCharacteristic characteristic);
    void onStatusChanged(BleDevice bleDevice, int errCode, boolean isUserReason);
}
