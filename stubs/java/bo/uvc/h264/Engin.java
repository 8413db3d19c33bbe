// Stand-in for the vendor UVC/H.264 camera engine (a native vendor library, not served). There is no
// UVC camera here: the engine keeps the capture settings it is given and delivers no frames.
package bo.uvc.h264;

public final class Engin {
    private static int devmode;
    private static int cameraid;
    private static int width;
    private static int height;
    private static int fps;

    private Engin() {
    }

    public static synchronized void setDevmode(int mode) {
        devmode = mode;
    }

    public static synchronized int getDevmode() {
        return devmode;
    }

    public static synchronized void setCameraid(int id) {
        cameraid = id;
    }

    public static synchronized int getCameraid() {
        return cameraid;
    }

    public static synchronized void setWidth(int w) {
        width = w;
    }

    public static synchronized int getWidth() {
        return width;
    }

    public static synchronized void setHeight(int h) {
        height = h;
    }

    public static synchronized int getHeight() {
        return height;
    }

    public static synchronized void setFps(int f) {
        fps = f;
    }

    public static synchronized int getFps() {
        return fps;
    }
}
