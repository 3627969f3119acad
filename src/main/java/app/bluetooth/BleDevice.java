/*
 * Wraps one remote BLE device as its own GATT callback. connect() stores the context and opens an
 * LE-transport client, and the stack's callbacks then update the connected flag and the service
 * list and pass each result to the BleEventSink as a success boolean. discoverServices must finish
 * before any read, write or notify call, because those calls look services up in the list that the
 * discovery callback stores. The gatt field is shared by every call and is set to null by close(),
 * which also empties the service list.
 */
package app.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BleDevice extends BluetoothGattCallback {
    /**
     * Looked up under each notifying characteristic in setNotification and written with the enable
     * or disable value; a characteristic without this descriptor is rejected.
     */
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public final BluetoothDevice device;
    /**
     * 是否需要自动重连
     */
    public boolean autoReconnect = true;
    /**
     * Set by connect() and reused by reconnect(); it stays null until connect() runs.
     */
    public Context context;
    /**
     * Changed only in onConnectionStateChange, where it stops a repeated CONNECTED or DISCONNECTED
     * state from being reported twice.
     */
    public boolean connected;
    public final BleEventSink listener;
    /**
     * Written only through setMtu; onMtuChanged passes the negotiated value to the listener
     * without storing it here.
     */
    public int mtu;
    /**
     * Written only through setRssi; onReadRemoteRssi does not update it.
     */
    public int rssi;
    public BluetoothGatt gatt;
    /**
     * Filled by onServicesDiscovered from the client and cleared by close(); while it is null,
     * findService returns null for every UUID.
     */
    public List<BluetoothGattService> services;
    /**
     * Holds the callback for one pending discovery only, and is cleared after one call, so a later
     * discovery result without a new request reaches no one.
     */
    public ServicesCallback servicesCallback;
    /**
     * Kept for callers through getValueCache and setValueCache; nothing in this class reads or
     * writes its entries.
     */
    public Map<Integer, byte[]> valueCache;

    public BleDevice(BluetoothDevice device, BleEventSink listener) {
        this.device = device;
        this.listener = listener;
    }

    /**
     * Calling it again does nothing, because both fields are null-checked. It leaves connected
     * unchanged, so the callers in onConnectionStateChange reset that flag themselves.
     */
    public void close() {
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
        if (services != null) {
            // The list is the one handed out by getServices, so a caller still holding it sees it
            // empty after close.
            services.clear();
            services = null;
        }
    }

    public void connect(Context context) {
        // Restores the single retry that reconnect() turns off, so each explicit connect gets its
        // own retry.
        autoReconnect = true;
        this.context = context;
        connectGatt(context);
    }

    /**
     * Android 6以下通过反射调用隐藏的connectGatt方法,使用LE传输方式(2)。
     *
     * @param context 上下文
     */
    public final void connectGatt(Context context) {
        // Below API 23 the overload that takes a transport is found by reflection; if that fails,
        // gatt keeps its previous value and only a stack trace is printed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                Method connectGattMethod = device.getClass().getDeclaredMethod("connectGatt", Context.class, boolean.class, BluetoothGattCallback.class, int.class);
                // Passing false for autoConnect makes a direct attempt; the outcome arrives in
                // onConnectionStateChange.
                gatt = (BluetoothGatt) connectGattMethod.invoke(device, context, false, this, BluetoothDevice.TRANSPORT_LE);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                e.printStackTrace();
            }
        } else {
            gatt = device.connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE);
        }
    }

    // 手动断开连接
    public void disconnect() {
        // Only requests the disconnect. close() and the listener report follow later in
        // onConnectionStateChange, when DISCONNECTED arrives while connected is true.
        try {
            if (gatt != null) {
                gatt.disconnect();
            }
        } catch (Throwable ignored) {
            // 如果断开时出错,直接关闭连接
            close();
        }
    }

    public Map<Integer, byte[]> getValueCache() {
        return valueCache;
    }

    public List<BluetoothGattCharacteristic> getCharacteristics(BluetoothGattService service) {
        return service.getCharacteristics();
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getAddress() {
        return BleUtils.getAddress(device);
    }

    public BleEventSink getListener() {
        return listener;
    }

    public String getDeviceName() {
        return device.getName();
    }

    public int getMtu() {
        return mtu;
    }

    /**
     * The given string must be in the same form that BleUtils.getServiceUuid returns. This returns null
     * before discovery has finished and after close().
     */
    public BluetoothGattService findService(String service) {
        if (services == null) {
            return null;
        }
        for (BluetoothGattService gattService : services) {
            // The first matching service is returned if two services share a UUID.
            if (service.equals(BleUtils.getServiceUuid(gattService))) {
                return gattService;
            }
        }
        return null;
    }

    public List<BluetoothGattService> getServices() {
        return services;
    }

    /**
     * 发现服务
     *
     * @param callback 回调
     * @throws BleException ble异常
     */
    public void discoverServices(ServicesCallback callback) throws BleException {
        // Only a missing client is rejected here, so discovery can be requested before onConnected
        // has fired.
        if (gatt == null) {
            throw new BleException(BleResult.BluetoothAdapterResultDeviceNotConnected);
        }
        // Stored before the request so it is in place when onServicesDiscovered fires; a second
        // call before then replaces the first callback, which is then never called.
        servicesCallback = callback;
        if (!gatt.discoverServices()) {
            // When the stack refuses to start discovery, the callback runs at once on the caller's
            // thread with an empty list and false.
            servicesCallback.onServicesDiscovered2(new ArrayList<>(), false);
            servicesCallback = null;
        }
    }

    public boolean isConnected() {
        return connected;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        if (listener != null) {
            listener.onCharacteristicChanged(this, characteristic);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        if (listener != null) {
            // Any status other than GATT_SUCCESS becomes false; the numeric status is not passed
            // on.
            listener.onCharacteristicRead(this, characteristic, status == BluetoothGatt.GATT_SUCCESS);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        if (listener != null) {
            listener.onCharacteristicWrite(this, characteristic, status == BluetoothGatt.GATT_SUCCESS);
        }
    }

    /**
     * 连接状态改变
     *
     * @param gatt     GATT客户端
     * @param status   操作状态
     * @param newState 新的连接状态
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        // A failed status ends the handler here. Status 133 or 22 gets one retry while
        // autoReconnect is set. Any other failure, or a second one after the retry, closes the
        // client and reports onConnectionError.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            // 133和22应该可以再次连接
            if (autoReconnect && (status == 133 || status == 22)) {
                reconnect();
            } else {
                close();  // 断开状态时关闭GATT连接
                connected = false;
                BleEventSink reference = getListener();
                if (reference != null) {
                    reference.onConnectionError(this);
                }
            }
            return;
        }
        // The connected guard turns a repeated CONNECTED report into a no-op, so onConnected fires
        // once per link.
        if (newState == BluetoothProfile.STATE_CONNECTED && !connected) {
            connected = true;
            // Requested on every new link before the listener hears of it; the results of this
            // request and the PHY request are ignored.
            gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The 2M PHY preference is sent only from API 26 on; its outcome arrives in
                // onPhyUpdate, which does nothing beyond the superclass.
                gatt.setPreferredPhy(BluetoothDevice.PHY_LE_2M_MASK, BluetoothDevice.PHY_LE_2M_MASK, BluetoothDevice.PHY_OPTION_NO_PREFERRED);
            }
            BleEventSink reference = getListener();
            if (reference != null) {
                reference.onConnected(this);
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED && connected) {
            // 断开连接时关闭GATT连接
            close();
            // A DISCONNECTED state while not connected matches neither branch, so no event fires
            // for it.
            connected = false;
            BleEventSink reference = getListener();
            if (reference != null) {
                reference.onDisconnected(this);
            }
        }
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorRead(gatt, descriptor, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        if (listener != null) {
            // Reports the owning characteristic rather than the descriptor, so a listener can
            // match the result to the setNotification call by characteristic.
            listener.onDescriptorWrite(this, descriptor.getCharacteristic(), status == BluetoothGatt.GATT_SUCCESS);
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        super.onMtuChanged(gatt, mtu, status);
        if (listener != null) {
            // The new value is not saved into the mtu field; a listener that needs it later must
            // call setMtu.
            listener.onMtuChanged(this, mtu, status == BluetoothGatt.GATT_SUCCESS);
        }
    }

    @Override
    public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
        super.onPhyRead(gatt, txPhy, rxPhy, status);
    }

    @Override
    public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
        super.onPhyUpdate(gatt, txPhy, rxPhy, status);
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        super.onReadRemoteRssi(gatt, rssi, status);
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        super.onReliableWriteCompleted(gatt, status);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        // Stored whatever the status is; success reaches the callback only as a boolean.
        services = gatt.getServices();
        if (servicesCallback != null) {
            servicesCallback.onServicesDiscovered2(services, status == BluetoothGatt.GATT_SUCCESS);
            servicesCallback = null;
        }
    }

    public void reconnect() {
        // Clearing the flag limits a failed connection to a single retry. The failed client is
        // closed first. The context stored by connect() is reused, so connect() must have run first.
        autoReconnect = false;
        if (gatt != null) {
            gatt.close();
        }
        connectGatt(context);
    }

    public void readCharacteristic(String service, String characteristic) throws BleException {
        // The service lookup runs before the client check. After close() the list is null, so
        // these calls throw ServiceNotFound rather than DeviceNotConnected.
        BluetoothGattService gattService = findService(service);
        if (gattService == null) {
            throw new BleException(BleResult.BluetoothAdapterResultServiceNotFound);
        }
        if (gatt == null) {
            throw new BleException(BleResult.BluetoothAdapterResultDeviceNotConnected);
        }
        // A malformed characteristic string makes UUID.fromString throw IllegalArgumentException,
        // which escapes as an unchecked exception instead of a BleException.
        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(characteristic));
        if (gattCharacteristic == null) {
            throw new BleException(BleResult.BluetoothAdapterResultCharacteristicsNotFound);
        }
        boolean success = gatt.readCharacteristic(gattCharacteristic);
        // A refused request is reported synchronously through the same listener method as a failed
        // read; an accepted one is reported later from onCharacteristicRead.
        if (listener != null && !success) {
            listener.onCharacteristicRead(this, gattCharacteristic, false);
        }
    }

    public void requestMtu(int requestMtu) {
        // Requires a live client: gatt is used directly, so this must not be called before
        // connecting or after close().
        gatt.requestMtu(requestMtu);
    }

    public void setValueCache(Map<Integer, byte[]> valueCache) {
        this.valueCache = valueCache;
    }

    public void setNotification(String service, String characteristic, boolean enable) throws BleException {
        BluetoothGattService gattService = findService(service);
        if (gattService == null) {
            throw new BleException(BleResult.BluetoothAdapterResultServiceNotFound);
        }
        if (gatt == null) {
            throw new BleException(BleResult.BluetoothAdapterResultDeviceNotConnected);
        }
        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(characteristic));
        if (gattCharacteristic == null) {
            throw new BleException(BleResult.BluetoothAdapterResultCharacteristicsNotFound);
        }
        int properties = gattCharacteristic.getProperties();
        // Only PROPERTY_NOTIFY is accepted, so a characteristic that can only indicate is
        // rejected, as is one with neither property.
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
            throw new BleException(BleResult.BluetoothAdapterResultCharacteristicsPropertyNotSupport);
        }
        // Local notification routing is switched before the descriptor lookup, so when the
        // descriptor is missing the exception comes after the local setting has already changed.
        gatt.setCharacteristicNotification(gattCharacteristic, enable);
        BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor(CLIENT_CONFIG_UUID);
        if (descriptor == null) {
            throw new BleException(BleResult.BluetoothAdapterResultCharacteristicsPropertyNotSupport);
        }
        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        // The boolean result is not checked, so onDescriptorWrite is reached only when the stack
        // accepts the write.
        gatt.writeDescriptor(descriptor);
    }

    public void setMtu(int mtu) {
        this.mtu = mtu;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void writeCharacteristic(String service, String characteristic, byte[] value) throws BleException {
        BluetoothGattService gattService = findService(service);
        if (gattService == null) {
            throw new BleException(BleResult.BluetoothAdapterResultServiceNotFound);
        }
        if (gatt == null) {
            throw new BleException(BleResult.BluetoothAdapterResultDeviceNotConnected);
        }
        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(characteristic));
        if (gattCharacteristic == null) {
            throw new BleException(BleResult.BluetoothAdapterResultCharacteristicsNotFound);
        }
        gattCharacteristic.setValue(value);
        // Every write from this method uses the no-response type, replacing whatever write type
        // the characteristic carried before.
        gattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        boolean success = gatt.writeCharacteristic(gattCharacteristic);
        if (listener != null && !success) {
            listener.onCharacteristicWrite(this, gattCharacteristic, false);
        }
    }

    /**
     * One-shot result for discoverServices, called at most once per request: synchronously when
     * the stack refuses, otherwise from onServicesDiscovered.
     */
    public interface ServicesCallback {
        /**
         * 当服务被发现时
         *
         * @param services 服务
         * @param success  成功
         */
        void onServicesDiscovered2(List<BluetoothGattService> services, boolean success);
    }
}
