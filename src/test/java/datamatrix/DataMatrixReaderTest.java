/*
 * Checks that DataMatrixReader decodes a code made by ZXing's writer both through the detector and
 * through the pure-barcode path, and that a blank image gives NotFoundException on either path.
 */
package datamatrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import app.aztec.AztecReaderTest;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataMatrixReaderTest {

    /** Drawn as the Aztec test draws its codes, not mirrored. */
    static BinaryBitmap image(BitMatrix code) {
        return AztecReaderTest.image(code, false);
    }

    @Test
    public void dataMatrixCodeDecodesToItsText() throws Exception {
        // Width and height 0 leave the matrix at the symbol's own size.
        BitMatrix code = new DataMatrixWriter().encode("Matrix 456", BarcodeFormat.DATA_MATRIX, 0, 0);
        assertEquals("Matrix 456", new DataMatrixReader().decode(image(code)).getText());
        // A pure image is sampled by extractPureBits instead of the detector.
        assertEquals("Matrix 456", new DataMatrixReader().decode(image(code), Map.of(DecodeHintType.PURE_BARCODE, true)).getText());
    }

    @Test
    public void blankImageGivesNotFound() {
        // A new BitMatrix starts with every bit clear, so the image holds no code for either path
        // to find.
        assertThrows(NotFoundException.class, () -> new DataMatrixReader().decode(image(new BitMatrix(20))));
        assertThrows(NotFoundException.class, () -> new DataMatrixReader().decode(image(new BitMatrix(20)), Map.of(DecodeHintType.PURE_BARCODE, true)));
    }
}
