// Stand-in for the Facebook Audience Network SDK (not served by any registry): only the members the adapter calls.
package com.facebook.ads;

// What loadAd is given: the listener to answer (the stand-in ignores the bid). With no placement
// id the load fails, otherwise it succeeds at once.
public class LoadAdConfig<L extends AdListener> {

    final L listener;

    private LoadAdConfig(L listener) {
        this.listener = listener;
    }

    void load(Ad ad, String placementId) {
        if (placementId == null || placementId.isEmpty()) {
            listener.onError(ad, new AdError(1, "No placement id"));
        } else {
            listener.onAdLoaded(ad);
        }
    }

    public static class Builder<L extends AdListener> {

        private L listener;

        public Builder<L> withAdListener(L listener) {
            this.listener = listener;
            return this;
        }

        public Builder<L> withBid(String bid) {
            return this;
        }

        public LoadAdConfig<L> build() {
            return new LoadAdConfig<>(listener);
        }
    }
}
