/*
 * Optional parameters of startPay: the developer's extra string, which comes back with the result.
 */
package com.telnono.noxpayplus.iaplib.sdk;

public class PayParams {
    private String developerExtra;

    private PayParams(Builder builder) {
        this.developerExtra = builder.developerExtra;
    }

    public String getDeveloperExtra() {
        return developerExtra;
    }

    public static class Builder {
        private String developerExtra = "";

        public Builder setDeveloperExtra(String developerExtra) {
            this.developerExtra = developerExtra;
            return this;
        }

        public PayParams build() {
            return new PayParams(this);
        }
    }
}
