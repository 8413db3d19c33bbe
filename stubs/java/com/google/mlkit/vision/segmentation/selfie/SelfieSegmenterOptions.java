// Stand-in for ML Kit's selfie segmenter options (ML Kit selfie segmentation is not served).
package com.google.mlkit.vision.segmentation.selfie;

public class SelfieSegmenterOptions {
    /** Detector mode for a stream of frames. */
    public static final int STREAM_MODE = 1;

    private final int detectorMode;
    private final boolean rawSizeMask;

    private SelfieSegmenterOptions(int detectorMode, boolean rawSizeMask) {
        this.detectorMode = detectorMode;
        this.rawSizeMask = rawSizeMask;
    }

    public int getDetectorMode() {
        return detectorMode;
    }

    public boolean isRawSizeMaskEnabled() {
        return rawSizeMask;
    }

    public static class Builder {
        private int detectorMode = STREAM_MODE;
        private boolean rawSizeMask;

        public Builder setDetectorMode(int detectorMode) {
            this.detectorMode = detectorMode;
            return this;
        }

        public Builder enableRawSizeMask() {
            this.rawSizeMask = true;
            return this;
        }

        public SelfieSegmenterOptions build() {
            return new SelfieSegmenterOptions(detectorMode, rawSizeMask);
        }
    }
}
