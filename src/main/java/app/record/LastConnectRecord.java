/*
 * Serializes its one field as a single-line JSON object by string concatenation. For example, 42
 * gives {"wifiLastConnectTime":42}.
 */
package app.record;

/**
 * The time of the last server connection, stored as one JSON line.
 */
public class LastConnectRecord {
    public int lastConnectTime;

    @Override
    public String toString() {
        return "{\"wifiLastConnectTime\":" + lastConnectTime + "}";
    }
}
