/*
 * Rating dialog whose rating bar accepts one rating, after which the second button is relabelled
 * Continue and its tag records which path it now leads to. onClick reads that tag and writes the
 * preference flags and times that RatingPrompt checks: not interested and both Continue paths stop
 * future prompts, while may be later restarts the waiting period. A rating above 3 opens the app's
 * store page, and 3 or below opens FeedbackFragment through the owning activity, which must be a
 * MainActivity.
 */
package com.galridor.rating;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.galridor.audiorecorder.MainActivity;
import com.galridor.audiorecorder.R;
import com.galridor.fragments.FeedbackFragment;
import com.galridor.util.Logger;

public final class RatingDialog extends Dialog implements
        android.view.View.OnClickListener {

    /**
     * Kept for the feedback path, which casts it to MainActivity to show the fragment.
     */
    public Activity activity;
    TextView paragraphView;   // 文本视图
    TextView titleView;  // 标题视图
    Button notInterestedButton;
    Button mayBeLaterButton;
    RatingBar ratingBar;

    public RatingDialog(final Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_rating);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        notInterestedButton = findViewById(R.id.btn_not_interested);
        mayBeLaterButton = findViewById(R.id.btn_may_be_later);
        paragraphView = findViewById(R.id.paragraph_textview);
        titleView = findViewById(R.id.dialog_title);
        ratingBar = findViewById(R.id.rating_bar);

        // The tag is the button's only state: it starts as may be later, the rating listener swaps
        // it, and onClick branches on it.
        mayBeLaterButton.setTag("TAG_MAY_BE_LATER");   //默认 稍后

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(final RatingBar ratingBar, final float rating, final boolean fromUser) {
                // Makes the bar display-only after the first change, so later taps cannot move the
                // rating or re-choose the path.
                ratingBar.setIsIndicator(true);

                Logger.debug("Rating Changed", "value:  " + rating);

                // Example: 4 or 5 stars leads to the store, while exactly 3 or fewer leads to
                // internal feedback.
                if(rating > 3){
                    titleView.setText("We are glad you like it.");
                    paragraphView.setText("Please share this rating of our App on Google Play by tapping Continue");
                    mayBeLaterButton.setText("Continue");

                    mayBeLaterButton.setTag("TAG_CONTINUE_GOOGLE_PLAY");
                }else{
                    titleView.setText("Thank You for your feedback");
                    paragraphView.setText("Please send this feedback to our Developers by tapping Continue");
                    mayBeLaterButton.setText("Continue");

                    mayBeLaterButton.setTag("TAG_CONTINUE_INTERNAL_FEEDBACK");
                }
            }
        });

        notInterestedButton.setOnClickListener(this);
        mayBeLaterButton.setOnClickListener(this);
    }

    @Override
    public final void onClick(final View view) {

        switch (view.getId()) {
            case R.id.btn_not_interested:

                // Once this flag is set, RatingPrompt returns false from then on.
                PreferenceManager.getDefaultSharedPreferences(this.getContext()).edit()
                        .putBoolean("NOT_INTERESTED_PREF_KEY",true)
                        .apply();
                dismiss();
                break;
            case R.id.btn_may_be_later:
                // The tag is always one of the three strings set in this class, so the cast and
                // the equals calls never see null.
                String tag = (String) mayBeLaterButton.getTag();

                if(tag.equals("TAG_MAY_BE_LATER")){
                    //May Be Later was clicked

                    long currentDateInMillis = System.currentTimeMillis();
                    // Stores the current time as the new start of the five-day wait that
                    // RatingPrompt measures.
                    PreferenceManager.getDefaultSharedPreferences(this.getContext()).edit()
                            .putLong("MAY_BE_LATER_DATE_PREF_KEY",currentDateInMillis)
                            .apply();

                    // Resetting the count means five more recordings are also needed before the
                    // next prompt.
                    PreferenceManager.getDefaultSharedPreferences(this.getContext()).edit()
                            .putInt("INCREMENT_RECORDING_COUNT_PREF_KEY",0)
                            .apply();


                    dismiss();
                    }
                else if(tag.equals("TAG_CONTINUE_GOOGLE_PLAY")){
                    //Continue to Google Play was tapped

                    PreferenceManager.getDefaultSharedPreferences(this.getContext()).edit()
                            .putBoolean("RATING_DONE_KEY",true)
                            .apply();

                    Context context = getContext();
                    String packageName = context.getPackageName();
                    // The market URI needs a store app to handle it; when none does, the same
                    // listing is opened as a web page.
                    try {
                        //Try Google play
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                    } catch (ActivityNotFoundException anfe) {
                            //Market (Google play) app seems not installed, let's try to open a webbrowser
                          context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                    }

                    dismiss();
                }
                else if(tag.equals("TAG_CONTINUE_INTERNAL_FEEDBACK")){
                    //Continue to Internal Feedback prompt was clicked

                    PreferenceManager.getDefaultSharedPreferences(this.getContext()).edit()
                            .putBoolean("FEEDBACK_DONE_KEY",true)
                            .apply();
                    ((MainActivity)activity).showFragment(new FeedbackFragment(),
                            "com.galridor.fragments.FragmentFeedback");
                    dismiss();
                }
                break;

        }
    }
}
