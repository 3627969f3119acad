/*
 * Turns Android BLE objects into plain strings: a device's address, and the text form of a
 * service's or characteristic's UUID. Each method dereferences its argument directly, so a null
 * argument throws NullPointerException.
 */
package app.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

/**
 * String forms of ids and UUIDs that BleManager uses in its keys and that callers pass in: the
 * device address, and lower-case 128-bit UUIDs as UUID.toString gives them.
 */
public final class BleUtils {

    public static String getAddress(BluetoothDevice device) {
        return device.getAddress();
    }

    public static String getServiceUuid(BluetoothGattService service) {
        return service.getUuid().toString();
    }

    public static String getCharacteristicUuid(BluetoothGattCharacteristic characteristic) {
        return characteristic.getUuid().toString();
    }
}
