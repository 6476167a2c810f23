/*
 * Three bitmap format choices; DEFAULT_FORMAT points at PREFER_RGB_565 rather than either ARGB
 * option.
 */
package media.image;

/**
 * Possible formats for internal bitmaps.
 */
public enum BitmapFormat {
    @Deprecated
    ALWAYS_ARGB_8888,

    PREFER_ARGB_8888,

    PREFER_RGB_565;

    /**
     * The default format.
     */
    public static final BitmapFormat DEFAULT_FORMAT = BitmapFormat.PREFER_RGB_565;
}
