/*
 * Checked exception carrying the BleResult that explains why a Bluetooth operation could not
 * proceed.
 */
package app.bluetooth;

public class BleException extends Exception {
    public final BleResult result;

    public BleException(BleResult result) {
        this.result = result;
    }
}
