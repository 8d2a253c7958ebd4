/*
 * A product image of the configuration (a product's icon or load image): its URL, and once
 * MaterialManager has downloaded it, the file in app storage.
 */
package com.telnono.noxpayplus.iaplib.material.entity;

public class MaterialBean {
    /**
     * Material types for getCachedMaterial: the product's icon and its load image.
     */
    public static final int TYPE_ICON = 1;
    public static final int TYPE_LOAD = 2;

    private String url;
    private transient String localPath;

    public String getUrl() {
        return url;
    }

    /**
     * The downloaded file's absolute path, or null before the download.
     */
    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    @Override
    public String toString() {
        return "MaterialBean{url='" + url + "', localPath='" + localPath + "'}";
    }
}
