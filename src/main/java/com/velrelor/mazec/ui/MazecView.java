/*
 * Builds and drives the input view of a handwriting input method, wiring toolbar buttons, cursor
 * keys and popups to a shared stroke model (mViewData) and a controller (mViewController) that run
 * recognition, conversion and key output. A constructor calls init for sizes, initView attaches
 * listeners once the layout is inflated, and the IME then calls starting, replacing and closing as
 * input begins, changes and ends. Input mode (handwriting, conversion, keyboard) is chosen from
 * preferences, editor type, trial and image-input state in setInputMode. Mode, reedit state and
 * stroke count together decide which buttons show, through updateButtonStates. Model changes come
 * back through HwStrokeListenerImpl, which refreshes buttons and requests recognition. Key repeat
 * and the delayed menu popup run as Runnables on the IME handler, and clearCallbacks and
 * clearPopup drop them whenever the view starts, is replaced or closes.
 */
package com.velrelor.mazec.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.inputmethodservice.KeyboardView;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velrelor.common.BuildOption;
import com.velrelor.common.BuildOption.DeviceType;
import com.velrelor.common.BuildOption.DeviceVendor;
import com.velrelor.common.LicenseChecker;
import com.velrelor.graphics.RectF;
import com.velrelor.mazec.BackgroundTaskHandler;
import com.velrelor.mazec.MazecConfig;
import com.velrelor.mazec.MazecIms;
import com.velrelor.mazec.MazecPreferences;
import com.velrelor.mazec.MushProxyActivity;
import com.velrelor.mazec.NotificationMessageChecker;
import com.velrelor.mazec.RACContext;
import com.velrelor.mazec.RHelper;
import com.velrelor.mazec.InstallGuideActivity;
import com.velrelor.mazec.converter.ConvertResult;
import com.velrelor.mazec.converter.MmjiWord;
import com.velrelor.mazec.recognizer.HwRecognitionResult;
import com.velrelor.mazec.recognizer.HwRecognizerConstants;
import com.velrelor.mazec.stroke.HwStroke;
import com.velrelor.mazec.stroke.HwStrokes;
import com.velrelor.mazec.util.LocaleUtil;
import com.velrelor.mazec.util.MessageParam;
import com.velrelor.mazec.util.ViewEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Implements MazecIms.OnBackListener so that the back key first closes the menu or candidate
 * popup, through onBackPressed, before the IME handles it.
 */
public class MazecView extends LinearLayout implements MazecIms.OnBackListener {

    private int mLowerPanelHeight;   // 下段モード時の手書きパネルの高さ。
    private int mHigherPanelHeight;  // 上段モード時の手書きパネルの高さ。
    private int mPanelWidth;   // 手書きパネルの幅。マイナス値の場合は画面幅に加えられる。
    /**
     * Set true at the end of starting and false at the start of closing; onUpdateSelection and
     * onKeyDown pass work to the keyboard manager only while it is true.
     */
    private boolean mEnable;
    /**
     * Stroke and result model shared with the panel, controller and listeners; initView hands the
     * same instance from an old view to a new one, so strokes survive a view rebuild.
     */
    private HwStrokeAndTextModel mViewData;
    /**
     * Controller built in initView over mRacContext and mViewData; it receives input mode, filter,
     * key output and recognition requests from this view.
     */
    private HwViewController mViewController;
    /**
     * Recognition and conversion context; created once through BackgroundTaskHandler for the
     * default language, or taken over from the old view, and its converter's learning flag is set
     * in starting.
     */
    private RACContext mRacContext = null;
    /**
     * Created in initView only when the layout contains id.keyboard; it handles key presses while
     * in MODE_MAZEC_QWERTY and gets extra keyboard views for date/time and month input.
     */
    private KeyboardManager mKeyboardManager;
    private boolean mIsLatinLang;      // 言語が英語系かフラグ。
    /**
     * Picks the conversion listing order (LISTING_FLAG_COR_CNV_PRE while reediting,
     * LISTING_FLAG_PRE_CNV_COR otherwise) and which stored input mode, inputModeInReedit or
     * inputMode, applies.
     */
    private boolean mInReedit = false; // 再編集中かのフラグ。
    // 各種ボタンインスタンス。
    private ImageView mButtonMenu = null;
    private ImageView mButtonDeleteStroke = null;
    private ImageView mButtonEnterStroke = null;
    private ImageView mButtonSkip = null;
    private ImageView mButtonEnter = null;
    private ImageView mButtonSpace = null;
    private ImageView mButtonBackspace = null;
    private ImageView mButtonCursor = null;
    private ImageView mButtonCursorLeft = null;
    private ImageView mButtonCursorRight = null;
    private ImageView mButtonHide = null;
    private ImageView mButtonSwitchIME = null;
    /**
     * Container views for the next and previous field keys; starting may swap each for its
     * easy-mode counterpart through toggleEasyButton.
     */
    private View mButtonNext = null;
    private View mButtonPrev = null;
    /**
     * Shows conversion results; on one vendor build it lives in the IME candidates view inflated
     * in initView, otherwise in this layout.
     */
    private CnvResultView mCnvResultView = null;
    // 入力モードボタンインスタンス。
    private ImageView mImStroke = null;
    private ImageView mImText = null;
    private ImageView mImKeyboard = null;
    private ImageView mImHandwriting = null;
    // フィルタボタンインスタンス。
    private SelectFilterView mSelectFilterView = null;
    private SelectColorView mSelectColorView = null;
    // 線幅選択ボタンインスタンス。
    private SelectWidthView mSelectWidthView = null;
    // 手書きパネル高さ切替ボタンインスタンス。
    private ToggleImageView mButtonHeightChanger = null;
    /**
     * Mushroom buttons exist only on tablet layouts; both send the top recognition candidate to
     * ims.startMushroom, and starting shows them only when mushroom intents exist, the preference
     * allows it and image input is off.
     */
    private ImageView mButtonMushroom = null;
    private ImageView mEasyButtonMushroom = null;
    /**
     * Static, so the dialog is shared across view instances; showAdv7notesDialog builds a new one
     * only while this is null, and its OK and cancel handlers reset it.
     */
    private static AlertDialog mAdv7notesDlg = null;

    /** カーソルキーのリピート間隔(ms)。 */
    private static final int CUR_KEY_REPEAT_DELAY_HIGH   = 200;
    /**
     * Used for the cursor-popup keys LEFT, RIGHT, UP and DOWN, while the doubled key types repeat
     * at the 200 ms rate.
     */
    private static final int CUR_KEY_REPEAT_DELAY_NORMAL = 400;
    /**
     * Popup fields are non-null only while their popup exists; dismiss listeners and clearPopup
     * set them back to null, and several handlers test for null to know whether a popup is up.
     */
    private DeleteStrokePopupWindow mPopupDs = null;
    private CursorKeysPopuper mPopupCurKeys = null;
    private MenuPopupWindow mPopupMenu = null;
    private MenuButtonsPopupWindow mPopupMnuBtns = null;
    private CnvCandidatesPopupWindow mPopupCnvCands = null;
    private View mMenuBar = null;
    /**
     * Static so it outlives view rebuilds; starting compares it with the editor's package name and
     * clears the strokes when input moves to another app.
     */
    private static String mEditingPackageName = "";
    /**
     * Empty candidates view given to the IME in initView and kept hidden; the tablet cursor popup
     * shows it while the finger is down and hides it on release.
     */
    private View mDummyCandidates = null;

    /**
     * Receives each view event in the order listeners were added; an ArrayList keeps duplicates,
     * so a listener added twice is called twice.
     */
    private ArrayList<ViewEventListener> mViewListeners = new ArrayList<ViewEventListener>();
    /**
     * When non-null the repeater sends this text through sendKeyText; when null it sends
     * mRepeatKeyCode as key down/up events.
     */
    private String mRepeatString = null;
    private int mRepeatKeyCode = KeyEvent.KEYCODE_SPACE;
    /**
     * Interval between repeats after the first delay; set by each startRepeatKey call and read by
     * mKeyRepeater every time it reposts itself.
     */
    private int mRepeatDelay = KEY_REPEAT_DELAY;

    /**
     * Size used for the bitmap in image input mode; a zero in either value makes the enter-stroke
     * handler use the panel's measured size instead.
     */
    private int mImageInputWidth = 0;
    private int mImageInputHeight = 0;

    /**
     * Recognition delay after a stroke ends in conversion mode: 200 ms, or DELAY_REQUEST_HWR2 (400
     * ms) once there are more than 10 strokes.
     */
    private static final int DELAY_REQUEST_HWR = 200;
    private static final int DELAY_REQUEST_HWR2 = 400;
    /**
     * How long the menu button must be held before the mode-button popup appears; releasing sooner
     * removes the pending runnable and opens the plain menu.
     */
    private static final int DELAY_MENUBTNS_POPUP = 150; // ms.
    /**
     * Delay before a held key starts repeating; after it, repeats come every KEY_REPEAT_DELAY (50
     * ms) for the plain keys, so holding for 1 s sends 1 + 1 + 6 = 8 key strokes.
     */
    private static final int KEY_REPEAT_INITIAL_DELAY = 700; // ms.
    private static final int KEY_REPEAT_DELAY         = 50;  // ms.

    /**
     * Holds one of MODE_HANDWRITING, MODE_MAZEC_MT or MODE_MAZEC_QWERTY once setInputMode has run;
     * before that it is 0 and matches none of them.
     */
    private int mInputMode;

    public MazecView(Context context) {
        super(context);
        init();
    }

    public MazecView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Reads panel sizes from resources and sets the candidate selector's upper part and language;
     * it runs from the constructors, before the layout's children exist, so no view lookups happen
     * here.
     */
    protected void init() {
        MazecIms ctx = MazecIms.getInstance();
        Resources res = ctx.getResources();
        mLowerPanelHeight = res.getDimensionPixelSize(
                        RHelper.getResource("dimen.hw_panel_lower_height"));
        // Only tablets read a higher panel height; on other builds mHigherPanelHeight stays 0 and
        // is never used, since the height toggle exists only on tablets.
        if (BuildOption.DEVICE_TYPE == DeviceType.TABLET) {
            mHigherPanelHeight = res.getDimensionPixelSize(
                            RHelper.getResource("dimen.hw_panel_higher_height"));
        }
        mPanelWidth = res.getDimensionPixelSize(
                        RHelper.getResource("dimen.hw_panel_width"));
        WindowManager wm = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        // A zero or negative resource width is taken relative to the screen: for example a width
        // of -40 on a 1080-pixel display gives 1040, and 0 gives the full 1080.
        if (mPanelWidth <= 0) {
            mPanelWidth += disp.getWidth();
        }
        // HwrCandidateSelector state is static, so the setting from the user's showCnvCandidates
        // preference applies to every view instance.
        HwrCandidateSelector.enableUpperPart(ctx.getPrefs().showCnvCandidates);

        // デフォルト言語で処理を進める。
        HwrCandidateSelector.setLang(MazecConfig.DEFAULT_LANG);
        mIsLatinLang = LocaleUtil.isLatinLanguage(MazecConfig.DEFAULT_LANG);
    }

    /**
     * Wires all listeners and shared objects once the layout is inflated; pass the previous view
     * to keep its context, strokes and panel state, or null to start fresh.
     */
    public void initView(MazecView oldView) {
        HandwritingPanel hwpanel = null;
        if (oldView == null) {
            // 各種インスタンスの新規作成。
            mRacContext = BackgroundTaskHandler.getHandler().createContext(
                            MazecConfig.DEFAULT_LANG, null);
            mViewData = new HwStrokeAndTextModel();
        } else {
            // 各種インスタンスの再利用。
            mRacContext = oldView.mRacContext;
            mViewData = oldView.mViewData;
            // The old view's HwStrokeListenerImpl must stop receiving model events, otherwise it
            // would keep updating the buttons of a detached layout alongside this view.
            mViewData.clearListeners();
            // The old panel is handed to the new panel's initView so it can carry its drawing
            // state across the rebuild.
            hwpanel = (HandwritingPanel)oldView.findViewById(RHelper.getResource("id.handwriting_panel"));
        }
        mViewData.addListener(new HwStrokeListenerImpl());
        // 各種インスタンスの依存関係設定。
        mViewController = new HwViewController(mRacContext, mViewData);
        MazecIms ims = MazecIms.getInstance();
        // Registers for back-key callbacks so onBackPressed can close open popups before the IME
        // acts on back.
        ims.addOnBackListener(this);
        // 手書きパネル設定。
        View panelView = findViewById(RHelper.getResource("id.handwriting_panel"));
        if (panelView != null) {
            // The panel always starts at the lower height here; on tablets starting later applies
            // the higher height when isHigherHwPanel is set.
            int paneHeight = mLowerPanelHeight;
            if (BuildOption.DEVICE_TYPE == DeviceType.TABLET) {
                // タブレットでは画面幅から左右の余白を引いた幅にする。
                WindowManager wm = (WindowManager)MazecIms.getInstance()
                                .getSystemService(Context.WINDOW_SERVICE);
                Display disp = wm.getDefaultDisplay();
                Resources res = ims.getResources();
                int leftMargin = res.getDimensionPixelSize(
                                RHelper.getResource("dimen.im_list_margin_left"));
                View v = findViewById(RHelper.getResource("id.right_toolbox"));
                // Measure specs of 0 mean UNSPECIFIED, so the toolbox reports its natural width
                // before layout; with a 1280-pixel display, a 16-pixel left margin and a 120-pixel
                // toolbox the panel becomes 1144 pixels wide.
                v.measure(0, 0);  // 実際の幅を計算しておく
                int rightMargin = v.getMeasuredWidth();
                mPanelWidth = disp.getWidth() - leftMargin - rightMargin;
            }
            ((HandwritingPanel)panelView).initView(mPanelWidth, paneHeight, mViewController, mViewData, hwpanel);
        }
        // 変換結果表示ビュー設定。
        if (BuildOption.DEVICE_VENDOR == DeviceVendor.SAMSUNG) {
            // 変換候補表示ビューを候補ビューとして設定。
            LayoutInflater inflater = (LayoutInflater)ims.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // On this vendor build the result view is inflated on its own and installed as the IME
            // candidates view, so it sits outside this layout and is found in the inflated view
            // rather than here.
            View candidatesView = inflater.inflate(RHelper.getResource("layout.cnv_result_view"), null);
            if (candidatesView != null) {
                ims.setCandidatesView(candidatesView);
                mCnvResultView = (CnvResultView)candidatesView.findViewById(RHelper.getResource("id.cnv_result_view"));
            }
        } else {
            mCnvResultView = (CnvResultView)findViewById(RHelper.getResource("id.cnv_result_view"));
        }

        // The result view is both an event listener of this view and the source of selection
        // callbacks that open, refresh and close the candidate popup.
        if (mCnvResultView != null) {
            addEventListener(mCnvResultView);
            mCnvResultView.setListener(new CnvResultView.CnvResultViewListener() {
                // Refreshes the popup only when one is already open: it closes it, then reopens it
                // with the new result when the current listing order has at least one candidate,
                // so an empty result leaves it closed.
                public void onConvertResultUpdate(ConvertResult cnvResult) {
                    if (mPopupCnvCands != null) {
                        closeCandidatesWindow();
                        if (cnvResult != null && cnvResult.getCount(
                                mInReedit ? ConvertResult.LISTING_FLAG_COR_CNV_PRE : ConvertResult.LISTING_FLAG_PRE_CNV_COR) > 0) {
                            openCandidatesWindow(cnvResult);
                        }
                    }
                }
                // A null word means the user asked for the full list, so the popup opens with the
                // view's current result; a word commits that candidate.
                public void onSelect(MmjiWord w) {
                    if (w == null) {
                        openCandidatesWindow(mCnvResultView.getCnvResult());
                    } else {
                        selectConvertCandidate(w);
                    }
                }
                // Looks the index up in the listing for the current reedit state; an index outside
                // 0..size-1 passes null, which only closes the popup without selecting anything.
                public void onSelectIndex(int index) {
                    ConvertResult convResult = mCnvResultView.getCnvResult();
                    final List<MmjiWord> candidates = convResult
                            .getCandidates(mInReedit ? ConvertResult.LISTING_FLAG_COR_CNV_PRE : ConvertResult.LISTING_FLAG_PRE_CNV_COR);
                    selectConvertCandidate(index >= 0 && index < candidates.size() ? candidates.get(index) : null);
                }
                // Keeps the highlighted entry in the popup in step with the result view's current
                // index, but only while the popup exists.
                public void onCurrentCandidateChanged(int index) {
                    if (mPopupCnvCands != null) {
                        mPopupCnvCands.setCurrentCandidateIndex(index);
                    }
                }
                // Returns true when a popup was open and is now closed, so the result view can
                // tell whether its request had any effect.
                public boolean onRequestCandidatesWindowClose() {
                    return closeCandidatesWindow();
                }
            });
        }

        mButtonCursor = (ImageView)findViewById(RHelper.getResource("id.cursor_key"));
        if (mButtonCursor != null) {
            // Phone builds use a four-direction popup: press opens it over the key, dragging picks
            // a direction and repeat speed, and release closes it.
            if (BuildOption.DEVICE_TYPE == DeviceType.SMARTPHONE) {
                // カーソルキーからのポップアップ設定。
                mButtonCursor.setOnTouchListener(new OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        Context ctx = MazecIms.getInstance();
                        switch(event.getAction()) {
                        // Commits pending input first, then creates the popup and anchors it with
                        // the key's screen position and visible rectangle; if the key is not
                        // visible the popup is created but not shown, and release still dismisses
                        // it.
                        case MotionEvent.ACTION_DOWN: {
                            sendEvent(EVENT_COMMIT);
                            mPopupCurKeys = new CursorKeysPopupWindow(ctx);
                            // Whether the popup closes from release or from clearPopup, the repeat
                            // is stopped and the field cleared, so no cursor key keeps firing
                            // after it disappears.
                            mPopupCurKeys.setOnDismissListener(new PopupWindow.OnDismissListener() {
                                public void onDismiss() {
                                    stopRepeat();
                                    mPopupCurKeys = null;
                                }
                            });
                            Rect r = new Rect();
                            if (v.getGlobalVisibleRect(r)) {
                                int[] coord = new int[2];
                                v.getLocationOnScreen(coord);
                                mPopupCurKeys.popup(MazecView.this,
                                            coord[0], coord[1], r.left, r.top, v.getWidth(), v.getHeight());
                            }
                            break;
                        }
                        // Release and cancel both stop the repeat and close the popup; the null
                        // check covers a popup already dismissed through clearPopup.
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                        {
                            stopRepeat();
                            if (mPopupCurKeys != null) {
                                mPopupCurKeys.dismiss();
                                mPopupCurKeys=null;
                            }
                            break;
                        }
                        case MotionEvent.ACTION_MOVE:
                            if(mPopupCurKeys!=null){
                                int touchResult = mPopupCurKeys.touch((int)event.getRawX(), (int)event.getRawY());
                                // Any result but KEEP first stops the running repeat. OFF leaves
                                // it stopped. CHANGE starts the new key repeating at its own rate
                                // at once. Other results wait
                                // KEY_REPEAT_INITIAL_DELAY (700 ms) first.
                                if (touchResult != CursorKeysPopupWindow.TOUCH_RESULT_KEEP) {
                                    // 変換候補バイパス処理。
                                    MazecIms ims = MazecIms.getInstance();
                                    // Tells the IME that the input view was touched before the
                                    // cursor moves, the same call sendEvent makes for
                                    // EVENT_COMMIT.
                                    ims.commitInputViewTouched();
                                    stopRepeat();
                                    if (touchResult != CursorKeysPopupWindow.TOUCH_RESULT_OFF) {
                                        int keyCode = -1;
                                        int repeatDelay = CUR_KEY_REPEAT_DELAY_NORMAL;
                                        // LEFT2 and RIGHT2 move left and right at the fast 200 ms
                                        // rate, and LEFT and RIGHT at 400 ms. Any other type leaves
                                        // keyCode at -1, so no repeat starts.
                                        switch(mPopupCurKeys.getKeyType()) {
                                          case CursorKeysPopupWindow.CURSOR_KEY_LEFT2:
                                            keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
                                            repeatDelay = CUR_KEY_REPEAT_DELAY_HIGH;
                                            break;
                                          case CursorKeysPopupWindow.CURSOR_KEY_LEFT:
                                            keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
                                            repeatDelay = CUR_KEY_REPEAT_DELAY_NORMAL;
                                            break;
                                          case CursorKeysPopupWindow.CURSOR_KEY_RIGHT:
                                            keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
                                            repeatDelay = CUR_KEY_REPEAT_DELAY_NORMAL;
                                            break;
                                          case CursorKeysPopupWindow.CURSOR_KEY_RIGHT2:
                                            keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
                                            repeatDelay = CUR_KEY_REPEAT_DELAY_HIGH;
                                            break;
                                          default:
                                                  break;
                                        }

                                        // keyCode stays -1 for a key type outside the four listed,
                                        // and the test then starts nothing, leaving the popup open
                                        // but idle.
                                        if (keyCode > 0) {
                                            startRepeatKey(keyCode,
                                                (touchResult == CursorKeysPopupWindow.TOUCH_RESULT_CHANGE) ?
                                                repeatDelay : KEY_REPEAT_INITIAL_DELAY,
                                                repeatDelay);
                                        }
                                    }
                                }
                            }
                            // Move events are reported as not consumed, while down, up and cancel
                            // return true; returning true on down is what keeps the later events
                            // of the gesture coming to this listener.
                            return false;
                        default:
                            break;
                        }
                        return true;
                    }
                });
            } else if (BuildOption.DEVICE_TYPE == DeviceType.TABLET) {
                // カーソルキーからのポップアップ設定。
                mButtonCursor.setOnTouchListener(new OnTouchListener() {
                    // Tablet builds use a popup with eight key types, UP, DOWN, LEFT and RIGHT
                    // plus doubled versions of each; the doubled ones repeat at the 200 ms rate
                    // and the plain ones at 400 ms.
                    public boolean onTouch(View v, MotionEvent event) {
                        Context ctx = MazecIms.getInstance();
                        switch(event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        {
                            // The empty candidates view is shown while the popup is up and hidden
                            // again on release or cancel.
                            if (mDummyCandidates != null) {
                                MazecIms.getInstance().setCandidatesViewShown(true);
                            }
                            sendEvent(EVENT_COMMIT);
                            mPopupCurKeys = new FullCursorKeysPopupWindow(ctx);
                            mPopupCurKeys.setOnDismissListener(new PopupWindow.OnDismissListener() {
                                public void onDismiss() {
                                    stopRepeat();
                                    mPopupCurKeys = null;
                                }
                            });
                            Rect r = new Rect();
                            if (v.getGlobalVisibleRect(r)) {
                                int[] coord = new int[2];
                                v.getLocationOnScreen(coord);
                                mPopupCurKeys.popup(MazecView.this,
                                        coord[0], coord[1], r.left, r.top, v.getWidth(), v.getHeight());
                            }
                            break;
                        }
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                        {
                            if (mDummyCandidates != null) {
                                MazecIms.getInstance().setCandidatesViewShown(false);
                            }
                            stopRepeat();
                            if (mPopupCurKeys != null) {
                                mPopupCurKeys.dismiss();
                                mPopupCurKeys=null;
                            }
                            break;
                        }
                        case MotionEvent.ACTION_MOVE:
                            if (mPopupCurKeys != null) {
                                int touchResult = mPopupCurKeys.touch((int)event.getRawX(), (int)event.getRawY());
                                // Same rules as the phone popup: KEEP leaves the current repeat
                                // running, OFF stops it, CHANGE restarts at the new key's own rate
                                // at once, and other results wait 700 ms first.
                                if (touchResult != FullCursorKeysPopupWindow.TOUCH_RESULT_KEEP) {
                                    // 変換候補バイパス処理。
                                    MazecIms ims = MazecIms.getInstance();
                                    ims.commitInputViewTouched();
                                    stopRepeat();
                                    if (touchResult != FullCursorKeysPopupWindow.TOUCH_RESULT_OFF) {
                                        int keyCode = -1;
                                        int repeatDelay = CUR_KEY_REPEAT_DELAY_NORMAL;
                                        switch(mPopupCurKeys.getKeyType()) {
                                          case FullCursorKeysPopupWindow.CURSOR_KEY_UP2:
                                            keyCode = KeyEvent.KEYCODE_DPAD_UP;
                                            repeatDelay = CUR_KEY_REPEAT_DELAY_HIGH;
                                            break;
                                          case FullCursorKeysPopupWindow.CURSOR_KEY_UP:
                                            keyCode = KeyEvent.KEYCODE_DPAD_UP;
                                            repeatDelay = CUR_KEY_REPEAT_DELAY_NORMAL;
                                            break;
                                          case FullCursorKeysPopupWindow.CURSOR_KEY_LEFT2:
                                            keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
                                            repeatDelay = CUR_KEY_REPEAT_DELAY_HIGH;
                                            break;
                                          case FullCursorKeysPopupWindow.CURSOR_KEY_LEFT:
                                            keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
                                            repeatDelay = CUR_KEY_REPEAT_DELAY_NORMAL;
                                            break;
                                          case FullCursorKeysPopupWindow.CURSOR_KEY_RIGHT:
                                            keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
                                            repeatDelay = CUR_KEY_REPEAT_DELAY_NORMAL;
                                            break;
                                          case FullCursorKeysPopupWindow.CURSOR_KEY_RIGHT2:
                                            keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
                                            repeatDelay = CUR_KEY_REPEAT_DELAY_HIGH;
                                            break;
                                          case FullCursorKeysPopupWindow.CURSOR_KEY_DOWN:
                                            keyCode = KeyEvent.KEYCODE_DPAD_DOWN;
                                            repeatDelay = CUR_KEY_REPEAT_DELAY_NORMAL;
                                            break;
                                          case FullCursorKeysPopupWindow.CURSOR_KEY_DOWN2:
                                            keyCode = KeyEvent.KEYCODE_DPAD_DOWN;
                                            repeatDelay = CUR_KEY_REPEAT_DELAY_HIGH;
                                            break;
                                        default:
                                            break;
                                        }
                                        // Each of the eight listed types sets a key code above 0,
                                        // so only an unknown key type skips the repeat here.
                                        if (keyCode > 0) {
                                            startRepeatKey(keyCode,
                                                (touchResult == FullCursorKeysPopupWindow.TOUCH_RESULT_CHANGE) ?
                                                repeatDelay : KEY_REPEAT_INITIAL_DELAY,
                                                repeatDelay);
                                        }
                                    }
                                }
                            }
                            // Returns false for move events, as in the phone popup, and true for
                            // the other actions.
                            return false;
                        default:
                            break;
                        }
                        return true;
                    }
                });
            }
        }

        // Left cursor key: pressing commits, moves once at once, then repeats every 50 ms after
        // 700 ms until release or cancel; the pressed look is set by hand because the listener
        // consumes the events.
        mButtonCursorLeft = (ImageView)findViewById(RHelper.getResource("id.cursor_left_key"));
        if (mButtonCursorLeft != null) {
            // 左カーソルキー。
            mButtonCursorLeft.setOnTouchListener(new OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        sendEvent(EVENT_COMMIT);
                        startRepeatKey(KeyEvent.KEYCODE_DPAD_LEFT, KEY_REPEAT_INITIAL_DELAY, KEY_REPEAT_DELAY);
                        ((ImageView)v).setPressed(true);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        stopRepeat();
                        ((ImageView)v).setPressed(false);
                        break;
                    default:
                        break;
                    }
                    return true;
                }
            });
        }

        // Right cursor key, with the same timing and press handling as the left key.
        mButtonCursorRight = (ImageView)findViewById(RHelper.getResource("id.cursor_right_key"));
        if (mButtonCursorRight != null) {
            // 右カーソルキー。
            mButtonCursorRight.setOnTouchListener(new OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        sendEvent(EVENT_COMMIT);
                        startRepeatKey(KeyEvent.KEYCODE_DPAD_RIGHT, KEY_REPEAT_INITIAL_DELAY, KEY_REPEAT_DELAY);
                        ((ImageView)v).setPressed(true);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        stopRepeat();
                        ((ImageView)v).setPressed(false);
                        break;
                    default:
                        break;
                    }
                    return true;
                }
            });
        }

        // 「直前の入力分消去」ボタンをタッチした場合のアクション設定。
        mButtonDeleteStroke = (ImageView)findViewById(RHelper.getResource("id.delete_stroke"));
        // One listener serves both the normal and, on tablets, the easy delete button; what it
        // does depends on easy mode at the time of each touch event.
        if (mButtonDeleteStroke != null) {
            OnTouchListener listener = new OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    boolean result = true;
                    // Easy mode is read on every event, so the branch follows the preference as it
                    // stands for down, move and up separately.
                    if (!MazecIms.getInstance().getPrefs().isEasyModeEnabled) {
                        // 通常モードはポップアップ出す。
                        Context ctx = MazecIms.getInstance();
                        switch(event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            sendEvent(EVENT_COMMIT);
                            // The popup offers three choices (last stroke, last space-separated
                            // block, everything); nothing is deleted until the finger lifts.
                            mPopupDs = new DeleteStrokePopupWindow(ctx);
                            mPopupDs.setOnDismissListener(new PopupWindow.OnDismissListener() {
                                public void onDismiss() {
                                    mPopupDs=null;
                                }
                            });
                            Rect r = new Rect();
                            if (v.getGlobalVisibleRect(r)) {
                                int[] coord = new int[2];
                                v.getLocationOnScreen(coord);
                                mPopupDs.popup(MazecView.this,
                                                coord[0], coord[1], r.left, r.top, v.getWidth(), v.getHeight());
                            }
                            ((ImageView)v).setPressed(true);
                            break;

                        // The release position makes the final choice, and the popup is dismissed
                        // before the deletion so the model's change callbacks run with no popup
                        // up.
                        case MotionEvent.ACTION_UP:
                            if (mPopupDs != null){
                                // 変換候補バイパス処理。
                                MazecIms ims = MazecIms.getInstance();
                                ims.commitInputViewTouched();
                                mPopupDs.touch((int)event.getRawX(), (int)event.getRawY());
                                int deltype = mPopupDs.getDeleteStrokeType();
                                mPopupDs.dismiss();
                                mPopupDs = null;
                                switch (deltype) {
                                  case DeleteStrokePopupWindow.DSTYPE_STROKE:
                                    // 画を1本消す。
                                    mViewData.deleteLastStroke(mIsLatinLang);
                                    playSoundEffect(SoundEffectConstants.CLICK);
                                    break;
                                  case DeleteStrokePopupWindow.DSTYPE_STROKES:
                                    // スペース区切り単位で消す。
                                    mViewData.deleteLastStrokeBlock(mInputMode == MODE_MAZEC_MT,
                                            mIsLatinLang ?
                                            MazecIms.getInstance().getPrefs().wordspacingCoef :
                                                0);
                                    playSoundEffect(SoundEffectConstants.CLICK);
                                    break;
                                  case DeleteStrokePopupWindow.DSTYPE_ALL:
                                    // すべて消す。
                                    mViewController.clear();
                                    playSoundEffect(SoundEffectConstants.CLICK);
                                    break;
                                  default:
                                          break;
                                }
                            }
                            ((ImageView)v).setPressed(false);
                            break;
                        // Dragging only moves the popup's highlight and returns false; the same
                        // commitInputViewTouched call runs on every move event.
                        case MotionEvent.ACTION_MOVE:
                            if(mPopupDs != null){
                                // 変換候補バイパス処理。
                                MazecIms ims = MazecIms.getInstance();
                                ims.commitInputViewTouched();
                                mPopupDs.touch((int)event.getRawX(), (int)event.getRawY());
                            }
                            result = false;
                            break;

                        // Cancel closes the popup without deleting anything, unlike release.
                        case MotionEvent.ACTION_CANCEL:
                            if (mPopupDs != null){
                                mPopupDs.dismiss();
                                mPopupDs = null;
                            }
                            ((ImageView)v).setPressed(false);
                            break;
                        default:
                            break;
                        }
                    } else {
                        // かんたんモードは直前の文字を消す。
                        switch(event.getAction()) {
                        // In easy mode the press only commits and clicks; the block deletion
                        // happens when the touch ends.
                        case MotionEvent.ACTION_DOWN:
                            sendEvent(EVENT_COMMIT);
                            playSoundEffect(SoundEffectConstants.CLICK);
                            ((ImageView)v).setPressed(true);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            // Runs on cancel as well as on release, so an interrupted touch still
                            // deletes the last block.
                            mViewData.deleteLastStrokeBlock(mInputMode == MODE_MAZEC_MT,
                                    mIsLatinLang ?
                                    MazecIms.getInstance().getPrefs().wordspacingCoef :0);
                            ((ImageView)v).setPressed(false);
                            break;
                        default:
                            break;
                        }
                    }
                    return result;
                }
            };

            if (mButtonDeleteStroke != null) {
                mButtonDeleteStroke.setOnTouchListener(listener);
            }

            // The easy-mode twin shares the listener and starts hidden; starting swaps the visible
            // button through toggleEasyButton according to easy mode.
            if (BuildOption.DEVICE_TYPE == DeviceType.TABLET) {
                ImageView imageView = (ImageView)findViewById(RHelper.getResource("id.easy_delete_stroke"));
                imageView.setOnTouchListener(listener);
                imageView.setVisibility(GONE);
            }
        }

        mButtonSwitchIME = (ImageView)findViewById(RHelper.getResource("id.iwnn"));
        // Commits and then asks the IME to switch to another input method named by a fixed
        // component ID string.
        if (mButtonSwitchIME != null) {
            mButtonSwitchIME.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    sendEvent(EVENT_COMMIT);
                    String iwnnImeID = "com.sec.android.inputmethod.iwnnime.japan/"
                                     + ".standardcommon.IWnnLanguageSwitcher";
                    MazecIms.getInstance().switchInputMethod(iwnnImeID);
                }
            });
        }
        if (BuildOption.DEVICE_VENDOR == DeviceVendor.SAMSUNG) {
            // On this vendor build the keyboard and handwriting buttons react on release: press
            // gives the click and commit, release changes mode, and cancel only clears the pressed
            // look, leaving the mode as it was.
            mImKeyboard = (ImageView)findViewById(RHelper.getResource("id.mazec_keyboard"));
            mImKeyboard.setOnTouchListener(new OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        playSoundEffect(SoundEffectConstants.CLICK);
                        sendEvent(EVENT_COMMIT);
                        ((ImageView)v).setPressed(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        setInputMode(MODE_MAZEC_QWERTY);
                        ((ImageView)v).setPressed(false);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        ((ImageView)v).setPressed(false);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    }
                    return true;
                }
            });

            mImHandwriting = (ImageView)findViewById(RHelper.getResource("id.mazec_handwriting"));
            mImHandwriting.setOnTouchListener(new OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        playSoundEffect(SoundEffectConstants.CLICK);
                        sendEvent(EVENT_COMMIT);
                        ((ImageView)v).setPressed(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        setInputMode(MODE_MAZEC_MT);
                        ((ImageView)v).setPressed(false);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        ((ImageView)v).setPressed(false);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    }
                    return true;
                }
            });
        }

        // Enter commits, then goes to the keyboard manager as an ENTER key press in keyboard mode,
        // or to the controller's enter action in the handwriting modes.
        OnClickListener listener = new OnClickListener() {
            public void onClick(View v) {
                sendEvent(EVENT_COMMIT);
                if (mInputMode == MODE_MAZEC_QWERTY) {
                    mKeyboardManager.keyPress(KeyEvent.KEYCODE_ENTER);
                } else {
                    mViewController.enter();
                }
            }
        };
        mButtonEnter = (ImageView)findViewById(RHelper.getResource("id.new_line"));
        if (mButtonEnter != null) {
            mButtonEnter.setOnClickListener(listener);
        }

        // Tablet easy-mode twin of the enter key, hidden until starting selects it.
        if (BuildOption.DEVICE_TYPE == DeviceType.TABLET) {
            ImageView button = (ImageView)findViewById(RHelper.getResource("id.easy_new_line"));
            if (button != null) {
                button.setOnClickListener(listener);
                button.setVisibility(GONE);
            }
        }

        // Enter-stroke sends the handwriting itself: in image input mode the view is drawn into a
        // bitmap, otherwise the strokes are grouped into blocks for the controller.
        listener = new OnClickListener() {
            public void onClick(View v) {
                sendEvent(EVENT_COMMIT);
                MazecIms ims = MazecIms.getInstance();
                if (ims.isImageInputMode()) {
                    HandWritingView hwv = (HandWritingView)findViewById(RHelper.getResource("id.handwriting_view"));
                    int width = mImageInputWidth;
                    int height = mImageInputHeight;
                    // A zero in either stored dimension falls back to the panel's measured size
                    // for both, so setImageInputSize(0, 300) still uses the panel's width and
                    // height.
                    if (width == 0 || height == 0) {
                        HandwritingPanel hwp = (HandwritingPanel)findViewById(RHelper.getResource("id.handwriting_panel"));
                        width = hwp.getMeasuredWidth();
                        height = hwp.getMeasuredHeight();
                    }
                    Bitmap bmp = hwv.createBitmap(width, height);
                    mViewController.enterImage(bmp);
                } else {
                    // Blocks are split using the word-spacing coefficient for Latin languages and
                    // 0 otherwise, the same rule the block-delete action uses.
                    List<HwStrokes> blocks = mViewData.getStrokeBlocksForKakinagashi(
                            mIsLatinLang ?
                            MazecIms.getInstance().getPrefs().wordspacingCoef : 0);
                    mViewController.enterStrokes(blocks);
                }
            }
        };
        mButtonEnterStroke = (ImageView)findViewById(RHelper.getResource("id.enter_stroke"));
        if (mButtonEnterStroke != null) {
            mButtonEnterStroke.setOnClickListener(listener);
        }

        if (BuildOption.DEVICE_TYPE == DeviceType.TABLET) {
            ImageView button = (ImageView)findViewById(RHelper.getResource("id.easy_enter_stroke"));
            if (button != null) {
                button.setOnClickListener(listener);
                button.setVisibility(GONE);
            }
        }

        listener = new OnClickListener() {
            public void onClick(View v) {
                sendEvent(EVENT_COMMIT);
                // The pressed button is disabled first, so a second tap has no effect;
                // updateButtonStates enables the skip button again while reediting.
                v.setEnabled(false);
                mViewController.clear();
                MazecIms ims = MazecIms.getInstance();
                ims.commitSkipReedit();
            }
        };
        // Skip applies only to reedit; updateButtonStates keeps it invisible outside reedit.
        mButtonSkip = (ImageView)findViewById(RHelper.getResource("id.skip_reedit"));
        if (mButtonSkip != null) {
            mButtonSkip.setOnClickListener(listener);
        }

        if (BuildOption.DEVICE_TYPE == DeviceType.TABLET) {
            ImageView button = (ImageView)findViewById(RHelper.getResource("id.easy_skip_reedit"));
            if (button != null) {
                button.setOnClickListener(listener);
                button.setVisibility(GONE);
            }
        }

        OnTouchListener spaceTouchListener = new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    sendEvent(EVENT_COMMIT);
                    // Sends a space as text; it repeats only outside reedit, so during reedit one
                    // press gives exactly one space.
                    startRepeatKey(KeyEvent.KEYCODE_SPACE, " ", !mInReedit,
                            KEY_REPEAT_INITIAL_DELAY, KEY_REPEAT_DELAY);
                    // Image level 1 gives the pressed look, shown only when repeating is allowed;
                    // release resets the level to 0 in both cases.
                    if (!mInReedit) {
                        ((ImageView)v).setImageLevel(1);
                    }
                    // In Latin languages pressing space also clears the handwriting strokes.
                    if (mIsLatinLang) {
                        mViewController.clear();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    stopRepeat();
                    ((ImageView)v).setImageLevel(0);
                    break;
                default:
                    break;
                }
                return true;
            }
        };
        mButtonSpace = (ImageView)findViewById(RHelper.getResource("id.enter_space"));
        if (mButtonSpace != null) {
            mButtonSpace.setOnTouchListener(spaceTouchListener);
        }

        if (BuildOption.DEVICE_TYPE == DeviceType.TABLET) {
            ImageView space = (ImageView)findViewById(RHelper.getResource("id.easy_enter_space"));
            if (space != null) {
                space.setOnTouchListener(spaceTouchListener);
                space.setVisibility(GONE);
            }
        }

        // Finds the same left cursor key again and installs an identical repeat listener;
        // setOnTouchListener keeps only the listener set last.
        ImageView buttonLeft = (ImageView)findViewById(RHelper.getResource("id.cursor_left_key"));
        if (buttonLeft != null) {
            // 左カーソルキー。
            buttonLeft.setOnTouchListener(new OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        sendEvent(EVENT_COMMIT);
                        startRepeatKey(KeyEvent.KEYCODE_DPAD_LEFT, KEY_REPEAT_INITIAL_DELAY, KEY_REPEAT_DELAY);
                        ((ImageView)v).setPressed(true);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        stopRepeat();
                        ((ImageView)v).setPressed(false);
                        break;
                    default:
                        break;
                    }
                    return true;
                }
            });
        }

        // Same again for the right cursor key, with an identical listener replacing the one set
        // earlier.
        ImageView buttonRight = (ImageView)findViewById(RHelper.getResource("id.cursor_right_key"));
        if (buttonRight != null) {
            // 右カーソルキー。
            buttonRight.setOnTouchListener(new OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        sendEvent(EVENT_COMMIT);
                        startRepeatKey(KeyEvent.KEYCODE_DPAD_RIGHT, KEY_REPEAT_INITIAL_DELAY, KEY_REPEAT_DELAY);
                        ((ImageView)v).setPressed(true);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        stopRepeat();
                        ((ImageView)v).setPressed(false);
                        break;
                    default:
                        break;
                    }
                    return true;
                }
            });
        }

        // Backspace sends KEYCODE_DEL once at press and then repeats like the cursor keys, with
        // image level 1 while held.
        OnTouchListener backspaceTouchListener = new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    sendEvent(EVENT_COMMIT);
                    startRepeatKey(KeyEvent.KEYCODE_DEL, KEY_REPEAT_INITIAL_DELAY, KEY_REPEAT_DELAY);
                    ((ImageView)v).setImageLevel(1);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    stopRepeat();
                    ((ImageView)v).setImageLevel(0);
                    break;
                default:
                    break;
                }
                return true;
            }
        };
        mButtonBackspace = (ImageView)findViewById(RHelper.getResource("id.delete_backward"));
        if (mButtonBackspace != null) {
            mButtonBackspace.setOnTouchListener(backspaceTouchListener);
        }

        // Tablet easy-mode backspace shares the listener and starts hidden.
        if (BuildOption.DEVICE_TYPE == DeviceType.TABLET) {
            ImageView backspace = (ImageView)findViewById(RHelper.getResource("id.easy_delete_backward"));
            if (backspace != null) {
                backspace.setOnTouchListener(backspaceTouchListener);
                backspace.setVisibility(GONE);
            }
        }

        ImageView menuView = (ImageView)findViewById(RHelper.getResource("id.menu"));
        if (menuView != null) {
            // Phones and one vendor build get the long-press menu; one further vendor build inside
            // that group opens the plain menu on a tap instead.
            if (BuildOption.DEVICE_TYPE == DeviceType.SMARTPHONE ||
                BuildOption.DEVICE_VENDOR == DeviceVendor.SAMSUNG) {
                // メニューボタンからの簡易ポップアップ設定。
                if (BuildOption.DEVICE_VENDOR == DeviceVendor.AMAZON) {
                    menuView.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            sendEvent(EVENT_COMMIT);
                            showMenuPopupWindow("");
                        }
                    });
                } else {
                    menuView.setOnTouchListener(new OnTouchListener() {
                        public boolean onTouch(View v, MotionEvent event) {
                            boolean result = true;
                            MazecIms ims = MazecIms.getInstance();
                            // On this vendor build the popup is skipped when the IME lacks full
                            // support or is in keyboard mode; release then opens the menu, or in
                            // keyboard mode returns to conversion mode.
                            boolean doPopup = true;
                            if (BuildOption.DEVICE_VENDOR == DeviceVendor.SAMSUNG &&
                                    (!ims.isFullSupportMazec() ||
                                    mInputMode == MODE_MAZEC_QWERTY)) {
                                doPopup = false;
                            }

                            switch(event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                sendEvent(EVENT_COMMIT);
                                ((ImageView)v).setPressed(true);
                                // The mode-button popup appears only if the finger is still down
                                // after DELAY_MENUBTNS_POPUP; release or cancel removes the
                                // pending runnable.
                                if (doPopup)
                                    ims.getHandler().postDelayed(mMenuButtonsPopupper, DELAY_MENUBTNS_POPUP);
                                break;
                            case MotionEvent.ACTION_MOVE:
                                // Moves only update the popup's highlight when it has already
                                // appeared; the event is then reported as not consumed.
                                if (doPopup && mPopupMnuBtns != null){
                                    // 変換候補バイパス処理。
                                    ims.commitInputViewTouched();
                                    mPopupMnuBtns.touch((int)event.getRawX(), (int)event.getRawY());
                                }
                                result = false;
                                break;
                            case MotionEvent.ACTION_UP:
                                ((ImageView)v).setPressed(false);
                                if (doPopup) {
                                    // Removing the runnable first means a release within 150 ms
                                    // leaves mPopupMnuBtns null, so the plain menu opens.
                                    ims.getHandler().removeCallbacks(mMenuButtonsPopupper);
                                    // MTYPE_MENU means the plain menu. It applies when the popup never
                                    // appeared, or when the finger did not end on a mode button.
                                    int menutype = MenuButtonsPopupWindow.MTYPE_MENU;
                                    if (mPopupMnuBtns != null) {
                                        mPopupMnuBtns.touch((int)event.getRawX(), (int)event.getRawY());
                                        menutype = mPopupMnuBtns.getMenuType();
                                        mPopupMnuBtns.dismiss();
                                        mPopupMnuBtns = null;
                                    }
                                    // Acts on the chosen type only after the popup is dismissed
                                    // and its field cleared.
                                    onDismissMenuBtns(menutype);
                                } else {
                                    if (mInputMode != MODE_MAZEC_QWERTY) {
                                        showMenuPopupWindow("");
                                    } else {
                                        setInputMode(MODE_MAZEC_MT);
                                    }
                                }
                                break;
                            // Cancel removes any pending popup and closes one already shown, but
                            // opens no menu and changes no mode.
                            case MotionEvent.ACTION_CANCEL:
                                ((ImageView)v).setPressed(false);
                                if (doPopup) {
                                    ims.getHandler().removeCallbacks(mMenuButtonsPopupper);
                                    if (mPopupMnuBtns != null){
                                        mPopupMnuBtns.dismiss();
                                        mPopupMnuBtns = null;
                                    }
                                }
                                break;
                            default:
                                break;
                            }
                            return result;
                        }
                    });
                }
            } else if (BuildOption.DEVICE_TYPE == DeviceType.TABLET) {
                // メニューボタン設定。
                menuView.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        sendEvent(EVENT_COMMIT);
                        MazecIms ims = MazecIms.getInstance();
                        ims.showSettings();
                    }
                });
            }
            mButtonMenu = menuView;
        }

        // クリップボードボタン設定。
        if (BuildOption.DEVICE_VENDOR == DeviceVendor.SAMSUNG) {
            // The clipboard button exists only on this vendor build and hands the action to the
            // IME after committing.
            ImageView buttonClipboard = (ImageView)findViewById(RHelper.getResource("id.clipboard"));
            if (buttonClipboard != null) {
                buttonClipboard.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        sendEvent(EVENT_COMMIT);
                        MazecIms.getInstance().handleClipboardButton();
                    }
                });
            }
        }

        if (BuildOption.DEVICE_TYPE == DeviceType.SMARTPHONE) {
            // トップバー設定。
            View topBarView = findViewById(RHelper.getResource("id.simple_top_bar"));
            if (topBarView != null) {
                // The top bar must implement ViewEventListener; the cast fails with a
                // ClassCastException if the layout puts another view type under that ID.
                addEventListener((ViewEventListener)topBarView);
            }

            // 非表示ボタンアクション設定。
            mButtonHide = (ImageView)findViewById(RHelper.getResource("id.hide_key"));
            if (mButtonHide != null) {
                mButtonHide.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        sendEvent(EVENT_COMMIT);
                        MazecIms ims = MazecIms.getInstance();
                        // Flag 0 asks the IME to hide its window with no extra conditions.
                        ims.requestHideSelf(0);
                    }
                });
            }

            if (BuildOption.DEVICE_VENDOR == DeviceVendor.AMAZON) {
                // 手書きボタン設定。
                mImStroke = (ImageView)findViewById(RHelper.getResource("id.stroke_mode_btn"));
                // Mode buttons on this phone build: each commits, and switches only when the mode
                // really changes, so no repeated work is done on a second tap.
                if (mImStroke != null) {
                    mImStroke.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            sendEvent(EVENT_COMMIT);
                            if (mInputMode != MODE_HANDWRITING) {
                                setInputMode(MODE_HANDWRITING);
                            }
                        }
                    });
                }
                // 変換ボタン設定。
                mImText = (ImageView)findViewById(RHelper.getResource("id.converte_mode_btn"));
                if (mImText != null) {
                    mImText.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            sendEvent(EVENT_COMMIT);
                            if (mInputMode != MODE_MAZEC_MT) {
                                setInputMode(MODE_MAZEC_MT);
                            }
                        }
                    });
                }
                // キーボードボタン設定。
                mImKeyboard = (ImageView)findViewById(RHelper.getResource("id.keyboard_mode_btn"));
                if (mImKeyboard != null) {
                    mImKeyboard.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            sendEvent(EVENT_COMMIT);
                            if (mInputMode != MODE_MAZEC_QWERTY) {
                                setInputMode(MODE_MAZEC_QWERTY);
                            }
                        }
                    });
                }
            }
        }

        if (BuildOption.DEVICE_TYPE == DeviceType.TABLET) {
            // 非表示ボタンアクション設定。
            OnClickListener hideClickListener = new OnClickListener() {
                public void onClick(View v) {
                    sendEvent(EVENT_COMMIT);
                    MazecIms ims = MazecIms.getInstance();
                    ims.requestHideSelf(0);
                }
            };
            mButtonHide = (ImageView)findViewById(RHelper.getResource("id.hide_key"));
            if (mButtonHide != null) {
                mButtonHide.setOnClickListener(hideClickListener);
            }
            ImageView button = (ImageView)findViewById(RHelper.getResource("id.easy_hide_key"));
            if (button != null) {
                button.setOnClickListener(hideClickListener);
                button.setVisibility(GONE);
            }

            // 手書き入力モードアクション設定。
            OnClickListener strokeModeClickListener = new OnClickListener() {
                public void onClick(View v) {
                    sendEvent(EVENT_COMMIT);
                    if (mInputMode != MODE_HANDWRITING) {
                        setInputMode(MODE_HANDWRITING);
                    }
                }
            };
            mImStroke = (ImageView)findViewById(RHelper.getResource("id.im_stroke"));
            if (mImStroke != null) {
                mImStroke.setOnClickListener(strokeModeClickListener);
            }
            // Overwrites the field set just above, so after initView it names the easy-mode button
            // whenever the layout has one.
            mImStroke = (ImageView)findViewById(RHelper.getResource("id.easy_im_stroke"));
            if (mImStroke != null) {
                mImStroke.setOnClickListener(strokeModeClickListener);
            }

            // Mazecモード(変換モード)入力モードアクション設定。
            OnClickListener textModeClickListener = new OnClickListener() {
                public void onClick(View v) {
                    sendEvent(EVENT_COMMIT);
                    if (mInputMode != MODE_MAZEC_MT) {
                        setInputMode(MODE_MAZEC_MT);
                    }
                }
            };
            mImText = (ImageView)findViewById(RHelper.getResource("id.im_text"));
            if (mImText != null) {
                mImText.setOnClickListener(textModeClickListener);
            }
            // As with the stroke button, the field ends up naming the easy-mode text button when
            // it exists.
            mImText = (ImageView)findViewById(RHelper.getResource("id.easy_im_text"));
            if (mImText != null) {
                mImText.setOnClickListener(textModeClickListener);
            }

            // キーボード入力モードアクション設定。
            OnClickListener keyboardModeClickListener = new OnClickListener() {
                public void onClick(View v) {
                    sendEvent(EVENT_COMMIT);
                    if(mInputMode!=MODE_MAZEC_QWERTY){
                        setInputMode(MODE_MAZEC_QWERTY);
                    }
                }
            };
            mImKeyboard = (ImageView)findViewById(RHelper.getResource("id.im_keyboard"));
            if (mImKeyboard != null) {
                mImKeyboard.setOnClickListener(keyboardModeClickListener);
            }
            // Same for the keyboard button: the easy variant replaces the normal one in the field
            // when found.
            mImKeyboard=(ImageView)findViewById(RHelper.getResource("id.easy_im_keyboard"));
            if (mImKeyboard != null) {
                mImKeyboard.setOnClickListener(keyboardModeClickListener);
            }

            View centerPosView = findViewById(RHelper.getResource("id.center_pos"));
            if (centerPosView != null) {
                centerPosView.setVisibility(View.INVISIBLE);
            }
            // Toggling the height button saves the choice to SharedPreferences and to the
            // in-memory preferences, then resizes the panel to the higher or lower height.
            mButtonHeightChanger = (ToggleImageView)findViewById(RHelper.getResource("id.panel_height_changer"));
            if (mButtonHeightChanger != null) {
                final HandwritingPanel hwp = (HandwritingPanel)findViewById(RHelper.getResource("id.handwriting_panel"));
                if (hwp != null) {
                    mButtonHeightChanger.setOnChangeListener(new ToggleImageView.OnChangeListener() {
                        public void onChange(ToggleImageView v) {
                            sendEvent(EVENT_COMMIT);
                            boolean isChecked = v.isChecked();
                            MazecIms ims = MazecIms.getInstance();
                            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ims);
                            // commit() writes synchronously, so the saved value is on disk before
                            // the panel is resized.
                            sp.edit().putBoolean("is_higher_hw_panel", isChecked).commit();
                            ims.getPrefs().isHigherHwPanel = isChecked;
                            int height = isChecked ? mHigherPanelHeight : mLowerPanelHeight;
                            hwp.setHeight(height);
                        }
                    });
                }
            }
            // The filter, colour and width selectors each open a list; when one list is shown, the
            // other two are reset through setDispSelected, so at most one list stays open.
            mSelectFilterView = (SelectFilterView)findViewById(RHelper.getResource("id.select_filter_view"));
            if (mSelectFilterView != null) {
                MazecPreferences pref = ims.getPrefs();
                mSelectFilterView.initView(pref.filter, pref.dispFilterList);
                mSelectFilterView.setOnSelectFilterListener(new SelectFilterView.OnSelectFilterListener() {
                    public void onSelect(int filter) {
                        sendEvent(EVENT_COMMIT);
                        // setFilter ignores a filter equal to the stored one, so choosing the
                        // current filter writes nothing.
                        setFilter(filter);
                    }
                    public void onDispChange(boolean isDispList) {
                        sendEvent(EVENT_COMMIT);
                        MazecIms ims = MazecIms.getInstance();
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ims);
                        MazecPreferences pref = ims.getPrefs();
                        sp.edit().putBoolean("is_disp_filter_list", isDispList).commit();
                        pref.dispFilterList = isDispList;
                        if (isDispList) {
                            if (mSelectColorView != null) mSelectColorView.setDispSelected();
                            if (mSelectWidthView != null) mSelectWidthView.setDispSelected();
                        }
                    }
                });
            }

            mSelectColorView = (SelectColorView)findViewById(RHelper.getResource("id.select_color_view"));
            if (mSelectColorView != null) {
                MazecPreferences pref = ims.getPrefs();
                mSelectColorView.initView(pref.lineColor, pref.dispColorList);
                mSelectColorView.setOnSelectColorListener(new SelectColorView.OnSelectColorListener() {
                    public void onSelect(int color) {
                        sendEvent(EVENT_COMMIT);
                        MazecIms ims = MazecIms.getInstance();
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ims);
                        MazecPreferences pref = ims.getPrefs();
                        // Only a changed colour is written and applied to the model, so
                        // reselecting the current colour has no effect.
                        if (pref.lineColor != color) {
                            sp.edit().putInt("selected_color", color).commit();
                            pref.lineColor = color;
                            mViewData.setStrokeColor(color);
                        }
                    }
                    public void onDispChange(boolean isDispColorList) {
                        sendEvent(EVENT_COMMIT);
                        MazecIms ims = MazecIms.getInstance();
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ims);
                        sp.edit().putBoolean("is_disp_color_list", isDispColorList).commit();
                        MazecPreferences pref = ims.getPrefs();
                        pref.dispColorList = isDispColorList;
                        if (isDispColorList) {
                            if (mSelectWidthView != null) mSelectWidthView.setDispSelected();
                            if (mSelectFilterView != null) mSelectFilterView.setDispSelected();
                        }
                    }
                });
            }
            mSelectWidthView = (SelectWidthView)findViewById(RHelper.getResource("id.select_width_view"));
            if (mSelectWidthView != null) {
                MazecPreferences pref = ims.getPrefs();
                mSelectWidthView.initView(pref.lineWidthType, pref.dispWidthList);
                mSelectWidthView.setOnSelectWidthListener(new SelectWidthView.OnSelectWidthListener() {
                    public void onSelect(int lwt) {
                        sendEvent(EVENT_COMMIT);
                        MazecIms ims = MazecIms.getInstance();
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ims);
                        MazecPreferences pref = ims.getPrefs();
                        // Only a changed line-width type is saved and passed to the model.
                        if (pref.lineWidthType != lwt) {
                            sp.edit().putInt("selected_lwt", lwt).commit();
                            pref.lineWidthType = lwt;
                            mViewData.setStrokeLineWidthType(lwt);
                        }
                    }
                    public void onDispChange(boolean isDispWidthList) {
                        sendEvent(EVENT_COMMIT);
                        MazecIms ims = MazecIms.getInstance();
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ims);
                        MazecPreferences pref = ims.getPrefs();
                        sp.edit().putBoolean("is_disp_width_list", isDispWidthList).commit();
                        pref.dispWidthList = isDispWidthList;
                        if (isDispWidthList) {
                            if (mSelectColorView != null) mSelectColorView.setDispSelected();
                            if (mSelectFilterView != null) mSelectFilterView.setDispSelected();
                        }
                    }
                });
            }
            // mushroom
            {
                OnClickListener mushroomClickListener = new OnClickListener() {
                    public void onClick(View v) {
                        sendEvent(EVENT_COMMIT);
                        HwRecognitionResult hwrr = mViewData.getHwrResult();
                        // Sends the top recognition candidate, or an empty string when there is no
                        // recognition result yet.
                        String s = (hwrr == null) ? "" : hwrr.getTopCandidateString();
                        MazecIms ims = MazecIms.getInstance();
                        ims.startMushroom(s);
                    }
                };
                mButtonMushroom = (ImageView)findViewById(RHelper.getResource("id.mushroom"));
                if (mButtonMushroom != null) {
                    mButtonMushroom.setOnClickListener(mushroomClickListener);
                }
                mEasyButtonMushroom = (ImageView)findViewById(RHelper.getResource("id.easy_mushroom"));
                if (mEasyButtonMushroom != null) {
                    mEasyButtonMushroom.setOnClickListener(mushroomClickListener);
                }
            }
        }

        // 隣の入力ビューに切り替えるアクション設定。
        OnClickListener nextClickListener = new OnClickListener() {
            public void onClick(View v) {
                sendEvent(EVENT_COMMIT);
                MazecIms ims = MazecIms.getInstance();
                // Tab with no meta state moves focus to the next field; the previous-field key
                // sends the same key with shift set.
                ims.sendKeyEvent(KeyEvent.KEYCODE_TAB, 0);
            }
        };
        mButtonNext = findViewById(RHelper.getResource("id.next_ctrl"));
        // The layout must contain id.easy_next_ctrl, since the lookup is used without a null
        // check; it starts hidden until starting selects the easy variant.
        findViewById(RHelper.getResource("id.easy_next_ctrl")).setVisibility(View.GONE);
        View buttonNext = findViewById(RHelper.getResource("id.input_next"));
        if (buttonNext != null) {
            buttonNext.setOnClickListener(nextClickListener);
        }
        buttonNext = findViewById(RHelper.getResource("id.easy_input_next"));
        if (buttonNext != null) {
            buttonNext.setOnClickListener(nextClickListener);
        }

        // 前の入力ビューに切り替えるアクション設定。
        OnClickListener prevClickListener = new OnClickListener() {
            public void onClick(View v) {
                sendEvent(EVENT_COMMIT);
                MazecIms ims = MazecIms.getInstance();
                // All three shift flags are set so the key event reads as a shifted Tab whichever
                // shift check the receiver uses.
                ims.sendKeyEvent(KeyEvent.KEYCODE_TAB,
                        KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON | KeyEvent.META_SHIFT_RIGHT_ON);
            }
        };
        mButtonPrev = findViewById(RHelper.getResource("id.prev_ctrl"));
        // Same requirement and hidden start for id.easy_prev_ctrl.
        findViewById(RHelper.getResource("id.easy_prev_ctrl")).setVisibility(View.GONE);
        View buttonPrev = findViewById(RHelper.getResource("id.input_prev"));
        if (buttonPrev != null) {
            buttonPrev.setOnClickListener(prevClickListener);
        }
        buttonPrev = findViewById(RHelper.getResource("id.easy_input_prev"));
        if (buttonPrev != null) {
            buttonPrev.setOnClickListener(prevClickListener);
        }

        // ダミーの変換候補表示ビュー設定。
        LayoutInflater inflater = (LayoutInflater)ims.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The empty candidates view is installed and hidden straight away; only the tablet cursor
        // popup shows it.
        mDummyCandidates = inflater.inflate(RHelper.getResource("layout.dummy_candidates_view"), null);
        if (mDummyCandidates != null) {
            ims.setCandidatesView(mDummyCandidates);
            ims.setCandidatesViewShown(false);
        }

        mMenuBar = findViewById(RHelper.getResource("id.menubar"));
        // キーボードビュー設定。
        KeyboardView keyboardview = (KeyboardView)findViewById(RHelper.getResource("id.keyboard"));
        if (keyboardview != null) {
            // The keyboard manager gets the controller, the keyboard view and the result view, and
            // the controller listens to keyboard events and knows the manager, so key input
            // reaches the conversion pipeline.
            mKeyboardManager = new KeyboardManager(mViewController, keyboardview, mCnvResultView);
            mKeyboardManager.addOnKeyboardListener(mViewController);
            mViewController.setKeyboardManager(mKeyboardManager);
        }

        {
            keyboardview = (KeyboardView)findViewById(RHelper.getResource("id.keyboard_dt"));
            if (keyboardview != null && mKeyboardManager != null) {
                // One keyboard view serves the two date/time keyboard types that starting()
                // chooses between.
                mKeyboardManager.setKeyboardView(keyboardview, KeyboardManager.KEYBOARD_DATETIME_NEXT);
                mKeyboardManager.setKeyboardView(keyboardview, KeyboardManager.KEYBOARD_DATETIME_DONE);
            }
            // A separate keyboard view for month input, used when starting sees a month field.
            keyboardview = (KeyboardView)findViewById(RHelper.getResource("id.keyboard_mt"));
            if (keyboardview != null && mKeyboardManager != null) {
                mKeyboardManager.setKeyboardView(keyboardview, KeyboardManager.KEYBOARD_MONTH);
            }
        }
    }

    /**
     * Covers the input view with a blocking view while a popup is open on tablets of one vendor
     * build; it does nothing elsewhere.
     */
    protected void showBarrierView(boolean show) {
        if (BuildOption.DEVICE_VENDOR == DeviceVendor.SAMSUNG &&
            BuildOption.DEVICE_TYPE == DeviceType.TABLET) {
            TextView barrierView = (TextView)findViewById(RHelper.getResource("id.barrier_view"));
            if (barrierView != null) {
                int visibility = barrierView.getVisibility();
                // Changes the view only when the wanted state differs from the current one; shown,
                // its height becomes this view's height, hidden it becomes GONE with height 1.
                if (show && visibility != View.VISIBLE || !show && visibility == View.VISIBLE) {
                    barrierView.setVisibility(show ? View.VISIBLE : View.GONE);
                    barrierView.getLayoutParams().height = show ? getHeight() : 1;
                    barrierView.requestLayout();
                }
            }
        }
    }

    /**
     * Opens the conversion menu with the given text; selections made in the menu are applied only
     * when it is dismissed.
     */
    protected void showMenuPopupWindow(String curText) {
        showBarrierView(true);
        mPopupMenu = new MenuPopupWindow(MazecIms.getInstance(), curText, mInputMode, MazecConfig.DEFAULT_LANG);
        mPopupMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
                showBarrierView(false);
                MazecIms ims = MazecIms.getInstance();
                if (ims != null) {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ims);
                    MazecPreferences pref = ims.getPrefs();
                    // The field is still set during the dismiss callback, so filter, width and
                    // colour chosen in the menu are read from it before it is cleared.
                    if (mPopupMenu != null) {
                        if (mPopupMenu.hasSelectedFilter()) {
                            int filter = mPopupMenu.getSelectedFilter();
                            setFilter(filter);
                        }
                        if (mPopupMenu.hasSelectedLineWidth()) {
                            int lwt = mPopupMenu.getSelectedLineWidth();
                            // Width and colour are saved and applied only when they differ from
                            // the stored values, the same rule as in the tablet selectors.
                            if (pref.lineWidthType != lwt) {
                                sp.edit().putInt("selected_lwt", lwt).commit();
                                pref.lineWidthType = lwt;
                                mViewData.setStrokeLineWidthType(lwt);
                            }
                        }
                        if (mPopupMenu.hasSelectedLineColor()) {
                            int color = mPopupMenu.getSelectedLineColor();
                            if (pref.lineColor != color) {
                                sp.edit().putInt("selected_color",color).commit();
                                pref.lineColor = color;
                                mViewData.setStrokeColor(color);
                            }
                        }
                    }
                }
                // Clearing the field last lets onDismissMenuBtns and onBackPressed see that no
                // menu is open.
                mPopupMenu = null;
            }
        });
        playSoundEffect(SoundEffectConstants.CLICK);
        mPopupMenu.popup(MazecView.this);
    }

    /**
     * MTYPE_MENU opens the conversion menu, with the top candidate only in conversion mode.
     * MTYPE_STROKE, MTYPE_TEXT and MTYPE_KEYBOARD switch to handwriting, conversion and keyboard
     * mode. Other values do nothing.
     */
    protected void onDismissMenuBtns(int type) {
        switch(type) {
        case MenuButtonsPopupWindow.MTYPE_MENU:
            // 変換メニューポップアップ表示。
            if (mPopupMenu == null) {
                // The top candidate is passed only in conversion mode with a result; otherwise the
                // menu gets an empty string. The outer null test keeps a second menu from opening
                // over one already shown.
                HwRecognitionResult hwrr = mViewData.getHwrResult();
                showMenuPopupWindow((mInputMode == MODE_MAZEC_MT) && (hwrr != null) ?
                                hwrr.getTopCandidateString() : "");
            }
            break;
        case MenuButtonsPopupWindow.MTYPE_STROKE:
            // 手書きモードに切換え。
            playSoundEffect(SoundEffectConstants.CLICK);
            setInputMode(MODE_HANDWRITING);
            break;
        case MenuButtonsPopupWindow.MTYPE_TEXT:
            // Mazecモードに切換え。
            playSoundEffect(SoundEffectConstants.CLICK);
            setInputMode(MODE_MAZEC_MT);
            break;
        case MenuButtonsPopupWindow.MTYPE_KEYBOARD:
            // キーボードモードに切換え。
            playSoundEffect(SoundEffectConstants.CLICK);
            setInputMode(MODE_MAZEC_QWERTY);
            break;
        default:
                break;
        }
    }

    // メニューボタン長押し時のポップアップ表示。
    private Runnable mMenuButtonsPopupper = new Runnable(){
        // Shows the mode-button popup after a long press; trial builds decide first whether it may
        // appear.
        public void run() {
            if (BuildOption.DEVICE_TYPE == DeviceType.SMARTPHONE ||
                BuildOption.DEVICE_VENDOR == DeviceVendor.SAMSUNG) {
                MazecIms ims = MazecIms.getInstance();
                boolean fullSupport = ims.isFullSupportMazec();
                if (BuildOption.PRODUCT_TYPE == BuildOption.ProductType.TRIAL) {
                    boolean expired = ims.isTrialExpired();
                    // In a trial, the popup appears while the trial runs, or after expiry only
                    // with full support and outside reedit; for example an expired trial in reedit
                    // returns here, and release then opens the plain menu.
                    if (!expired || (fullSupport && !mInReedit)) {
                        mPopupMnuBtns = new MenuButtonsPopupWindow(ims, mInputMode,
                                mInReedit,
                                fullSupport,
                                expired);
                    } else {
                        return;
                    }
                } else {
                    mPopupMnuBtns = new MenuButtonsPopupWindow(ims, mInputMode, mInReedit, fullSupport);
                }

                // Anchors the popup to the menu button's screen position and visible rectangle; if
                // the button is not visible, the popup is created but not shown.
                ImageView iv = (ImageView) findViewById(RHelper.getResource("id.menu"));
                Rect r = new Rect();
                if (iv.getGlobalVisibleRect(r)) {
                    int[] coord = new int[2];
                    iv.getLocationOnScreen(coord);
                    mPopupMnuBtns.popup(MazecView.this,
                                    coord[0], coord[1], r.left, r.top, iv.getWidth(), iv.getHeight());
                }
           }
        }
    };

    /**
     * Mode changes made by the user are saved to SharedPreferences; starting and setInReedit use
     * the two-argument form with false instead.
     */
    private void setInputMode(int mode) {
        setInputMode(mode, true);
    }

    /**
     * Applies a mode and everything tied to it: panel and keyboard visibility, stored preference,
     * buttons, listeners and recognition.
     */
    private void setInputMode(int mode, boolean savePref) {
        MazecIms ims = MazecIms.getInstance();
        // An expired but activated trial limits the modes: with full support a request for
        // conversion becomes handwriting, without it any request becomes keyboard mode.
        if (BuildOption.PRODUCT_TYPE == BuildOption.ProductType.TRIAL &&
            ims.isTrialExpired() && InstallGuideActivity.isActivated()) {
            if (ims.isFullSupportMazec()) {
                if (mode == MODE_MAZEC_MT) mode = MODE_HANDWRITING;
            } else {
                mode = MODE_MAZEC_QWERTY;
            }
        }
        // Image input overrides everything else and forces handwriting mode.
        if (ims.isImageInputMode()) {
            mode = MODE_HANDWRITING;
        }
        mInputMode = mode;
        mViewController.setInputMode(mInputMode);
        // Updating the model's action time and breaking the controller's sequence make the new
        // mode start from a clean sequence.
        mViewData.updateLastStrokeRelatedActionTime();
        mViewController.breakSequence();

        // During reedit only handwriting or conversion is remembered, and only in memory; a
        // keyboard mode chosen in reedit is not stored.
        if (mInReedit) {
            if (mode == MODE_MAZEC_MT || mode == MODE_HANDWRITING) {
                MazecPreferences pref = ims.getPrefs();
                pref.inputModeInReedit = mode;
            }
        } else {
            MazecPreferences pref = ims.getPrefs();
            // Outside reedit the mode always goes into the in-memory preferences, and to
            // SharedPreferences only when savePref is true.
            if (savePref) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ims);
                sp.edit().putInt("input_mode",mode).commit();
            }
            pref.inputMode = mode;
        }
        ims.commitInputModeChanged(mInputMode);

        boolean isTablet = (BuildOption.DEVICE_TYPE == DeviceType.TABLET);
        // Tablets hide the whole handwriting area, which includes the toolbars, while phones hide
        // just the panel.
        View hwPanel = findViewById(RHelper.getResource(isTablet ? "id.handwriting_area" : "id.handwriting_panel"));
        if (mode == MODE_MAZEC_QWERTY) {
            hwPanel.setVisibility(GONE);
            // mKeyboardManager is used here without a null check, so this path expects the layout
            // to have provided a keyboard view.
            mKeyboardManager.showKeyboard();
            if(isTablet)
                mMenuBar.setVisibility(GONE);
        } else {
            mKeyboardManager.hideKeyboard();
            hwPanel.setVisibility(VISIBLE);
            if(isTablet)
                mMenuBar.setVisibility(VISIBLE);
        }
        updateButtonStates();
        // Listeners get the final mode after any trial or image-input adjustment, not the mode
        // that was requested.
        sendEvent(EVENT_INPUT_MODE_CHANGED, Integer.valueOf(mInputMode));

        if(mode==MODE_MAZEC_MT){
            // Switching into conversion mode with strokes present starts recognition at once, with
            // no delay.
            if (mViewData.getHwStrokes().strokeCount() > 0){
                mViewController.requestHwRecognition(0);
            }
            if(mIsLatinLang) {
                ims.enableAutoSpace(true);
            }
        } else if (mode == MODE_MAZEC_QWERTY) {
            // Leaving for keyboard mode clears the keyboard's state; for Latin languages
            // auto-space is turned off and composing text is replaced with an empty string.
            mKeyboardManager.clear(false);
            if(mIsLatinLang) {
                ims.enableAutoSpace(false);
                if (ims.hasComposingText()) {
                    ims.setText("");
                }
            }
        } else if(mode==MODE_HANDWRITING) {
            if (mIsLatinLang) {
                ims.enableAutoSpace(false);
                if (ims.hasComposingText()) {
                    ims.setText("");
                }
            }
        }
    }

    /**
     * Saves and applies a filter only when it differs from the stored one; the controller then
     * filters recognition by it.
     */
    private void setFilter(int selectedFilter) {
        MazecIms ims = MazecIms.getInstance();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ims);
        MazecPreferences pref = ims.getPrefs();
        if (pref.filter != selectedFilter) {
            sp.edit().putInt("selected_filter", selectedFilter).commit();
            pref.filter = selectedFilter;
            mViewController.setFilter(selectedFilter);
        }
    }

    /**
     * Used when the app sets the filter; the tablet selector is updated as well so it shows the
     * app's choice.
     */
    public void setFilterFromApp(int selectedFilter) {
        setFilter(selectedFilter);
        if (mSelectFilterView != null) {
            mSelectFilterView.setSelectedFilter(selectedFilter);
        }
    }

    /**
     * Enters or leaves reedit, switching to the mode stored for that state without saving it;
     * buttons are refreshed and listeners notified even when the mode does not change.
     */
    public void setInReedit(boolean isInReedit) {
        mInReedit = isInReedit;
        MazecPreferences prefs = MazecIms.getInstance().getPrefs();
        if (isInReedit) {
            if (mInputMode != prefs.inputModeInReedit) {
                setInputMode(prefs.inputModeInReedit, false);
            }
        } else {
            if (mInputMode != prefs.inputMode) {
                setInputMode(prefs.inputMode, false);
            }
        }
        updateButtonStates();
        sendEvent(EVENT_REEDIT_CHANGED, Boolean.valueOf(isInReedit));
    }

    /**
     * Sets visibility and enabled state of the buttons from image input, stroke count, mode,
     * reedit state, device type and vendor.
     */
    private void updateButtonStates() {
        MazecIms ims = MazecIms.getInstance();
        boolean imgInput = ims.isImageInputMode();
        boolean emptyStrokes = (mViewData.getHwStrokes().strokeCount() == 0);
        // True when there are no strokes or in keyboard mode, meaning plain key actions apply; for
        // example handwriting mode with 3 strokes gives false, so backspace is hidden on phones
        // and enter is disabled.
        boolean inKeyboardMode = emptyStrokes || (mInputMode == MODE_MAZEC_QWERTY);
        boolean isTablet = (BuildOption.DEVICE_TYPE == DeviceType.TABLET);

        if (mButtonDeleteStroke != null) {
            if (isTablet) {
                mButtonDeleteStroke.setEnabled(!emptyStrokes);
            } else {
                // Phones hide the delete-stroke button when it has nothing to do, while tablets
                // keep it visible and only disable it without strokes.
                mButtonDeleteStroke.setVisibility(inKeyboardMode ? INVISIBLE : VISIBLE);
            }
        }
        if (mButtonBackspace != null) {
            // Backspace is hidden in image input; on phones it shows only when key actions apply,
            // and on tablets it is otherwise always visible.
            int v = View.VISIBLE;
            if (imgInput) {
                v = View.INVISIBLE;
            } else if (!isTablet) {
                v = inKeyboardMode ? View.VISIBLE : View.INVISIBLE;
            }
            mButtonBackspace.setVisibility(v);
        }
        if (mButtonEnter != null) {
            // Enter is hidden in reedit and image input; otherwise enter-stroke takes its place
            // when handwriting mode has strokes.
            if (mInReedit || imgInput) {
                mButtonEnter.setVisibility(INVISIBLE);
            } else {
                mButtonEnter.setVisibility((!emptyStrokes && (mInputMode == MODE_HANDWRITING)) ? INVISIBLE : VISIBLE);
                mButtonEnter.setEnabled(inKeyboardMode);
            }
        }
        if (mButtonEnterStroke != null) {
            mButtonEnterStroke.setVisibility((!emptyStrokes && (mInputMode == MODE_HANDWRITING)) ? VISIBLE : INVISIBLE);
        }
        if (mButtonSkip != null) {
            // In reedit the skip button shows always in conversion mode and only with no strokes
            // in other modes; outside reedit it is hidden.
            if (mInReedit) {
                mButtonSkip.setEnabled(true);
                if (mInputMode == MODE_MAZEC_MT) {
                    mButtonSkip.setVisibility(VISIBLE);
                } else {
                    mButtonSkip.setVisibility(emptyStrokes ? VISIBLE : INVISIBLE);
                }
            } else {
                mButtonSkip.setVisibility(INVISIBLE);
            }
        }
        if (mButtonSpace != null) {
            // Space hides for image input; on phones with a Latin language it stays enabled in
            // conversion mode even with strokes.
            mButtonSpace.setVisibility(imgInput ? View.INVISIBLE : View.VISIBLE);
            if (!isTablet) {
                if (mIsLatinLang) {
                    mButtonSpace.setEnabled(emptyStrokes || (mInputMode == MODE_MAZEC_MT));
                } else {
                    mButtonSpace.setEnabled(inKeyboardMode);
                }
            }
        }
        if (mButtonCursor != null) {
            // For Latin languages the cursor key is disabled only while conversion mode has
            // strokes; for others it stays enabled.
            if (mIsLatinLang) {
                mButtonCursor.setEnabled(emptyStrokes || (mInputMode != MODE_MAZEC_MT));
            } else {
                mButtonCursor.setEnabled(true);
            }
        }

        // 入力モードボタン状態更新。
        if (BuildOption.DEVICE_VENDOR == DeviceVendor.AMAZON) {
            // On this vendor build a missing mode button ends the whole method here, so the tablet
            // and vendor sections after it are skipped too.
            if (mImStroke == null || mImText == null || mImKeyboard == null) {
                return;
            }
            // The button for the current mode is hidden and disabled and the other two are
            // offered; the keyboard button also hides in reedit.
            switch (mInputMode) {
              case MODE_HANDWRITING:
                mImStroke.setVisibility(View.GONE);
                mImStroke.setEnabled(false);
                mImText.setVisibility(View.VISIBLE);
                mImText.setEnabled(true);
                mImKeyboard.setVisibility(mInReedit ? View.GONE : View.VISIBLE);
                mImKeyboard.setEnabled(true);
                  break;
              case MODE_MAZEC_MT:
                mImStroke.setVisibility(View.VISIBLE);
                mImStroke.setEnabled(true);
                mImText.setVisibility(View.GONE);
                mImText.setEnabled(false);
                mImKeyboard.setVisibility(mInReedit ? View.GONE : View.VISIBLE);
                mImKeyboard.setEnabled(true);
                  break;
              case MODE_MAZEC_QWERTY:
                mImStroke.setVisibility(View.VISIBLE);
                mImStroke.setEnabled(true);
                mImText.setVisibility(View.VISIBLE);
                mImText.setEnabled(true);
                mImKeyboard.setVisibility(View.GONE);
                mImKeyboard.setEnabled(false);
                  break;
            }
        }
        // On tablets the keyboard mode button hides in reedit unless image input is on, and the
        // tool selectors follow the mode.
        if (BuildOption.DEVICE_TYPE == DeviceType.TABLET) {
            boolean isEasyMode = ims.getPrefs().isEasyModeEnabled;
            if (mImKeyboard != null) {
                if (!ims.isImageInputMode()) {
                    mImKeyboard.setVisibility(mInReedit ? View.GONE : View.VISIBLE);
                }
            }

            // Outside one vendor build, handwriting shows colour and width selectors, conversion
            // shows only the filter (hidden in easy mode) and keyboard mode hides all three; the
            // height toggle hides in easy and keyboard modes.
            switch (mInputMode) {
            case MODE_HANDWRITING:
                if (BuildOption.DEVICE_VENDOR != DeviceVendor.SAMSUNG) {
                    mImStroke.setEnabled(false);
                    mImText.setEnabled(true);
                    mImKeyboard.setEnabled(true);
                    mSelectFilterView.setDispSelected();
                    mSelectFilterView.setVisibility(View.INVISIBLE);
                    mSelectColorView.setEnabled(true);
                    mSelectColorView.setVisibility(View.VISIBLE);
                    mSelectWidthView.setEnabled(true);
                    mSelectWidthView.setVisibility(View.VISIBLE);
                }
                mButtonHeightChanger.setVisibility(isEasyMode ? View.INVISIBLE : View.VISIBLE);
                break;
            case MODE_MAZEC_MT:
                if (BuildOption.DEVICE_VENDOR != DeviceVendor.SAMSUNG) {
                    mImStroke.setEnabled(true);
                    mImText.setEnabled(false);
                    mImKeyboard.setEnabled(true);
                    mSelectColorView.setEnabled(true);
                    mSelectFilterView.setVisibility(isEasyMode ?  View.INVISIBLE : View.VISIBLE);
                    mSelectColorView.setDispSelected();
                    mSelectColorView.setEnabled(false);
                    mSelectColorView.setVisibility(View.INVISIBLE);
                    mSelectWidthView.setDispSelected();
                    mSelectWidthView.setEnabled(false);
                    mSelectWidthView.setVisibility(View.INVISIBLE);
                }
                mButtonHeightChanger.setVisibility(isEasyMode ? View.INVISIBLE : View.VISIBLE);
                break;
            case MODE_MAZEC_QWERTY:
                if (BuildOption.DEVICE_VENDOR != DeviceVendor.SAMSUNG) {
                    mImStroke.setEnabled(true);
                    mImText.setEnabled(true);
                    mImKeyboard.setEnabled(false);
                    mSelectFilterView.setDispSelected();
                    mSelectFilterView.setVisibility(View.INVISIBLE);
                    mSelectColorView.setDispSelected();
                    mSelectColorView.setVisibility(View.INVISIBLE);
                    mSelectWidthView.setDispSelected();
                    mSelectWidthView.setVisibility(View.INVISIBLE);
                }
                mButtonHeightChanger.setVisibility(View.INVISIBLE);
                break;
            }
            // The filter view is resynced with the stored filter, which an app or the menu may
            // have changed.
            mSelectFilterView.setSelectedFilter(ims.getPrefs().filter);
        }
        // On this vendor build the keyboard button and handwriting button swap places by mode, and
        // the menu button is disabled in keyboard mode.
        if (BuildOption.DEVICE_VENDOR == DeviceVendor.SAMSUNG) {
            switch (mInputMode) {
            // 手書きモードとMazecモードの場合
            case MODE_HANDWRITING:
            case MODE_MAZEC_MT:
                mImKeyboard.setVisibility(View.VISIBLE);
                // Keyboard mode cannot be entered from reedit on this build, so its button is
                // disabled there.
                mImKeyboard.setEnabled(mInReedit ? false : true);
                mImHandwriting.setVisibility(View.GONE);
                mImHandwriting.setEnabled(false);
                mButtonMenu.setEnabled(true);
                mButtonMenu.setPressed(false);
                break;
            // キーボードモードの場合
            case MODE_MAZEC_QWERTY:
                mImKeyboard.setVisibility(View.GONE);
                mImKeyboard.setEnabled(false);
                mImHandwriting.setVisibility(View.VISIBLE);
                mImHandwriting.setEnabled(true);
                mButtonMenu.setEnabled(false);
                mButtonMenu.setPressed(false);
                break;
            default:
                break;
            }
        }
    }

    /**
     * A lighter update run when a stroke ends; it dereferences the delete-stroke, backspace,
     * enter, enter-stroke, skip, space and cursor buttons without null checks, so they must exist
     * in the layout.
     */
    private void updateButtonStatesInWriting() {
        MazecIms ims = MazecIms.getInstance();
        boolean imgInput = ims.isImageInputMode();
        boolean emptyStroke=(mViewData.getHwStrokes().strokeCount()==0);
        boolean isTablet = (BuildOption.DEVICE_TYPE == DeviceType.TABLET);
        if (!isTablet) {
            mButtonDeleteStroke.setVisibility(emptyStroke ? INVISIBLE : VISIBLE);
        } else {
            mButtonDeleteStroke.setPressed(false);
            mButtonDeleteStroke.setEnabled(!emptyStroke);
        }
        {
            int v = View.VISIBLE;
            if (imgInput) {
                v = View.INVISIBLE;
            } else if (!isTablet) {
                v = emptyStroke ? View.VISIBLE :  View.INVISIBLE;
            }
            mButtonBackspace.setVisibility(v);
        }
        // Enter is left untouched during reedit and image input, where updateButtonStates keeps it
        // hidden.
        if (!mInReedit && !imgInput) {
            mButtonEnter.setVisibility((!emptyStroke && (mInputMode == MODE_HANDWRITING)) ? INVISIBLE : VISIBLE);
            mButtonEnter.setEnabled(emptyStroke);
        }
        // Only handwriting mode changes enter-stroke here, since the other modes keep it hidden.
        if (mInputMode == MODE_HANDWRITING) {
            mButtonEnterStroke.setVisibility(!emptyStroke ? VISIBLE : INVISIBLE);
        }
        // Skip changes here only in reedit outside conversion mode, where it depends on stroke
        // count.
        if (mInReedit && mInputMode != MODE_MAZEC_MT) {
            mButtonSkip.setVisibility(emptyStroke ? VISIBLE : INVISIBLE);
        }
        mButtonSpace.setVisibility(imgInput ? View.INVISIBLE : View.VISIBLE);
        if (!isTablet) {
            if (mIsLatinLang) {
                mButtonSpace.setEnabled(emptyStroke || (mInputMode == MODE_MAZEC_MT));
            } else {
                mButtonSpace.setEnabled(emptyStroke);
            }
        }
        // Only Latin languages change the cursor key here; for other languages it keeps its
        // earlier enabled state.
        if (mIsLatinLang) {
            mButtonCursor.setEnabled(emptyStroke || (mInputMode != MODE_MAZEC_MT));
        }
    }

    /**
     * Prepares the view for a new input session: clears leftovers, resets the controller and
     * model, applies preferences and device layout, picks keyboard and mode from the editor, then
     * enables recognition.
     */
    public void starting() {
        MazecIms ims = MazecIms.getInstance();
        MazecPreferences prefs = ims.getPrefs();
        // Pending repeats, popups and the alert dialog from an earlier session are removed before
        // anything else, so none of them fires into the new editor.
        clearCallbacks();
        clearPopup();
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
        // Breaking the sequence and resetting the converter make the previous session's conversion
        // history unused here.
        mViewController.sendMessage(MessageParam.MSG_CNV_BREAK_SEQUENCE, null);
        mViewController.sendMessage(MessageParam.MSG_CNV_RESET_CONVERTER, null);
        if (mIsLatinLang) {
            mViewController.sendMessage(MessageParam.MSG_HW_SET_WORDSPACING_COEF,
                            prefs.wordspacingCoef);
        }
        // Stroke colour and width come from preferences, and old conversion and recognition
        // results are dropped.
        mViewData.setStrokeAttrs(prefs.lineColor, prefs.lineWidthType);
        mViewData.setCnvResult(null);
        mViewData.setHwrResult(null);
        // かんたんモードではフィルタをデフォルト値にする
        if (prefs.isEasyModeEnabled) {
            // Easy mode resets the filter to RF_ALL unless the app set a filter, which is kept.
            if (!ims.isFilterChangedFromApp()) {
                prefs.filter = HwRecognizerConstants.RF_ALL;
            }
        }
        mViewController.sendMessage(MessageParam.MSG_HW_SET_FILTER, prefs.filter);

        // Button type 1 shows the cursor keys and, except on tablets, hides the hide key; other
        // values do the reverse.
        if (mButtonHide != null) {
            mButtonHide.setVisibility( (1 == prefs.useButtonType && BuildOption.DEVICE_TYPE != DeviceType.TABLET) ?
                View.GONE : View.VISIBLE);
        }
        if (mButtonCursor != null) {
            mButtonCursor.setVisibility( (1 == prefs.useButtonType) ? View.VISIBLE : View.GONE);
        }
        if (mButtonCursorLeft != null) {
            mButtonCursorLeft.setVisibility( (1 == prefs.useButtonType) ? View.VISIBLE : View.GONE);
        }
        if (mButtonCursorRight != null) {
            mButtonCursorRight.setVisibility( (1 == prefs.useButtonType) ? View.VISIBLE : View.GONE);
        }
        if (BuildOption.DEVICE_TYPE == DeviceType.TABLET) {
            boolean isEZMode = prefs.isEasyModeEnabled;
            // Swaps each tablet button field to its easy or normal variant, hiding the other, so
            // later code works on the buttons actually shown.
            mImStroke = (ImageView)toggleEasyButton(mImStroke, "id.easy_im_stroke", "id.im_stroke");
            mImText = (ImageView)toggleEasyButton(mImText, "id.easy_im_text", "id.im_text");
            mImKeyboard = (ImageView)toggleEasyButton(mImKeyboard, "id.easy_im_keyboard", "id.im_keyboard");
            mButtonDeleteStroke = (ImageView)toggleEasyButton(mButtonDeleteStroke,
                            "id.easy_delete_stroke", "id.delete_stroke");
            mButtonEnter = (ImageView)toggleEasyButton(mButtonEnter, "id.easy_new_line", "id.new_line");
            mButtonEnterStroke = (ImageView)toggleEasyButton(mButtonEnterStroke,
                            "id.easy_enter_stroke", "id.enter_stroke");
            mButtonSkip = (ImageView)toggleEasyButton(mButtonSkip, "id.easy_skip_reedit", "id.skip_reedit");
            mButtonSpace = (ImageView)toggleEasyButton(mButtonSpace, "id.easy_enter_space", "id.enter_space");
            mButtonBackspace = (ImageView)toggleEasyButton(mButtonBackspace,
                            "id.easy_delete_backward", "id.delete_backward");
            mButtonHide = (ImageView)toggleEasyButton(mButtonHide, "id.easy_hide_key", "id.hide_key");
            mButtonNext = toggleEasyButton(mButtonNext, "id.easy_next_ctrl", "id.next_ctrl");
            mButtonPrev = toggleEasyButton(mButtonPrev, "id.easy_prev_ctrl", "id.prev_ctrl");

            findViewById(RHelper.getResource("id.im_list")).setVisibility(isEZMode ? GONE : VISIBLE);
            findViewById(RHelper.getResource("id.easy_im_list")).setVisibility(isEZMode ? VISIBLE : GONE);
            int vStroke = View.GONE;
            int vText = View.VISIBLE;
            int vKeyboard = View.VISIBLE;
            // Image input hides the text and keyboard mode buttons; otherwise the stroke button
            // shows only with full support.
            if (ims.isImageInputMode()) {
                vText = vKeyboard = View.GONE;
            } else {
                vStroke = ims.isFullSupportMazec() ? View.VISIBLE : View.GONE;
            }
            if (mImStroke != null) {
                mImStroke.setVisibility(vStroke);
            }
            if (mImText != null) {
                mImText.setVisibility(vText);
            }
            if (mImKeyboard != null) {
                mImKeyboard.setVisibility(vKeyboard);
            }

            HandwritingPanel hwp = (HandwritingPanel)findViewById(RHelper.getResource("id.handwriting_panel"));
            if (hwp != null) {
                // The panel takes the height stored by the height toggle and moves its baseline if
                // the preference asks for it.
                hwp.setHeight(prefs.isHigherHwPanel ? mHigherPanelHeight : mLowerPanelHeight);
                hwp.upBaseline(prefs.isBaselineUp);
            }
            if (mButtonHeightChanger != null) {
                mButtonHeightChanger.setChecked(prefs.isHigherHwPanel);
            }
        }
        EditorInfo editorInfo = ims.getEditorInfo();
        if (editorInfo != null) {
            String currentPackage = mEditingPackageName;
            // A different editor package discards the strokes and records the new package, so
            // handwriting does not carry from one app to another.
            if (!currentPackage.equals(editorInfo.packageName)) {
                mViewData.setStrokes(null);
                mEditingPackageName = editorInfo.packageName;
            }
        }
        // Keyboard choice follows the editor's input type. Alphanumeric fields force keyboard mode
        // unless the app picked a mode. Date/time fields use KEYBOARD_DATETIME_DONE when the IME
        // action is DONE and KEYBOARD_DATETIME_NEXT otherwise. Month fields use KEYBOARD_MONTH.
        // Each of these hides the menu bar, except the alphanumeric case on one vendor build. The
        // final else dereferences mKeyboardManager without a check.
        mViewController.setInputType(editorInfo);
        // 入力タイプに応じたキーボード設定。
        if (mKeyboardManager != null && MazecIms.isInputAlphaNum(editorInfo)) {
            // Each keyboard branch reads reedit state first, since setInReedit may itself change
            // the mode before the branch sets its own.
            setInReedit(ims.isInReedit());
            mKeyboardManager.setKeyboardType(KeyboardManager.KEYBOARD_QWERTY);
            mKeyboardManager.setConversionMode(false);
            // Alphanumeric fields switch to keyboard mode, unless the app chose a mode, in which
            // case the stored mode is kept.
            if (!ims.isInputModeChangedFromApp()) {
                setInputMode(MODE_MAZEC_QWERTY, false);
            } else {
                setInputMode(prefs.inputMode, false);
            }
            if (BuildOption.DEVICE_VENDOR == DeviceVendor.SAMSUNG) {
                mMenuBar.setVisibility(View.VISIBLE);
            }
        } else if (mKeyboardManager != null && MazecIms.isInputDateTime(editorInfo)) {
            setInReedit(ims.isInReedit());
            // IME_MASK_ACTION isolates the action from other option bits; DONE picks the date/time
            // keyboard with a done key, any other action the one with a next key.
            int action = (editorInfo.imeOptions & EditorInfo.IME_MASK_ACTION);
            mKeyboardManager.setKeyboardType(
                action == EditorInfo.IME_ACTION_DONE ? KeyboardManager.KEYBOARD_DATETIME_DONE : KeyboardManager.KEYBOARD_DATETIME_NEXT);
            mKeyboardManager.setConversionMode(false);
            setInputMode(prefs.inputMode, false);
            mMenuBar.setVisibility(View.GONE);
        } else if (mKeyboardManager != null && MazecIms.isInputMonth(editorInfo)) {
            setInReedit(ims.isInReedit());
            mKeyboardManager.setKeyboardType(KeyboardManager.KEYBOARD_MONTH);
            mKeyboardManager.setConversionMode(false);
            setInputMode(prefs.inputMode, false);
            mMenuBar.setVisibility(View.GONE);
        } else {
            if (BuildOption.DEVICE_VENDOR == DeviceVendor.SAMSUNG) {
                mKeyboardManager.setKeyboardType(KeyboardManager.KEYBOARD_NUMBERS_AND_SYMBOLS_1);
                mMenuBar.setVisibility(View.VISIBLE);
            }

            setInReedit(ims.isInReedit());
            // On a fresh start a stored keyboard mode is replaced by conversion mode: with
            // inputMode equal to MODE_MAZEC_QWERTY outside reedit, the view opens in
            // MODE_MAZEC_MT. After an app change or a configuration change the stored mode is
            // kept.
            if (!ims.isInputModeChangedFromApp() && !ims.isConfigurationChanged()) {
                int mode = mInReedit ? prefs.inputModeInReedit :
                            ((MODE_MAZEC_QWERTY == prefs.inputMode) ? MODE_MAZEC_MT : prefs.inputMode);
                setInputMode(mode, false);
            } else {
                int mode = mInReedit ? prefs.inputModeInReedit : prefs.inputMode;
                setInputMode(mode, false);
            }
            // Text fields turn conversion on in the keyboard manager, while the alphanumeric,
            // date/time and month branches turn it off.
            mKeyboardManager.setConversionMode(true);
        }

        // Run again after the mode work because the tablet button swaps and package change above
        // also affect button state.
        updateButtonStates();
        // キーボタン画像リソースリセット。
        if (mButtonSpace != null) {
            // Pressed image levels are reset, since a session can end while a key is held.
            mButtonSpace.setImageLevel(0);
        }
        if (mButtonBackspace!=null) {
            mButtonBackspace.setImageLevel(0);
        }
        ImageView menuButton = (ImageView) findViewById(RHelper.getResource("id.menu"));
        if (menuButton != null) {
            menuButton.setImageLevel(0);
        }
        if (BuildOption.DEVICE_TYPE == DeviceType.TABLET) {
            // Mushroom buttons show only when mushroom intents are available, the preference
            // allows it and image input is off.
            int v = (MushProxyActivity.hasMushIntents(ims)
                            && prefs.isMushroomEnabled
                            && !ims.isImageInputMode()) ?
                            View.VISIBLE : View.GONE;
            if (mButtonMushroom != null) {
                mButtonMushroom.setVisibility(v);
            }
            if (mEasyButtonMushroom != null) {
                mEasyButtonMushroom.setVisibility(v);
            }

            // An expired trial on tablets hides the conversion mode button.
            if (BuildOption.PRODUCT_TYPE == BuildOption.ProductType.TRIAL &&
                ims.isTrialExpired() && mImText != null) {
                mImText.setVisibility(View.GONE);
            }
        }

        // 前の入力タイプ・次の入力タイプキーの表示状態設定。
        boolean isEasyMode = prefs.isEasyModeEnabled;
        if (mButtonNext != null) {
            // Previous and next field keys show only when enabled in preferences and the IME lacks
            // full support; otherwise they stay invisible but keep their space.
            mButtonNext.setVisibility(prefs.isPrevNextKeysEnabled && !ims.isFullSupportMazec() ?
                            View.VISIBLE : View.INVISIBLE);
        }
        if (mButtonPrev != null) {
            mButtonPrev.setVisibility(prefs.isPrevNextKeysEnabled && !ims.isFullSupportMazec() ?
                            View.VISIBLE : View.INVISIBLE);
        }
        // かんたんモードと画像入力時はカーソルキーを非表示。
        mButtonCursor.setVisibility((isEasyMode || ims.isImageInputMode()) ?
                        View.GONE : View.VISIBLE);

        // EasyModeの場合は非表示にせずスペースを空ける。
        findViewById(RHelper.getResource("id.scroll_right_stroke_label")).setVisibility(isEasyMode ? View.INVISIBLE : View.GONE);
        // Both stroke scroll labels take space in easy mode but are removed from layout otherwise.
        findViewById(RHelper.getResource("id.scroll_left_stroke_label")).setVisibility(isEasyMode ? View.INVISIBLE : View.GONE);
        // Listeners are told the view is active before recognition and conversion are switched on.
        sendEvent(EVENT_ACTIVATED);
        mViewController.enableRecognitionAndConversion(true);
        mEnable = true;

        // Strokes kept from before, in conversion mode, are recognised at once.
        if (mInputMode == MODE_MAZEC_MT && mViewData.getHwStrokes().strokeCount() > 0) {
            mViewController.requestHwRecognition(0);
        }
        // The converter's learning follows the auto-learning preference on each start.
        if (mRacContext != null && mRacContext.getConverter() != null) {
            mRacContext.getConverter().setLearningEnabled(prefs.isAutoLearningEnabled);
        }
    }

    /**
     * Returns the easy or normal view for the current easy mode and hides the other; curView must
     * be non-null and both IDs must exist, for example an easy-mode start with the normal button
     * shown hides it and returns the easy one.
     */
    private View toggleEasyButton(View curView, String easyId, String normalId) {
        MazecIms ims = MazecIms.getInstance();
        MazecPreferences prefs = ims.getPrefs();
        View newView = curView;
        boolean isEasyMode = prefs.isEasyModeEnabled;
        if (isEasyMode) {
            View easyView = findViewById(RHelper.getResource(easyId));
            if (easyView != curView) {
                newView = easyView;
                curView.setVisibility(View.GONE);
                newView.setVisibility(View.VISIBLE);
            }
        } else {
            View normalView = findViewById(RHelper.getResource(normalId));
            if (normalView != curView) {
                newView = normalView;
                curView.setVisibility(View.GONE);
                newView.setVisibility(View.VISIBLE);
            }
        }
        return newView;
    }

    /**
     * Clears pending callbacks, popups and the alert dialog and notifies listeners, without
     * changing mode or strokes.
     */
    public void replacing() {
        clearCallbacks();
        clearPopup();
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
        sendEvent(EVENT_REPLACING);
    }

    public void closing() {
        // Disabling first makes onUpdateSelection and onKeyDown ignore anything that arrives while
        // the view shuts down.
        mEnable = false;
        mViewController.enableRecognitionAndConversion(false);
        // The IME's onFinishInputView finishes the editor's composing text after this, and the
        // report of that comes while the view is closed, so the keyboard's copy is dropped here.
        mKeyboardManager.clear(false);
        clearCallbacks();
        clearPopup();
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
        // Records the action time so the model knows when the view was last left.
        mViewData.updateLastStrokeRelatedActionTime();
        sendEvent(EVENT_DEACTIVATED);
    }

    /**
     * Both runnables are posted on the IME handler, so removing them here stops a held key from
     * repeating and a delayed menu popup from appearing after the view goes away.
     */
    private void clearCallbacks() {
        Handler handler = MazecIms.getInstance().getHandler();
        handler.removeCallbacks(mKeyRepeater);
        handler.removeCallbacks(mMenuButtonsPopupper);
    }

    /**
     * Each popup is dismissed only if still showing and its field cleared either way; dismiss
     * listeners still run, so the menu and candidate popups apply their selection as they close.
     */
    private void clearPopup() {
        if (mPopupDs != null) {
            if (mPopupDs.isShowing()) {
                mPopupDs.dismiss();
            }
            mPopupDs = null;
        }
        if (mPopupCurKeys != null) {
            if (mPopupCurKeys.isShowing()) {
                mPopupCurKeys.dismiss();
            }
            mPopupCurKeys = null;
        }
        if (mPopupCnvCands != null) {
            if (mPopupCnvCands.isShowing()) {
                mPopupCnvCands.dismiss();
            }
            mPopupCnvCands = null;
        }
        if (mPopupMenu != null) {
            if (mPopupMenu.isShowing()) {
                mPopupMenu.dismiss();
            }
            mPopupMenu = null;
        }
        if (mPopupMnuBtns != null) {
            if (mPopupMnuBtns.isShowing()) {
                mPopupMnuBtns.dismiss();
            }
            mPopupMnuBtns = null;
        }
        // The barrier view hides at the end so no blocking cover is left once all popups are gone.
        showBarrierView(false);
    }

    /**
     * Replaces the model's strokes with the app's and returns whatever the model reports.
     */
    public int setStrokesFromApp(List<HwStrokes> strokes) {
        return mViewData.setStrokes(strokes);
    }

    public void setRefStrokesFromApp(HwStrokes strokes) {
        mViewData.setRefStrokes(strokes);
    }

    /**
     * Ignores a request for the current mode; otherwise it switches and saves, like a user choice.
     */
    public void setInputModeFromApp(int inputMode) {
        if (inputMode != mInputMode) {
            setInputMode(inputMode);
        }
    }

    /**
     * Breaks the controller's sequence after the app changes context, and drops the shown result
     * only when there are no strokes to convert.
     */
    public void contextChangedFromApp() {
        mViewController.breakSequence();
        if (mViewData.getHwStrokes().strokeCount() == 0) {
            mViewData.setCnvResult(null);
        }
    }

    /**
     * On becoming visible it checks the license and build rules and may show a blocking dialog
     * instead of starting; on becoming hidden it stops message checking.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE) {
            MazecIms ims = MazecIms.getInstance();
            if (LicenseChecker.checkLicense(ims)) {
                if (BuildOption.PRODUCT_TYPE == BuildOption.ProductType.TRIAL ||
                        BuildOption.DEVICE_VENDOR == DeviceVendor.ONKYO ||
                        BuildOption.DEVICE_VENDOR == DeviceVendor.SAMSUNG ||
                        BuildOption.DEVICE_TYPE == BuildOption.DeviceType.TABLET) {
                    ims = MazecIms.getInstance();
                    if (BuildOption.DEVICE_VENDOR == DeviceVendor.ONKYO) {
                        String modelDev = Build.MODEL;
                        // The device model must fully match a regular expression from resources;
                        // an invalid pattern is logged and the check is skipped rather than
                        // blocking the device.
                        String modelPat = ims.getString(RHelper.getResource("string.model_pattern"));
                        if (modelPat != null) {
                            try {
                                if (!Pattern.matches(modelPat, modelDev)) {
                                    showAlertDialog(RHelper.getResource("string.msg_invalid_device"), null, false);
                                    return;
                                }
                            } catch (Exception e) {
                                Log.e("Mazec", "invalid model pattern", e);
                            }
                        }
                    }
                    // Tablet builds refuse small and normal screen sizes with a dialog that links
                    // to the store.
                    if (BuildOption.DEVICE_TYPE == BuildOption.DeviceType.TABLET &&
                            (ims.screenSizeType == Configuration.SCREENLAYOUT_SIZE_SMALL || ims.screenSizeType == Configuration.SCREENLAYOUT_SIZE_NORMAL)) {
                        showAlertDialog(RHelper.getResource("string.msg_for_tablet_only"),
                                "https://market.android.com/details?id=com.velrelor.sevennotesproduct");
                        return;
                    }
                    if (BuildOption.PRODUCT_TYPE == BuildOption.ProductType.TRIAL) {
                        // A trial that is not activated returns quietly, without starting message
                        // checking.
                        if (!InstallGuideActivity.isActivated()) {
                            return;
                        }
                        if (!ims.isFullSupportMazec()) {
                            if (ims.isTrialExpired()) {
                                // A null URL leaves the dialog without a store button, so it gets
                                // the switch-IME button only.
                                String url = null;
                                showAlertDialog(RHelper.getResource("string.msg_trial_expired"), url);
                                return;
                            }
                        }
                    }
                }
                // Message checking starts only when none of the build checks above returned early.
                NotificationMessageChecker.startChecking();
                if (BuildOption.DEVICE_VENDOR == DeviceVendor.SAMSUNG) {
                    if (MazecIms.getInstance().isShowAdv7notes()) {
                        showAdv7notesDialog();
                    }
                }
            }
        } else {
            NotificationMessageChecker.stopChecking();
        }
    }

    /**
     * Shows the mOAdv7notesDlg dialog at most once at a time, since the static field blocks a
     * second one until OK or cancel resets it.
     */
    private void showAdv7notesDialog() {
        if (mAdv7notesDlg == null)
        {
            MazecIms ims = MazecIms.getInstance();
            Resources res = MazecIms.getInstance().getResources();
            MyAlertDialog dlg = new MyAlertDialog(ims, RHelper.getResource("style.MyAlertDialog"));
            dlg.setTitle(RHelper.getResource("string.adv_title"));

            LayoutInflater inflater = (LayoutInflater) ims
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(RHelper.getResource("layout.adv_sevennotes_dlg"), null);

            dlg.setCancelable(true);
            dlg.setView(view, 0, 0, 0, 0);
            dlg.setIcon(0);
            dlg.setButton(res.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    mAdv7notesDlg = null;
                    MazecIms ims = MazecIms.getInstance();
                    // OK only clears the flag for this run, while cancel clears it and also calls
                    // setShowAdv7notes(true); the checkbox calls setShowAdv7notes with the
                    // opposite of its checked state.
                    ims.mShowAdv7notes = false;
                }
            });
            dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    mAdv7notesDlg = null;
                    MazecIms ims = MazecIms.getInstance();
                    ims.mShowAdv7notes = false;
                    ims.setShowAdv7notes(true);
                }
            });
            final CheckBox cbHide = (CheckBox) view.findViewById(RHelper.getResource("id.hide_checkbox"));
            if (cbHide != null) {
                cbHide.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        MazecIms ims = MazecIms.getInstance();
                        ims.setShowAdv7notes(!cbHide.isChecked());
                    }
                });
            }
            Window window = dlg.getWindow();
            WindowManager.LayoutParams layoutParam = window.getAttributes();
            // A dialog from an input method service has no activity window, so it is attached to
            // this view's window token as an attached dialog; FLAG_ALT_FOCUSABLE_IM keeps it from
            // taking over the IME's input focus.
            layoutParam.token = getWindowToken();
            layoutParam.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
            window.setAttributes(layoutParam);
            window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

            dlg.show();
            mAdv7notesDlg = dlg;
        }
    }

    /**
     * Shorthand that always includes the switch-IME button.
     */
    private void showAlertDialog(int msgId, String androidMarketUrl) {
        showAlertDialog(msgId, androidMarketUrl, true);
    }

    /**
     * Builds a message dialog with a store button when a URL is given and a switch-IME button when
     * asked; with neither it gets a plain OK button.
     */
    private void showAlertDialog(int msgId, final String androidMarketUrl, boolean switchIme) {
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(MazecIms.getInstance()).setMessage(msgId);
        int nButtons = 0;
        if (androidMarketUrl != null) {
            dlgBuilder.setPositiveButton(
                    RHelper.getResource("string.dialog_button_to_android_market"),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                            Uri.parse(androidMarketUrl));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            MazecIms ims = MazecIms.getInstance();
                            ims.startActivity(intent);
                            ims.requestHideSelf(0);
                        }
                    });
            nButtons++;
        }
        if (switchIme) {
            dlgBuilder.setNeutralButton(
                    RHelper.getResource("string.dialog_button_switch_ime"),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            MazecIms ims = MazecIms.getInstance();
                            ims.switchInputMethod();
                            ims.requestHideSelf(0);
                        }
                    });
            nButtons++;
        }
        // nButtons counts the optional buttons so that a dialog is never left without one.
        if (nButtons <= 0) {
            dlgBuilder.setPositiveButton(
                    RHelper.getResource("string.dialog_button_ok"), null);
        }
        mAlertDialog = dlgBuilder.create();
        // Dismissing hides the IME, then tries again 300 ms later if the input view is still
        // shown.
        mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                MazecIms ims = MazecIms.getInstance();
                ims.requestHideSelf(0);
                ims.getHandler().postDelayed(getImeCloser(), 300);
            }
        });
        Window window = mAlertDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.token = getWindowToken();
        lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        window.setAttributes(lp);
        window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // A closer left pending from an earlier dialog is removed first so it cannot hide the IME
        // under this new one.
        MazecIms.getInstance().getHandler().removeCallbacks(getImeCloser());
        mAlertDialog.show();
    }

    private Runnable mImeCloser = null;
    /**
     * Creates the closer once and reuses it, because removeCallbacks matches by instance and would
     * miss a fresh Runnable.
     */
    private Runnable getImeCloser() {
        if (mImeCloser == null) {
            mImeCloser = new Runnable() {
                public void run() {
                    MazecIms ims = MazecIms.getInstance();
                    if (ims != null && ims.isInputViewShown()) {
                        ims.requestHideSelf(0);
                    }
                }
            };
        }
        return mImeCloser;
    }
    private AlertDialog mAlertDialog = null;

    /**
     * Model callbacks that refresh buttons and results and request recognition whenever strokes or
     * results change.
     */
    private class HwStrokeListenerImpl extends HwStrokeAdapter {

        @Override
        public void notifyHwrResultUpdated() {
            // Only a missing top candidate clears the result view; a new candidate waits for the
            // conversion result.
            String str = mViewData.getTopHwrCandidate();
            if(str == null){
                if(mCnvResultView!=null){
                    mCnvResultView.setCnvResult(null);
                }
            }
        }

        @Override
        public void notifyCnvResultUpdated() {
            // 結果をビューにセットする。
            if(mCnvResultView!=null){
                // Shows the result in the listing order for the reedit state, and shows the
                // candidates area when there are strokes or candidates.
                mCnvResultView.setCnvResult(mViewData.getCnvResult() , mInReedit ? ConvertResult.LISTING_FLAG_COR_CNV_PRE : ConvertResult.LISTING_FLAG_PRE_CNV_COR );
                showHideCnvResult(mViewData.getHwStrokes().strokeCount() > 0 ||
                        mCnvResultView.hasCandidates());
            }
        }

        @Override
        public void notifyCleared() {
            // After a clear the result view is emptied, and the candidates area hides unless
            // strokes remain.
            updateButtonStates();
            if (mCnvResultView != null) {
                mCnvResultView.setCnvResult(null);
                showHideCnvResult(mViewData.getHwStrokes().strokeCount() > 0 ||
                        mCnvResultView.hasCandidates());
            }
        }

        @Override
        public void notifyStrokeDeleted(HwStroke deletedStroke) {
            // Deleting a stroke empties the result view when no strokes are left, and conversion
            // mode recognises the remaining strokes again.
            updateButtonStates();
            if (mCnvResultView != null && mViewData.getHwStrokes().strokeCount() == 0) {
                    mCnvResultView.setCnvResult(null);
            }
            // Mazecモードなら認識し直し
            if (mInputMode == MODE_MAZEC_MT) {
                mViewController.startHwRecognition();
            }
        }

        @Override
        public void notifyStrokeBlockDeleted(HwStrokes ss){
            // Block deletion follows the same rules as single-stroke deletion.
            updateButtonStates();
            if (mCnvResultView != null && mViewData.getHwStrokes().strokeCount() == 0) {
                mCnvResultView.setCnvResult(null);
            }
            // Mazecモードなら認識し直し
            if (mInputMode == MODE_MAZEC_MT) {
                mViewController.startHwRecognition();
            }
        }

        @Override
        public void notifyStrokeUpdated() {
            // Any other stroke change refreshes buttons and recognition in the same way.
            updateButtonStates();
            if (mCnvResultView != null && mViewData.getHwStrokes().strokeCount() == 0) {
                    mCnvResultView.setCnvResult(null);
            }
            if (mInputMode == MODE_MAZEC_MT) {
                mViewController.startHwRecognition();
            }
        }

        @Override
        public void notifyStrokeStarted() {
            // Tells the IME that handwriting has begun, before any button change.
            MazecIms.getInstance().commitHandwritingStart();
        }

        @Override
        public void notifyStrokeEnded(HwStroke stroke, RectF dr) {
            // Uses the lighter button update, then in conversion mode asks for recognition after a
            // delay: with 11 strokes it waits 400 ms, with 10 or fewer 200 ms.
            MazecIms.getInstance().commitHandwritingEnd();
            updateButtonStatesInWriting();
            if (mInputMode == MODE_MAZEC_MT) {
                mViewController.requestHwRecognition(
                                mViewData.getHwStrokes().strokeCount() > 10 ?
                                DELAY_REQUEST_HWR2 : DELAY_REQUEST_HWR);
            }
        }

        @Override
        public void notifyRefStrokeUpdated(boolean isShifted) {
            // Only a shift of the reference strokes in conversion mode with strokes present
            // triggers immediate recognition.
            if (isShifted && mInputMode == MODE_MAZEC_MT &&
                            mViewData.getHwStrokes().strokeCount() > 0) {
                mViewController.requestHwRecognition(0);
            }
        }
    }

    /**
     * Input modes; mInputMode compares against these and setInputMode stores them in preferences
     * under "input_mode".
     */
    private static final int MODE_HANDWRITING  = 1;  // 手書きモード。
    private static final int MODE_MAZEC_MT     = 2;  // Mazecモード。
    private static final int MODE_MAZEC_QWERTY = 3;  // キーボードモード。

    /**
     * Event IDs passed to ViewEventListener.onEvent; sendEvent also commits input for
     * EVENT_COMMIT.
     */
    private static final int EVENT_ACTIVATED         = 1;
    private static final int EVENT_REPLACING         = 2;
    private static final int EVENT_DEACTIVATED       = 3;
    private static final int EVENT_COMMIT            = 4;
    private static final int EVENT_INPUT_MODE_CHANGED = 6;
    private static final int EVENT_REEDIT_CHANGED    = 7;

    private void debugUpdateStrokesBitmap() {
    }

    /**
     *  キーリピートを開始する。しばらく経過してもまだキーが押されていたらキーをリピートする。
     *  @param keyCode キーリピート開始するキーのキーコード
     */
    protected void startRepeatKey(int keyCode, int initDelay, int repeatDelay) {
        // The first key goes out at once and the repeater is posted to run after initDelay; in
        // keyboard mode keys go to the keyboard manager, otherwise as down/up events through the
        // controller.
        playSoundEffect(SoundEffectConstants.CLICK);
        if (mInputMode == MODE_MAZEC_QWERTY) {
            mKeyboardManager.keyPress(keyCode);
        } else {
            mViewController.sendDownUpKeyEvents(keyCode);
        }

        mRepeatKeyCode = keyCode;
        // Cleared so the repeater sends key events and not text left from a space repeat.
        mRepeatString = null;
        mRepeatDelay = repeatDelay;
        MazecIms ims = MazecIms.getInstance();
        ims.getHandler().postDelayed(mKeyRepeater, initDelay);
    }

    protected void startRepeatKey(int keyCode, String keyStr, boolean repeat,
                                    int initDelay, int repeatDelay) {
        // Text variant: outside keyboard mode keyStr is sent as text; with repeat false only this
        // one send happens and no repeat state changes.
        playSoundEffect(SoundEffectConstants.CLICK);
        if (mInputMode == MODE_MAZEC_QWERTY) {
            mKeyboardManager.keyPress(keyCode);
        } else {
            mViewController.sendKeyText(keyStr);
        }

        if (repeat) {
            mRepeatString = keyStr;
            mRepeatKeyCode = keyCode;
            mRepeatDelay = repeatDelay;
            MazecIms ims = MazecIms.getInstance();
            ims.getHandler().postDelayed(mKeyRepeater, initDelay);
        }
    }

    /** キーリピートを停止する。 */
    protected void stopRepeat() {
        // Removing the posted runnable is enough to stop, because the repeater only continues by
        // reposting itself.
        MazecIms ims = MazecIms.getInstance();
        ims.getHandler().removeCallbacks(mKeyRepeater);
    }

    /** キーリピートのためのRunnable。 */
    private Runnable mKeyRepeater = new Runnable() {
        // Sends one repeat and reposts itself every mRepeatDelay until stopRepeat or
        // clearCallbacks removes it.
        public void run() {
            onRepeat();
            MazecIms ims = MazecIms.getInstance();
            ims.getHandler().postDelayed(mKeyRepeater, mRepeatDelay);
        }
    };

    /** キーリピートを行う * */
    protected void onRepeat() {
        // The mode is checked on each repeat, so a mode change during a hold changes where later
        // repeats go.
        if (mInputMode == MODE_MAZEC_QWERTY) {
            mKeyboardManager.keyPress(mRepeatKeyCode);
        } else {
            if (mRepeatString != null) {
                mViewController.sendKeyText(mRepeatString);
            } else {
                mViewController.sendDownUpKeyEvents(mRepeatKeyCode);
            }
        }
    }

    public void onUpdateSelection(int selStart, int selEnd,
                    int candidatesStart, int candidatesEnd) {
        // Selection updates reach the keyboard manager only while enabled and in keyboard mode.
        if (mEnable && mInputMode == MODE_MAZEC_QWERTY) {
           mKeyboardManager.onUpdateSelection(selStart, selEnd, candidatesStart, candidatesEnd);
        }
    }

    public boolean onKeyDown(KeyEvent event) {
        // Returns whether the keyboard manager used the key; false lets the IME handle it.
        if (mEnable && mInputMode == MODE_MAZEC_QWERTY) {
           return mKeyboardManager.onKeyDown(event);
        } else {
            return false;
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back closes the menu first, then the candidate popup; with neither open it hides the
        // barrier and returns false so the IME handles back.
        boolean result = true;
        if(mPopupMenu != null && mPopupMenu.isShowing()){
            mPopupMenu.dismiss();
        }else if(mPopupCnvCands != null && mPopupCnvCands.isShowing()){
            mPopupCnvCands.dismiss();
        }else{
            showBarrierView(false);
            result = false;
        }
        return result;
    }

    public void addEventListener(ViewEventListener l){
        mViewListeners.add(l);
    }

    public void removeEventListener(ViewEventListener l){
        mViewListeners.remove(l);
    }

    public void clearEventListeners(){
        mViewListeners.clear();
    }

    private void sendEvent(int evtId) {
        sendEvent(evtId, null);
    }

    /**
     * EVENT_COMMIT also commits pending input through the IME before listeners are told; a
     * listener added or removed during the loop is not seen, since the size is read once.
     */
    private void sendEvent(int evtId, Object param) {
        if (evtId == EVENT_COMMIT) {
            MazecIms ims = MazecIms.getInstance();
            ims.commitInputViewTouched();
        }
        int n = mViewListeners.size();
        for (int i = 0; i < n; i++) {
            mViewListeners.get(i).onEvent(evtId, param);
        }
    }

    /**
     * Opens the candidate popup only when none is open; closing it by any other way than
     * closeCandidatesWindow selects the chosen word and resets the result view's current
     * candidate.
     */
    protected void openCandidatesWindow(ConvertResult convResult) {
        if (mPopupCnvCands == null) {
            showBarrierView(true);
            mPopupCnvCands = new CnvCandidatesPopupWindow(MazecIms.getInstance());
            mPopupCnvCands.setOnDismissListener(new PopupWindow.OnDismissListener() {
                public void onDismiss() {
                    showBarrierView(false);
                    // The field is cleared before selecting, so the selectConvertCandidate call
                    // inside finds no popup to close again.
                    if (mPopupCnvCands != null) {
                        MmjiWord w = mPopupCnvCands.getSelectedWord();
                        mPopupCnvCands = null;
                        selectConvertCandidate(w);
                    }
                    mCnvResultView.resetCurrentCandidate();
                }
            });
            mPopupCnvCands.popup(MazecView.this, convResult,
                    mInReedit ? ConvertResult.LISTING_FLAG_COR_CNV_PRE : ConvertResult.LISTING_FLAG_PRE_CNV_COR);
        }
    }

    protected boolean closeCandidatesWindow() {
        boolean result = false;
        if (mPopupCnvCands != null) {
            // Clearing the field before dismiss makes the dismiss listener skip its selection, so
            // closing this way selects nothing.
            CnvCandidatesPopupWindow p = mPopupCnvCands;
            mPopupCnvCands = null;
            p.dismiss();
            result = true;
        }
        return result;
    }

    /**
     * Closes any popup first, then passes a non-null word to the controller; null only closes.
     */
    protected void selectConvertCandidate(MmjiWord cand) {
        closeCandidatesWindow();
        if (cand != null) {
            mViewController.selectConvertCandidate(cand);
        }
    }

    /**
     * Bitmap size for image input; zeros make enter-stroke use the panel's measured size.
     */
    public void setImageInputSize(int width, int height) {
        mImageInputWidth = width;
        mImageInputHeight = height;
    }
    /**
     * Only on one vendor build does this show the IME candidates area, and only in conversion
     * mode; a request to hide always hides it.
     */
    public void showHideCnvResult(boolean isShow) {
        if (BuildOption.DEVICE_VENDOR == DeviceVendor.SAMSUNG) {
            if (isShow) {
                // Mazecモードのみ候補を表示。
                isShow = (mInputMode == MODE_MAZEC_MT);
            }
            MazecIms ims = MazecIms.getInstance();
            ims.setCandidatesViewShown(isShow);
        }
    }

    /**
     * AlertDialog's constructors are protected, so this subclass exists to build one with a theme,
     * as showAdv7notesDialog does.
     */
    public class MyAlertDialog extends AlertDialog {
        public MyAlertDialog(Context context) {
            super(context);
        }

        public MyAlertDialog(Context context, int theme) {
            super(context, theme);
        }
    }
}
