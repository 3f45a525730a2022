/*
 * Keeps layout resource ids as constants read at inflation sites, for example ProductFragment
 * inflating productFragment. Field names often differ from the resource names, so check the
 * right-hand side before changing a layout.
 */
package app.resources;

/** Names the app's resources by the names its screens use; each points at R. */
public final class LayoutIds {
    public static final int activityLogin = R.layout.activity_login;
    public static final int createAccount = R.layout.create_account;
    public static final int avatarSelection = R.layout.avatar_selection;
    public static final int createAccountSuccessful = R.layout.create_account_successful;
    /**
     * These two fields keep the resource's snake_case name, unlike most fields here.
     */
    public static final int activity_link_subscription = R.layout.activity_link_subscription;
    public static final int activity_reset_password = R.layout.activity_reset_password;
    /**
     * featuresLayout, featureItemLayout, featureRow and featureViewLayout point at four different
     * layouts.
     */
    public static final int featuresLayout = R.layout.features_layout;
    public static final int featureItemLayout = R.layout.feature_item_layout;
    public static final int mainActivity = R.layout.main_activity;
    public static final int closeFragment = R.layout.close_fragment;
    public static final int aboutActivity = R.layout.about_activity;
    public static final int attributionsActivity = R.layout.attributions_activity;
    public static final int gtMenu = R.layout.gt_menu;
    public static final int appMenuItem = R.layout.app_menu_item;
    public static final int menuButton = R.layout.menu_button;
    public static final int menuHeaderButton = R.layout.menu_header_button;
    public static final int fragmentLibrary = R.layout.fragment_library;
    public static final int videoListEmpty = R.layout.video_list_empty;
    public static final int videoListItem = R.layout.video_list_item;
    public static final int activityPlayback = R.layout.activity_playback;
    public static final int language_list_item = R.layout.language_list_item;
    public static final int purchasePopup = R.layout.purchase_popup;
    public static final int shopifyPurchase = R.layout.shopify_purchase;
    public static final int merch = R.layout.merch;
    public static final int bundleSubscription = R.layout.bundle_subscription;
    public static final int bundleSubscriptionSuccess = R.layout.bundle_subscription_success;
    /**
     * subscriptionFragment and SUBSCRIPTION_FRAGMENT are different layouts; the second points at
     * subscription_status_fragment.
     */
    public static final int subscriptionFragment = R.layout.subscription_fragment;
    public static final int featureRow = R.layout.feature_row;
    public static final int SUBSCRIPTION_FRAGMENT = R.layout.subscription_status_fragment;
    public static final int SUBSCRIPTION_ROW = R.layout.subscription_row;
    public static final int halloweenView = R.layout.halloween_view;
    public static final int productFragment = R.layout.product_fragment;
    /**
     * These field names add "Layout", while their resources are just feature_view and error_view.
     */
    public static final int featureViewLayout = R.layout.feature_view;
    public static final int errorViewLayout = R.layout.error_view;
    public static final int wizardLayout = R.layout.wizard_layout;
    public static final int adView = R.layout.ad_view;
}
