/*
 * Builds video decoders for a codec by pairing a platform MediaCodec decoder with a software
 * decoder. createDecoder scans MediaCodecList for the first non-encoder codec that supports the
 * MIME type and offers a usable color format. It wraps that codec in MediaCodecDecoderFixBugs with
 * the stored EGL context. The allow predicate, by default one that rejects known software name
 * prefixes, is handed to the superclass; the local scan does not consult it.
 */
package org.webrtc;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import java.util.Arrays;

public class MediaCodecDecoderFactory extends MediaCodecVideoDecoderFactory {
    /**
     * Name prefixes the default predicate treats as software codecs.
     */
    static final String[] SOFTWARE_IMPLEMENTATION_PREFIXES = new String[]{"OMX.google.", "OMX.SEC."};
    private static final Predicate<MediaCodecInfo> defaultAllowedPredicate = new Predicate<MediaCodecInfo>() {
        private String[] prefixBlacklist;

        {
            // The predicate keeps its own copy, so later writes to the static array do not change
            // it.
            this.prefixBlacklist = Arrays.copyOf(MediaCodecDecoderFactory.SOFTWARE_IMPLEMENTATION_PREFIXES, MediaCodecDecoderFactory.SOFTWARE_IMPLEMENTATION_PREFIXES.length);
        }

        // Rejects a name that starts with any listed prefix, e.g. "OMX.google.h264.decoder"; any
        // other name passes.
        public boolean test(MediaCodecInfo arg) {
            String name = arg.getName();
            String[] prefixes = this.prefixBlacklist;
            int prefixesCount = prefixes.length;

            for(int i = 0; i < prefixesCount; ++i) {
                String prefix = prefixes[i];
                if (name.startsWith(prefix)) {
                    return false;
                }
            }

            return true;
        }
    };
    private final VideoDecoderFactory softwareVideoDecoderFactory = new SoftwareVideoDecoderFactory();
    /**
     * Kept to hand to each MediaCodecDecoderFixBugs this factory creates.
     */
    private EglBase.Context context;

    public MediaCodecDecoderFactory(EglBase.Context eglContext) {
        super(eglContext, defaultAllowedPredicate);
        context = eglContext;
    }

    public MediaCodecDecoderFactory(EglBase.Context eglContext, Predicate<MediaCodecInfo> codecAllowedPredicate) {
        super(eglContext, codecAllowedPredicate);
        context = eglContext;
    }

    /**
     * When both a software and a hardware decoder exist, returns a VideoDecoderFallback over
     * them. Otherwise returns whichever decoder exists, or null. valueOf throws
     * for an unknown codec name.
     */
    public VideoDecoder createDecoder(VideoCodecInfo codecType) {
        VideoCodecMimeType type = VideoCodecMimeType.valueOf(codecType.getName());
        MediaCodecInfo info = this.findCodecForType(type);
        // Requested even when a MediaCodec match exists and may be null.
        VideoDecoder softwareDecoder = this.softwareVideoDecoderFactory.createDecoder(codecType);
        MediaCodecDecoderFixBugs hardwareDecoder = null;
        if (info != null) {
            MediaCodecInfo.CodecCapabilities capabilities = info.getCapabilitiesForType(type.mimeType());
            // Color format is chosen the same way isSupportedCodec checked it, so it is non-null
            // for any codec the scan returns.
            hardwareDecoder = new MediaCodecDecoderFixBugs(new MediaCodecWrapperFactoryImpl(), info.getName(), type, MediaCodecUtils.selectColorFormat(MediaCodecUtils.DECODER_COLOR_FORMATS, capabilities), context);
        }

        if (softwareDecoder != null && hardwareDecoder != null) {
            return new VideoDecoderFallback(softwareDecoder, hardwareDecoder);
        } else {
            return hardwareDecoder != null ? hardwareDecoder : softwareDecoder;
        }
    }

    private MediaCodecInfo findCodecForType(VideoCodecMimeType type) {
        // The first match wins, so the platform's list order decides which codec is used.
        for(int i = 0; i < MediaCodecList.getCodecCount(); ++i) {
            MediaCodecInfo info = null;

            try {
                info = MediaCodecList.getCodecInfoAt(i);
            } catch (IllegalArgumentException e) {
                Logging.e("MediaCodecVideoDecoderFactory", "Cannot retrieve decoder codec info", e);
            }

            if (info != null && !info.isEncoder() && this.isSupportedCodec(info, type)) {
                return info;
            }
        }

        return null;
    }

    private boolean isSupportedCodec(MediaCodecInfo info, VideoCodecMimeType type) {
        info.getName();
        if (!MediaCodecUtils.codecSupportsType(info, type)) {
            return false;
        } else {
            MediaCodecInfo.CodecCapabilities capabilities = info.getCapabilitiesForType(type.mimeType());
            // A codec counts as supported only if it offers one of DECODER_COLOR_FORMATS; null
            // means none matched.
            return MediaCodecUtils.selectColorFormat(MediaCodecUtils.DECODER_COLOR_FORMATS, capabilities) != null;
        }
    }
}
