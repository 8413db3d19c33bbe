/*
 * Builder collects text colour, typeface, bold flag, intrinsic size and font size, and
 * buildRoundRect passes the builder to the private constructor, which copies those values into
 * final fields and a centred text paint. The shape drawable's own paint carries the gradient,
 * which is rebuilt from the new bounds each time they change. draw paints the rounded shape first
 * and the label over it, choosing the text size at draw time so an unset font size scales with the
 * current bounds.
 */
package com.alvoria.phone.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

import java.util.Arrays;

/**
 * A rounded rectangle filled with a top-left to bottom-right gradient and a centred text, as a
 * stand-in avatar: TextDrawable.builder().beginConfig()...endConfig().buildRoundRect(text, from,
 * to, radius). Width and height of 0 or less follow the bounds the drawable is given.
 */
public class TextDrawable extends ShapeDrawable {
    /**
     * Separate from the shape's own paint returned by getPaint, which holds the gradient shader;
     * this one only draws the label.
     */
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String text;
    private final int startColor;
    private final int endColor;
    private final int width;
    private final int height;
    private final int fontSize;

    private TextDrawable(Builder builder, String text, int startColor, int endColor, int radius) {
        super(new RoundRectShape(radii(radius), null, null));
        // A null label becomes empty so drawText in draw always gets a string.
        this.text = text != null ? text : "";
        this.startColor = startColor;
        this.endColor = endColor;
        this.width = builder.width;
        this.height = builder.height;
        this.fontSize = builder.fontSize;
        textPaint.setColor(builder.textColor);
        // Bold is applied twice: through a bold typeface made from the chosen font and through
        // fake bold on the next line.
        textPaint.setTypeface(builder.bold ? Typeface.create(builder.font, Typeface.BOLD) : builder.font);
        textPaint.setFakeBoldText(builder.bold);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * RoundRectShape takes eight values, an x and a y radius for each of the four corners, so
     * filling all of them with one value gives equal circular corners, e.g. radius 12 puts 12 on
     * every corner.
     */
    private static float[] radii(int radius) {
        float[] radii = new float[8];
        Arrays.fill(radii, radius);
        return radii;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // The gradient's coordinates are absolute, so it must follow the bounds; CLAMP repeats the
        // end colours outside the line from the top-left to the bottom-right corner.
        getPaint().setShader(new LinearGradient(bounds.left, bounds.top, bounds.right, bounds.bottom,
                startColor, endColor, Shader.TileMode.CLAMP));
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect r = getBounds();
        // An unset font size (0 or less) becomes half the smaller side, e.g. bounds 144 x 100 give
        // 50 px text.
        textPaint.setTextSize(fontSize > 0 ? fontSize : Math.min(r.width(), r.height()) / 2f);
        // ascent is negative and descent positive, so subtracting their average centres the glyphs
        // vertically; with ascent -40 and descent 10 the baseline sits 15 px below the centre.
        float y = r.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(text, r.exactCenterX(), y, textPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        // -1 when no width was set, which a Drawable reports as having no intrinsic size, leaving
        // the host to size it from its bounds.
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    public static class Builder {
        private int width = -1;
        private int height = -1;
        private int textColor = Color.WHITE;
        private Typeface font = Typeface.DEFAULT;
        private int fontSize = -1;
        private boolean bold;

        public Builder beginConfig() {
            return this;
        }

        public Builder endConfig() {
            return this;
        }

        public Builder width(int width) {
            // Any non-positive width is stored as -1, the same value as leaving it unset.
            this.width = width > 0 ? width : -1;
            return this;
        }

        public Builder height(int height) {
            this.height = height > 0 ? height : -1;
            return this;
        }

        public Builder textColor(int color) {
            this.textColor = color;
            return this;
        }

        public Builder useFont(Typeface font) {
            this.font = font;
            return this;
        }

        public Builder fontSize(int size) {
            // Not normalised: 0 or a negative size both mean automatic sizing in draw.
            this.fontSize = size;
            return this;
        }

        public Builder bold() {
            this.bold = true;
            return this;
        }

        /**
         * The drawable copies the builder's values when constructed, so changing the builder
         * afterwards does not alter drawables already built.
         */
        public TextDrawable buildRoundRect(String text, int startColor, int endColor, int radius) {
            return new TextDrawable(this, text, startColor, endColor, radius);
        }
    }
}
