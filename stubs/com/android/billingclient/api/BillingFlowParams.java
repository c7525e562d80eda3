// Stand-in for the Play Billing 1.x purchase flow parameters, which are not served: the product id
// and type that UpgradeToProFragment sets.
package com.android.billingclient.api;

public final class BillingFlowParams
{
	private String sku;
	private String type;

	public static Builder newBuilder()
	{
		return new Builder();
	}

	public static final class Builder
	{
		private final BillingFlowParams params = new BillingFlowParams();

		public Builder setSku(String sku)
		{
			params.sku = sku;
			return this;
		}

		public Builder setType(String type)
		{
			params.type = type;
			return this;
		}

		public BillingFlowParams build()
		{
			return params;
		}
	}
}
