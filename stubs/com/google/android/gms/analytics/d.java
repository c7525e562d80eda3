// Stand-in for the Google Analytics instance, whose implementation is not served: it keeps the
// context it is given and hands out trackers. It sends nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class d
{
	private final Context context;

	private d(Context context)
	{
		this.context = context;
	}

	public static d a(Context context)
	{
		return new d(context);
	}

	public h c()
	{
		return new h();
	}
}
