/*
 * Fixed video settings: 1280 by 720 pixels at 15 frames per second.
 */
package cm.model;

public class P2PPublishConfig {
    public static final int width = 1280;
    public static final int height = 720;
    public static final int fps = 15;
}
