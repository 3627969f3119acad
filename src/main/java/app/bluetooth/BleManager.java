/*
 * Manages Bluetooth LE scanning, connections and characteristic operations on Android, keeping
 * discovered and connected BleDevice objects in concurrent maps keyed by address. Scan results
 * arrive from the ScanController through onDeviceFound, and device events arrive through the
 * BleEventSink methods, which update the maps and forward to the single BleListener or to
 * per-operation CharacteristicListeners. Those per-operation callbacks are stored under keys built
 * from an operation letter ("r", "w" or "n"), the address, the service and the characteristic, so
 * a later call for the same key replaces the earlier callback. initialize must succeed before
 * scanning, connecting or MTU requests; close disconnects connected devices, clears the maps and
 * unregisters the state receiver that initialize registered.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BleManager implements ScanController.ScanListener, BleEventSink {

    /**
     * Used to look up the Bluetooth system service, register and unregister the state receiver,
     * and open device connections.
     */
    public final Context context;
    /**
     * Set only by initialize, after both the manager and its adapter are found to be non-null;
     * close clears adapter but leaves manager.
     */
    public BluetoothManager manager;
    public BluetoothAdapter adapter;
    /**
     * Always a LeScanner, created in the constructor and reused for every scan.
     */
    public final ScanController scanner;
    /**
     * Every device seen by a scan, keyed by BleUtils.getAddress; entries stay until close, so
     * connect, disconnect and requestMtu accept only addresses found by an earlier scan.
     */
    public final Map<String, BleDevice> discoveredDevices;
    /**
     * Filled by onConnected and emptied by onDisconnected, onConnectionError, disconnect and
     * close; characteristic operations require an entry here.
     */
    public final Map<String, BleDevice> connectedDevices;
    /**
     * May be null; each forwarding method copies it into a local first, so a concurrent
     * setListener(null) cannot clear it between the null check and the call.
     */
    public BleListener listener;

    /**
     * Tracks only startScan and stopScan calls, not whether the platform scan is actually running.
     */
    public boolean scanning;

    /**
     * Keys come from buildKey; each callback stays registered after it fires until the same key is
     * reused or close clears the map.
     */
    public final Map<String, CharacteristicListener> characteristicCallbacks = new ConcurrentHashMap<>();
    public final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing state reads as OFF and a missing previous state as ON, so an intent
            // without either extra counts as a disconnect.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
            int previousState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_ON);
            // Only a move out of STATE_ON into TURNING_OFF or OFF counts; the later TURNING_OFF to
            // OFF broadcast does not, so devices are disconnected once per shutdown.
            boolean disconnected = (previousState == BluetoothAdapter.STATE_ON) &&
                    (state == BluetoothAdapter.STATE_TURNING_OFF || state == BluetoothAdapter.STATE_OFF);
            if (disconnected) {
                // Devices are not removed from the map here; removal happens only through the sink
                // methods, disconnect or close.
                for (Map.Entry<String, BleDevice> entry : connectedDevices.entrySet()) {
                    BleDevice device = entry.getValue();
                    device.disconnect();
                }
            }
        }
    };

    /**
     * Example: buildKey("r", "AA:BB", "180d", "2a37") gives "r:AA:BB:180d:2a37"; lookups match
     * only when every part is the identical string used at registration.
     */
    public final String buildKey(String rw, String address, String service, String characteristic) {
        return rw + ":" + address + ":" + service + ":" + characteristic;
    }

    /**
     * A null listener throws NullPointerException, because ConcurrentHashMap rejects null values;
     * a listener already stored under the key is replaced.
     */
    public final void putCallback(String rw, String address, String service, String characteristic, CharacteristicListener listener) {
        characteristicCallbacks.put(buildKey(rw, address, service, characteristic), listener);
    }

    public void setListener(BleListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDescriptorWrite(BleDevice device, BluetoothGattCharacteristic characteristic, boolean reason) {
        // The UUID strings produced by BleUtils must equal the serviceId and cUuid strings passed
        // to setNotification, or the lookup misses and the event is dropped.
        String serviceId = BleUtils.getServiceUuid(characteristic.getService());
        String cUuid = BleUtils.getCharacteristicUuid(characteristic);
        // Descriptor writes look up callbacks registered by setNotification under "n". With none
        // registered, the event is dropped.
        CharacteristicListener callback = getCharacteristicCallback("n", device.getAddress(), serviceId, cUuid);
        if (callback == null) {
            return;
        }
        callback.onCharacteristicChanged(device, characteristic, reason);
    }

    @Override
    public void onCharacteristicChanged(BleDevice device, BluetoothGattCharacteristic characteristic) {
        BleListener listener = this.listener;
        if (listener != null) {
            listener.onCharacteristicRead(device, characteristic);
        }
    }

    @Override
    public void onCharacteristicWrite(BleDevice device, BluetoothGattCharacteristic characteristic, boolean success) {
        String serviceId = BleUtils.getServiceUuid(characteristic.getService());
        String cUuid = BleUtils.getCharacteristicUuid(characteristic);
        CharacteristicListener callback = getCharacteristicCallback("w", device.getAddress(),
                serviceId, cUuid);
        if (callback == null) {
            return;
        }
        callback.onCharacteristicChanged(device, characteristic, success);
    }

    @Override
    public void onCharacteristicRead(BleDevice device, BluetoothGattCharacteristic characteristic, boolean success) {
        String serviceId = BleUtils.getServiceUuid(characteristic.getService());
        String cUuid = BleUtils.getCharacteristicUuid(characteristic);
        CharacteristicListener callback = getCharacteristicCallback("r", device.getAddress(),
                serviceId, cUuid);
        if (callback == null) {
            return;
        }
        callback.onCharacteristicChanged(device, characteristic, success);
    }

    @Override
    public void onDisconnected(BleDevice device) {
        connectedDevices.remove(device.getAddress());
        BleListener listener = this.listener;
        if (listener != null) {
            listener.onDeviceDisconnected(device);
        }
    }

    @Override
    public void onConnectionError(BleDevice device) {
        connectedDevices.remove(device.getAddress());
        BleListener listener = this.listener;
        if (listener != null) {
            listener.onDeviceLost(device);
        }
    }

    @Override
    public void onConnected(BleDevice device) {
        connectedDevices.put(device.getAddress(), device);
        BleListener listener = this.listener;
        if (listener != null) {
            listener.onDeviceConnected(device);
        }
    }

    @Override
    public void onMtuChanged(BleDevice device, int code, boolean status) {
        BleListener listener = this.listener;
        if (listener != null) {
            listener.onStatusChanged(device, code, status);
        }
    }

    @Override
    public void onDeviceFound(BluetoothDevice btDevice, int rssi, Map<Integer, byte[]> manufacturerData) {
        String address = BleUtils.getAddress(btDevice);
        BleDevice device = discoveredDevices.get(address);
        if (device == null) {
            device = new BleDevice(btDevice, this);
            discoveredDevices.put(address, device);
        }
        device.setRssi(rssi);
        device.setValueCache(manufacturerData);
        BleListener listener = this.listener;
        if (listener != null) {
            listener.onDeviceUpdated(device);
        }
    }

    /**
     * Touches no Bluetooth service; initialize must run before the adapter-dependent operations.
     */
    public BleManager(Context ctx) {
        context = ctx;
        scanner = new LeScanner();
        discoveredDevices = new ConcurrentHashMap<>();
        connectedDevices = new ConcurrentHashMap<>();
    }

    /**
     * Disconnects before clearing so each connected device gets its disconnect call;
     * unregisterReceiver throws IllegalArgumentException if initialize never registered the
     * receiver.
     */
    public void close() {
        for (Map.Entry<String, BleDevice> entry : connectedDevices.entrySet()) {
            BleDevice device = entry.getValue();
            device.disconnect();
        }
        characteristicCallbacks.clear();
        connectedDevices.clear();
        discoveredDevices.clear();
        adapter = null;
        context.unregisterReceiver(stateReceiver);
    }

    /**
     * True only after a successful initialize and before close clears the adapter.
     */
    public boolean isReady() {
        return manager != null && adapter != null;
    }

    public boolean isScanning() {
        return scanning;
    }

    public boolean isEnabled() {
        // Reads the field once so a concurrent close cannot null it between the check and
        // isEnabled.
        BluetoothAdapter adapter = this.adapter;
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Returns false, leaving manager and adapter untouched and the receiver unregistered, when the
     * Bluetooth service or its adapter is missing.
     */
    public boolean initialize() {
        BluetoothManager mgr = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (mgr == null) {
            return false;
        }
        BluetoothAdapter adapter = mgr.getAdapter();
        if (adapter == null) {
            return false;
        }
        manager = mgr;
        this.adapter = adapter;
        // one retry when the first enable request is refused
        if (!adapter.isEnabled() && !adapter.enable()) {
            adapter.enable();
        }
        // The receiver is registered only on the success path, which is what close's
        // unregisterReceiver relies on.
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(stateReceiver, filter);
        return true;
    }

    /**
     * Null or empty services scan without filtering; Ok is returned even if the scanner found no
     * LE scanner to start.
     */
    public BleResult startScan(List<String> services) {
        BluetoothAdapter adapter = this.adapter;
        if (adapter == null) {
            return BleResult.BluetoothAdapterResultNotInit;
        }
        scanner.startScan(adapter, services, this);
        scanning = true;
        return BleResult.BluetoothAdapterResultOk;
    }

    public void stopScan() {
        // The adapter is passed as it stands, even when null; LeScanner ignores it and stops only
        // the scan it started.
        scanner.stopScan(adapter);
        scanning = false;
    }

    /**
     * The address must have been discovered by a scan first; an address already connected is
     * announced to the listener again instead of reconnecting.
     */
    public BleResult connect(String address) {
        if (adapter == null) {
            return BleResult.BluetoothAdapterResultNotInit;
        }
        BleDevice device = getDiscoveredDevice(address);
        if (device == null) {
            return BleResult.BluetoothAdapterResultDeviceNotFound;
        }
        BleDevice connectedDevice = connectedDevices.get(address);
        if (connectedDevice != null && connectedDevice.isConnected()) {
            BleListener listener = this.listener;
            if (listener != null) {
                listener.onDeviceConnected(connectedDevice);
            }
            return BleResult.BluetoothAdapterResultOk;
        }
        // Ok here means only that the connect request was issued.
        device.connect(context);
        return BleResult.BluetoothAdapterResultOk;
    }

    /**
     * Returns Ok for a discovered address even when it was not connected.
     */
    public BleResult disconnect(String address) {
        if (adapter == null) {
            return BleResult.BluetoothAdapterResultNotInit;
        }
        BleDevice device = getDiscoveredDevice(address);
        if (device == null) {
            return BleResult.BluetoothAdapterResultDeviceNotFound;
        }
        device = connectedDevices.get(address);
        if (device != null) {
            device.disconnect();
            // Removed at once rather than waiting for onDisconnected; a later removal of the same
            // address is a no-op.
            connectedDevices.remove(address);
        }
        return BleResult.BluetoothAdapterResultOk;
    }

    /**
     * Checks run in order: adapter, then discovery, then connection, so an unscanned address
     * reports DeviceNotFound even if connected.
     */
    public BleResult requestMtu(String address, int mtu) {
        if (adapter == null) {
            return BleResult.BluetoothAdapterResultNotInit;
        }
        BleDevice device = getDiscoveredDevice(address);
        if (device == null) {
            return BleResult.BluetoothAdapterResultDeviceNotFound;
        }
        device = connectedDevices.get(address);
        if (device == null) {
            return BleResult.BluetoothAdapterResultDeviceNotConnected;
        }
        device.requestMtu(mtu);
        return BleResult.BluetoothAdapterResultOk;
    }

    public BleDevice getDiscoveredDevice(String address) {
        return discoveredDevices.get(address);
    }

    public BleDevice getConnectedDevice(String address) {
        return connectedDevices.get(address);
    }

    /**
     * Returns a live view of the map's values, so later connections and disconnections show
     * through it.
     */
    public Collection<BleDevice> getConnectedDeviceList() {
        return connectedDevices.values();
    }

    /**
     * Also a live view; it only grows until close clears it.
     */
    public Collection<BleDevice> getDiscoveredDevices() {
        return discoveredDevices.values();
    }

    /**
     * No adapter check; the device must be in connectedDevices, and the callback is stored before
     * the read so it is in place when the result arrives.
     */
    public void readCharacteristic(String address, String serviceId, String cUuid, CharacteristicListener callback) throws BleException {
        BleDevice device = getConnectedDevice(address);
        if (device == null) {
            throw new BleException(BleResult.BluetoothAdapterResultDeviceNotConnected);
        }
        putCallback("r", address, serviceId, cUuid, callback);
        device.readCharacteristic(serviceId, cUuid);
    }

    /**
     * Like readCharacteristic but stored under "w"; the callback receives onCharacteristicWrite's
     * success flag.
     */
    public void writeCharacteristic(String address, String serviceId, String cUuid, byte[] data, CharacteristicListener callback) throws BleException {
        BleDevice device = getConnectedDevice(address);
        if (device == null) {
            throw new BleException(BleResult.BluetoothAdapterResultDeviceNotConnected);
        }
        putCallback("w", address, serviceId, cUuid, callback);
        device.writeCharacteristic(serviceId, cUuid, data);
    }

    /**
     * No adapter check; fails with DeviceNotConnected when the address is not in connectedDevices.
     */
    public void setNotification(String address, String serviceId, String cUuid, boolean notify, CharacteristicListener callback) throws BleException {
        BleDevice device = getConnectedDevice(address);
        if (device == null) {
            throw new BleException(BleResult.BluetoothAdapterResultDeviceNotConnected);
        }
        // Registered under "n", which onDescriptorWrite uses for the result of the switch.
        putCallback("n", address, serviceId, cUuid, callback);
        device.setNotification(serviceId, cUuid, notify);
    }

    /**
     * Returns null when nothing is registered under the key.
     */
    public final CharacteristicListener getCharacteristicCallback(String rw, String address, String serviceId, String cUuid) {
        return characteristicCallbacks.get(buildKey(rw, address, serviceId, cUuid));
    }
}
