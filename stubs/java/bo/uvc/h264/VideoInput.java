// Stand-in for the vendor UVC/H.264 library's mixer input (a native vendor library, not served): one
// named layer of the mixed picture with its position (in 1/10000 of the output), stacking order,
// rotation and the latest frame handed to it.
package bo.uvc.h264;

public class VideoInput {
    private final String name;
    private final int id;
    private int left;
    private int top;
    private int right;
    private int bottom;
    private int layer;
    private int rotation;
    private boolean drawRect;
    private int dataWidth;
    private int dataHeight;
    private byte[] data;

    public VideoInput(String name, int id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    public synchronized void setPos(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public synchronized int[] getPos() {
        return new int[]{left, top, right, bottom};
    }

    public synchronized void setLayer(int layer) {
        this.layer = layer;
    }

    public synchronized int getLayer() {
        return layer;
    }

    public synchronized void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public synchronized int getRotation() {
        return rotation;
    }

    /**
     * Whether a frame is drawn around this input (the active one).
     */
    public synchronized void setDrawRect(boolean drawRect) {
        this.drawRect = drawRect;
    }

    public synchronized boolean isDrawRect() {
        return drawRect;
    }

    public synchronized void setData(int width, int height, byte[] data) {
        this.dataWidth = width;
        this.dataHeight = height;
        this.data = data;
    }

    public synchronized byte[] getData() {
        return data;
    }

    public synchronized int getDataWidth() {
        return dataWidth;
    }

    public synchronized int getDataHeight() {
        return dataHeight;
    }

    synchronized void clearData() {
        dataWidth = 0;
        dataHeight = 0;
        data = null;
    }
}
