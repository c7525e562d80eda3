/*
 * Decides from shared preferences and the install time whether the rating dialog should appear;
 * RatingDialog writes the flags, the later time and the count that it reads.
 */
package com.galridor.rating;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.preference.PreferenceManager;

/**
 * check if major conditions are met.
 *
 * to show Rating Dialog
 */

public final class RatingPrompt {

    /**
     * Returns false once any of the three done flags is set; otherwise it returns true only when
     * at least 5 recordings are counted and more than five days have passed since the later of
     * install and the last may-be-later tap.
     */
    public static boolean shouldShowRatingPrompt(final Context context){
        boolean notInterestedFlag = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("NOT_INTERESTED_PREF_KEY",false);  //两个流程 不感兴趣，稍后
        if(notInterestedFlag){
            return false;
        }

        boolean ratingDoneFlag = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("RATING_DONE_KEY",false);
        if(ratingDoneFlag){
            return false;
        }

        boolean feedBackDoneFlag = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("FEEDBACK_DONE_KEY",false);
        if(feedBackDoneFlag){
            return false;
        }

        long appInstallTime = getAppInstallTime(context);    //安装时间

        long currentTimeMills = System.currentTimeMillis();    //当前时间

        long mayBeLaterTimeMills = PreferenceManager.getDefaultSharedPreferences(context).getLong("MAY_BE_LATER_DATE_PREF_KEY", 0);   //稍后时间

        int recordingCount = PreferenceManager.getDefaultSharedPreferences(context).getInt("INCREMENT_RECORDING_COUNT_PREF_KEY", 0);   //已经录制的次数
        // Example: installed on day 0 and may be later tapped on day 2, so the wait is measured
        // from day 2 and the prompt can first return true after day 7.
        if(mayBeLaterTimeMills > appInstallTime){   //安装之后点击稍后的时间 比安装的时间大
            long difference = currentTimeMills - mayBeLaterTimeMills;
            // 5 days
            if(difference > 432000000 && recordingCount >= 5){
                return true;
            }
        } else{
            long difference = currentTimeMills - appInstallTime;        //安装到现在的时间
            // 5 days
            if(difference > 432000000 && recordingCount >= 5){
                return true;
            }
        }
        return false;
    }

    /**
     * Returns 0 if the package lookup fails, so any stored later time counts as after install.
     */
    private static long getAppInstallTime(final Context context){
        long installTime = 0;
        try {
            installTime = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return installTime;
    }

}
