// Stand-in for the Play Billing 1.x purchase record, which is not served. Nothing in the app reads
// it; the billing stand-in never makes one (a test may, to deliver a purchase itself).
package com.android.billingclient.api;

public class Purchase
{
}
