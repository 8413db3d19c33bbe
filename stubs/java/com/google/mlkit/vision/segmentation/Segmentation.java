// Stand-in for ML Kit's segmentation entry point (ML Kit selfie segmentation is not served and its
// model is native). There is no model here: every task completes unsuccessfully, with no mask.
package com.google.mlkit.vision.segmentation;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions;

public final class Segmentation {

    private Segmentation() {
    }

    public static Segmenter getClient(final SelfieSegmenterOptions options) {
        return new Segmenter() {
            private boolean closed;

            @Override
            public Task<SegmentationMask> process(InputImage image) {
                if (closed) {
                    return Tasks.forException(new IllegalStateException("segmenter is closed"));
                }
                return Tasks.forException(new UnsupportedOperationException(
                        "selfie segmentation model is not available on this platform"));
            }

            @Override
            public void close() {
                closed = true;
            }
        };
    }
}
