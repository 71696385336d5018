/*
 * Holds the game's options for onCreate, with defaults used when the game sets nothing: the
 * default payment provider and a visible Google Play option. Because it is a plain bean of an enum
 * and a boolean, it round-trips through Gson JSON.
 */
package com.fenranix.lib.provision;

/**
 * Options the game passes to GameProxy.onCreate. LandingAct keeps it as Gson JSON.
 */
public class OnCreateExtra {

    public enum PaymentProvider {
        PROVIDER_DEFAULT,
        PROVIDER_FETNET
    }

    /**
     * These defaults apply to a newly built instance and to one built by Gson from JSON that lacks
     * these fields.
     */
    private PaymentProvider paymentChannel = PaymentProvider.PROVIDER_DEFAULT;
    private boolean showGooglePlay = true;

    public PaymentProvider getPaymentChannel() {
        return paymentChannel;
    }

    public void setPaymentChannel(PaymentProvider paymentChannel) {
        this.paymentChannel = paymentChannel;
    }

    public boolean isShowGooglePlay() {
        return showGooglePlay;
    }

    public void setShowGooglePlay(boolean showGooglePlay) {
        this.showGooglePlay = showGooglePlay;
    }
}
