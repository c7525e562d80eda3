// Stand-in for Fabric Crashlytics, which is not served: setString writes the key and value to the
// log instead of attaching them to a crash report.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics
{
	public static void setString(String key, String value)
	{
		Log.i("Crashlytics", key + " = " + value);
	}
}
