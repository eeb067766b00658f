package com.meltelio.android.common.utils;

/**
 * An image resource and the header text shown with it, such as one page of an onboarding pager.
 */
public class ImageWithHeader {
    public final int imageResource;
    public final String header;

    public ImageWithHeader(int imageResource, String header) {
        this.imageResource = imageResource;
        this.header = header;
    }
}
