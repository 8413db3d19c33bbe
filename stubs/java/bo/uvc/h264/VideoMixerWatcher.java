// Stand-in for the vendor UVC/H.264 library's mixer watcher (a native vendor library, not served).
// The stand-in mixer produces no mixed frames, so it has nothing to tell a watcher.
package bo.uvc.h264;

public interface VideoMixerWatcher {
}
