/*
 * Default AdManager.AdConfig: keeps the view, keys, AdMob type and banner flag passed in, and
 * answers layout, size, padding and callback questions with fixed values. Container views are
 * looked up inside the given adView, and the banner flag picks between small and large layouts and
 * heights. Subclasses change only the getters they override, such as width, padding or the native
 * layout.
 */
package deep.super_.guardian.ad;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nigcksi.decodeadservice.R;

import deep.super_.guardian.util.ScreenUtils;
import deep.super_.guardian.util.StringUtils;

public class AdViewConfig implements AdManager.AdConfig {

	private View adView;
	private String fbKey;
	private String admobKey;
	private int admobType;
	private String tag;
	/**
	 * Protected so subclasses can read it; it picks the Facebook layout and the AdMob height.
	 */
	protected boolean banner;

	public AdViewConfig(View adView, String fbKey, String admobKey, int admobType, String tag, boolean banner) {
		this.adView = adView;
		this.fbKey = fbKey;
		this.admobKey = admobKey;
		this.admobType = admobType;
		this.tag = tag;
		this.banner = banner;
	}

	@Override
	public FrameLayout getAdmobContainerView() {
		return (FrameLayout) adView.findViewById(R.id.app_amob_container);
	}

	@Override
	public LinearLayout getFbContainerView() {
		return (LinearLayout) adView.findViewById(R.id.app_fb_container);
	}

	@Override
	public int getFbViewRes() {
		// The banner uses the 128x72 layout; otherwise the 1200x627 one is used.
		return banner ? R.layout.fb_banner_view_128x72 : R.layout.fb_view_1200x627;
	}

	@Override
	public int getAdmobViewRes(int listSize, boolean isSmallAd) {
		// Size is chosen by the isSmallAd argument, not by the banner flag; listSize is not used.
		return isSmallAd ? R.layout.admob_view_item_128x72 : R.layout.admob_view_item_1200x627;
	}

	@Override
	public int getAdmobType() {
		// Without an AdMob key the type falls back to 0
		return StringUtils.isEmpty(admobKey) ? 0 : admobType;
	}

	@Override
	public String getAdmobKey() {
		return admobKey;
	}

	@Override
	public String getFbKey() {
		return fbKey;
	}

	@Override
	public void onAdLoaded() {

	}

	@Override
	public boolean shouldLogClickTime() {
		return true;
	}

	@Override
	public void onAdClicked(boolean isFacebook) {

	}

	@Override
	public boolean isBanner() {
		return banner;
	}

	@Override
	public int getAdViewMarginLeft() {
		return 0;
	}

	@Override
	public int getAdViewMarginRight() {
		return 0;
	}

	@Override
	public int getAdViewPaddingTop() {
		return -1;
	}

	@Override
	public int getAdViewPaddingBottom() {
		return -1;
	}

	@Override
	public int getAdViewPaddingRight() {
		return -1;
	}

	@Override
	public int getAdViewPaddingLeft() {
		return -1;
	}


	@Override
	public void onRefreshClicked() {

	}

	@Override
	public int getMediaViewPaddingLeft() {
		// 6 dp on each side unless overridden; the detail page's config sets these to 0.
		return ScreenUtils.dp2Px(6);
	}

	@Override
	public int getMediaViewPaddingRight() {
		return ScreenUtils.dp2Px(6);
	}

	@Override
	public int getMediaViewHeight() {
		return 0;
	}

	@Override
	public int getBgColor() {
		return Color.WHITE;
	}

	@Override
	public Drawable getBgDrawable() {
		return null;
	}

	@Override
	public ImageView getSmallIconView() {
		return null;
	}

	@Override
	public void onAdShow() {

	}

	@Override
	public int getAdmobWidth() {
		// Full screen width by default; the battery page's config subtracts 16 dp.
		return ScreenUtils.getScreenWidth();
	}

	@Override
	public int getAdmobHeight() {
		// Banner ads are 80 dp high, all others 250 dp.
		return banner ? ScreenUtils.dp2Px(80) : ScreenUtils.dp2Px(250);
	}
}
