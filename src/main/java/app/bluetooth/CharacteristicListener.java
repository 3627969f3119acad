/*
 * Per-operation callback BleManager invokes for one characteristic's read, write or notification
 * switch.
 */
package app.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;

public interface CharacteristicListener {
    void onCharacteristicChanged(BleDevice device, BluetoothGattCharacteristic characteristic, boolean reason);
}
