// Stand-in for the WebRTC media engine (native, cannot run on the JVM): a yes/no test on a value.
package org.webrtc;

public interface Predicate<T> {
    boolean test(T arg);
}
