// Stand-in for the Play Billing 1.x product query parameters, which are not served: the type (a)
// and product ids (b) under the field names MainActivity sets.
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams
{
	public String a;
	public List<String> b;

	public static final class Builder
	{
		public String a;
		public List<String> b;

		public Builder(byte unused)
		{
		}
	}
}
