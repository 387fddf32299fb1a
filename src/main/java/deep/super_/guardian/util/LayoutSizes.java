package deep.super_.guardian.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Sizes in px that the home pages give their cards, worked out once from the screen, and the
 * well-known packages that the app lock lists with the user's apps.
 */
public class LayoutSizes {
    /** The height a home page has between the status bar and the tab bar. */
    private static final int pageHeight = ScreenUtils.getScreenHeight() - ScreenUtils.dp2Px(24 + 56);

    /** The transparent top of a card, which leaves the page header in sight. */
    public static int topSpaceHeight = pageHeight * 11 / 20;
    /** A card that is scrolled up covers the whole page under the title bar. */
    public static int cardMinHeight = pageHeight - ScreenUtils.dp2Px(56);

    public static int batteryLayoutHeight = topSpaceHeight;
    public static int batteryLayoutMinHeight = cardMinHeight - topSpaceHeight;

    public static int securityProtectedHeight = topSpaceHeight;
    public static int firstCardBottomMinHeight = cardMinHeight - topSpaceHeight;

    public static final Set<String> systemPackages = new HashSet<String>(Arrays.asList(
            "com.android.mms", "com.google.android.apps.messaging", "com.android.contacts",
            "com.google.android.contacts", "com.android.dialer", "com.google.android.dialer",
            "com.android.gallery3d", "com.google.android.apps.photos", "com.android.email",
            "com.google.android.gm", "com.android.settings", "com.android.vending",
            "com.android.chrome", "com.android.browser"));
}
