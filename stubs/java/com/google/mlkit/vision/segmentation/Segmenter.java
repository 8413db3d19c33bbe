// Stand-in for ML Kit's segmenter (ML Kit selfie segmentation is not served and its model is native).
package com.google.mlkit.vision.segmentation;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.io.Closeable;

public interface Segmenter extends Closeable {

    Task<SegmentationMask> process(InputImage image);

    @Override
    void close();
}
