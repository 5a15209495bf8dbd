/*
 * Stand-in for Google Cast's com.google.android.gms.cast.framework.CastOptions
 * (play-services-cast-framework).
 */
package com.google.android.gms.cast.framework;

/**
 * Cast options of the app: the receiver application its sessions launch.
 */
public class CastOptions {

    private final String receiverApplicationId;

    private CastOptions(String receiverApplicationId) {
        this.receiverApplicationId = receiverApplicationId;
    }

    public String getReceiverApplicationId() {
        return receiverApplicationId;
    }

    public static final class Builder {

        private String receiverApplicationId;

        public Builder setReceiverApplicationId(String receiverApplicationId) {
            this.receiverApplicationId = receiverApplicationId;
            return this;
        }

        public CastOptions build() {
            return new CastOptions(receiverApplicationId);
        }
    }
}
