/*
 * Loads an AdMob banner into the config's container and wraps it in the config's ad layout, styled
 * with the config's margins, paddings and background. refreshAD and forceRefreshAD both start
 * load; both check the shared loading flag so that only one request runs at a time. When a request
 * succeeds, its listener calls show. show replaces the container's contents and records shownAd
 * and shownTime, which refreshAD later measures against. When an interval is set, show also
 * schedules refreshTask on the UI thread, which calls refreshAD again.
 */
package deep.super_.guardian.ad;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import deep.super_.guardian.R;
import deep.super_.guardian.log.Logger;
import deep.super_.guardian.task.TaskScheduler;
import deep.super_.guardian.util.ScreenUtils;
import deep.super_.guardian.util.StringUtils;

/**
 * Loads an AdMob ad for one config and shows it in the config's AdMob container, inside the
 * config's ad layout. A shown ad is loaded again once the refresh interval has passed.
 */
public class AdManager {

    /** Where and how a page shows its ad. */
    public interface AdConfig {
        FrameLayout getAdmobContainerView();

        LinearLayout getFbContainerView();

        int getFbViewRes();

        int getAdmobViewRes(int listSize, boolean isSmallAd);

        /** 0 when the page takes no AdMob ad. */
        int getAdmobType();

        String getAdmobKey();

        String getFbKey();

        void onAdLoaded();

        boolean shouldLogClickTime();

        void onAdClicked(boolean isFacebook);

        boolean isBanner();

        int getAdViewMarginLeft();

        int getAdViewMarginRight();

        /** The paddings are px; -1 keeps the ad layout's own. */
        int getAdViewPaddingTop();

        int getAdViewPaddingBottom();

        int getAdViewPaddingRight();

        int getAdViewPaddingLeft();

        void onRefreshClicked();

        int getMediaViewPaddingLeft();

        int getMediaViewPaddingRight();

        int getMediaViewHeight();

        int getBgColor();

        Drawable getBgDrawable();

        ImageView getSmallIconView();

        void onAdShow();

        int getAdmobWidth();

        int getAdmobHeight();
    }

    /**
     * Read again on every load and show, so changes to the config's views or settings take effect
     * on the next ad.
     */
    private final AdConfig config;
    /**
     * Milliseconds. At the default of 0, show schedules nothing and refreshAD's age check never
     * holds back a load.
     */
    private long refreshInterval;
    private boolean refreshWhenClicked = true;
    /**
     * Set in load just before the request and cleared by either listener callback, so a failed
     * request does not block later loads.
     */
    private boolean loading;
    private long shownTime;
    /**
     * Set together with shownTime in show; forceRefreshAD(true) clears it, which lets the next
     * refreshAD load without waiting out the interval.
     */
    private AdView shownAd;

    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // A page whose container has left the window gets no new request; going through
            // refreshAD keeps the age check in force.
            FrameLayout container = config.getAdmobContainerView();
            if (container != null && container.isAttachedToWindow()) {
                refreshAD();
            }
        }
    };

    public AdManager(AdConfig config) {
        this.config = config;
    }

    public void setRefreshInterval(long ms) {
        refreshInterval = ms;
    }

    public void setRefreshWhenClicked(boolean refresh) {
        refreshWhenClicked = refresh;
    }

    /** Loads an ad unless one is loading or the shown one is younger than the refresh interval. */
    public void refreshAD() {
        // Example: with an interval of 60000 ms, an ad shown 20000 ms ago is kept; from 60000 ms
        // on, a new one loads.
        if (loading || (shownAd != null && System.currentTimeMillis() - shownTime < refreshInterval)) {
            return;
        }
        load();
    }

    /** Loads an ad now; with clearShown the shown ad is taken down first. */
    public void forceRefreshAD(boolean clearShown) {
        if (clearShown && shownAd != null) {
            // Clears the container right away; with shownAd null, performClick returns false until
            // a new ad is shown.
            config.getAdmobContainerView().removeAllViews();
            shownAd = null;
        }
        if (!loading) {
            load();
        }
    }

    /** Clicks the shown ad; false when there is none. */
    public boolean performClick() {
        if (shownAd == null) {
            return false;
        }
        shownAd.performClick();
        return true;
    }

    private void load() {
        final FrameLayout container = config.getAdmobContainerView();
        // Returns without setting loading, so a page with no container, type 0 or no key can call
        // this repeatedly with no effect.
        if (container == null || config.getAdmobType() == 0 || StringUtils.isEmpty(config.getAdmobKey())) {
            return;
        }
        loading = true;
        final AdView adView = new AdView(container.getContext());
        adView.setAdUnitId(config.getAdmobKey());
        // AdSize takes dp while the config gives px, so both sides go through px2Dp; the int cast
        // drops any fraction.
        adView.setAdSize(new AdSize((int) ScreenUtils.px2Dp(config.getAdmobWidth()),
                (int) ScreenUtils.px2Dp(config.getAdmobHeight())));
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                loading = false;
                show(container, adView);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                loading = false;
                // The failure only clears loading; any ad already shown stays in place.
                Logger.d("AdManager", "no ad: " + errorCode);
            }

            @Override
            public void onAdOpened() {
                // AdMob reports the open as a click; with refreshWhenClicked a replacement loads
                // in the background while the clicked ad stays shown.
                config.onAdClicked(false);
                if (refreshWhenClicked) {
                    forceRefreshAD(false);
                }
            }
        });
        adView.loadAd(new AdRequest.Builder().build());
    }

    private void show(FrameLayout container, AdView adView) {
        // Inflating with the container as parent but not attached gives the root the container's
        // layout params, which the MarginLayoutParams cast below needs; the root must be a
        // ViewGroup to take the AdView.
        View frame = LayoutInflater.from(container.getContext())
                .inflate(config.getAdmobViewRes(1, config.isBanner()), container, false);
        ((ViewGroup) frame).addView(adView);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) frame.getLayoutParams();
        lp.leftMargin = config.getAdViewMarginLeft();
        lp.rightMargin = config.getAdViewMarginRight();
        // pick keeps the layout's own padding for a negative setting: configured -1 with own 16
        // gives 16, and configured 0 gives 0.
        frame.setPadding(pick(config.getAdViewPaddingLeft(), frame.getPaddingLeft()),
                pick(config.getAdViewPaddingTop(), frame.getPaddingTop()),
                pick(config.getAdViewPaddingRight(), frame.getPaddingRight()),
                pick(config.getAdViewPaddingBottom(), frame.getPaddingBottom()));
        // A drawable takes precedence; the color applies only when the config returns no drawable.
        if (config.getBgDrawable() != null) {
            frame.setBackground(config.getBgDrawable());
        } else {
            frame.setBackgroundColor(config.getBgColor());
        }
        // The layout may have no refresh button; a tap only notifies the config and starts no load
        // here.
        View refresh = frame.findViewById(R.id.ad_refresh);
        if (refresh != null) {
            refresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    config.onRefreshClicked();
                }
            });
        }
        // Removing first leaves exactly one ad frame in the container.
        container.removeAllViews();
        container.addView(frame, lp);
        container.setVisibility(View.VISIBLE);
        shownAd = adView;
        shownTime = System.currentTimeMillis();
        config.onAdLoaded();
        config.onAdShow();
        if (refreshInterval > 0) {
            // Removing the pending task before scheduling means repeated shows leave at most one
            // refresh queued.
            TaskScheduler.removeScheduledTask(refreshTask);
            TaskScheduler.scheduleTaskOnUiThread(refreshInterval, refreshTask);
        }
    }

    /**
     * Negative means "not configured": pick(-1, 8) returns 8, and pick(4, 8) returns 4.
     */
    private static int pick(int configured, int own) {
        return configured < 0 ? own : configured;
    }
}
