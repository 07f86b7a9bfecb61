/*
 * Optional settings for GameProxy.onCreate, which copies both into Session: the payment provider,
 * PROVIDER_DEFAULT unless set, and whether Google Play is shown, true unless set.
 */
package com.fenranix.lib.provision;

public class OnCreateExtra {
	private PaymentProvider paymentChannel = PaymentProvider.PROVIDER_DEFAULT;
	private boolean showGooglePlay = true;

	public PaymentProvider getPaymentChannel() {
		return paymentChannel;
	}

	public boolean isShowGooglePlay() {
		return showGooglePlay;
	}

	public void setPaymentChannel(PaymentProvider mChannel) {
		this.paymentChannel = mChannel;
	}

	public void setIsShowGooglePlay(boolean show) {
		this.showGooglePlay = show;
	}

	/**
	 * Both channel getters return fixed constants and ignore the stored setting.
	 */
	public PaymentProvider getChannelFetnet() {
		return PaymentProvider.PROVIDER_FETNET;
	}

	public PaymentProvider getChannelDefault() {
		return PaymentProvider.PROVIDER_DEFAULT;
	}

	public enum PaymentProvider {
		PROVIDER_DEFAULT,
		PROVIDER_FETNET;
	}
}
