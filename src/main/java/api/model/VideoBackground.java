package api.model;

import android.graphics.Bitmap;

/**
 * Video background effect entity
 */
public class VideoBackground {
    /**
     * Background type
     */
    public enum BackgroundType{
        /**
         * The order of these constants fixes their ordinal values. Anything that stores or
         * compares ordinals depends on it.
         */
        NO,
        BLUR,
        IMAGE
    }

    /**
     * Background image url
     */
    private String imageUrl;
    /**
     * Background image type
     */
    private BackgroundType backgroundType;
    /**
     * Background image bitmap
     */
    private Bitmap backgroundBitmap;
    /**
     * Whether selected
     */
    private boolean selected;

    /**
     * No argument is checked, so any field may be null. The bitmap reference is kept as given, not
     * copied.
     */
    public VideoBackground(String imageUrl,
                           BackgroundType backgroundType,
                           Bitmap backgroundBitmap,
                           boolean selected) {
        this.imageUrl = imageUrl;
        this.backgroundType = backgroundType;
        this.backgroundBitmap = backgroundBitmap;
        this.selected = selected;
    }

    /**
     * Get image url of background
     * @return image url
     */
    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Set image url of background
     * @param imageUrl image url
     */
    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * get background image type
     * @return BackgroundType
     */
    public BackgroundType getBackgroundType() {
        return backgroundType;
    }

    /**
     * Set image type of background
     * @param backgroundType BackgroundType
     */
    public void setBackgroundType(BackgroundType backgroundType) {
        this.backgroundType = backgroundType;
    }

    /**
     * Get background image bitmap
     * @return Bitmap
     */
    public Bitmap getBackgroundBitmap() {
        return backgroundBitmap;
    }

    /**
     * Set background image bitmap
     * @param backgroundBitmap Bitmap
     */
    public void setBackgroundBitmap(Bitmap backgroundBitmap) {
        // Replaces only the reference. The previous bitmap is not recycled here.
        this.backgroundBitmap = backgroundBitmap;
    }

    /**
     * Whether selected
     * @return true/false
     */
    public boolean isSelected() {
        return selected;
    }

    /**
     * Set whether selected
     * @param selected true/false
     */
    public void setSelected(boolean selected) {
        // Only this instance changes. Other backgrounds keep their own flag, so any
        // single-selection rule is up to the caller.
        this.selected = selected;
    }
}
