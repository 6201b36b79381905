package com.velrelor.mazec;

import com.velrelor.common.BuildOption;

/**
 * Holds fixed settings for the input method: package and class names, file paths under the app
 * package's data directory, server addresses, the trial length, the default language and the
 * string keys under which preferences are stored. Every member is a constant except
 * PREF_CLASS_NAME, which the static block at the end sets once when the class loads, based on the
 * device type and vendor from BuildOption.
 */
public class MazecConfig {

    public static final boolean INFO = false;
    public static final boolean DEBUG = false;
    public static final String PACKAGE_NAME = "com.velrelor.mazec";
    public static final String APP_PACKAGE_NAME = "com.velrelor.mazectabproduct";
    /**
     * Not final because its value depends on BuildOption and is assigned in the static block
     * below, so it is null only while the class is still initializing.
     */
    public static String PREF_CLASS_NAME;
    public static final String ACTIVATION_CLASS_NAME = "com.velrelor.mazec.InstallGuideActivity";
    public static final String CLASS_MUSH_PROXY_ACTIVITY = "com.velrelor.mazec.MushProxyActivity";
    /**
     * Built by concatenation with the constant APP_PACKAGE_NAME, so this and the other paths
     * remain compile-time constants. The trailing slash lets a file name be appended directly.
     */
    public static final String RECOGNITION_DIC_PATH = "/data/data/" + MazecConfig.APP_PACKAGE_NAME + "/lib/";
    public static final String CONVERT_SYSTEM_DIC_PREFIX_EN = "/data/data/" + MazecConfig.APP_PACKAGE_NAME + "/lib/libMazecEngDic.so";
    public static final String CONVERT_SYSTEM_DIC_PREFIX_JAJP = "/data/data/" + MazecConfig.APP_PACKAGE_NAME + "/lib/libMazecJpnDic.so";
    public static final String CONVERT_USER_DIC_PATH_EN = "/data/data/" + MazecConfig.APP_PACKAGE_NAME + "/databases/writableEN.dic";
    public static final String CONVERT_USER_DIC_PATH_JAJP = "/data/data/" + MazecConfig.APP_PACKAGE_NAME + "/databases/writableJAJP.dic";
    /**
     * Resolves to 2, the value MazecEnvironment gives RECOGNITION_CORE_ENGINE_TUAT.
     */
    public static final int RECOGNITION_CORE_ENGINE = MazecEnvironment.RECOGNITION_CORE_ENGINE_TUAT;
    public static final String SQLITE_PATH = "/data/data/" + MazecConfig.APP_PACKAGE_NAME + "/databases/";
    /**
     * Leading-dot file name. INSTALL_FILE_DIR below has no trailing slash, so joining the two
     * needs a separator.
     */
    public static final String INSTALL_FILE_NAME = ".install_trial";
    public static final String INSTALL_FILE_DIR = "/data/data/" + MazecConfig.APP_PACKAGE_NAME;
    public static final String USER_DATA_DIR = "";
    public static final String ACTIVATION_FILE = "/data/data/" + MazecConfig.APP_PACKAGE_NAME + "/.activation";
    public static final String ACTIVATION_PRODUCTID = "YOUR_ACTIVATION_PRODUCT_ID";
    public static final String URI_ACTIVATION = "https://license.vendor.example/license/query/";
    public static final String URI_ANDROID_MARKET_FOR_SP = "https://market.android.com/details?id=com.velrelor.sevennotesproduct";
    public static final String URI_ANDROID_MARKET_FOR_TABLET = "https://market.android.com/details?id=com.velrelor.sevennotestabproduct";
    public static final String URI_MESSAGE_FOUNTAIN = "https://cdn.vendor.example/message_ja_AndroidT-Edit-J-P.json";
    /**
     * Length of the trial period in days.
     */
    public static final int TRIAL_DAYS = 180;
    /**
     * Same string as MazecEnvironment.ENV_LOCALE_ja_JP.
     */
    public static final String DEFAULT_LANG = "ja_JP";

    /**
     * These key strings are the names under which values are saved in SharedPreferences. Changing
     * a string leaves values already saved under the old name unread.
     */
    public static final String PREF_KEY_FULLSCREEN_ENABLED = "fullscreen_enabled";
    public static final String PREF_KEY_AUTO_SCROLL_ENABLED = "auto_scroll_enabled";
    public static final String PREF_KEY_AUTO_COMMIT_STROKE_DELAY = "auto_commit_delay";
    public static final String PREF_KEY_AUTO_COMMIT_STROKE_ENABLED = "auto_commit_enabled";
    public static final String PREF_KEY_AUTO_SCROLL_DELAY = "auto_scroll_delay";
    public static final String PREF_KEY_AUTO_SCROLL_AREA_WIDTH = "auto_scroll_area_width";

    public static final String PREF_KEY_ENABLE_EASYMODE = "is_easymode_enabled";
    public static final String PREF_KEY_ENABLE_MUSHROOM = "is_mushroom_enabled";


    public static final String PREF_KEY_SHOW_CNV_CANDIDATES = "show_cnv_candidates";

    public static final String PREF_KEY_IS_DISP_FILTER_LIST = "is_disp_filter_list";
    public static final String PREF_KEY_IS_DISP_COLOR_LIST = "is_disp_color_list";
    public static final String PREF_KEY_IS_DISP_WIDTH_LIST = "is_disp_width_list";
    public static final String PREF_KEY_SELECTED_FILTER = "selected_filter";
    public static final String PREF_KEY_SELECTED_LWT = "selected_lwt";
    public static final String PREF_KEY_SELECTED_COLOR = "selected_color";
    /**
     * NotificationMessageChecker reads and writes this key as a long millisecond timestamp, and
     * the next key as an int message id. The stored spelling of each string must stay as it is.
     */
    public static final String PREF_KEY_LAST_NOTIFICATION_CHECK_TIME = "last_notifed_datetime";
    public static final String PREF_KEY_LAST_NOTIFICATION_CHECK_ID = "last_notified_msg_id";
    public static final String PREF_KEY_IS_SHOW_ADVERTISEMENT = "is_show_advertisement";
    public static final String PREF_KEY_CONV_RESULT_FONT_SIZE = "conv_result_font_size";

    public static final String PREF_KEY_IS_HIGHER_HW_PANEL = "is_higher_hw_panel";
    public static final String PREF_KEY_USE_BUTTON_TYPE = "use_button_type";
    public static final String PREF_KEY_IS_BASELINE_UP = "is_baseline_up";
    /**
     * PreferencePasswordProxyActivity reads this key. An empty or absent value means settings open
     * without a password prompt.
     */
    public static final String PREF_KEY_MAZEC_SETTING_PASSWORD = "mazec_setting_password";
    public static final String PREF_KEY_INPUT_MODE = "input_mode";
    public static final String PREF_KEY_INPUT_MODE_IN_REEDIT = "input_mode_in_reedit";
    public static final String PREF_KEY_WORDSPACING_COEF = "wordspacing_coef";
    public static final String PREF_KEY_MAZEC_ENABLE_LEARNING = "is_auto_learning_enabled";
    public static final String PREF_KEY_MAZEC_ENABLE_PREV_NEXT_KEYS = "is_prev_next_keys_enabled";

    static {
        // Smartphones other than Samsung and LG use the product package's preference screen
        if (BuildOption.DEVICE_TYPE == BuildOption.DeviceType.SMARTPHONE
                && BuildOption.DEVICE_VENDOR != BuildOption.DeviceVendor.SAMSUNG
                && BuildOption.DEVICE_VENDOR != BuildOption.DeviceVendor.LG) {
            PREF_CLASS_NAME = "com.velrelor.mazectabproduct.MazecPreferenceActivity";
        } else {
            // Applies to every other case, that is tablets and Samsung or LG smartphones, which
            // use the preference activity in this package.
            PREF_CLASS_NAME = "com.velrelor.mazec.MazecPreferenceActivity";
        }
    }
}
