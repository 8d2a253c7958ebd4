/*
 * One placement of the configuration: its key, show type, the product it sells, and whether it
 * sells for a limited time (countDownEnable, for countDownTime seconds from the SDK's init).
 */
package com.telnono.noxpayplus.iaplib.config.entity;

public class PlacementEntity {
    private String placementKey;
    private int placementShowType;
    private boolean countDownEnable;
    /**
     * Length of the limited-time sale in seconds, counted from startAllTimeLimitCountDown.
     */
    private long countDownTime;
    private ProductBean commodity;
    /**
     * Set by the app's startPay, never read from the server.
     */
    private transient String localDeveloperExtra;

    public String getPlacementKey() {
        return placementKey;
    }

    public int getPlacementShowType() {
        return placementShowType;
    }

    public boolean isCountDownEnable() {
        return countDownEnable;
    }

    public long getCountDownTime() {
        return countDownTime;
    }

    public ProductBean getCommodity() {
        return commodity;
    }

    public String getLocalDeveloperExtra() {
        return localDeveloperExtra;
    }

    public void setLocalDeveloperExtra(String localDeveloperExtra) {
        this.localDeveloperExtra = localDeveloperExtra;
    }

    @Override
    public String toString() {
        return "PlacementEntity{placementKey='" + placementKey + "', placementShowType=" + placementShowType
                + ", countDownEnable=" + countDownEnable + ", countDownTime=" + countDownTime
                + ", commodity=" + commodity + "}";
    }
}
