// Stand-in for the Play Billing 1.x client, which is not served. It never connects and answers
// billing unavailable (3) to every call: the user stays unpaid. Only a test's own call to
// onPurchasesUpdated can deliver a purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

public final class BillingClientImpl extends BillingClient
{
	private static final int BILLING_UNAVAILABLE = 3;

	private final PurchasesUpdatedListener listener;

	public BillingClientImpl(Context context, PurchasesUpdatedListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void startConnection(BillingClientStateListener stateListener)
	{
		stateListener.onBillingSetupFinished(BILLING_UNAVAILABLE);
	}

	@Override
	public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener)
	{
		responseListener.onSkuDetailsResponse(BILLING_UNAVAILABLE, null);
	}

	@Override
	public int launchBillingFlow(Activity activity, BillingFlowParams params)
	{
		listener.onPurchasesUpdated(BILLING_UNAVAILABLE, null);
		return BILLING_UNAVAILABLE;
	}
}
