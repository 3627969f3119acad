package plugin;

import static org.junit.Assert.assertEquals;

import app.obrotra.GpsReceiver;
import app.power.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/** The RS485 buses (ports 1 and 3) and the GPS module's line (port 2). */
@RunWith(RobolectricTestRunner.class)
public class SerialBusTest extends PortSide {
    /** An NMEA sentence with its checksum, the XOR of the characters between '$' and '*'. */
    private static byte[] nmea(String sentence) {
        int sum = 0;
        for (char c : sentence.substring(1).toCharArray()) sum ^= c;
        return String.format("%s*%02X\r\n", sentence, sum).getBytes(StandardCharsets.US_ASCII);
    }

    @Test
    public void nmeaSentencesGiveThePosition() throws Exception {
        Pty gps = plug("/dev/ttyS6");
        open(2);
        gps.write(nmea("$GNGGA,092452.000,4807.03800,N,01131.00000,E,1,08,0.9,545.4,M,46.9,M,,"));
        await(() -> GpsReceiver.instance.lastLatitude != 0.0);
        assertEquals(48.1173, GpsReceiver.instance.lastLatitude, 1e-6);
        assertEquals(11.516667, GpsReceiver.instance.lastLongitude, 1e-6);
        // A second fix 0.01 minute further north: about 18.5 m travelled.
        gps.write(nmea("$GNGLL,4807.04800,N,01131.00000,E,092453.000,A,A"));
        await(() -> PrefsHelper.getTotalDistance(app) > 0);
        assertEquals(18, PrefsHelper.getTotalDistance(app));
    }
}
