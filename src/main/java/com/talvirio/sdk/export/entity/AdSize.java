/*
 * Describes a banner size either as an explicit width and height or as one of the fixed size
 * codes. getAdSize turns the codes BANNER, LARGE_BANNER and MEDIUM_RECTANGLE_BANNER into a width
 * and height, and isEmpty reports whether either dimension is zero.
 */
package com.talvirio.sdk.export.entity;

public class AdSize {

    /**
     * Default BANNER Size (320 x 50)
     */
    public static final int BANNER = 1;

    /**
     * Large BANNER Size (320 x 100)
     */
    public static final int LARGE_BANNER = 2;

    /**
     * Medium BANNER Size (300 x 250)
     */
    public static final int MEDIUM_RECTANGLE_BANNER = 3;

    /**
     * Smart Banner
     */
    public static final int SMART_BANNER = 4;
    public static final int NO_BANNER_SIZE = -1;
    private Integer width = 0;
    private Integer height = 0;
    private int fixedSize;

    /**
     * Constructor
     */
    public AdSize() {
        width = height = 0;

        fixedSize = NO_BANNER_SIZE;
    }


    /**
     * Constructor
     */
    public AdSize(Integer width0, Integer height0) {
        width = height = 0;

        fixedSize = NO_BANNER_SIZE;

        width = width0;
        height = height0;
    }

    /**
     * Any other code, including SMART_BANNER and NO_BANNER_SIZE, returns null. The returned object
     * keeps fixedSize at NO_BANNER_SIZE because setFixedSize is never called. Example:
     * getAdSize(2) gives width 320 and height 100.
     */
    public static AdSize getAdSize(int size) {
        if (size == AdSize.BANNER) {
            return new AdSize(320, 50);
        }

        if (size == AdSize.LARGE_BANNER) {
            return new AdSize(320, 100);
        }

        if (size == AdSize.MEDIUM_RECTANGLE_BANNER) {
            return new AdSize(300, 250);
        }

        return null;
    }

    /**
     * Return the fixed size (width and height)
     *
     * @return fixed size {@link #BANNER}
     * or {@link #LARGE_BANNER}
     * or {@link #MEDIUM_RECTANGLE_BANNER}
     * or {@link #SMART_BANNER}
     */
    public int getFixedSize() {
        return fixedSize;
    }

    /**
     * Set the fixed size (width and height)
     *
     * @param size {@link #BANNER}
     *             or {@link #LARGE_BANNER}
     *             or {@link #MEDIUM_RECTANGLE_BANNER}
     *             or {@link #SMART_BANNER}
     */
    public void setFixedSize(int size) {
        fixedSize = size;
    }

    /**
     * Return Height in DP
     *
     * @return ad view height
     */
    public Integer getHeight() {
        return height;
    }

    /**
     * Set height
     */
    public void setHeight(Integer height0) {
        height = height0;
    }

    /**
     * Return Width in DP
     *
     * @return ad view width
     */
    public Integer getWidth() {
        return width;
    }

    /**
     * Set width
     */
    public void setWidth(Integer width0) {
        width = width0;
    }

    /**
     * The comparisons unbox the Integer fields, so a null width or height passed to the
     * constructor or a setter makes this throw NullPointerException. AdSize(320, 0) is empty,
     * while AdSize(320, 50) is not.
     */
    public boolean isEmpty() {
        return (width == 0 || height == 0);
    }
}
