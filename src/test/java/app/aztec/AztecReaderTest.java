package app.aztec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.aztec.AztecWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AztecReaderTest {

    /** Draws the code at 4 pixels a module inside a 16-pixel white border, mirrored if asked. */
    public static BinaryBitmap image(BitMatrix code, boolean mirror) {
        int s = 4, m = 16, w = code.getWidth() * s + 2 * m, h = code.getHeight() * s + 2 * m;
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int cx = mirror ? w - 1 - x : x;
                boolean black = cx >= m && y >= m && cx < w - m && y < h - m && code.get((cx - m) / s, (y - m) / s);
                pixels[y * w + x] = black ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
    }

    @Test
    public void aztecCodeDecodesToItsText() throws Exception {
        BitMatrix code = new AztecWriter().encode("Aztec 123", BarcodeFormat.AZTEC, 0, 0);
        assertEquals("Aztec 123", new AztecReader().decode(image(code, false)).getText());
        // A mirrored code fails the first attempt and is read by the mirrored second one.
        assertEquals("Aztec 123", new AztecReader().decode(image(code, true)).getText());
    }

    @Test
    public void blankImageGivesNotFound() {
        assertThrows(NotFoundException.class, () -> new AztecReader().decode(image(new BitMatrix(20), false)));
    }
}
