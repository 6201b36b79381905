/*
 * Collects the fixed strings and integer codes used in the private command exchange with client
 * apps: action names, extra keys, bundle keys for image data and size, and numeric input mode
 * codes. All of them are compile-time constants, so callers compare or send them directly. The one
 * method, normalizeCommandFromApp, lets an incoming command that uses an older prefix be matched
 * against the current action names.
 */
package com.velrelor.common;

/**
 * Action names, extra keys and mode codes for private commands exchanged with apps. Most actions
 * use the com.velrelor.mazec prefix.
 */
public class MMJPrivateCommandConstants {
    /**
     * Action names shared by both sides of the exchange; each has a different suffix, so one
     * equality test on the full string picks out one action.
     */
    public static final String ACTION_MAZEC_START = "com.velrelor.mazec.action.mazec_start";
    public static final String ACTION_MAZEC_FINISH = "com.velrelor.mazec.action.mazec_finish";
    public static final String ACTION_MAZEC_TOUCHED = "com.velrelor.mazec.action.mazec_touched";
    public static final String ACTION_HANDWRITING_BEGAN = "com.velrelor.mazec.action.handwriting_began";
    public static final String ACTION_HANDWRITING_ENDED = "com.velrelor.mazec.action.handwriting_ended";
    public static final String ACTION_COMMIT_STROKES = "com.velrelor.mazec.action.commit_strokes";
    public static final String ACTION_SET_STROKES = "com.velrelor.mazec.action.set_strokes";
    public static final String ACTION_SET_FILTER = "com.velrelor.mazec.action.set_filter";
    public static final String ACTION_RESULT_OF_SET_STROKES = "com.velrelor.mazec.action.result_of_set_strokes";
    public static final String ACTION_REPLY_IMAGE_SIZE = "com.velrelor.mazec.action.reply_image_size";
    /**
     * This value and ACTION_QUERY_IMAGE_SIZE keep the older prefix, which normalizeCommandFromApp
     * rewrites to the current one.
     */
    public static final String ACTION_COMMIT_IMAGE = "com.metamoji.mazec.action.commit_image";
    public static final String ACTION_REEDIT_SUPPORTED = "com.velrelor.mazec.action.reedit_supported";
    public static final String ACTION_START_REEDIT = "com.velrelor.mazec.action.start_reedit";
    public static final String ACTION_SKIP_REEDIT = "com.velrelor.mazec.action.skip_reedit";
    public static final String ACTION_END_REEDIT = "com.velrelor.mazec.action.end_reedit";
    public static final String ACTION_SET_INPUT_MODE = "com.velrelor.mazec.action.set_input_mode";
    public static final String ACTION_INPUT_MODE_CHANGED = "com.velrelor.mazec.action.input_mode_changed";
    public static final String ACTION_TEXT_CHANGED = "com.velrelor.mazec.action.text_changed";
    public static final String ACTION_CURSOR_CHANGED = "com.velrelor.mazec.action.cursor_changed";
    public static final String ACTION_IS_REEDIT_SUPPORTED = "com.velrelor.mazec.action.is_reedit_supported";
    public static final String ACTION_SET_AUTO_COMMIT_STROKE_DELAY = "com.velrelor.mazec.action.set_auto_commit_stroke_delay";
    public static final String ACTION_ENABLE_AUTO_COMMIT_STROKE = "com.velrelor.mazec.action.enable_auto_commit_stroke";

    public static final String ACTION_QUERY_IMAGE_SIZE = "com.metamoji.mazec.action.query_image_size";
    /**
     * Keys under which values travel alongside an action, such as the input mode code or the auto
     * commit delay.
     */
    public static final String PARAM_INPUT_MODE = "input_mode";
    public static final String PARAM_FILTER = "filter";
    public static final String PARAM_ENABLE_AUTO_COMMIT_STROKE = "acs";
    public static final String PARAM_AUTO_COMMIT_STYROKE_DELAY = "acs_delay";

    /**
     * Bundle keys for image payloads: raw data, the width and height as two separate entries, and
     * the bitmap itself.
     */
    public static final String BUNDLE_DATA_NAME = "data";
    public static final String BUNDLE_WIDTH_NAME = "width";
    public static final String BUNDLE_HEIGHT_NAME = "height";
    public static final String BUNDLE_BITMAP_NAME = "bitmap";

    /**
     * Input mode codes 1 to 4; each value is distinct, so an int received under PARAM_INPUT_MODE
     * maps to at most one mode.
     */
    public static final int INPUT_MODE_STROKE = 1;
    public static final int INPUT_MODE_TEXT = 2;
    public static final int INPUT_MODE_KEYBOARD = 3;
    public static final int INPUT_MODE_IMAGE = 4;

    /**
     * A single name=value string built on the same package root as the action names.
     */
    public static final String MAZEC_IME_OPTION = "com.velrelor.mazec=0.8";

    /**
     * Rewrites every occurrence of the old prefix, not only the leading one. For example,
     * "com.metamoji.mazec.action.commit_image" becomes
     * "com.velrelor.mazec.action.commit_image". Null and other strings are returned
     * unchanged.
     */
    public static String normalizeCommandFromApp(String type) {
        // The startsWith test alone decides whether any rewrite happens, so a string holding the
        // old prefix only in its middle comes back untouched. The null check comes first, so
        // startsWith is never called on null.
        if (type != null && type.startsWith("com.metamoji.mazec")) {
            return type.replace("com.metamoji.mazec",
                    "com.velrelor.mazec");
        }
        return type;
    }


}
