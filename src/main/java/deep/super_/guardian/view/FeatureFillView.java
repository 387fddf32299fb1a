/*
 * Builds a vertical column of suggestion cards from six parallel tables that share one index:
 * feature id, target activity, icon, title, text and button label. prepareContent clears the view
 * and, when the quick_charging_enable preference is false, adds a SmartLock card first. It then
 * adds one card for each feature except the caller's own. A tap on a feature card or its button
 * builds an Intent and hands it, with the feature id, to the listener instead of starting it.
 * prepareAdView animates the children that exist when it is called, so it only has an effect after
 * prepareContent.
 */
package deep.super_.guardian.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import deep.super_.guardian.R;
import deep.super_.guardian.activity.BatterySaveActivity;
import deep.super_.guardian.activity.BoostResultActivity;
import deep.super_.guardian.activity.CoolerActivity;
import deep.super_.guardian.activity.JunkCleanActivity;
import deep.super_.guardian.activity.SecurityScanActivity;
import deep.antivirus.guardian.settings.Prefs;
import deep.super_.guardian.util.ScreenUtils;

/**
 * The cards on a result page that suggest the app's other features, and a SmartLock card while
 * the quick-charging screen is off. A tapped feature card hands the Intent of its screen to the
 * page's listener.
 */
public class FeatureFillView extends LinearLayout {

    /** The int extra that carries the id of the feature a card started. */
    public static final String EXTRA_FEATURE_ID = "extra_feature_id";

    /**
     * Gets the Intent unstarted; whether and how to launch it is left to the page.
     */
    public interface FeatureSelectListener {
        void onFeatureSelected(int featureId, Intent intent);
    }

    /**
     * Entry i of each table below describes the same card. Ids 32 and 64 both open
     * SecurityScanActivity and differ only in the scan_type extra that the click handler adds for
     * 32.
     */
    private static final int[] FEATURES = {1, 4, 8, 16, 32, 64};
    private static final Class<?>[] SCREENS = {JunkCleanActivity.class, BoostResultActivity.class,
            BatterySaveActivity.class, CoolerActivity.class, SecurityScanActivity.class, SecurityScanActivity.class};
    private static final int[] ICONS = {R.drawable.feature_icon_junk, R.drawable.feature_icon_boost,
            R.drawable.feature_icon_battery, R.drawable.feature_icon_cooler, R.drawable.feature_icon_wifi,
            R.drawable.feature_icon_security};
    private static final int[] TITLES = {R.string.feature_card_junk_title, R.string.feature_card_boost_title,
            R.string.feature_card_battery_title, R.string.feature_card_cooler_title,
            R.string.feature_card_wifi_title, R.string.feature_card_security_title};
    private static final int[] TEXTS = {R.string.feature_card_junk_text, R.string.feature_card_boost_text,
            R.string.feature_card_battery_text, R.string.feature_card_cooler_text,
            R.string.feature_card_wifi_text, R.string.feature_card_security_text};
    private static final int[] BUTTONS = {R.string.feature_card_junk_button, R.string.feature_card_boost_button,
            R.string.feature_card_battery_button, R.string.feature_card_cooler_button,
            R.string.feature_card_scan_button, R.string.feature_card_scan_button};

    /**
     * Set on each prepareContent call. It stays true after the SmartLock button hides the card,
     * because hiding does not touch it.
     */
    private boolean smartLockShown;

    public FeatureFillView(Context context) {
        this(context, null);
    }

    public FeatureFillView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /** Fills the view with a card for each feature but ownFeatureId; returns the number of cards. */
    public int prepareContent(final Activity activity, int ownFeatureId, final boolean backToMain,
                              final FeatureSelectListener listener) {
        // Clearing first means a repeated call replaces the cards instead of adding to them.
        removeAllViews();
        smartLockShown = !Prefs.getBoolean("quick_charging_enable", false);
        if (smartLockShown) {
            final View card = addCard(R.drawable.feature_icon_smartlock, R.string.feature_card_smartlock_title,
                    R.string.feature_card_smartlock_text, R.string.feature_card_smartlock_button);
            card.findViewById(R.id.feature_card_button).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Enabling the preference means later prepareContent calls leave this card
                    // out. Here the card is only set to GONE, so it stays a child of the view.
                    Prefs.setBoolean("quick_charging_enable", true);
                    card.setVisibility(GONE);
                }
            });
        }
        for (int i = 0; i < FEATURES.length; i++) {
            // An ownFeatureId that is not in the table removes no card, so all six appear.
            if (FEATURES[i] == ownFeatureId) {
                continue;
            }
            // Copied into finals so that each click listener keeps its own card's values.
            final int feature = FEATURES[i];
            final Class<?> screen = SCREENS[i];
            View card = addCard(ICONS[i], TITLES[i], TEXTS[i], BUTTONS[i]);
            OnClickListener open = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, screen);
                    intent.putExtra("back_to_main", backToMain);
                    if (feature == 32) {
                        intent.putExtra("scan_type", 1);
                    }
                    listener.onFeatureSelected(feature, intent);
                }
            };
            // The card and its button share one listener, so both produce the same Intent.
            card.setOnClickListener(open);
            card.findViewById(R.id.feature_card_button).setOnClickListener(open);
        }
        // The count includes the SmartLock card. Example: with ownFeatureId 4 and the preference
        // false, this returns 1 + 5 = 6; with the preference true, it returns 5.
        return getChildCount();
    }

    private View addCard(int icon, int title, int text, int button) {
        // Inflating with this as parent but not attached gives the card layout params for this
        // LinearLayout; addView below attaches it.
        View card = LayoutInflater.from(getContext()).inflate(R.layout.feature_card, this, false);
        ((ImageView) card.findViewById(R.id.feature_card_icon)).setImageResource(icon);
        ((TextView) card.findViewById(R.id.feature_card_title)).setText(title);
        ((TextView) card.findViewById(R.id.feature_card_text)).setText(text);
        ((Button) card.findViewById(R.id.feature_card_button)).setText(button);
        addView(card);
        return card;
    }

    /** Lets the cards rise in one after another, as they take the place of the ad. */
    public void prepareAdView() {
        // Card i waits 100 ms * i and then rises for 300 ms. For example, the third card (i = 2)
        // starts at 200 ms and finishes at 500 ms.
        for (int i = 0; i < getChildCount(); i++) {
            View card = getChildAt(i);
            card.setAlpha(0f);
            card.setTranslationY(ScreenUtils.dp2Px(40));
            card.animate().alpha(1f).translationY(0f).setStartDelay(100L * i).setDuration(300).start();
        }
    }

    public boolean hasShowSmartLock() {
        return smartLockShown;
    }
}
