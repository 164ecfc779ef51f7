/*
 * A timed activity that shows a section-opening card with a background image and a title.
 * parseIntent reads BACKGROUND, TITLE_RES_NAME and TIMEOUT, builds the image path under the
 * regional folder of external storage or of assets, and loads the bitmap. If the bitmap loads, it
 * fills the shared notice views on their own thread, shows the splash card and runs a fade in
 * followed by a fade out, each over half the timeout. The timer starts in every case.
 */
package com.motorola.demomode;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

public class DemoModeSectionOpening extends DemoModeTransientActivity {
    String mTimerName = "SectionOpening";
    String mBgImageName;
    String mTitleResName;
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
        return R.layout.notice;
    }

    @Override
    public void parseIntent(Intent intent) {
        mNoticeContainer = DemoApplication.getIndicatorView().getNoticeContainer();
        mNoticeView = DemoApplication.getIndicatorView().getNoticeView();
        mNoticeIcon = DemoApplication.getIndicatorView().getNoticeIcon();
        mNoticeText = DemoApplication.getIndicatorView().getNoticeText();

        mBgImageName = intent.getStringExtra("BACKGROUND");
        mTitleResName = intent.getStringExtra("TITLE_RES_NAME");
        mExpiration = intent.getLongExtra("TIMEOUT", 5000);
        // Missing extras or views skip the card entirely, but setTimer below still runs.
        if (mBgImageName != null && mTitleResName != null
                && mNoticeContainer != null && mNoticeView != null
                && mNoticeIcon != null && mNoticeText != null) {
            String prefix;
            StringBuilder sb = new StringBuilder();
            if (DemoModeSettings.isScriptInExternalStorageAvailable()) {
                prefix = DemoModeSettings.getExternalStorageDirectory();
                sb.append(prefix);
                sb.append(File.separator);
                sb.append("MotoDemo");
                sb.append(File.separator);
                sb.append("regional");
                sb.append(File.separator);
                sb.append(mBgImageName);
            } else {
                prefix = "asset:";
                sb.append(prefix);
                sb.append("regional");
                sb.append(File.separator);
                sb.append(mBgImageName);
            }

            prefix = sb.toString();
            final Bitmap image = getBitmap(DemoApplication.getApplication(), prefix);

            // A bitmap that fails to load also skips the card.
            if (image != null) {

                mNoticeContainer.post(new Runnable() {
                    public void run() {
                        mNoticeContainer.setVisibility(View.VISIBLE);
                        // The notice view stays hidden until its fade-in starts.
                        mNoticeView.setVisibility(View.INVISIBLE);
                        mNoticeIcon.setVisibility(View.VISIBLE);
                        mNoticeText.setVisibility(View.VISIBLE);
                        ((ImageView) mNoticeIcon).setImageBitmap(image);

                        Resources r = getResources();
                        int id = r.getIdentifier(mTitleResName, "string", getPackageName());
                        // An id of 0 means no string resource has that name, so the raw name is
                        // shown; otherwise the resource is rendered as HTML.
                        if (id == 0) {
                            ((TextView) mNoticeText).setText(mTitleResName);
                        } else {
                            ((TextView) mNoticeText).setText(Html.fromHtml(getString(id)));
                        }

                        // The content was just changed, so the container is redrawn and laid out
                        // again.
                        mNoticeContainer.invalidate();
                        mNoticeContainer.requestLayout();

                        DemoApplication.getIndicatorView().setDemoSplashCardVisibility(true);
                        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                        // Example: TIMEOUT 6000 gives a 3000 ms fade-in, then a 3000 ms fade-out,
                        // together the full timeout.
                        startFadeInAnimation(anim, mNoticeView, mNoticeContainer, mExpiration / 2);
                    }
                });
            }
        }

        setTimer();
    }

    void startFadeInAnimation(Animation anim, final View view, final View container, final long interval) {
        anim.setDuration(interval);
        anim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            // The fade-out of the whole container starts only after the fade-in ends, with the
            // same duration.
            public void onAnimationEnd(Animation animation) {
                AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
                startFadeOutAnimation(anim, container, interval);
            }
        });
        view.startAnimation(anim);
    }

    void startFadeOutAnimation(Animation anim, final View view, final long interval) {
        anim.setDuration(interval);
        anim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                // The container stays invisible after the fade-out, until the next card makes it
                // visible.
                view.setVisibility(View.INVISIBLE);
            }
        });
        view.startAnimation(anim);
    }

}
