// Stand-in for the Google Analytics tracker, whose implementation is not served. The app only
// holds one; it calls nothing on it, so it has no members and sends nothing.
package com.google.android.gms.analytics;

public class h
{
	h()
	{
	}
}
