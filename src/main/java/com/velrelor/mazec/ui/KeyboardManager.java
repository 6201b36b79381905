/*
 * Turns on-screen key taps and hardware key events into text for the input method, and in
 * conversion mode builds a composing text that is pre-converted, styled, shown in the editor and
 * handed to the view controller for conversion or prediction. Hardware and routed keys are first
 * matched against two keymaps read from an XML resource: the composing map is tried only while
 * composing text exists, then the neutral map. Each binding maps a key plus modifier combination
 * to a named action, and an action can decline, letting default handling run. Shared state is the
 * composing text, the conversion-mode flag, the keyboard type and the current keyboard view. The
 * constructor must build the action table before loading keymaps, because bindings that name an
 * unknown action are dropped.
 */
package com.velrelor.mazec.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.media.AudioManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputConnection;

import com.velrelor.mazec.ComposingText;
import com.velrelor.mazec.MazecIms;
import com.velrelor.mazec.RHelper;
import com.velrelor.mazec.StrSegment;
import com.velrelor.mazec.converter.JAJP.Roman2KanaConverter;
import com.velrelor.mazec.converter.LetterConverter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Acts as the action listener for every keyboard view it is given, and also receives hardware
 * key-down and selection-update calls. Listeners registered here are told only of keys that
 * produced input.
 */
public class KeyboardManager implements KeyboardView.OnKeyboardActionListener
{
    /**
     * コンバートKey(モード切替キー)
     */
    private Keyboard.Key mConvKey = null;

    /** 複数KeyboardView用ViewController */
    private HwViewController mViewController;
    /** Keyboard表示View */
    private KeyboardView mKeyboardView;

    /**
     * Position of the conversion-mode key in the current layout's key list, passed to
     * invalidateKey so only that key is redrawn. It keeps its old value when a later layout lacks
     * the key, but mConvKey is then null and the index is not used.
     */
    private int mConvKeyIndex = -1;
    /** 現在使用中キーボードタイプ */
    private int mKeyboardType = KEYBOARD_QWERTY;
    /** 使用するキーボード種類 */
    public static final int KEYBOARD_QWERTY = 0;
    public static final int KEYBOARD_SYMBOLS = 1;
    public static final int KEYBOARD_NUMBERS_AND_SYMBOLS_1 = 2;
    public static final int KEYBOARD_NUMBERS_AND_SYMBOLS_2 = 3;
    public static final int KEYBOARD_DATETIME_NEXT = 4;
    public static final int KEYBOARD_DATETIME_DONE = 5;
    public static final int KEYBOARD_MONTH = 6;
    /**
     * Number of keyboard types; the type values 0 to 6 index mKeyboardViews, so any type passed to
     * setKeyboardView or setKeyboardType must lie in that range.
     */
    public static final int KEYBOARD_COUNT = 7;

    //文字Key
    private static final int KEYCODE_HIDE = -107;
    /**
     * Special keys use negative codes so they cannot clash with the Unicode code points that
     * onKey's default branch turns into text when the code is zero or more.
     */
    private static final int KEYCODE_ENTER = -101;
    private static final int KEYCODE_NEXT = -110;
    private static final int KEYCODE_CONVERT_MODE = -109;    //文字モード変換キー
    private static final int KEYCODE_STROKE_MODE = -108;    //入力モード変更
    private static final int KEYCODE_SPACE = -104;
    private static final int KEYCODE_CONV = -102;
    private static final int KEYCODE_MENU = -103;

    // arrow keys
    private static final int KEYCODE_LEFT = -106;
    private static final int KEYCODE_RIGHT = -105;

    //日付用KEY
    private static final int KEYCODE_MONTH_JAN = -200; // 1月
    /**
     * The month keys occupy -200 to -211 in calendar order; each one inserts a month string
     * resource through commitResString.
     */
    private static final int KEYCODE_MONTH_FEB = -201; // 2月
    private static final int KEYCODE_MONTH_MAR = -202; // 3月
    private static final int KEYCODE_MONTH_APR = -203; // 4月
    private static final int KEYCODE_MONTH_MAY = -204; // 5月
    private static final int KEYCODE_MONTH_JUN = -205; // 6月
    private static final int KEYCODE_MONTH_JUL = -206; // 7月
    private static final int KEYCODE_MONTH_AUG = -207; // 8月
    private static final int KEYCODE_MONTH_SEP = -208; // 9月
    private static final int KEYCODE_MONTH_OCT = -209; // １０月
    private static final int KEYCODE_MONTH_NOV = -210; // １１月
    private static final int KEYCODE_MONTH_DEC = -211; // １２月

    /** audio出力用 */
    private AudioManager mAudioManager;

    /** OnKeyboardListenerコレクション */
    private ArrayList<OnKeyboardListener> mOnKeyboardListeners = new ArrayList<OnKeyboardListener>();

    /**
     * Candidate view: it is asked to commit or close the current candidate, and it is shown only
     * while conversion mode is on and the keyboard is visible.
     */
    private CnvResultView mCnvResultView;

	/** 変換モードフラグ */
	private boolean mConversionMode = true;

	/** ロマ字→ひらがな事前変換インスタンス */
    protected LetterConverter mPreConverter = null;

    /** 表示用 */
    protected SpannableStringBuilder mDisplayText;

    /**
     * Segments on LAYER1 are what the user is composing; a LAYER1 size above zero is the test used
     * throughout for "composing", and the LAYER1 cursor marks the end of the current clause.
     */
    private ComposingText mComposingText;

    /* composing text display attribute */
    private static final CharacterStyle SPAN_EXACT_BGCOLOR_HL = new BackgroundColorSpan(0xFF66CDAA);
    /**
     * The first background marks the current clause before the cursor and the second marks the
     * rest; updateComposingText clears the builder before placing these shared span objects again.
     */
    private static final CharacterStyle SPAN_REMAIN_BGCOLOR_HL = new BackgroundColorSpan(0xFFF0FFFF);
    private static final CharacterStyle SPAN_TEXTCOLOR = new ForegroundColorSpan(0xFF000000);
    private static final CharacterStyle SPAN_UNDERLINE = new UnderlineSpan();

    // limit input number
    private static final int LIMIT_INPUT_NUMBER = 30;

    /**
     * The order of the steps matters: the view array must be filled before setKeyboardView,
     * because setKeyboard reads it, and mCnvResultView must be set before that call, because
     * setKeyboard calls setConversionMode, which uses it.
     */
    public KeyboardManager(HwViewController viewController,
    	KeyboardView keyboardView, CnvResultView cnvResultView)
    {
        mViewController = viewController;
        mCnvResultView = cnvResultView;
        // Used only by onPress to play the key click.
        mAudioManager = (AudioManager)MazecIms.getInstance().getSystemService(Context.AUDIO_SERVICE);
        mComposingText = new ComposingText();

		mPreConverter = new Roman2KanaConverter();
        mDisplayText = new SpannableStringBuilder();
        mKeyboardViews = new KeyboardView[KEYBOARD_COUNT];
        // Every slot starts as the same view, so each type resolves to a view until
        // setKeyboardView(view, type) replaces a slot.
        for (int i = 0; i < KEYBOARD_COUNT; i++) {
            mKeyboardViews[i] = keyboardView;
        }
		setKeyboardView(keyboardView);

        // The action map must exist before loadKeymaps runs, since parseKeymap keeps only bindings
        // whose action name is in it.
        mActionMap = createActionMap();
        loadKeymaps();
    }

    /**
     * Maps each action name that the key_maps XML may use to a KeyAction. A return of true means
     * the key was consumed; false lets handleKeyEvent try the neutral map and then lets the caller
     * apply its default handling.
     */
    private Map<String, KeyAction> createActionMap() {
        HashMap<String, KeyAction> map;
        map = new HashMap<String, KeyboardManager.KeyAction>();

        map.put(ACTION_TOGGLE_CONVERSION, new KeyAction() {
            @Override
            public boolean execute() {
                toggleConversionMode();
                return true;
            }
        });

        map.put(ACTION_INSERT_FULLWIDTH_SPACE, new KeyAction() {
            @Override
            public boolean execute() {
                boolean handled = true;
                // Inserts a full-width space only in conversion mode with nothing composing; while
                // composing it declines, so a composing-state binding or the default path handles
                // the key.
                if (mConversionMode && mComposingText.size(ComposingText.LAYER1) == 0) {
                    mViewController.sendKeyText("　");
                } else {
                    handled = false;
                }
                return handled;
            }
        });

        map.put(ACTION_INSERT_SPACE, new KeyAction() {
            @Override
            public boolean execute() {
                boolean handled = true;
                if (mConversionMode && mComposingText.size(ComposingText.LAYER1) == 0) {
                    mViewController.sendKeyText("　");
                } else {
                    handled = false;
                }
                return handled;
            }
        });

        // Declines when nothing is composing, so the same key can still reach other handling.
        map.put(ACTION_NEXT_CANDIDATE, new KeyAction() {
            @Override
            public boolean execute() {
                return selectNextCandidate();
            }
        });

        map.put(ACTION_DELETE_PREV_CHAR_FROM_COMPOSING_TEXT, new KeyAction() {
            @Override
            public boolean execute() {
                return deleteCharacterFromComposingText(false);
            }
        });

        map.put(ACTION_DELETE_NEXT_CHAR_FROM_COMPOSING_TEXT, new KeyAction() {
            @Override
            public boolean execute() {
                return deleteCharacterFromComposingText(true);
            }
        });

        map.put(ACTION_SHRINK_CLAUSE, new KeyAction() {
            @Override
            public boolean execute() {
                return shrinkComposingClause();
            }
        });

        map.put(ACTION_EXPAND_CLAUSE, new KeyAction() {
            @Override
            public boolean execute() {
                return expandComposingClause();
            }
        });

        map.put(ACTION_COMMIT_CLAUSE, new KeyAction() {
            @Override
            public boolean execute() {
                return commitCurrentClause();
            }
        });

        map.put(ACTION_COMMIT, new KeyAction() {
            @Override
            public boolean execute() {
                return commitConversionText();
            }
        });

        map.put(ACTION_CANCEL, new KeyAction() {
            @Override
            public boolean execute() {
                return cancelConversion();
            }
        });

        // The map is read-only after construction; executeAction and parseKeymap only look names
        // up.
        return Collections.unmodifiableMap(map);
    }

    /**
     * Walks the key_maps XML from its current event to END_DOCUMENT. Each key-map element whose
     * state is neutral or composing is handed to parseKeymap, which leaves the parser on that
     * element's end tag. A parse exception is logged and stops the walk, keeping the bindings read
     * so far; a missing resource leaves both maps empty.
     */
    private void loadKeymaps() {
        final HashMap<KeyCombination, String> keymapNeutral, keymapComposing;
        keymapNeutral = new HashMap<KeyboardManager.KeyCombination, String>();
        keymapComposing = new HashMap<KeyboardManager.KeyCombination, String>();

        try {
        	Resources res;
        	res = MazecIms.getInstance().getResources();
            XmlResourceParser parser = res.getXml(RHelper.getResource("xml.key_maps"));

            try {
                LOOP: while (true) {
                    switch (parser.getEventType()) {
                    case XmlResourceParser.END_DOCUMENT:
                        break LOOP;
                    case XmlResourceParser.START_TAG:
                        if (parser.getName().equals(TAG_KEYMAP)) {
                            String state = parseAttribute(parser, ATTR_STATE);
                            // A key-map with any other state is ignored; its binding children are
                            // then stepped over by this loop, which reacts only to key-map tags.
                            if (state.equals(STATE_NEUTRAL)) {
                                parseKeymap(keymapNeutral, parser);
                            } else if (state.equals(STATE_COMPOSING)) {
                                parseKeymap(keymapComposing, parser);
                            }
                        }
                        break;
                    default:
                        // do nothing
                        break;
                    }

                    // After parseKeymap returns on a key-map end tag, this step moves past that
                    // tag.
                    parser.next();
                }
            } catch (Exception e) {
                Log.e("Mazec", "key map parse failed", e);
            } finally {
                // Runs on success and after a logged exception alike, so the parser is released in
                // both cases.
                parser.close();
            }
        } catch (Resources.NotFoundException e) {
            Log.e("Mazec", "key map resource not found", e);
        }

        // Set after the try blocks, so both fields hold maps, possibly empty, once the constructor
        // finishes.
        mKeymapNeutral = Collections.unmodifiableMap(keymapNeutral);
        mKeymapComposing = Collections.unmodifiableMap(keymapComposing);
    }

    /**
     * Must be entered with the parser on a key-map start tag; otherwise it returns without moving.
     * It consumes binding elements until the matching key-map end tag or the end of the document
     * and returns still positioned there.
     */
    private void parseKeymap(Map<KeyCombination, String> keymap, XmlResourceParser parser)
            throws XmlPullParserException, IOException {

        if (parser.getEventType() != XmlResourceParser.START_TAG
                || !parser.getName().equals(TAG_KEYMAP)) {
            return;
        }

        while (true) {
            switch (parser.getEventType()) {
            case XmlResourceParser.END_DOCUMENT:
                return;
            case XmlResourceParser.START_TAG:
                if (parser.getName().equals(TAG_BINDING)) {
                    String action = parseAttribute(parser, ATTR_ACTION);
                    // Bindings naming an action missing from mActionMap are skipped; the break
                    // leaves the switch and the loop moves to the next event.
                    if (mActionMap.get(action) == null) break;

                    // nextText reads the binding's text and leaves the parser on the binding's end
                    // tag, which is not a key-map tag, so the loop goes on. A later binding with
                    // an equal key combination replaces an earlier one.
                    KeyCombination key = parseKey(parser.nextText());
                    if (key != null) {
                        keymap.put(key, action);
                    }
                }
                break;
            case XmlResourceParser.END_TAG:
                if (parser.getName().equals(TAG_KEYMAP)) {
                    return;
                }
                break;
            default:
                // do nothing
                break;
            }

            parser.next();
        }
    }

    /**
     * Linear search over the current tag's attributes by exact name; returns null when the
     * attribute is absent.
     */
    private String parseAttribute(XmlResourceParser parser, String key) {
        for (int i = 0, count = parser.getAttributeCount(); i < count; i++) {
            String name = parser.getAttributeName(i);
            if (name.equals(key)) {
                return parser.getAttributeValue(i);
            }
        }

        return null;
    }

    /**
     * Splits a binding such as "CTRL+SHIFT+DEL" on plus signs and trims each part. Modifier names
     * set meta bits, giving 4096 | 1 = 4097 in this example, and the first other part becomes the
     * key code, either through KEY_NAME_CODE_MAP or Integer.decode, so "62" and "0x3E" both give
     * 62. A second key part or an unparsable one logs a warning and returns null, and the caller
     * then drops the binding. Modifier names are case-sensitive, and a string of modifiers alone
     * yields key code 0.
     */
    private KeyCombination parseKey(String keyStr) {
        String[] elms = keyStr.split("\\+");
        int keyCode = 0;
        int metaState = 0;

        for (String elm : elms) {
            elm = elm.trim();

            if (elm.equals(MOD_ALT_STR)) {
                metaState |= META_ALT_MASK;
            } else if (elm.equals(MOD_CTRL_STR)) {
                metaState |= META_CTRL_MASK;
            } else if (elm.equals(MOD_SHIFT_STR)) {
                metaState |= META_SHIFT_MASK;
            } else if (keyCode == 0) {
                if (KEY_NAME_CODE_MAP.containsKey(elm)) {
                    keyCode = KEY_NAME_CODE_MAP.get(elm);
                } else {
                    try {
                        keyCode = Integer.decode(elm);
                    } catch (NumberFormatException e) {
                        Log.w("Mazec", "invalid keycode", e);
                        return null;
                    }
                }
            } else {
                Log.w("Mazec", String.format("invalid key '%s'", elm));
                return null;
            }
        }

        return new KeyCombination(keyCode, metaState);
    }

    /**
     * One view per keyboard type, indexed by type; several slots may refer to the same view.
     */
    private KeyboardView[] mKeyboardViews;

    /**
     * キーボードのViewをセットする
     * @param keyboardView セットするViewインスタンス
     */
    public void setKeyboardView(KeyboardView keyboardView)
    {
        // setKeyboard replaces mKeyboardView with the view stored for the current type, so the
        // view passed here stays current only if it also fills that slot.
        mKeyboardView = keyboardView;
        mKeyboardView.setOnKeyboardActionListener(this);

        setKeyboard();
    }

    /** キータイプ毎にviewを設定 */
    public void setKeyboardView(KeyboardView view, int keyType) {
        // Only stores the view and registers the listener; the layout is not loaded and the view
        // is not shown until the next setKeyboard call.
        mKeyboardViews[keyType] = view;
        view.setOnKeyboardActionListener(this);
    }

    /**
     * キーボードのタイプを指定する
     * @param keyboardType キーボードのタイプ
     */
    public void setKeyboardType(int keyboardType)
    {
        mKeyboardType = keyboardType;
        // This resets shift on the view that is current before the switch; setKeyboard then reads
        // the shift state of the view for the new type, which is the same object while all slots
        // share one view.
        mKeyboardView.setShifted(false);

        setKeyboard();
    }

    /**
     * キーボードの再描画
     */
    public void updateKeyboard()
    {
        setKeyboard();
    }

    /**
     * キーボードを表示する
     */
    public void showKeyboard()
    {
        mKeyboardView.setVisibility(View.VISIBLE);
        // Reapplying the mode here updates the candidate view, since setConversionMode shows or
        // hides it only while the keyboard view is visible.
        setConversionMode(mConversionMode);
    }
    /**
     * キーボードを隠す
     */
    public void hideKeyboard()
    {
    	// Pending composing text is committed before hiding so it is not left unconfirmed in the
    	// editor.
    	commitConversionText();
        mKeyboardView.setVisibility(View.GONE);
    }

    /**
     * キー押下を処理する。キーマップで処理されなかった場合はキーイベントとして送信する
     * @param keyCode キーコード
     */
    public void keyPress(int keyCode)
    {
        // Keys routed here are matched with no modifiers; if no action takes the key, space is
        // sent as a plain " " and every other code as a down/up key event pair.
        if (!handleKeyEvent(keyCode, 0)) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_SPACE:
                    mViewController.sendKeyText(" ");
                    break;
                default:
                    mViewController.sendDownUpKeyEvents(keyCode);
                    break;
            }
        }
    }

    private void toggleShift()
    {
        mKeyboardView.setShifted(!mKeyboardView.isShifted());
        // The layout is rebuilt because QWERTY loads a separate XML for its shifted form.
        setKeyboard();
    }

    public boolean getConversionMode() {
        return mConversionMode;
    }

    public void setConversionMode(boolean conversionMode) {
        /*
         * 未確定文字列をを確定文字列として送信
         */
        if (!conversionMode) {
        	// The commit must come before the flag changes: commitConversionText does nothing
        	// unless conversion mode is still on.
        	commitConversionText();
        }
        mConversionMode = conversionMode;

        if (mConvKey != null) {
        	Context context = MazecIms.getInstance();
	        String caption = mConversionMode ?
	            context.getString(RHelper.getResource("string.key_cnv_disable")) :
	            context.getString(RHelper.getResource("string.key_cnv_enable"));
	        mConvKey.label = caption;
	        // Only the conversion key is redrawn, showing the label that offers the opposite of
	        // the current mode.
	        mKeyboardView.invalidateKey(mConvKeyIndex);
        }
        if (mKeyboardView.getVisibility() == View.VISIBLE) {
            mCnvResultView.setVisibility(mConversionMode ? View.VISIBLE : View.GONE);
        }
    }

    public void toggleConversionMode() {
        setConversionMode(!mConversionMode);
    }

    /**
     * キーボードをセットする
     */
    private void setKeyboard()
    {
        // Chooses the view and layout XML for mKeyboardType and carries that view's shift state
        // into a freshly built Keyboard. Only QWERTY has a shifted layout; the date, time and
        // month layouts turn key preview off.
        int id = -1;
        boolean showPreview = true;
        mKeyboardView = mKeyboardViews[mKeyboardType];
        boolean isShifted = mKeyboardView.isShifted();
        switch (mKeyboardType)
        {
            case KEYBOARD_QWERTY:
                id = isShifted ? RHelper.getResource("xml.keyboard_qwerty_shift") :
                		RHelper.getResource("xml.keyboard_qwerty");
                break;
            case KEYBOARD_SYMBOLS:
                id = RHelper.getResource("xml.keyboard_symbols");
                break;
            case KEYBOARD_NUMBERS_AND_SYMBOLS_1:
                id = RHelper.getResource("xml.keyboard_numbers_and_symbols_1");
                break;
            case KEYBOARD_NUMBERS_AND_SYMBOLS_2:
                id = RHelper.getResource("xml.keyboard_numbers_and_symbols_2");
                break;
            case KEYBOARD_DATETIME_NEXT:
                id = RHelper.getResource("xml.keyboard_datetime_1");
                showPreview = false;
                break;
            case KEYBOARD_DATETIME_DONE:
                id = RHelper.getResource("xml.keyboard_datetime_2");
                showPreview = false;
                break;
            case KEYBOARD_MONTH:
                id = RHelper.getResource("xml.keyboard_month");
                showPreview = false;
                break;
        }
        Keyboard keyboard = new Keyboard(MazecIms.getInstance(), id);
        List<Keyboard.Key> keys = keyboard.getKeys();
        // A new Keyboard is built on each call, so the reference from the previous layout is
        // dropped and only the first key whose primary code is the conversion key is kept.
        mConvKey = null;
        int index = 0;
        for (Keyboard.Key key : keys) {
            if (key.codes[0] == KEYCODE_CONV) {       //変換モードキーがあった場合
                mConvKey = key;
                mConvKeyIndex = index;
                break;
            }
            index++;
        }
        // Keyboardを作成する
        mKeyboardView.setKeyboard(keyboard);
        mKeyboardView.setShifted(isShifted);
        mKeyboardView.setPreviewEnabled(showPreview);
        // Needed because the new key object carries the label from XML; this call sets it for the
        // current mode. With the mode already off, the commit it triggers returns at once.
        setConversionMode(mConversionMode);

        // Every view is hidden first and the current one shown last, so when slots share one view
        // it still ends up visible.
        for (int i = 0; i < KEYBOARD_COUNT; i++) {
            mKeyboardViews[i].setVisibility(View.GONE);
        }

        mKeyboardViews[mKeyboardType].setVisibility(View.VISIBLE);
    }

    /**
     * Dispatches a tapped key by primary code. record marks keys that produced input or an editing
     * key, and only those are passed on to the registered listeners after the switch.
     */
    @Override
    public void onKey(int primaryCode, int[] keyCodes)
    {
        boolean record = false;
        switch (primaryCode) {
            case Keyboard.KEYCODE_SHIFT:
                toggleShift();
                break;
            case Keyboard.KEYCODE_DELETE:
                keyPress(KeyEvent.KEYCODE_DEL);
                record = true;
                break;
            case Keyboard.KEYCODE_MODE_CHANGE:
                // Mode change cycles QWERTY to symbols, toggles between the two
                // numbers-and-symbols layouts, and sends every other type, symbols and the date
                // layouts included, back to QWERTY.
                if (mKeyboardType == KEYBOARD_QWERTY) {
                    mKeyboardType = KEYBOARD_SYMBOLS;
                } else if (mKeyboardType == KEYBOARD_NUMBERS_AND_SYMBOLS_1) {
                    mKeyboardType = KEYBOARD_NUMBERS_AND_SYMBOLS_2;
                } else if (mKeyboardType == KEYBOARD_NUMBERS_AND_SYMBOLS_2) {
                    mKeyboardType = KEYBOARD_NUMBERS_AND_SYMBOLS_1;
                } else {
                    mKeyboardType = KEYBOARD_QWERTY;
                }
                setKeyboard();
                break;
            case KEYCODE_HIDE:
                MazecIms.getInstance().requestHideSelf(0);
                break;
            case KEYCODE_ENTER:
                keyPress(KeyEvent.KEYCODE_ENTER);
                record = true;
                break;
            case KEYCODE_NEXT:
                keyPress(KeyEvent.KEYCODE_TAB);
                record = true;
                break;
            case KEYCODE_MENU:
            	MazecIms.getInstance().showSettings();
            	break;
            case KEYCODE_CONVERT_MODE:
            	((MazecView)MazecIms.getInstance().getInputView()).setInputModeFromApp(MazecIms.INPUT_MODE_TEXT);
            	break;
            case KEYCODE_CONV:
            	toggleConversionMode();
            	break;
            case KEYCODE_STROKE_MODE:
            	((MazecView)MazecIms.getInstance().getInputView()).setInputModeFromApp(MazecIms.INPUT_MODE_STROKE);
            	break;
            case KEYCODE_MONTH_JAN: // 1月
                // commitResString returns false, so month keys insert text but are not reported to
                // listeners.
                record = commitResString("key_str_january");
                break;
            case KEYCODE_MONTH_FEB: // 2月
                record = commitResString("key_str_februrary");
                break;
            case KEYCODE_MONTH_MAR: // 3月
                record = commitResString("key_str_march");
                break;
            case KEYCODE_MONTH_APR: // 4月
            	record = commitResString("key_str_april");
            	break;
            case KEYCODE_MONTH_MAY: // 5月
            	record = commitResString("key_str_may");
            	break;
            case KEYCODE_MONTH_JUN: // 6月
            	record = commitResString("key_str_june");
            	break;
            case KEYCODE_MONTH_JUL: // 7月
            	record = commitResString("key_str_july");
            	break;
            case KEYCODE_MONTH_AUG: // 8月
            	record = commitResString("key_str_august");
            	break;
            case KEYCODE_MONTH_SEP: // 9月
            	record = commitResString("key_str_september");
            	break;
            case KEYCODE_MONTH_OCT: // １０月
            	record = commitResString("key_str_october");
            	break;
            case KEYCODE_MONTH_NOV: // １１月
            	record = commitResString("key_str_november");
            	break;
            case KEYCODE_MONTH_DEC: // １２月
            	record = commitResString("key_str_december");
            	break;
            case KEYCODE_SPACE:
                keyPress(KeyEvent.KEYCODE_SPACE);
                record = true;
                break;
            case KEYCODE_LEFT:
                keyPress(KeyEvent.KEYCODE_DPAD_LEFT);
                record = true;
                break;
            case KEYCODE_RIGHT:
                keyPress(KeyEvent.KEYCODE_DPAD_RIGHT);
                record = true;
                break;
        default:
            // A code of zero or more is taken as a Unicode code point; Character.toChars gives two
            // chars for a supplementary one. Other negative codes are ignored and not reported.
            if (primaryCode >= 0) {
                String inputStr = new String(Character.toChars(primaryCode));
                if (mConversionMode) {
                    insertStringToComposingText(inputStr);
                } else {
                    MazecIms.getInstance().commitText(inputStr);
                }
                record = true;
            }
        }

        if (record) {
            for (OnKeyboardListener listener : mOnKeyboardListeners) {
                listener.onKey(primaryCode, keyCodes);
            }
        }
    }

    /**
     * Looks up the "string." resource named by key and inserts it on the same path as a typed
     * character: into the composing text in conversion mode, otherwise committed directly.
     */
    protected boolean commitResString(String key) {
        String inputStr = MazecIms.getInstance().getString(RHelper.getResource("string." + key));
        if (mConversionMode) {
            insertStringToComposingText(inputStr);
        } else {
            MazecIms.getInstance().commitText(inputStr);
        }
        return false;
    }
    
    @Override
    public void onPress(int primaryCode)
    {
        // Plays for every press, including keys that end up doing nothing.
        mAudioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
    }

    @Override
    public void onRelease(int primaryCode)
    {
        // ダミー実装
    }

    @Override
    public void onText(CharSequence text) {
        // ダミー実装
    }

    @Override
    public void swipeDown()
    {
        // ダミー実装
    }
    @Override
    public void swipeLeft()
    {
        // ダミー実装
    }
    @Override
    public void swipeRight()
    {
        // ダミー実装
    }
    @Override
    public void swipeUp()
    {
        // ダミー実装
    }

    /**
     * kEYBOARDからのイベントを通知するインターフェース
     */
    public interface OnKeyboardListener
    {
        /**
         * キーが押された時に通知される
         * @param primaryCode 押されたキーのコード値
         * @param keyCodes この押下により生成されたキーコード
         */
        public void onKey(int primaryCode, int[] keyCodes);
    }
    /**
     * OnKeyboardListenerを追加する
     * @param listener 追加するリスナ
     */
    public void addOnKeyboardListener(OnKeyboardListener listener)
    {
        // Duplicates are not checked, so a listener added twice is called twice per key; removal
        // takes out one occurrence.
        mOnKeyboardListeners.add(listener);
    }
    /**
     * OnKeyboardListenerを除去する
     * @param listener  除去するリスナ
     */
    public void removeOnKeyboardListener(OnKeyboardListener listener) {
        mOnKeyboardListeners.remove(listener);
    }

    public void clearOnKeyboardListeners()
    {
        mOnKeyboardListeners.clear();
    }

    /**
     * 入力文字列をコンポジション文字列に追加
     * @param inputText 追加する入力文字列
     */

    protected void insertStringToComposingText(String inputText) {
        // 入力時点で候補ウィンドウが表示されている場合は確定
        if (mCnvResultView.hasCurrentCandidate()) {
            // Typing while a candidate is current first commits that candidate, so the new input
            // starts a fresh composition.
            mCnvResultView.commitCurrentCandidate();
        }

        // 一文字ずつ挿入する場合でも文字列として挿入する。
        // 濁音などで2コードになる可能性があること、
        // さらに後でローマ字のかな変換が入るので、個別処理を共通化する。
        if (mComposingText.size(ComposingText.LAYER1) < LIMIT_INPUT_NUMBER) {
            // Input is accepted only while LAYER1 holds fewer than 30 segments; at the limit it is
            // dropped without notice. The text goes in as one segment, the pre-converter runs over
            // the whole composing text, and the display is refreshed before conversion starts.
            StrSegment str = new StrSegment(inputText);
            mComposingText.insertStrSegment(ComposingText.LAYER0, ComposingText.LAYER1, str);
            mPreConverter.convert(mComposingText);
            updateComposingText();
            convertComposingText();
        }
    }

    /**
     * コンポジション文字列から一文字消す
     * @param right trueならカーソルの右側の文字を消す
     */
    protected boolean deleteCharacterFromComposingText(boolean right) {
        // Returns true whenever there was composing text, even if the delete failed, so the key
        // stays consumed and does not reach the editor.
        boolean result = true;
        if (mConversionMode && mComposingText.size(ComposingText.LAYER1) > 0) {
            if (mComposingText.delete(ComposingText.LAYER1, right)) {
                if (mComposingText.size(ComposingText.LAYER1) > 0) {
                    updateComposingText();
                    convertComposingText();
                } else {
                    // Deleting the last segment clears everything, including the editor's
                    // composing region and the convert results, instead of converting an empty
                    // string.
                    clear(true);
                }
            }
        } else {
            result = false;
        }
        return result;
    }

    protected boolean selectNextCandidate() {
        boolean result = true;
        if (mConversionMode && mComposingText.size(ComposingText.LAYER1) > 0) {
            mCnvResultView.setCurrentCandidateToNext();
        } else {
            result =  false;
        }
        return result;
    }

    /**
     * 入力文字列の文節を狭くする
     */
    protected boolean shrinkComposingClause() {
        // Moving the LAYER1 cursor left by one segment makes the current clause shorter; a move
        // that fails still reports the key as handled.
        boolean result = true;
        if (mConversionMode && mComposingText.size(ComposingText.LAYER1) > 0) {
            if (mComposingText.moveCursor(ComposingText.LAYER1, -1)) {
                updateComposingText();
                convertComposingText();
            }
        } else {
            result =  false;
        }
        return result;
    }

    /**
     * 入力文字列の文節を広くする
     */
    protected boolean expandComposingClause() {
        boolean result = true;
        if (mConversionMode && mComposingText.size(ComposingText.LAYER1) > 0) {
            if (mComposingText.moveCursor(ComposingText.LAYER1, 1)) {
                updateComposingText();
                convertComposingText();
            }
        } else {
            result =  false;
        }
        return result;
    }

    /**
     * 未確定文字列に対するテキストレイアウト・スタイルを設定する
     */
    private void updateComposingText()
    {
        // Rebuilds the styled composing text from LAYER1 and hands it to the editor. Two-tone
        // highlighting appears only when the cursor lies strictly inside: with 5 segments and
        // cursor 2, spans 0 to 2 and 2 to 5 get the two backgrounds with black text. The underline
        // covers the whole text whenever anything is composed.
        mDisplayText.clear();
        int segNum = mComposingText.size(ComposingText.LAYER1);
        int cursorPos = 0;
        if (segNum > 0) {
            mDisplayText.insert(0, mComposingText.toString(ComposingText.LAYER1));
            cursorPos = mComposingText.getCursor(ComposingText.LAYER1);
            if (cursorPos > 0 && cursorPos < segNum) {
                mDisplayText.setSpan(SPAN_EXACT_BGCOLOR_HL,
                    0, cursorPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                mDisplayText.setSpan(SPAN_REMAIN_BGCOLOR_HL,
                    cursorPos, segNum, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                mDisplayText.setSpan(SPAN_TEXTCOLOR,
                    0, segNum, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            mDisplayText.setSpan(SPAN_UNDERLINE,
                    0, segNum, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        InputConnection ic = MazecIms.getInstance().getCurrentInputConnection();
        // A cursor argument of 1 puts the editor cursor just after the composing text, 0 puts it
        // at its start; with nothing composed an empty text with 0 is sent.
        ic.setComposingText(mDisplayText,
            cursorPos != 0 ? 1 : 0);
    }

    /**
     * ConvertInterfaceに対して文字列をセットして変換開始を指示する
     */
    protected void convertComposingText() {
        // Converts the current clause when it is shorter than the whole composing text and asks
        // for predictions when it covers all of it. With 4 segments, a 2-character clause is
        // converted, while a 4-character one is predicted. An empty or null clause cancels
        // conversion and clears results.
        String clauseStr = getCurrentClauseString();
        int segNum = mComposingText.size(ComposingText.LAYER1);
        if (clauseStr != null && clauseStr.length() > 0) {
            if (clauseStr.length() < segNum) {
                mViewController.convert(clauseStr);
            } else {
                mViewController.predict(clauseStr);
            }
        } else {
            mViewController.cancelConvert();
            mViewController.clearConvertResult();
        }
    }

    /**
     * The candidate view's current candidate is committed first; only when it reports nothing
     * committed is the raw LAYER1 string sent. Returns false when not composing, so the calling
     * key falls through.
     */
    protected boolean commitConversionText() {
        boolean result = true;
        if (mConversionMode && mComposingText.size(ComposingText.LAYER1) > 0) {
            if (!mCnvResultView.commitCurrentCandidate()) {
                //変換文字列を確定
                String text = mComposingText.toString(ComposingText.LAYER1);
                if (text != null && text.length() > 0) {
                    // The composing state and the editor's composing region are cleared before the
                    // raw text is sent.
                    clear(true);
                    mViewController.sendKeyText(text);

                }
            }
        } else {
            result =  false;
        }
        return result;
    }

    protected boolean commitCurrentClause() {
        boolean result = true;
        if (mConversionMode && mComposingText.size(ComposingText.LAYER1) > 0) {
            if (!mCnvResultView.commitCurrentCandidate()) {
                //変換文字列を確定
                String textStr = getCurrentClauseString();
	            if (textStr != null && textStr.length() > 0) {
                    // One edit, as in HwViewController.selectConvertCandidate.
                    InputConnection ic = MazecIms.getInstance().getCurrentInputConnection();
                    // The batch edit groups sending the clause and redrawing the rest of the
                    // composing text, so the editor sees one edit.
                    ic.beginBatchEdit();
                    mViewController.sendKeyText(textStr);
	                clearCurrentClause();
                    ic.endBatchEdit();
	            }
            }
        } else {
            result =  false;
        }
        return result;
    }

    /**
     * If the candidate view reports that nothing was closed, the whole composing text is
     * discarded.
     */
    protected boolean cancelConversion() {
        boolean result = true;
        if (mConversionMode && mComposingText.size(ComposingText.LAYER1) > 0) {
            if (!mCnvResultView.closeCandidatesWindow()) {
                clear(true);
        	}
        } else {
            result =  false;
        }
        return result;
    }

    /**
     * Pass false when the editor has already dropped its composing region, as onUpdateSelection
     * does, so no setComposingText is sent.
     */
    public void clear(boolean clearInputConnection) {
        mComposingText.clear();
        mViewController.clearConvertResult();
        if (clearInputConnection){
            updateComposingText();
        }
    }

    /**
     * Reads LAYER1 from segment 0 up to the cursor, passing cursor minus one as the end bound;
     * with the cursor at 0 the end passed is -1.
     */
    protected String getCurrentClauseString() {
        String textStr = null;
        int cursorPos = mComposingText.getCursor(ComposingText.LAYER1);
        textStr = mComposingText.toString(ComposingText.LAYER1, 0, cursorPos - 1);
        return textStr;
    }

    /**
     * Removes the clause before the cursor and returns how many segments remain. With a cursor at
     * or past the end the whole text was the clause, so all is cleared and 0 returned. With 5
     * segments and cursor 2, segments 0 and 1 are deleted, the cursor moves to the new end, 3, and
     * 3 is returned; with cursor 0 nothing changes.
     */
    public int clearCurrentClause() {
        int segNum = mComposingText.size(ComposingText.LAYER1);
        int cursorPos = mComposingText.getCursor(ComposingText.LAYER1);
        if (segNum <= cursorPos) {
            clear(true);
            segNum = 0;
        } else {
            //文節消し
            if (cursorPos > 0) {
                mComposingText.deleteStrSegment(ComposingText.LAYER1,
                    0, cursorPos - 1);
                mComposingText.setCursor(ComposingText.LAYER1,
                    mComposingText.size(ComposingText.LAYER1));
                updateComposingText();
                convertComposingText();
            }
            segNum = mComposingText.size(ComposingText.LAYER1);

        }
        return segNum;
    }

    /**
     * Keeps the composing cursor in step with a selection the editor reports inside the composing
     * region. A selection already at the region's end is skipped. Otherwise it is clamped into the
     * region and made relative: with region 10 to 15, a start of 12 gives 2, 20 gives 5 and 8
     * gives 0.
     */
    public void onUpdateSelection(int selStart, int selEnd,
                                  int candidatesStart, int candidatesEnd) {
        // テキスト受信時、位置設定を行う
        // hintTextなどでcandidatesStart= candidatesEnd=-1の場合があるのでチェック
        if (mConversionMode) {
            // Both bounds are -1 when the editor has no composing region; one bound of zero or
            // more is enough to count as a region.
            if (0 <= candidatesStart || 0 <= candidatesEnd) {
                if (selStart != candidatesEnd) {
                    // カーソル位置を未確定文字列の範囲内に収める
                    int validStart = 0;
                    if (selStart < candidatesStart) {
                        validStart = candidatesStart;
                    } else if (candidatesEnd < selStart) {
                        validStart = candidatesEnd;
                    } else {
                        validStart = selStart;
                    }
                    mComposingText.setCursor(ComposingText.LAYER1,
                        validStart - candidatesStart);
                    updateComposingText();
                    convertComposingText();
                }
            } else {
                // 位置のリセットののちに、テキストをクリアしたい
                clear(false);
            }
        }
    }


	/**
	 * Reports whether the key was consumed. Back, call, volume and menu are left to the system.
	 * Other keys go through the keymaps first; outside conversion mode an unmatched key is passed
	 * on. A printing key with a character goes into the composing text, and any other unmatched
	 * key is consumed only while composing text exists.
	 */
	public boolean onKeyDown(KeyEvent event) {
		boolean handled = true;

		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_CALL:
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_MENU:
			handled = false;
			break;
		default:
			// Only the shift, alt and ctrl bits are kept, so bindings match either side's modifier
			// and ignore other meta state.
			if (!handleKeyEvent(event.getKeyCode(), event.getMetaState() & META_MASK)) {
				if (!mConversionMode) {
					handled = false;
					break;
				}
				if (event.isPrintingKey()) {
					final int code = event.getUnicodeChar();
					if (code != 0) {
						final String text = new String(Character.toChars(code));
						insertStringToComposingText(text);
						break;
					}
				}
				if (mComposingText.size(ComposingText.LAYER1) <= 0) {
					handled = false;
				}
			}
		}
		return handled;
	}

    /**
     * The composing map is tried only while text is being composed; a miss or a declining action
     * there falls through to the neutral map. For example, a delete with nothing composed is
     * looked up only in the neutral map, and with no binding there the caller applies its default.
     */
    protected boolean handleKeyEvent(int keyCode, int metaMask) {
        final KeyCombination key = new KeyCombination(keyCode, metaMask);

        // execute in the composing state
        if (mComposingText.size(ComposingText.LAYER1) > 0) {
            if (executeAction(mKeymapComposing, key)) return true;
        }

        // execute in the neutral state
         return executeAction(mKeymapNeutral, key);
    }

    /**
     * Returns false when either map is missing, the key has no binding or the action declines,
     * leaving the key to the caller's default handling.
     */
    private boolean executeAction(Map<KeyCombination, String> keyMap, KeyCombination key) {
        if (keyMap == null || mActionMap == null) {
            return false;
        }

        final String actionName = keyMap.get(key);
        if (actionName == null) {
            return false;
        }

        final KeyAction action = mActionMap.get(actionName);
        if (action != null) {
            return action.execute();
        }

        return false;
    }

    private Map<KeyCombination, String> mKeymapComposing, mKeymapNeutral;
    private Map<String, KeyAction> mActionMap;

    private static final int META_SHIFT_MASK = 1;
    private static final int META_ALT_MASK = 2;
    private static final int META_CTRL_MASK = 1 << 12;
    /**
     * These values are the shift, alt and ctrl flags of Android's KeyEvent meta state, so parseKey
     * builds masks that line up with getMetaState.
     */
    private static final int META_MASK = META_SHIFT_MASK | META_ALT_MASK | META_CTRL_MASK;

    private static final String MOD_SHIFT_STR   = "SHIFT";
    private static final String MOD_CTRL_STR  = "CTRL";
    private static final String MOD_ALT_STR     = "ALT";

    private static final String ACTION_NEXT_CANDIDATE = "next-candidate";
    private static final String ACTION_INSERT_SPACE = "insert-space";
    private static final String ACTION_INSERT_FULLWIDTH_SPACE = "insert-fullwidth-space";
    private static final String ACTION_TOGGLE_CONVERSION = "toggle-conversion";
    private static final String ACTION_DELETE_PREV_CHAR_FROM_COMPOSING_TEXT = "delete-prev-char-from-composing-text";
    private static final String ACTION_DELETE_NEXT_CHAR_FROM_COMPOSING_TEXT  = "delete-next-char-from-composing-text";
    private static final String ACTION_SHRINK_CLAUSE = "shrink-clause";
    private static final String ACTION_EXPAND_CLAUSE = "expand-clause";
    private static final String ACTION_COMMIT_CLAUSE = "commit-clause";
    private static final String ACTION_COMMIT = "commit";
    private static final String ACTION_CANCEL = "cancel";

    private static final String STATE_NEUTRAL     = "neutral";
    private static final String STATE_COMPOSING   = "composing";

    private static final int DELAY_MENUBTNS_POPUP = 150;

    private static final String TAG_KEYMAP      = "key-map";
    private static final String TAG_BINDING   = "binding";

    private static final String ATTR_STATE  = "state";
    private static final String ATTR_ACTION   = "action";

    /**
     * Key names that binding text may use; any other key must be written as a number.
     */
    private static final Map<String, Integer> KEY_NAME_CODE_MAP;

    static {
        HashMap<String, Integer> map;
        map = new HashMap<String, Integer>();
        map.put("SPACE",        KeyEvent.KEYCODE_SPACE);
        map.put("DEL",              KeyEvent.KEYCODE_DEL);
        map.put("FORWARD_DEL", KeyEvent.KEYCODE_FORWARD_DEL);
        map.put("DPAD_LEFT",    KeyEvent.KEYCODE_DPAD_LEFT);
        map.put("DPAD_RIGHT",  KeyEvent.KEYCODE_DPAD_RIGHT);
        map.put("DPAD_DOWN", KeyEvent.KEYCODE_DPAD_DOWN);
        map.put("DPAD_UP", KeyEvent.KEYCODE_DPAD_UP);
        map.put("ENTER",            KeyEvent.KEYCODE_ENTER);
        map.put("ESCAPE",           KeyEvent.KEYCODE_ESCAPE);
        KEY_NAME_CODE_MAP = Collections.unmodifiableMap(map);
    }

    /**
     * キーボードの制御時に使用するキー・アクション。
     */
    private interface KeyAction {
        /**
         * キー・アクションを実行する。実行した場合はtrueを返す。
         */
        public boolean execute();
    }

    /**
     * Key code plus modifier mask used as a HashMap key; a fresh instance is built for each event,
     * so lookup relies on equals and hashCode both using the two fields. For key code 62 with
     * shift 1, the hash is 62 ^ 1 = 63.
     */
    private static final class KeyCombination {
        private final int mKeyCode;
        private final int mMetaState;

        protected KeyCombination(int keyCode, int metaState) {
            mKeyCode = keyCode;
            mMetaState = metaState;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof KeyCombination)) return false;

            KeyCombination key = (KeyCombination)o;
            return mKeyCode == key.mKeyCode &&
                mMetaState == key.mMetaState;
        }

        @Override
        public int hashCode() {
            return mKeyCode ^ mMetaState;
        }
    }
}
