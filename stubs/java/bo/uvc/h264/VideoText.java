// Stand-in for the vendor UVC/H.264 library's text overlay (a native vendor library, not served): a
// named text with its position, size and RGB colour.
package bo.uvc.h264;

public class VideoText {
    private final String name;
    private final int x;
    private final int y;
    private final int size;
    private final int red;
    private final int green;
    private final int blue;
    private final String text;

    public VideoText(String name, int x, int y, int size, int red, int green, int blue, String text) {
        this.name = name;
        this.x = x;
        this.y = y;
        this.size = size;
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.text = text;
    }

    public String getName() {
        return name;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getSize() {
        return size;
    }

    public int getColor() {
        return 0xFF000000 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | (blue & 0xFF);
    }

    public String getText() {
        return text;
    }
}
