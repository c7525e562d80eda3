// Stand-in for the Play Billing 1.x client, which is not served: the client type and its builder as
// MainActivity and UpgradeToProFragment call them. BillingClientImpl answers billing unavailable.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

public abstract class BillingClient
{
	public abstract void startConnection(BillingClientStateListener listener);

	public abstract void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener);

	public abstract int launchBillingFlow(Activity activity, BillingFlowParams params);

	public static final class Builder
	{
		public Context a;
		public PurchasesUpdatedListener b;

		public Builder(Context context, byte unused)
		{
			this.a = context;
		}
	}
}
