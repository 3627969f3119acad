package app.aztec;

import com.google.zxing.NotFoundException;
import com.google.zxing.aztec.detector.Detector;
import com.google.zxing.common.BitMatrix;

/**
 * ZXing's Aztec detector, handing its result on as this package's AztecDetectorResult.
 */
public final class AztecDetector {

    public final Detector detector;

    public AztecDetector(BitMatrix image) {
        detector = new Detector(image);
    }

    public AztecDetectorResult detect(boolean isMirror) throws NotFoundException {
        com.google.zxing.aztec.AztecDetectorResult r = detector.detect(isMirror);
        return new AztecDetectorResult(r.getBits(), r.getPoints(), r.isCompact(), r.getNbDatablocks(), r.getNbLayers());
    }
}
