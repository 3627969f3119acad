/*
 * Status codes returned by BleManager operations and carried by BleException;
 * BluetoothAdapterResultOk marks success, the others name the failed precondition.
 */
package app.bluetooth;

public enum BleResult {
    BluetoothAdapterResultOk,
    BluetoothAdapterResultNotInit,
    BluetoothAdapterResultDeviceNotFound,
    BluetoothAdapterResultDeviceNotConnected,
    BluetoothAdapterResultServiceNotFound,
    BluetoothAdapterResultCharacteristicsNotFound,
    BluetoothAdapterResultCharacteristicsPropertyNotSupport;
}
