/*
 * Implements the ZXing Reader contract for Aztec symbols. It binarizes the image once, then runs
 * detection and decoding with the detector flag false and, if that yields no decoder result, once
 * more with it true. When both attempts fail, the exception from the first attempt is rethrown in
 * preference to the second. On success it reports the detected points to an optional
 * point-callback hint and builds a Result from the decoder output, adding byte segments, error
 * correction level and symbology identifier as metadata. The reader keeps no state, so reset has
 * nothing to clear.
 */
package app.aztec;

import java.util.List;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

import com.google.zxing.aztec.AztecDetectorResult;
import com.google.zxing.aztec.decoder.Decoder;
import com.google.zxing.aztec.detector.Detector;
import com.google.zxing.common.DecoderResult;

public final class AztecReader implements Reader {

    @Override
    public Result decode(BinaryBitmap image) throws NotFoundException, FormatException {
        // Null hints mean no result-point callback is notified.
        return decode(image, null);
    }

    /**
     * Locates and decodes an Aztec code in an image.
     *
     * @return the decoded result
     */
    @Override
    public Result decode(BinaryBitmap image, Map<DecodeHintType, ?> hints)
            throws NotFoundException, FormatException {

        // One detector, built from the black matrix, serves both attempts, so the image is
        // binarized only once.
        Detector detector = new Detector(image.getBlackMatrix());

        // These stay null unless an attempt sets them; a null decoderResult after the first try is
        // what triggers the second.
        DecoderResult decoderResult = null;
        ResultPoint[] points = null;
        // Failures of the first attempt are kept so they can be rethrown in preference to the
        // second attempt's.
        NotFoundException notFoundException = null;
        FormatException formatException = null;

        // first attempt
        try {
            AztecDetectorResult detectorResult = detector.detect(false);
            points = detectorResult.getPoints();
            decoderResult = new Decoder().decode(detectorResult);
        } catch (NotFoundException e) {
            notFoundException = e;
        } catch (FormatException e) {
            formatException = e;
        }

        // second attempt with the detector flag set; the first failure wins
        if (decoderResult == null) {
            try {
                // Points are taken before decoding, so a decode failure here still overwrites the
                // points from the first attempt.
                AztecDetectorResult detectorResult = detector.detect(true);
                points = detectorResult.getPoints();
                decoderResult = new Decoder().decode(detectorResult);
            } catch (NotFoundException | FormatException e) {
                // A not-found from the first attempt is thrown before a format error from it; e
                // from this attempt is thrown only when the first recorded neither.
                if (notFoundException != null) {
                    throw notFoundException;
                }
                if (formatException != null) {
                    throw formatException;
                }
                throw e;
            }
        }

        if (hints != null) {
            // The hint value is cast without checking, so a hint of another type fails here with
            // ClassCastException.
            ResultPointCallback rpcb = (ResultPointCallback) hints.get(DecodeHintType.NEED_RESULT_POINT_CALLBACK);
            if (rpcb != null) {
                // Points are set here because a non-null decoderResult can only follow the
                // getPoints call in the same attempt.
                for (ResultPoint point : points) {
                    rpcb.foundPossibleResultPoint(point);
                }
            }
        }

        Result result = new Result(decoderResult.getText(),
                decoderResult.getRawBytes(),
                decoderResult.getNumBits(),
                points,
                BarcodeFormat.AZTEC,
                System.currentTimeMillis());

        List<byte[]> byteSegments = decoderResult.getByteSegments();
        if (byteSegments != null) {
            result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
        }
        String ecLevel = decoderResult.getECLevel();
        if (ecLevel != null) {
            result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
        }
        // The identifier is "]z" followed by the decoder's modifier, so a modifier of 0 gives
        // "]z0".
        result.putMetadata(ResultMetadataType.SYMBOLOGY_IDENTIFIER, "]z" + decoderResult.getSymbologyModifier());

        return result;
    }

    /**
     * Nothing to reset; each decode call builds its own detector and decoders.
     */
    @Override
    public void reset() {
        // do nothing
    }

}
