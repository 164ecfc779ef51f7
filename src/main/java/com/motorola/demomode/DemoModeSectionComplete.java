/*
 * A timed activity that shows the section-complete notice. parseIntent takes the shared notice
 * views from the indicator view and reads the TIMEOUT extra, 5000 ms if absent. It hides the
 * views, fades the container in over that whole time, and starts the timer whether or not the
 * views exist; the timer name, expiration and layout come from the overrides.
 */
package com.motorola.demomode;

import android.content.Intent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class DemoModeSectionComplete extends DemoModeTransientActivity {
    String mTimerName = "SectionComplete";
    long mExpiration = 5000;
    private View mNoticeContainer;
    private View mNoticeView;
    private View mNoticeIcon;
    private View mNoticeText;

    @Override
    public String getTimerName() {
        return mTimerName;
    }

    @Override
    public long getExpirationTime() {
        return mExpiration;
    }

    @Override
    public int getLayout() {
        return R.layout.notice2;
    }

    @Override
    public void parseIntent(Intent intent) {
        mNoticeContainer = DemoApplication.getIndicatorView().getNoticeContainer();
        mNoticeView = DemoApplication.getIndicatorView().getNoticeView();
        mNoticeIcon = DemoApplication.getIndicatorView().getNoticeIcon();
        mNoticeText = DemoApplication.getIndicatorView().getNoticeText();

        // Read before the post, so the runnable uses this intent's timeout.
        mExpiration = intent.getLongExtra("TIMEOUT", 5000);
        if (mNoticeContainer != null && mNoticeView != null && mNoticeIcon != null
                && mNoticeText != null) {

            mNoticeContainer.post(new Runnable() {
                public void run() {
                    // All four views go invisible first; only the container is made visible again
                    // when the fade starts.
                    mNoticeContainer.setVisibility(View.INVISIBLE);
                    mNoticeView.setVisibility(View.INVISIBLE);
                    mNoticeIcon.setVisibility(View.INVISIBLE);
                    mNoticeText.setVisibility(View.INVISIBLE);

                    AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                    startAnimation(anim, mNoticeContainer, mExpiration);
                }
            });
        }

        setTimer();
    }

    /**
     * The view turns visible when the animation starts, so it is not shown before the fade begins.
     */
    void startAnimation(Animation anim, final View view, final long interval) {
        anim.setDuration(interval);
        anim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
            }

        });
        view.startAnimation(anim);
    }
}
