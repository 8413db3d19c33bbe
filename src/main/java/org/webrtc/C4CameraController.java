/*
 * Moves a camera's pan position (X/Y) and zoom by staging values on one shared C4CameraEntity and
 * then calling effective to push them to the camera. intance creates one process-wide controller
 * lazily, and pan moves are ignored until the camera reports zoom above zero. moveTo runs a
 * stepping loop on a static single-thread executor: each pass reads the current position, advances
 * X by DISPLACEMENT and Y in proportion, then sleeps. stopMoveTo clears the running flag and shuts
 * that executor down, and the next moveTo builds a new one. destroy drops the entity and the
 * instance.
 */
package org.webrtc;

import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * C4摄像头电子云台控制器
 */
public class C4CameraController {
    private static C4CameraController controllerInstance;
    private C4CameraEntity c4CameraEntity;
    private static final Integer DEFAULT_SPEED = 10;
    private static final Integer MAX_SPEED = 5000;
    public static final Integer DISPLACEMENT = 3;
    /**
     * Shared by every moveTo call; once stopMoveTo shuts it down, the next moveTo replaces it.
     */
    private static volatile ExecutorService executor = Executors.newSingleThreadExecutor();
    private Integer speed = DEFAULT_SPEED;
    /**
     * Checked on each loop pass; moveTo sets it back to true only when it replaces a shut-down
     * executor.
     */
    private volatile boolean running = true;

    // 默认摄像头的值
    private static final Integer DEFAULT_PTZ_X = 0;
    private static final Integer DEFAULT_PTZ_Y = DEFAULT_PTZ_X;
    private static final Integer DEFAULT_ZOOM = DEFAULT_PTZ_Y;

    private C4CameraController() {
    }

    private C4CameraController(C4CameraEntity cameraEntity) {
        this.c4CameraEntity = cameraEntity;
    }

    /**
     * Double-checked lazy creation; later calls return the existing controller and keep its first
     * entity until destroy clears the instance.
     */
    public static C4CameraController intance(C4CameraEntity cameraEntity) {
        if (cameraEntity == null) {
            throw new IllegalArgumentException("camera cannot be null!");
        }
        if (controllerInstance == null) {
            synchronized (C4CameraController.class) {
                if (controllerInstance == null) {
                    controllerInstance = new C4CameraController(cameraEntity);
                }
            }
        }
        return controllerInstance;
    }

    public C4CameraEntity getC4CameraEntity() {
        return c4CameraEntity;
    }

    public void moveX(int x) {
        // Pan changes are dropped silently while the camera reports zoom 0.
        if (c4CameraEntity.getCurrentZoom() > 0) {
            c4CameraEntity.setPtzX(x).effective();
        }
    }

    public void moveY(int y) {
        if (c4CameraEntity.getCurrentZoom() > 0) {
            c4CameraEntity.setPtzY(y).effective();
        }
    }

    public void zoom(int zoom) {
        // Negative zoom is ignored here; values above the maximum are clamped by setZoom.
        if (zoom >= 0) {
            c4CameraEntity.setZoom(zoom).effective();
            Log.e("sisyphus log", "zoom: 缩放：" + zoom + ", 此时的maxZoom = " + c4CameraEntity.getMaxZoom() + ", maxX = "
                    + c4CameraEntity.getPtzMaxX() + ", maxY = " + c4CameraEntity.getPtzMaxY());
        }
    }

    public void moveTo(final int x, final int y, final int speed) {
        // 必须先放大
        if (c4CameraEntity.getCurrentZoom() > 0) {
            if (x >= 0 && y >= 0) {
                // Ratio of Y distance to X distance, e.g. from (0,0) toward (30,15) the rate is
                // 0.5, so each step adds 3 to X and truncates Y + 1.5, adding 1 to Y.
                final float rate = (float) Math.abs(y - c4CameraEntity.getPtzY()) / Math.abs(x - c4CameraEntity.getPtzX());
                if (executor.isShutdown()) {
                    executor = Executors.newSingleThreadExecutor();
                    running = true;
                }
                // Captures this executor so the loop stops when it is shut down, even after a
                // later moveTo swaps the static field.
                final ExecutorService loopExecutor = executor;
                final C4CameraEntity entity = c4CameraEntity;
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        while (running && !loopExecutor.isShutdown()) {
                            int currentX = entity.getPtzX();
                            int currentY = entity.getPtzY();
                            // The walk only moves toward larger X and Y and stops as soon as
                            // either axis reaches its target.
                            if (currentX < x && currentY < y) {
                                currentX += DISPLACEMENT;
                                currentY = (int) (currentY + DISPLACEMENT * rate);
                            } else {
                                break;
                            }
                            entity.setPtzX(currentX).setPtzY(currentY).effective();
                            // Each step sleeps MAX_SPEED - speed ms, so speed 4990 waits 10 ms and
                            // speed 5000 or more runs without sleeping.
                            if (speed < MAX_SPEED) {
                                SystemClock.sleep(MAX_SPEED - speed);
                            }
                        }
                    }
                });
            }
        }
    }

    public void stopMoveTo() {
        if (!executor.isShutdown()) {
            // The flag is cleared before shutdown so a running loop exits after its current step;
            // shutdown accepts no new tasks.
            running = false;
            executor.shutdown();
        }
    }

    public void restoreDefault() {
        // Zoom and position are applied in two separate effective calls.
        c4CameraEntity.setZoom(DEFAULT_ZOOM).effective();
        c4CameraEntity.setPtzY(DEFAULT_PTZ_X).setPtzX(DEFAULT_PTZ_Y).effective();
    }

    public void destroy() {
        // After this, the next intance call builds a new controller around the entity it is given.
        this.c4CameraEntity = null;
        controllerInstance = null;
    }
}
