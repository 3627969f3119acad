package app.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Per-request callback. The boolean carries the success flag from BleManager.
 */
public interface CharacteristicListener {
    void onRequestComplete(BleDevice device, BluetoothGattCharacteristic characteristic, boolean success);
}
