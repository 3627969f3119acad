package app.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Receives BleDevice events. onConnected fires when the link comes up, onDisconnected when an
 * established link drops, and onConnectionError when a failed status ends without a retry. When the
 * stack refuses a read or write request, onCharacteristicRead or onCharacteristicWrite is called
 * with false on the caller's thread; otherwise results arrive on the GATT callback thread.
 */
public interface BleEventSink {
    /**
     * 当特征发生变化时
     *
     * @param bleDevice      ble设备
     * @param gattCharacteristic 特征
     */
    void onCharacteristicChanged(BleDevice bleDevice,
                                 BluetoothGattCharacteristic gattCharacteristic);

    /**
     * 在特征读取时
     *
     * @param bleDevice      ble设备
     * @param gattCharacteristic 特征
     * @param success        成功
     */
    void onCharacteristicRead(BleDevice bleDevice,
                              BluetoothGattCharacteristic gattCharacteristic,
                              boolean success);

    /**
     * 连接出错且不再重连时
     *
     * @param bleDevice ble设备
     */
    void onConnectionError(BleDevice bleDevice);

    /**
     * 已连接的设备断开时
     *
     * @param bleDevice ble设备
     */
    void onDisconnected(BleDevice bleDevice);

    /**
     * 在描述上写
     *
     * @param bleDevice      ble设备
     * @param gattCharacteristic 特征
     * @param success        成功
     */
    void onDescriptorWrite(BleDevice bleDevice,
                           BluetoothGattCharacteristic gattCharacteristic,
                           boolean success);

    /**
     * 连接建立时
     *
     * @param bleDevice ble设备
     */
    void onConnected(BleDevice bleDevice);

    /**
     * 在特征编写时
     *
     * @param bleDevice      ble设备
     * @param gattCharacteristic 特征
     * @param success        成功
     */
    void onCharacteristicWrite(BleDevice bleDevice,
                               BluetoothGattCharacteristic gattCharacteristic,
                               boolean success);

    /**
     * 在mtu更改时
     *
     * @param bleDevice ble设备
     * @param mtu       mtu
     * @param success   成功
     */
    void onMtuChanged(BleDevice bleDevice, int mtu, boolean success);
}
