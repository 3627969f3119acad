/*
 * Contract of one-way notifications from the service to its listener. Every method returns void,
 * and MainService calls each one only after checking that a callback is set.
 */
package callback;

/**
 * Events MainService raises to the plug-in; BmsDevice forwards each to Dart.
 */
public interface ServiceCallback {
    void onDataReceived(byte[] packet);

    void onRawDataReceived(byte[] frame);

    void onBleConnectState(int state);

    void on4GConnectState(int state);

    void onFirmProgress(int type, byte devId, int state, int errorMsg, int value);

    void onFirmBurnInfo(int count, byte[] ids);

    void onPowerButtonState(int state);

    void onMediaInfo(String path, int code);

    void onStatusChanged(boolean status);
}
