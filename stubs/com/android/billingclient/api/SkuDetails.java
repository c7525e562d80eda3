// Stand-in for the Play Billing 1.x product details, which are not served. Nothing in the app reads
// them; the billing stand-in never makes any.
package com.android.billingclient.api;

public class SkuDetails
{
}
