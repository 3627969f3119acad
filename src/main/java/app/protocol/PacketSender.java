/*
 * Lazy singleton holding three concurrent maps keyed by int: tree nodes and realtime data by
 * device address, and register blocks by a packed key. The getters hand out the live maps, so
 * callers read and change the shared state directly rather than through copies. Writes from the
 * handlers and reads from the port threads meet in the same ConcurrentHashMap instances.
 */
package app.protocol;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the uplink ports report to the server: the device-tree nodes, the latest values of each
 * device and the register blocks that describe them. The handlers fill it and the ports read it
 * from their own threads. The one instance is created on first use.
 */
public class PacketSender {
    /**
     * volatile makes the double-checked creation in getInstance publish a fully constructed object
     * to other threads.
     */
    private static volatile PacketSender instance;
    // Device address -> its node in the device tree.
    private final Map<Integer, DeviceVersionNode> nodes = new ConcurrentHashMap<>();
    // Device address -> its values and the ranges to send.
    private final Map<Integer, RealtimeData> items = new ConcurrentHashMap<>();
    // (type << 16) + (index << 8) + n -> register block.
    private final Map<Integer, RegisterBlock> blocks = new ConcurrentHashMap<>();

    public static PacketSender getInstance() {
        if (instance == null) {
            synchronized (PacketSender.class) {
                // The second check inside the lock stops two threads that both passed the first
                // check from creating two instances.
                if (instance == null) {
                    instance = new PacketSender();
                }
            }
        }
        return instance;
    }

    public Map<Integer, DeviceVersionNode> getNodes() {
        return nodes;
    }

    public void putDeviceTree(int address, DeviceVersionNode node) {
        nodes.put(address, node);
    }

    public RealtimeData getDataItem(int address) {
        return items.get(address);
    }

    /**
     * ConcurrentHashMap refuses nulls, so a null item throws NullPointerException. Use removeItem
     * to drop an entry.
     */
    public void putItem(int address, RealtimeData item) {
        items.put(address, item);
    }

    public void removeItem(int address) {
        items.remove(address);
    }

    public Map<Integer, RegisterBlock> getAttributeMap() {
        return blocks;
    }

    /**
     * For example, type 0x5E, index 1 and n 2 give the key 0x5E0102.
     */
    public void putRegisterBlock(int key, RegisterBlock block) {
        blocks.put(key, block);
    }
}
