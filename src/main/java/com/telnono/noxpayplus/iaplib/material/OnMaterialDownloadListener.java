/*
 * Hears of each product image MaterialManager downloads, or fails to download.
 */
package com.telnono.noxpayplus.iaplib.material;

import com.telnono.noxpayplus.iaplib.material.entity.MaterialBean;
import com.telnono.noxpayplus.iaplib.sdk.SDKError;

public interface OnMaterialDownloadListener {
    void onDownloadSuccess(MaterialBean material);

    void onDownloadFailed(SDKError error);
}
