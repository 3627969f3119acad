package datamatrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.datamatrix.DataMatrixWriter;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataMatrixReaderTest {

    /** Draws the code at 4 pixels a module inside a 16-pixel white border. */
    static BinaryBitmap image(BitMatrix code) {
        int s = 4, m = 16, w = code.getWidth() * s + 2 * m, h = code.getHeight() * s + 2 * m;
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean black = x >= m && y >= m && x < w - m && y < h - m && code.get((x - m) / s, (y - m) / s);
                pixels[y * w + x] = black ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
    }

    @Test
    public void dataMatrixCodeDecodesToItsText() throws Exception {
        BitMatrix code = new DataMatrixWriter().encode("Matrix 456", BarcodeFormat.DATA_MATRIX, 0, 0);
        assertEquals("Matrix 456", new DataMatrixReader().decode(image(code)).getText());
        // A pure image is sampled by extractPureBits instead of the detector.
        assertEquals("Matrix 456", new DataMatrixReader().decode(image(code), Map.of(DecodeHintType.PURE_BARCODE, true)).getText());
    }

    @Test
    public void blankImageGivesNotFound() {
        assertThrows(NotFoundException.class, () -> new DataMatrixReader().decode(image(new BitMatrix(20))));
        assertThrows(NotFoundException.class, () -> new DataMatrixReader().decode(image(new BitMatrix(20)), Map.of(DecodeHintType.PURE_BARCODE, true)));
    }
}
