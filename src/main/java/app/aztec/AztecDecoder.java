package app.aztec;

import com.google.zxing.FormatException;
import com.google.zxing.aztec.decoder.Decoder;
import com.google.zxing.common.DecoderResult;

/**
 * ZXing's Aztec decoder, fed from this package's AztecDetectorResult.
 */
public final class AztecDecoder {

    public DecoderResult decode(AztecDetectorResult r) throws FormatException {
        return new Decoder().decode(new com.google.zxing.aztec.AztecDetectorResult(r.getBits(), r.getPoints(), r.isCompact(), r.getDataBlocks(), r.getLayers()));
    }
}
