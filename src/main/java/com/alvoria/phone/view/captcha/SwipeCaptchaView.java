package com.alvoria.phone.view.captcha;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.Random;

/**
 * Slide-to-fit captcha over the image: a puzzle piece cut from a random spot of the picture sits
 * at the left edge, and a dark hole marks where it came from. The slider moves the piece
 * horizontally (setCurrentSwipeValue, 0..getMaxSwipeValue pixels); matchCaptcha accepts when the
 * piece is less than the match deviation (3 dp) from the hole.
 */
public class SwipeCaptchaView extends ImageView {
    private final Random random = new Random();
    private final Paint holePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path piecePath = new Path();
    final float matchDeviation;
    private int pieceSize;
    private int bumpRadius;
    /** Where the piece was cut (left, top); the piece matches when its left edge is back at captchaX. */
    int captchaX;
    int captchaY;
    private int swipeValue;
    private Bitmap pieceBitmap;
    private OnCaptchaMatchCallback onCaptchaMatchCallback;

    public interface OnCaptchaMatchCallback {
        void matchSuccess(SwipeCaptchaView swipeCaptchaView);

        void matchFailed(SwipeCaptchaView swipeCaptchaView);
    }

    public SwipeCaptchaView(Context context) {
        this(context, null);
    }

    public SwipeCaptchaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        matchDeviation = 3 * density;
        holePaint.setColor(Color.argb(160, 0, 0, 0));
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(density);
        outlinePaint.setColor(Color.WHITE);
        setScaleType(ScaleType.FIT_XY);
    }

    public void setOnCaptchaMatchCallback(OnCaptchaMatchCallback callback) {
        this.onCaptchaMatchCallback = callback;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetCaptcha();
    }

    /**
     * Cuts a new piece at a random place and returns it to the left edge.
     */
    public void resetCaptcha() {
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        pieceSize = Math.max(2, Math.min(w / 5, h * 2 / 3));
        bumpRadius = Math.max(1, pieceSize / 6);
        buildPiecePath();
        int minX = Math.min(w - pieceSize, pieceSize + (int) matchDeviation * 4);
        captchaX = minX + random.nextInt(Math.max(1, w - pieceSize - minX + 1));
        captchaY = random.nextInt(Math.max(1, h - pieceSize - bumpRadius + 1));
        swipeValue = 0;
        pieceBitmap = null;
        invalidate();
    }

    public int getMaxSwipeValue() {
        return Math.max(0, getWidth() - pieceSize);
    }

    public void setCurrentSwipeValue(int value) {
        swipeValue = Math.max(0, Math.min(value, getMaxSwipeValue()));
        invalidate();
    }

    public void matchCaptcha() {
        if (onCaptchaMatchCallback == null) {
            return;
        }
        if (Math.abs(swipeValue - captchaX) < matchDeviation) {
            onCaptchaMatchCallback.matchSuccess(this);
        } else {
            onCaptchaMatchCallback.matchFailed(this);
        }
    }

    /** A square with a bump on the top edge and a notch in the right edge; its top is the bump's top. */
    private void buildPiecePath() {
        int s = pieceSize, r = bumpRadius;
        piecePath.reset();
        piecePath.moveTo(0, r);
        piecePath.lineTo(s / 2f - r, r);
        DrawHelperUtils.drawPartCircle(new PointF(s / 2f - r, r), new PointF(s / 2f + r, r), piecePath, true);
        piecePath.lineTo(s, r);
        piecePath.lineTo(s, r + s / 2f - r);
        DrawHelperUtils.drawPartCircle(new PointF(s, r + s / 2f - r), new PointF(s, r + s / 2f + r), piecePath, false);
        piecePath.lineTo(s, r + s);
        piecePath.lineTo(0, r + s);
        piecePath.close();
    }

    private Bitmap cutPiece() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return null;
        }
        Bitmap full = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas fullCanvas = new Canvas(full);
        fullCanvas.concat(getImageMatrix());
        drawable.draw(fullCanvas);
        Bitmap piece = Bitmap.createBitmap(pieceSize, pieceSize + bumpRadius, Bitmap.Config.ARGB_8888);
        Canvas pieceCanvas = new Canvas(piece);
        pieceCanvas.clipPath(piecePath);
        pieceCanvas.drawBitmap(full, -captchaX, -captchaY, null);
        full.recycle();
        return piece;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pieceSize == 0) {
            return;
        }
        canvas.save();
        canvas.translate(captchaX, captchaY);
        canvas.drawPath(piecePath, holePaint);
        canvas.restore();
        if (pieceBitmap == null) {
            pieceBitmap = cutPiece();
        }
        canvas.save();
        canvas.translate(swipeValue, captchaY);
        if (pieceBitmap != null) {
            canvas.drawBitmap(pieceBitmap, 0, 0, null);
        }
        canvas.drawPath(piecePath, outlinePaint);
        canvas.restore();
    }
}
