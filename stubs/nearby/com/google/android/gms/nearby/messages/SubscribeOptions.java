// Stand-in for Google Play services Nearby (not served by any registry): options of a subscription.
package com.google.android.gms.nearby.messages;

public class SubscribeOptions {
    final Strategy strategy;
    final MessageFilter filter;
    /**
     * Never invoked here; Play services calls onExpired when a subscription expires.
     */
    final SubscribeCallback callback;

    private SubscribeOptions(Strategy strategy, MessageFilter filter, SubscribeCallback callback) {
        this.strategy = strategy;
        this.filter = filter;
        this.callback = callback;
    }

    public static class Builder {
        private Strategy strategy = Strategy.BLE_ONLY;
        private MessageFilter filter;
        private SubscribeCallback callback;

        public Builder setStrategy(Strategy strategy) {
            this.strategy = strategy;
            return this;
        }

        /** Without a filter a subscription receives no iBeacons. */
        public Builder setFilter(MessageFilter filter) {
            this.filter = filter;
            return this;
        }

        public Builder setCallback(SubscribeCallback callback) {
            this.callback = callback;
            return this;
        }

        public SubscribeOptions build() {
            return new SubscribeOptions(strategy, filter, callback);
        }
    }
}
