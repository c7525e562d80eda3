// Stand-in for the Play Billing 1.x connection listener, which is not served.
package com.android.billingclient.api;

public interface BillingClientStateListener
{
	void onBillingSetupFinished(int responseCode);

	void onBillingServiceDisconnected();
}
