/*
 * Runs the handwriting input method service: it tracks the editor it is attached to, reads
 * per-field options that the app passes in privateImeOptions, and commits text, key events and
 * private commands through the current InputConnection. The lifecycle callbacks drive the state.
 * onStartInput picks the input mode and filter from stored preferences and app options,
 * onStartInputView resets commit tracking and starts the view, and onFinishInputView clears that
 * state again. For Latin languages, commitText, setText and onUpdateSelection share the composing
 * text, the expected cursor position and the last committed text, so they can insert and later
 * take back an automatic trailing space. Full-support apps exchange strokes, re-edit state and
 * mode changes through onAppPrivateCommand and commitPrivateCommand, and background replies come
 * back through mHandler.
 */
package com.velrelor.mazec;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.inputmethodservice.InputMethodService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.velrelor.common.BuildOption;
import com.velrelor.common.MMJPrivateCommandConstants;
import com.velrelor.common.stroke.MMJHandwriteStrokes;
import com.velrelor.mazec.stroke.HwStrokes;
import com.velrelor.mazec.stroke.StrokeUtil;
import com.velrelor.mazec.ui.MazecView;
import com.velrelor.mazec.util.LocaleUtil;
import com.velrelor.mazec.util.MessageHandler;
import com.velrelor.mazec.util.MessageParam;
import com.velrelor.mazec.util.ResourceUtil;
import com.velrelor.mazec.util.StringChecker;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** メインクラス */
public class MazecIms extends InputMethodService
{
    /** this instance */
    private static MazecIms mSelf = null;

    /** handwriting mode */
    public static final int INPUT_MODE_STROKE = 1;
    /** text mode */
    public static final int INPUT_MODE_TEXT = 2;
    /** keyboard mode */
    public static final int INPUT_MODE_KEYBOARD = 3;

    /** 「再編集」状態かどうか */
    private boolean mInReedit = false;

    /** {@link MazecView 入力ビュー}     */
    protected MazecView mInputView = null;

    /** MazecPreferences */
    private MazecPreferences mPrefs = null;

    /** アプリが mazec 0.8 の連携に対応しているかどうか */
    private boolean mIsFullSupportMazec = false;

    /** 写真入力中かどうか */
    private boolean mIsImageInputMode = false;

    /** 最後に mInputView.starting() の呼び出しが行われるより前の EditorInfo を保持しておく． */
    protected EditorInfo mEditorInfo = null;

    /** 入力ビューが横向き表示かどうか */
    private boolean mIsLandscapeMode = false;

    /** マッシュルームの実行結果 */
    private String mMushResult = null;
    /** マッシュルームの実行結果を要求したアプリのパッケージ名 */
    private String mMushRequestPkg = null;

    /** コミット位置のカーソル．不明な場合は -1 */
    private int mCommitStartCursor = -1;

    /** 直前にコミットしたテキスト */
    private String mPrevCommitText = "";

    /** 自動的に挿入したスペースを削除した直後かどうかを示す． */
    private boolean mDeletedAutoSpace = false;

    /** 現在のコンポージングテキストを保持 */
    private SpannableStringBuilder mComposingText = null;

    /** コンポージングテキスト用の背景スパン */
    private BackgroundColorSpan mBgColorSpan = null;

    /** Backキーが押されたときに呼び出すリスナー */
    protected ArrayList<OnBackListener> mOnBackListeners = new ArrayList<OnBackListener>();

    /** 直前のコミットでスペースを自動挿入したかどうかを示す．<br>
        mEnableAutoSpace が true の場合のみ有効 */
    private boolean mAppendSpace = false;

    /** スペース自動挿入機能が有効かどうか */
    private boolean mEnableAutoSpace = false;

    /**
     * Start of the valid trial window in epoch milliseconds, filled in by initExpireDate; -1 means
     * it has not been read yet, which makes isTrialExpired and onStartInputView read it.
     */
    private long mExpireBase = -1L;
    /**
     * End of the valid trial window in epoch milliseconds, taken from the activation file's
     * modification time; -1 until it has been read.
     */
    private long mExpireTime = -1L;

    /** DisplayMetrics#density の値を保持＠For TABLET */
    public float density = 1.0f;

    /** DisplayMetricsから取得した画面サイズ＠For TABLET */
    public int screenSizeType = Configuration.SCREENLAYOUT_SIZE_NORMAL;

    /** 画面の短辺の長さ＠For TABLET */
    public int screenMinSize = 320;

    /** 入力モードの変更がアプリからの要求によるものかどうか */
    private boolean mIsInputModeChangedFromApp = false;
    /** フィルタの変更がアプリからの要求によるものかどうか */
    private boolean mIsFilterChangedFromApp = false;

    /**
     *  InputMethodService#onConfigurationChanged() 中に呼び出されたかどうかを示す．<br>
     *  InputMethodService#onUpdateSelection() など，特定のイベント内でアプリからinputTypeを参照しないように制御するためのフラグ．
     */
    private boolean mIsConfigurationChanged = false;

    /** 7notesの広告画像を表示するかどうか */
    public boolean mShowAdv7notes = true;

    /**
     * Prepares dictionary storage for the default language: ja_JP copies the kanji_reading asset
     * into the databases directory, and any other language only makes sure that directory exists.
     * Being static synchronized, two calls never overlap; onCreate calls it on every service
     * creation.
     */
    public static synchronized void install(Context ctx){
        // Compares against the compile-time default language, not the device locale.
        if (MazecConfig.DEFAULT_LANG.equals("ja_JP")) {
            ResourceUtil.copyAssetsResource(ctx, "ja_JP/",    // assetsディレクトリのサブディレクトリ
                    "/data/data/com.velrelor.mazectabproduct/databases/", // コピー先ディレクトリのパス
                    "kanji_reading", ".dic", ".db");           // コピー対象ファイル名，コピー元拡張子，コピー後拡張子
        } else {
            final File dbdir = new File("/data/data/com.velrelor.mazectabproduct/databases/");
            if (! dbdir.exists()) {
                dbdir.mkdirs();
            }
        }
    }

    /**
     * 単一のインスタンスを返す．
     * @return このクラスのインスタンス
     */
    public static MazecIms getInstance() {
        // Returns the instance most recently constructed, or null before the first construction.
        return mSelf;
    }

    /**
     * The static instance and the Latin flag are set before onCreate, because onCreate and
     * enableAutoSpace read mIsLatinLang; that field has no initializer, so the value assigned here
     * is the one it keeps.
     */
    public MazecIms() {
        mSelf = this;
        // ＠LATIN 設定されたデフォルト言語が欧文言語かどうかをチェック
        mIsLatinLang = LocaleUtil.isLatinLanguage(MazecConfig.DEFAULT_LANG);
        // Preferences メンバを生成
        mPrefs = new MazecPreferences();
    }

    /* (non Javadoc)
     * @see android.inputmethodservice.AbstractInputMethodService#attachBaseContext(android.content.Context)
     */
    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    /**
     * Non-trial builds always get false. For a trial the window is read once, and the result is
     * true when the current time lies before the window start or after its end. If reading the
     * activation file failed, both fields stay -1, and -1 < now makes the result true.
     */
    public boolean isTrialExpired(){
        boolean isExpired = false;
        if(BuildOption.PRODUCT_TYPE == BuildOption.ProductType.TRIAL){
            if(mExpireBase < 0 || mExpireTime < 0){
                initExpireDate();
            }
            final long t = System.currentTimeMillis();
            if(t < mExpireBase || mExpireTime < t ){
                isExpired = true;
            }
        }
        return isExpired;
    }

    /**
     * Honoured only for Latin languages; for any other language auto space stays off whatever b
     * is.
     */
    public void enableAutoSpace(boolean b){
        if (!mIsLatinLang) {
            mEnableAutoSpace = false;
        } else {
            mEnableAutoSpace = b;
        }
    }

    /**
     * On first run it creates an empty activation file and stores the expiry as that file's
     * modification time; every run then derives the window from that time. Any exception is
     * swallowed, which leaves the fields at -1.
     */
    private void initExpireDate(){
        try{
            File activationFile = new File("/data/data/com.velrelor.mazectabproduct/.activation");
            if(!activationFile.exists()){
                activationFile.createNewFile();
                final long now = System.currentTimeMillis();
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(now);
                // Worked example: a first run on day D at any hour moves the time to 00:00:00 of
                // D, and days becomes 181, so the expiry is 00:00:00 of D+181, the start of the
                // day after the 180th day.
                int days = 180;
                // 期限日の翌日 0:00:00 を期限とする
                if(days > 0){
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    days += 1;
                }
                cal.add(Calendar.DAY_OF_MONTH, days);
                // The expiry is kept only as the file's modification time; later runs read it back
                // through lastModified.
                activationFile.setLastModified(cal.getTimeInMillis());
            }

            // Runs on every call, so a file created just above is read back at once.
            if(activationFile.exists()){
                final long t = activationFile.lastModified();
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(t);
                mExpireTime = cal.getTimeInMillis();
                // 181 days before the expiry gives the window start; in the example above that is
                // 00:00:00 of D, the day the file was created.
                cal.add(Calendar.DAY_OF_MONTH, -181);
                mExpireBase = cal.getTimeInMillis();
            }
        }catch(Exception e){
        }
    }

    /* (non Javadoc)
     * @see android.inputmethodservice.InputMethodService#onCreate()
     */
    @Override
    public void onCreate() {
        // Reads display metrics, installs dictionary data and sets up the Latin composing span. It
        // then starts the background handler before fetching it with getHandler to queue the init
        // message.
        super.onCreate();

        // get the density
        DisplayMetrics metrics = new DisplayMetrics();
        Display disp = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        disp.getMetrics(metrics);
        density = metrics.density;
        // screenLayout packs several fields; the mask keeps only the size class, e.g.
        // SCREENLAYOUT_SIZE_LARGE.
        screenSizeType = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Shorter side of the default display in pixels, e.g. 800 for an 800x1280 panel in either
        // orientation.
        screenMinSize = Math.min(disp.getWidth(), disp.getHeight());
        // デフォルト言語の辞書の存在を確認してない場合はインストールする
        install(this);

        // スペース自動挿入機能の初期化
        enableAutoSpace(mIsLatinLang);

        // ＠LATIN コンポージングテキスト用のスパンを利用する場合に初期化する
        if (mIsLatinLang) {
            // コンポージングテキスト
            mComposingText = new SpannableStringBuilder();
            // バックグラウンドカラー
            mBgColorSpan = new BackgroundColorSpan(getResources().getColor(
                    RHelper.getResource("color.bkcolor_composing_text")));
        }

        // mHandler is passed in so that background results can be posted back to it.
        BackgroundTaskHandler.startHandler(
                "handwriting recognition and conversion handler", mHandler);
        // 初期化はバックグラウンドのメッセージキュー経由で行う
        final Handler bkhandler = BackgroundTaskHandler.getHandler();

        // Initialization runs on the background thread by way of MSG_INIT_HANDLER, which is queued
        // after the handler has started.
        final MessageParam param = new MessageParam(null, null, this);
        bkhandler.sendMessage(bkhandler.obtainMessage(MessageParam.MSG_INIT_HANDLER, param));
    }

    /**
     * Runs on the thread that built the service and routes each background reply to the
     * MessageHandler named in its MessageParam, passing the message code, the param's msgTime and
     * its payload. A message without a MessageParam, or without a replyTo, is dropped.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            MessageParam param = (MessageParam) msg.obj;
            if (param != null) {
                MessageHandler replyTo = param.replyTo;
                if (replyTo != null) {
                    replyTo.handleMessage(msg.what, param.msgTime, param.obj);
                }
            }
        }
    };

    public Handler getHandler() {
        return mHandler;
    }

    /**
     * @return 入力ビュー
     */
    public View getInputView() {
        return mInputView;
    }

    /**
     * アプリが mazec 0.8 の連携に対応しているかどうかを返す．
     * @return アプリが mazec 0.8 の連携に対応しているかどうか
     */
    public boolean isFullSupportMazec(){
        return mIsFullSupportMazec;
    }

    /** 写真入力中かどうか */
    public boolean isImageInputMode(){
        return mIsImageInputMode;
    }

    /** 入力ビューが横向き表示かどうか */
    public boolean isLandscapeMode() {
        return mIsLandscapeMode;
    }

    /**
     * EditorInfo のインプットタイプを検査して，パスワード入力かどうかを判断する．
     * @param editorInfo InputMethodService.onStartInputに渡ってきたEditorInfo
     * @return InputTypeがパスワードかどうか
     */
    public static boolean isInputPassword(EditorInfo editorInfo) {
        // Only the text class with the password or visible-password variation counts; a null
        // EditorInfo, any other class such as number, and any other text variation all give false.
        // Class and variation are separate bit fields, so each is masked before it is compared.
        boolean isPassword = false;
        if (editorInfo != null) {
            switch (editorInfo.inputType & InputType.TYPE_MASK_CLASS) {
            case InputType.TYPE_CLASS_TEXT:
                switch (editorInfo.inputType & InputType.TYPE_MASK_VARIATION) {
                case InputType.TYPE_TEXT_VARIATION_PASSWORD:
                case InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD:
                    isPassword = true;
                    break;
                default:
                    isPassword = false;
                    break;
                }
                break;
            default:
                isPassword = false;
                break;
            }
        }
        return isPassword;
    }
    /**
     * EditorInfo のインプットタイプを検査して，半角英数字のみの入力を想定しているかどうかを判断する．
     * @param editorInfo  InputMethodService.onStartInputに渡ってきたEditorInfo
     * @return InputTypeが半角英数字専用かどうか
     */
    public static boolean isInputAlphaNum(EditorInfo editorInfo) {
        // Samsung builds always get false here. On other builds, number, phone and date/time
        // fields, and text fields for e-mail, URI, password or visible password, give true, and
        // onStartInput then switches to keyboard mode on a fresh start. A null EditorInfo gives
        // false.
        boolean isAlphaNum = false;
        if (BuildOption.DEVICE_VENDOR != BuildOption.DeviceVendor.SAMSUNG &&
            editorInfo != null) {
            switch (editorInfo.inputType & InputType.TYPE_MASK_CLASS) {
            case InputType.TYPE_CLASS_NUMBER:
                isAlphaNum = true;
                break;
            case InputType.TYPE_CLASS_PHONE:
                isAlphaNum = true;
                break;
            case InputType.TYPE_CLASS_DATETIME:
                isAlphaNum = true;
                break;
            case InputType.TYPE_CLASS_TEXT:
                switch (editorInfo.inputType & InputType.TYPE_MASK_VARIATION) {
                case InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS:
                    isAlphaNum = true;
                    break;
                case InputType.TYPE_TEXT_VARIATION_URI:
                    isAlphaNum = true;
                    break;
                case InputType.TYPE_TEXT_VARIATION_PASSWORD:
                case InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD:
                    isAlphaNum = true;
                    break;
                default:
                    isAlphaNum = false;
                    break;
                }
                break;
            default:
                isAlphaNum = false;
                break;
            }
        }
        return isAlphaNum;
    }

    /**
     * 入力欄が日時選択を想定しているかどうかを判断する．
     * 現状，Samsung独自仕様.
     * @param editorInfo  InputMethodService.onStartInputに渡ってきたEditorInfo
     * @return 入力欄が日時選択を想定しているかどうか
     */
    public static boolean isInputDateTime(EditorInfo editorInfo) {
        // Only Samsung builds can return true, and only when privateImeOptions equals the whole
        // option string; a longer option list that contains it does not match.
        boolean isDateTime = false;
        if (BuildOption.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG && editorInfo.privateImeOptions != null) {
            if (editorInfo.privateImeOptions.equals("inputType=YearDateTime_edittext")) {
                isDateTime = true;
            }
        }
        return isDateTime;
    }

    /**
     * 入力欄が月選択を想定しているかどうかを判断する．
     * 言語が英語の場合のみ有効．現状，Samsung独自仕様．
     * @param editorInfo  InputMethodService.onStartInputに渡ってきたEditorInfo
     * @return 入力欄が月選択を想定しているかどうか
     */
    public static boolean isInputMonth(EditorInfo editorInfo) {
        // Besides the Samsung build and the exact option match, the default language must be
        // English: Locale.ENGLISH.toString() is "en", so an English locale for any country
        // matches.
        boolean isMonth = false;
        if (BuildOption.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG && editorInfo.privateImeOptions != null) {
            if (editorInfo.privateImeOptions.equals("inputType=month_edittext")) {
                if (Locale.ENGLISH.toString().equals(Locale.getDefault().getLanguage())) {
                    isMonth = true;
                }
            }
        }
        return isMonth;
    }

    /**
     * 再編集の状態かどうかを返す．
     * @return 再編集の状態
     */
    public boolean isInReedit(){
        return mInReedit;
    }

    /** @return コンポージングテキストが存在するかどうか */
    public boolean hasComposingText() {
        // mComposingText exists only for Latin languages, so for other languages this is always
        // false.
        return mComposingText != null && mComposingText.length() > 0;
    }

    /**
     * 入力ビューを開始するより前に保持しておいた {@link EditorInfo エディタ情報} を返す．
     * @return {@link EditorInfo エディタ情報}
     */
    public EditorInfo getEditorInfo() {
        return mEditorInfo;
    }

    /**
     *  MazecPreferences を取得する．
     *  @return MazecPreferences
     */
    public MazecPreferences getPrefs(){
        return mPrefs;
    }

    /* (non Javadoc)
     * @see android.inputmethodservice.AbstractInputMethodService#onCreateInputView()
     */
    @Override
    public View onCreateInputView() {
        // Only the instance stored in mSelf builds a view; any other instance returns null. Back
        // listeners are cleared first so the replaced view's listeners get no more Back events.
        // The old view is told it is being replaced and is then handed to the new view's initView.
        if(mSelf == this){
            // 過去分を消す
            clearOnBackListeners();
            // Viewを作製
            MazecView oldView = mInputView;
            if(oldView != null){
                oldView.replacing();
            }
            // The layout name comes from getViewResId, which subclasses can override, and RHelper
            // turns that name into a resource id.
            mInputView = (MazecView)getLayoutInflater().inflate(RHelper.getResource(getViewResId()), null);
            mInputView.initView(oldView);
            return mInputView;
        }
        return null;
    }

    /* (non Javadoc)
     * @see android.inputmethodservice.InputMethodService#onComputeInsets(android.inputmethodservice.InputMethodService.Insets)
     */
    @Override
    public void onComputeInsets(Insets outInsets) {
        // On non-Samsung tablets the visible area is made to start where the content area starts;
        // other devices keep the values from super.
        super.onComputeInsets(outInsets);

        // タブレットでは可視領域の上端をコンテンツ領域の上端に合わせる
        if (BuildOption.DEVICE_VENDOR != BuildOption.DeviceVendor.SAMSUNG
                && BuildOption.DEVICE_TYPE == BuildOption.DeviceType.TABLET) {
            outInsets.visibleTopInsets = outInsets.contentTopInsets;
        }
    }

    /**
     * リソースIDを返す．
     * @return リソースID
     */
    protected String getViewResId() {
        return "layout.keyboard_handwriting";
    }

    /**
     * {@link MazecPreferences Preferences} をリストアする．
     */
    public void restorePrefs(MazecPreferences prefs) {
        // Each key falls back to the value already in prefs, so a key never written keeps its
        // current value. auto_scroll_area_width and conv_result_font_size are stored as strings
        // and parsed, and a stored string that is not a number throws NumberFormatException out of
        // this method.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.inputMode = sp.getInt(
                "input_mode",
                prefs.inputMode);

        prefs.lineWidthType = sp.getInt("selected_lwt", prefs.lineWidthType);
        prefs.lineColor = sp.getInt("selected_color", prefs.lineColor);
        prefs.autoScrollEnabled = sp.getBoolean("auto_scroll_enabled", prefs.autoScrollEnabled);
        prefs.autoScrollDelay = sp.getInt("auto_scroll_delay", prefs.autoScrollDelay);
        prefs.fullscreenEnabled = sp.getBoolean("fullscreen_enabled", prefs.fullscreenEnabled);
        prefs.autoCommitEnabled = sp.getBoolean("auto_commit_enabled", prefs.autoCommitEnabled);
        prefs.autoCommitDelay = sp.getInt("auto_commit_delay", prefs.autoCommitDelay);
        prefs.wordspacingCoef = sp.getFloat("wordspacing_coef", prefs.wordspacingCoef);
        prefs.autoScrollAreaWidth = Integer.parseInt(sp.getString("auto_scroll_area_width",
                Integer.toString(prefs.autoScrollAreaWidth)));
        // Set to 1 on every restore; no stored value is read for it.
        prefs.useButtonType = 1;
        prefs.showCnvCandidates = sp.getBoolean("show_cnv_candidates", prefs.showCnvCandidates);
        // The list and panel-layout settings are read only on tablet builds; on other devices they
        // keep their defaults.
        if (BuildOption.DEVICE_TYPE == BuildOption.DeviceType.TABLET) {
            prefs.dispFilterList = sp.getBoolean("is_disp_filter_list", prefs.dispFilterList);
            prefs.dispColorList = sp.getBoolean("is_disp_color_list", prefs.dispColorList);
            prefs.dispWidthList = sp.getBoolean("is_disp_width_list", prefs.dispWidthList);
            prefs.isHigherHwPanel = sp.getBoolean("is_higher_hw_panel", prefs.isHigherHwPanel);
            prefs.isBaselineUp = sp.getBoolean("is_baseline_up", prefs.isBaselineUp);
        }
        prefs.mazecSettingPassword = sp.getString("mazec_setting_password", prefs.mazecSettingPassword);
        prefs.isAutoLearningEnabled = sp.getBoolean("is_auto_learning_enabled", prefs.isAutoLearningEnabled);
        prefs.isPrevNextKeysEnabled = sp.getBoolean("is_prev_next_keys_enabled", prefs.isPrevNextKeysEnabled);
        prefs.isMushroomEnabled = sp.getBoolean("is_mushroom_enabled", prefs.isMushroomEnabled);
        prefs.isEasyModeEnabled = sp.getBoolean("is_easymode_enabled", prefs.isEasyModeEnabled);
        prefs.convResultFontSize = Float.parseFloat(sp.getString("conv_result_font_size", Float.toString(prefs.convResultFontSize)));
        // Read only on Samsung builds, so a value saved by setShowAdv7notes reaches mPrefs only
        // there.
        if (BuildOption.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG) {
            prefs.showAdvertisement = sp.getBoolean("is_show_advertisement", prefs.showAdvertisement);
        }
    }

    /* (non Javadoc)
     * @see android.inputmethodservice.AbstractInputMethodService#onStartInput(android.view.inputmethod.EditorInfo, boolean)
     */
    @Override
    public void onStartInput(EditorInfo attribute, boolean restarting) {
        // The order matters. Options are normalized first so the later string checks see one form,
        // and fresh-start state is reset. Stored preferences are restored before the app's options
        // so that the app wins, and the mode limits for apps without full support are applied
        // last.
        attribute.privateImeOptions = MMJPrivateCommandConstants
                .normalizeCommandFromApp(attribute.privateImeOptions);
        // A restart keeps image input, as it keeps the mode below; only a fresh start reads it again.
        if (restarting == false) {
            mIsImageInputMode = false;
        }
        // Decided anew on every start, restarts included. The option string must be exactly the
        // 0.8 marker or begin with it followed by '&'; a longer version such as 0.81 does not
        // match.
        mIsFullSupportMazec = false;
        if (attribute.privateImeOptions != null
                && (attribute.privateImeOptions.equals("com.velrelor.mazec=0.8") || attribute.privateImeOptions
                        .startsWith("com.velrelor.mazec=0.8&")))
        {
            mIsFullSupportMazec = true;
        }

        // Read again from storage on every start, restarts included, unlike the other preferences.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        mPrefs.filter = sp.getInt("selected_filter", mPrefs.filter);

        if (restarting == false) {
            restorePrefs(mPrefs);
            // Runs after restorePrefs, so a stored text or stroke mode cannot win over an e-mail,
            // URI, number or similar field; an input_mode option parsed below can still change it.
            if (isInputAlphaNum(attribute) || isInputDateTime(attribute) || isInputMonth(attribute)) {
                mPrefs.inputMode = MazecIms.INPUT_MODE_KEYBOARD;
            }
            // Both flags are reset only on a fresh start, so after a restart they still report the
            // app's earlier request.
            mIsInputModeChangedFromApp = false;
            mIsFilterChangedFromApp = false;

            if (attribute.privateImeOptions != null) {
                // The options are '&'-separated key=value pairs. A token that does not split into
                // exactly two parts is ignored, e.g. "a=b=c" or "a=". For example,
                // "com.velrelor.mazec=0.8&input_mode=2&filter=7" sets full support, text
                // mode and internal filter 5.
                String tokens[] = attribute.privateImeOptions.split("&");
                for (String s : tokens) {
                    String ary[] = s.split("=");
                    if (ary.length == 2) {
                        // Image mode maps to stroke mode plus the image flag. Stroke mode is
                        // accepted only from full-support apps, while text and keyboard come from
                        // any app; any other number, or non-numeric text, leaves the mode as it
                        // is.
                        if ("input_mode".equals(ary[0])) {
                            try {
                                int inputMode = Integer.parseInt(ary[1]);
                                // 写真入力
                                if (inputMode == MMJPrivateCommandConstants.INPUT_MODE_IMAGE) {
                                    mPrefs.inputMode = MazecIms.INPUT_MODE_STROKE;
                                    mIsImageInputMode = true;
                                    mIsInputModeChangedFromApp = true;
                                } else if ((inputMode == MazecIms.INPUT_MODE_STROKE && mIsFullSupportMazec)
                                        || inputMode == MazecIms.INPUT_MODE_TEXT
                                        || inputMode == MazecIms.INPUT_MODE_KEYBOARD)
                                {
                                    mPrefs.inputMode = inputMode;
                                    mIsInputModeChangedFromApp = true;
                                }
                            } catch (NumberFormatException nfe) {
                            }
                        } else if ("filter".equals(ary[0])) {
                            try {
                                int filter = Integer.parseInt(ary[1]);
                                // Maps the app's value to the internal one; -1 means the value is
                                // unsupported, and the stored filter is then kept.
                                filter = getFilterFromApp(filter);
                                if (filter >= 0) {
                                    mPrefs.filter = filter;
                                    mIsFilterChangedFromApp = true;
                                }
                            } catch (NumberFormatException nfe) {
                            }
                        } else if ("acs".equals(ary[0]) && mIsFullSupportMazec) {
                            // acs and acs_delay work only for full-support apps. Because
                            // mIsFullSupportMazec is settled before the loop, their place in the
                            // string does not matter. acs=1 turns auto commit on, any other value
                            // turns it off, and a negative delay is ignored.
                            mPrefs.autoCommitEnabled = ary[1].equals("1");
                        } else if ("acs_delay".equals(ary[0]) && mIsFullSupportMazec) {
                            try {
                                int delay = Integer.parseInt(ary[1]);
                                if (delay >= 0) {
                                    mPrefs.autoCommitDelay = delay;
                                }
                            } catch (NumberFormatException nfe) {
                            }
                        }
                    }
                }
                // for next start. Only a full-support app is marked, so a plain app stays plain
                // when the service restarts input on the same EditorInfo, e.g. after a rotation.
                if (mIsFullSupportMazec) {
                    attribute.privateImeOptions = "com.velrelor.mazec=0.8";
                }
            }
        }

        // Without full support, stroke mode is allowed only for image input. Image input forces
        // stroke mode with auto scroll and auto commit off, and any other mode that is neither
        // text nor keyboard falls back to text. This also runs on restarts.
        if (!mIsFullSupportMazec) {
            if (mIsImageInputMode) {
                // 写真入力
                mPrefs.inputMode = MazecIms.INPUT_MODE_STROKE;
                mPrefs.autoScrollEnabled = false;
                mPrefs.autoCommitEnabled = false;
            } else {
                // 手書き/テキスト入力
                if (mPrefs.inputMode != MazecIms.INPUT_MODE_TEXT  &&
                    mPrefs.inputMode != MazecIms.INPUT_MODE_KEYBOARD) {
                    mPrefs.inputMode = MazecIms.INPUT_MODE_TEXT;
                }
            }
        }

        // Stored before the view starts; onEvaluateFullscreenMode and complementSpaceForInput read
        // it.
        mEditorInfo = attribute;

        // If the mushroom request came from this app, any pending committer is cancelled and
        // mMushResultCommitter2 is scheduled 300 ms later to deliver the result to that field.
        if (mMushRequestPkg != null && mMushRequestPkg.equals(attribute.packageName)) {
            mHandler.removeCallbacks(mMushResultCommitter);
            mHandler.removeCallbacks(mMushResultCommitter2);
            mHandler.postDelayed(mMushResultCommitter2, 300);
        }

        // アプリ側でセットされる以外に再編集が開始されることなし
        if (!mIsFullSupportMazec) {
            // Only full-support apps can start re-edit, through start_reedit, so for every other
            // app the flag is cleared on each start.
            mInReedit = false;
        }

        if (mIsFullSupportMazec) {
            // Sent here because mIsFullSupportMazec was just settled; onStartInputView sends it
            // again.
            commitPrivateCommand("com.velrelor.mazec.action.reedit_supported", Boolean.TRUE);
        }
        super.onStartInput(attribute, restarting);
    }

    /* (non Javadoc)
     * @see android.inputmethodservice.AbstractInputMethodService#onStartInputView(android.view.inputmethod.EditorInfo, boolean)
     */
    @Override
    public void onStartInputView(EditorInfo attribute, boolean restarting) {
        // Does nothing, super included, until onCreateInputView has built a view on the instance
        // held in mSelf.
        if(mSelf == this && mInputView != null){
            if(BuildOption.PRODUCT_TYPE == BuildOption.ProductType.TRIAL){
                if(mExpireBase < 0 || mExpireTime < 0){
                    initExpireDate();
                }
            }

            // 入力状態の初期化
            mCommitStartCursor = -1;
            // Commit tracking starts empty: with the cursor at -1, the first onUpdateSelection
            // only records the position and reports no context change.
            mPrevCommitText = "";
            mDeletedAutoSpace = false;
            mAppendSpace = false;
            if (mComposingText != null) {
                mComposingText.clear();
            }

            this.mEditorInfo = attribute;
            // Returns true for the requesting app even when no result has arrived yet. A result
            // already returned is committed, and in either case the delayed committers are
            // cancelled.
            if (reflectMushResult(attribute.packageName)) {
                mHandler.removeCallbacks(mMushResultCommitter);
                mHandler.removeCallbacks(mMushResultCommitter2);
            }

            Configuration config = getResources().getConfiguration();
            // isLandscapeMode reports the orientation at the most recent view start.
            mIsLandscapeMode = (config.orientation == Configuration.ORIENTATION_LANDSCAPE);

            // 横向き表示で全画面表示の状態が設定と異なる場合は更新する
            if (mIsLandscapeMode && isFullscreenMode() != mPrefs.fullscreenEnabled &&
                    !isImageInputMode()) {
                // Compared only in landscape and outside image input; updateFullscreenMode
                // evaluates the mode again through onEvaluateFullscreenMode.
                updateFullscreenMode();
            }
            mInputView.starting();
            // Apps without full support send no reference strokes, so any strokes left over from a
            // previous app are cleared.
            if (!mIsFullSupportMazec) {
                // 連携非対応のアプリでは参照ストロークを持たない
                mInputView.setRefStrokesFromApp(null);
            }

            if (mIsFullSupportMazec) {
                commitPrivateCommand("com.velrelor.mazec.action.reedit_supported", Boolean.TRUE);
                commitPrivateCommand("com.velrelor.mazec.action.mazec_start", null);
            }

            if (isImageInputMode()) {
                // The size is zeroed first and the app is asked for the real one; the answer
                // arrives as reply_image_size in onAppPrivateCommand.
                mInputView.setImageInputSize(0, 0);
                commitPrivateCommand("com.metamoji.mazec.action.query_image_size", null);
            }
            // Clears the flag that onConfigurationChanged set, once the view has started again.
            mIsConfigurationChanged = false;
            super.onStartInputView(attribute, restarting);
        }
    }

    /* (non Javadoc)
     * @see android.inputmethodservice.AbstractInputMethodService#onFinishInputView(boolean)
     */
    @Override
    public void onFinishInputView(boolean finishingInput) {
        // ime off時のクリア
        mCommitStartCursor = -1;
        // The same reset as in onStartInputView, so that a later cursor report is not compared
        // with a position from the finished session.
        mPrevCommitText = "";
        mDeletedAutoSpace = false;
        mAppendSpace = false;
        // @LATIN コンポージングテキストの残りをクリアする
        if (mComposingText != null && mComposingText.length() > 0) {
            // コンポージングテキストをクリアする
            setText("");
            // 保持しているコンポージングテキストをクリアする
            mComposingText.clear();
        }
        // Only full-support apps are told the session ended; image input alone does not send it
        // here.
        if (mIsFullSupportMazec) {
            commitPrivateCommand("com.velrelor.mazec.action.mazec_finish", null);
        }

        if (mInputView != null) {
            mInputView.closing();
        }

        super.onFinishInputView(finishingInput);
    }

    /* (non Javadoc)
     * @see android.inputmethodservice.InputMethodService#hideWindow()
     */
    @Override
    public void hideWindow() {
        super.hideWindow();
    }

    /* (non Javadoc)
     * @see android.inputmethodservice.InputMethodService#onUpdateSelection(int, int, int, int, int, int)
     */
    @Override
    public void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd, int candidatesStart, int candidatesEnd) {
        // Two cases. With no composing region, the new cursor is compared with the position
        // expected after the last commit, and any other position is treated as an outside cursor
        // move. With composing text, the region is sent again once the cursor has left its end.
        // The view gets the new selection last in both cases.
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd);

        if (candidatesStart < 0 && candidatesEnd < 0) {
            // 自動挿入したスペースを削除した直後で，
            // 現在のカーソル位置が ( 前回コミット時の位置 - 前回コミットしたテキストの長さ ) に等しい場合は何もしない．
            if (mDeletedAutoSpace && newSelStart == newSelEnd && newSelStart == mCommitStartCursor - mPrevCommitText.length()) {
                // Example: the commit start was 10 and the last commit was "." (length 1). After
                // the auto space is deleted the app reports 9, which equals 10 - 1, so this one
                // report is not treated as an outside move, and the flag is cleared.
                mDeletedAutoSpace = false;
            } else if (mCommitStartCursor >= 0 && (newSelStart != mCommitStartCursor || newSelEnd != mCommitStartCursor)) {
                if (mInputView != null) {
                    // Example: after "cat " is committed at cursor 5, the expected position is 9.
                    // A report of 12 means the cursor moved elsewhere, so the view is told and the
                    // auto-space state is dropped.
                    mInputView.contextChangedFromApp();
                }
                // コミット状態を初期化する
                mPrevCommitText = "";
                mDeletedAutoSpace = false;
                mAppendSpace = false;
            }
            // The reported position becomes the base for the next commit.
            mCommitStartCursor = newSelStart;

        } else if (mComposingText != null && mComposingText.length() > 0 && (newSelStart != candidatesEnd || newSelEnd != candidatesEnd)) {
            // @LATIN カーソルが移動したときにコンポージングテキストを再セットする

            InputConnection inputConnection = getCurrentInputConnection();
            if (inputConnection != null) {
                // Sends the kept composing text again, with its background span, so the app's
                // composing region holds that text after the cursor left its end.
                inputConnection.setComposingText(mComposingText, 1);
            }

            // The commit base becomes the start of the composing region.
            mCommitStartCursor = candidatesStart;
        }

        if(mInputView != null){
            mInputView.onUpdateSelection(newSelStart, newSelEnd, candidatesStart, candidatesEnd);
        }
    }

    /* (non Javadoc)
     * @see android.inputmethodservice.InputMethodService#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Stays true until the next onStartInputView clears it.
        mIsConfigurationChanged = true;

        // @LATIN 回転時にもコンポージングテキストの残りをクリアする
        if (mComposingText != null && mComposingText.length() > 0) {
            // コンポージングテキストをクリアする
            setText("");
        }
        super.onConfigurationChanged(newConfig);
    }

    /* (non Javadoc)
     * @see android.inputmethodservice.InputMethodService#onFinishInput()
     */
    @Override
    public void onFinishInput() {
        super.onFinishInput();
    }

    /* (non Javadoc)
     * @see android.inputmethodservice.InputMethodService#onEvaluateFullscreenMode()
     */
    /** 全画面表示モードかどうかを返す．<p> */
    // 以下の条件をすべて満たす場合に全画面表示モードと判断する．
    // --- 1. 連携対応アプリではなく，写真モードでもない
    // --- 2. EditorInfo に IME_FLAG_NO_FULLSCREEN, IME_FLAG_NO_EXTRACT_UI が指定されていない
    // --- 3. 画面横表示で，全画面表示設定がオンである
    @Override
    public boolean onEvaluateFullscreenMode() {
        // A null mEditorInfo counts as having neither no-fullscreen flag, and a null mPrefs gives
        // false before the orientation is read.
        return !mIsFullSupportMazec && !isImageInputMode()
                && (mEditorInfo == null || (mEditorInfo.imeOptions & (EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_EXTRACT_UI)) == 0)
                && mPrefs != null
                    && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                        && mPrefs.fullscreenEnabled;
    }

    /* (non Javadoc)
     * @see android.inputmethodservice.InputMethodService#onEvaluateInputViewShown()
     */
    /** 入力ビューを表示するかどうかを返す．<p> */
    // 常にtrueを返す．
    @Override
    public boolean onEvaluateInputViewShown() {
        return true;
    }

    /**
     * テキスト入力モードにおいて，コンポージングテキストをセットする．<p>
     * ＠LATIN 欧文言語の場合のみ処理を行う．<br>
     * @param text コンポージングテキスト
     */
    public void setText(String text) {
        // A no-op for non-Latin languages and during re-edit. The kept text is replaced, not
        // appended to, the span covers all of it, and cursor position 1 puts the cursor after it.
        // Example: setText("hel") followed by setText("hell") leaves "hell" as the only composing
        // region.
        if (mIsLatinLang) {
            InputConnection inputConnection = getCurrentInputConnection();
            if (inputConnection != null && !mInReedit) {
                // 再編集中以外

                final int len = text.length();
                mComposingText.clear();
                mComposingText.insert(0, text);
                mComposingText.setSpan(mBgColorSpan, 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                // 入力コネクションに setComposingText
                inputConnection.setComposingText(mComposingText, 1);
            }
        }
    }

    /**
     * 文字を入力する．<br>
     * スペース自動挿入機能が有効な場合は自動スペース挿入処理を実行する．
     * @param text 入力文字
     */
    public void commitText(String text) {
        // With auto space on, the text may be changed first, and the expected cursor moves by the
        // final length. Example: cursor 5 and "cat" with nothing after it commits "cat " and
        // expects 9. Without a connection nothing changes.
        InputConnection inputConnection = getCurrentInputConnection();
        if (inputConnection != null) {
            if (mEnableAutoSpace) {
                text = complementSpaceForInput(text, inputConnection);
            }
            inputConnection.commitText(text, 1);
            mPrevCommitText = text;
            // An unknown cursor (-1) stays unknown until onUpdateSelection supplies one.
            if (mCommitStartCursor >= 0) {
                // 先に初期化しておいた値に対して足し算
                mCommitStartCursor += text.length();
            }
            if (mComposingText != null) {
                mComposingText.clear();
            }
        }
    }

    /**
     * 自動スペース挿入処理.
     * @param str　入力文字
     * @param inputConnection 入力コネクション
     * @return 自動スペース処理後の入力文字列
     */
    private String complementSpaceForInput(String str, InputConnection inputConnection) {
        //入力ダイアログがパスワードの場合はなにもしない
        if ( isInputPassword(mEditorInfo) ) {
            // do nothing.
        } else {
            // Password fields get the text back unchanged and keep the auto-space state. Otherwise
            // the deleted-space marker is cleared before any new deletion can set it.
            mDeletedAutoSpace = false;
            // A typed space commits the composing word with one space, e.g. composing "dog" gives
            // "dog "; a word that does not begin with a word character first removes the previous
            // auto space. Because the space was typed, mAppendSpace ends up false.
            if (str.equals(" ")) {
                if (mComposingText != null && mComposingText.length() > 0) {

                    // 直前の単語
                    final String compStr = mComposingText.toString();

                    // コンポージング文字列の先頭が単語の文字でない場合は自動挿入したスペースを削除する
                    if ( !StringChecker.headWordString(compStr) ) {
                        deleteAutoInsertedSpace(inputConnection);
                    }
                    // コンポージング文字列にスペースを付けて確定する
                    str = compStr + " ";
                }

                mAppendSpace = false;
            } else {
                // スペース以外の文字を入力した場合．
                // 入力文字列の先頭が単語の文字でない場合は自動挿入したスペースを削除する．
                if ( StringChecker.headWordString(str) == false) {
                    // Text that begins with a non-word character, e.g. ".", removes the auto space
                    // after the previous word so it attaches directly: "hello " followed by "."
                    // gives "hello.".
                    deleteAutoInsertedSpace(inputConnection);
                }
                mAppendSpace = false;

                // 入力文字列の末尾が単語の文字で，次の文字がスペース補完の対象ならスペースを付ける
                if (StringChecker.tailWordString(str) && checkNextCharForSpaceComplement(inputConnection)) {
                    // Added only when the text ends in a word character and the next character is
                    // missing, whitespace, or, during re-edit, anything but punctuation.
                    // mAppendSpace records it so the next commit can take it back.
                    str += " ";
                    mAppendSpace = true;
                }
            }

        }
        return str;
    }

    /** 自動挿入スペース文字を消す */
    private void deleteAutoInsertedSpace(InputConnection inputConnection) {
        // Acts only after an auto space and with a known cursor. It reads the composing text plus
        // one character before the cursor, so charAt(0) is the character just before any composing
        // text; e.g. composing "ab" reads 3 characters. One character is deleted only if that
        // character is a space and the last commit ended with one, and the expected cursor moves
        // back by one.
        if (mAppendSpace && mCommitStartCursor >= 0) {

            // コンポージング文字列の直前の1文字まで取得する
            int cnt = 1;
            if (mComposingText != null) {
                cnt += mComposingText.length();
            }
            CharSequence cseq = inputConnection.getTextBeforeCursor(cnt, 0);
            if ( cseq != null && cseq.length() > 0
                    && cseq.charAt(0) == ' ' && mPrevCommitText.endsWith(" ") ) {

                inputConnection.deleteSurroundingText(1, 0);
                mCommitStartCursor--;
                mDeletedAutoSpace = true;
            }
        }
    }

    /**
     * カーソルの後ろの文字を取得し，スペースを補完するかどうかを判断する．
     * @return true 次の文字が空白，または取得できない場合．再編集中は記号以外でも true
     */
    private boolean checkNextCharForSpaceComplement(InputConnection inputConnection) {
        // check if after position blank.
        final CharSequence cseq = inputConnection.getTextAfterCursor(1, 0);

        // 文字がない場合もスペース補完する
        if ( cseq == null || cseq.length() == 0 ) {
            // Nothing after the cursor, or no text from the connection, gives true, so text at the
            // end of a field gets a space. Whitespace also gives true, punctuation gives false,
            // and any other character gives true only during re-edit.
            return true;
        } else {
            // 次の文字が空白なら補完，記号なら補完しない
            final char c = cseq.charAt(0);
            if ( Character.isWhitespace(c) ) {
                return true;
            } else if ( StringChecker.isPuncChar(c) ) {
                return false;
            } else {
                return mInReedit ? true/* 再編集時は空白でなくても補助で追加*/: false;
            }

        }
    }

    /**
     * キーイベントに対する処理<br>
     * 該当アプリにキーイベントをコミットする．
     * @param keyCode key code for {@link KeyEvent}
     */
    public void commitKeyEvents(int keyCode) {
        // Enter removes a trailing auto space so the line does not end in one; other keys leave it
        // in place. Commit tracking is then reset, so the cursor change the key causes is recorded
        // without being reported as an outside change.
        if (mEnableAutoSpace) {
            InputConnection inputConnection = getCurrentInputConnection();
            // Enterキーの場合，自動挿入したスペースが存在しているか確認して存在した場合は削除する．
            if ((inputConnection != null) &&
                (keyCode == KeyEvent.KEYCODE_ENTER) ) {
                deleteAutoInsertedSpace(inputConnection);
            }
        }

        mPrevCommitText = "";
        mCommitStartCursor = -1;

        // キーコードからキーイベントを生成して投げる．
        sendDownUpKeyEvents(keyCode);
    }

    /**
     * Private Command にて情報を回送する．
     * @param action アクション
     * @param data データ
     */
    public void commitPrivateCommand(String action, Object data) {
        // Sends only to full-support apps or during image input. Each known action puts its
        // payload under "data", except the image, which uses "bitmap"; skip_reedit and unknown
        // actions send an empty bundle. data must match the action: a List<HwStrokes> for
        // commit_strokes, an Integer for the two int actions, and a Boolean for reedit_supported.
        if (mIsFullSupportMazec || isImageInputMode()) {
            final InputConnection inputConnection = getCurrentInputConnection();
            if (inputConnection != null) {
                final Bundle bundle = new Bundle();
                if ("com.velrelor.mazec.action.commit_strokes".equals(action)) {
                    @SuppressWarnings("unchecked")
                    final List<HwStrokes> strokes = (List<HwStrokes>) data;
                    final ArrayList<MMJHandwriteStrokes> list = new ArrayList<MMJHandwriteStrokes>();
                    final int n = strokes.size();
                    for (int i = 0; i < n; ++i) {
                        // Each stroke set becomes an MMJHandwriteStrokes, in order, so the list
                        // can go into the Bundle as a parcelable list.
                        list.add(StrokeUtil.getHandwriteStrokes(strokes.get(i)));
                    }
                    bundle.putParcelableArrayList("data", list);
                } else if ("com.velrelor.mazec.action.result_of_set_strokes".equals(action)) {
                    bundle.putInt("data", (Integer) data);
                } else if ("com.velrelor.mazec.action.input_mode_changed".equals(action)) {
                    bundle.putInt("data", (Integer) data);
                } else if ("com.velrelor.mazec.action.skip_reedit".equals(action)) {
                    // No data
                } else if ("com.velrelor.mazec.action.reedit_supported".equals(action)) {
                    bundle.putBoolean("data", (Boolean) data);
                } else if ("com.metamoji.mazec.action.commit_image".equals(action)) {
                    bundle.putParcelable("bitmap", (Bitmap) data);
                }
                inputConnection.performPrivateCommand(action, bundle);
            }
        }
    }
    /**
     * These wrappers only fix the action name; like commitPrivateCommand, they send nothing unless
     * the app has full support or image input is active.
     */
    public void commitStrokes(List<HwStrokes> strokes) {
        commitPrivateCommand("com.velrelor.mazec.action.commit_strokes", strokes);
    }
    public void commitImage(Bitmap bitmap) {
        commitPrivateCommand("com.metamoji.mazec.action.commit_image", bitmap);
    }
    public void commitSkipReedit() {
        commitPrivateCommand("com.velrelor.mazec.action.skip_reedit", null);
    }
    public void commitInputModeChanged(int inputMode) {
        commitPrivateCommand("com.velrelor.mazec.action.input_mode_changed", inputMode);
    }
    /**
     * Unlike commitPrivateCommand, the handwriting and touch notices go only to full-support apps,
     * since image input alone is not enough, and they carry no Bundle.
     */
    public void commitHandwritingStart() {
        if (mIsFullSupportMazec) {
            final InputConnection inputConnection = getCurrentInputConnection();
            if (inputConnection != null) {
                inputConnection.performPrivateCommand("com.velrelor.mazec.action.handwriting_began", null);
            }
        }
    }
    public void commitHandwritingEnd() {
        if (mIsFullSupportMazec) {
            final InputConnection inputConnection = getCurrentInputConnection();
            if (inputConnection != null) {
                inputConnection.performPrivateCommand("com.velrelor.mazec.action.handwriting_ended", null);
            }
        }
    }

    public void commitInputViewTouched() {
        if (mIsFullSupportMazec) {
            final InputConnection inputConnection = getCurrentInputConnection();
            if (inputConnection != null) {
                inputConnection.performPrivateCommand("com.velrelor.mazec.action.mazec_touched", null);
            }
        }
    }

    /** アプリから受け取ったフィルタを内部の値に変換する．無効な場合は -1 を返す． */
    private int getFilterFromApp(int filter) {
        // Values 0 to 4 and 8 pass through unchanged, and 7 becomes 5; anything else, e.g. 5, 6 or
        // 9, gives -1, which callers treat as rejected.
        switch (filter) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 8:
            break;
        case 7:
            filter = 5;
            break;
        default:
            filter = -1;
            break;
        }
        return filter;
    }

    /* (non Javadoc)
     * @see android.inputmethodservice.AbstractInputMethodService#onAppPrivateCommand(java.lang.String, android.os.Bundle)
     */
    @Override
    public void onAppPrivateCommand(String action, Bundle data) {
        // Normalized first so that every comparison below sees one form of the action name. The
        // first block serves any app; the second runs only for full-support apps and adds the
        // re-edit, stroke and context actions.
        action = MMJPrivateCommandConstants.normalizeCommandFromApp(action);
        if ("com.velrelor.mazec.action.set_input_mode".equals(action)) {
            if (data != null) {
                // Bundle.getInt gives 0 for a missing key, and 0 is not a mode, so a missing value
                // changes nothing. Stroke mode needs full support, and the app-change flag is set
                // only when a view exists.
                Integer inputMode = data.getInt("data");
                if (inputMode != null) {
                    if ((mIsFullSupportMazec && inputMode == MazecIms.INPUT_MODE_STROKE) ||
                         inputMode == MazecIms.INPUT_MODE_TEXT ||
                         inputMode == MazecIms.INPUT_MODE_KEYBOARD) {
                        mPrefs.inputMode = inputMode;
                        if (mInputView != null) {
                            mInputView.setInputModeFromApp(inputMode);
                            mIsInputModeChangedFromApp = true;
                        }
                    }
                }
            }
        } else if ("com.velrelor.mazec.action.set_filter".equals(action)) {
            if (data != null) {
                // A missing key reads as 0, which getFilterFromApp accepts as filter 0. With a
                // view, the view applies the filter; without one, the filter is stored in the
                // preferences and flagged as an app change.
                Integer filter = data.getInt("data");
                if (filter != null) {
                    filter = getFilterFromApp(filter);
                    if (filter >= 0) {
                        if (mInputView != null) {
                            mInputView.setFilterFromApp(filter);
                        } else {
                            mPrefs.filter = filter;
                            mIsFilterChangedFromApp = true;
                        }
                    }
                }
            }
        } else if ("com.velrelor.mazec.action.reply_image_size".equals(action)) {
            if (data != null) {
                // A missing width or height reads as 0.
                int width = data.getInt("width");
                int height = data.getInt("height");
                if (mInputView != null) {
                    mInputView.setImageInputSize(width, height);
                }
            }
        }

        if (mIsFullSupportMazec) {

            // Answers the query and returns, so no other handling runs for this action.
            if ("com.velrelor.mazec.action.is_reedit_supported".equals(action)) {
                commitPrivateCommand("com.velrelor.mazec.action.reedit_supported", Boolean.TRUE);
                return;
            }

            // Under full support this runs after the generic handling above, so a set_input_mode
            // request is applied a second time here. The same mode check holds.
            if ("com.velrelor.mazec.action.set_input_mode".equals(action) && data != null) {
                Integer inputMode = data.getInt("data");
                if (inputMode == MazecIms.INPUT_MODE_STROKE || inputMode == MazecIms.INPUT_MODE_TEXT
                        || inputMode == MazecIms.INPUT_MODE_KEYBOARD) {
                    mPrefs.inputMode = inputMode;
                    if (mInputView != null) {
                        mInputView.setInputModeFromApp(inputMode);
                        mIsInputModeChangedFromApp = true;
                    }
                }
            }

            // The re-edit, stroke and context actions need a view; without one they are dropped.
            if (mInputView != null) {
                if ("com.velrelor.mazec.action.start_reedit".equals(action)) {
                    // 開始
                    if (mInReedit == false) {
                        // A repeated start while already in re-edit is ignored; entering re-edit
                        // sets the re-edit mode to text.
                        mInReedit = true;
                        mPrefs.inputModeInReedit = MazecIms.INPUT_MODE_TEXT;
                        mInputView.setInReedit(true);
                    }
                } else if ("com.velrelor.mazec.action.set_strokes".equals(action)) {
                    // 元ストローク受け取り
                    ArrayList<HwStrokes> list = null;
                    if (data != null) {
                        // The class loader is set so that the stroke parcelables in the Bundle can
                        // be unmarshalled with this package's classes.
                        data.setClassLoader(this.getClass().getClassLoader());
                        final ArrayList<MMJHandwriteStrokes> hssList = data.getParcelableArrayList("data");
                        if (hssList != null) {
                            final int n = hssList.size();
                            list = new ArrayList<HwStrokes>(n);
                            for (int i = 0; i < n; ++i) {
                                list.add(StrokeUtil.getHwStrokes(hssList.get(i)));
                            }
                        }
                    }
                    // A null list, from missing data or no "data" entry, is still passed to the
                    // view, but the count is sent back only when strokes were actually received.
                    int setCnt = mInputView.setStrokesFromApp(list);
                    if (list != null) {
                        // list != null（ストローク無指定ではない）場合のみ返す
                        commitPrivateCommand("com.velrelor.mazec.action.result_of_set_strokes", setCnt);
                    }

                } else if ("com.velrelor.mazec.action.end_reedit".equals(action)) {
                    // 終了
                    if (mInReedit) {
                        // end_reedit outside re-edit does nothing.
                        mInReedit = false;
                        mInputView.setInReedit(false);
                    }
                } else if ("com.velrelor.mazec.action.cursor_changed".equals(action)
                            || "com.velrelor.mazec.action.text_changed".equals(action))
                {
                    // Both actions replace the reference strokes, with null when the app sends
                    // none, and then tell the view that the context changed.
                    HwStrokes refStrokes = null;
                    if (data != null) {
                        data.setClassLoader(this.getClass().getClassLoader());
                        MMJHandwriteStrokes hss = data.getParcelable("data");
                        if (hss != null) {
                            refStrokes = StrokeUtil.getHwStrokes(hss);
                        }
                    }
                    mInputView.setRefStrokesFromApp(refStrokes);
                    mInputView.contextChangedFromApp();
                }
            }
        }
    }

    /** パスワードが設定されていれば認証画面を，なければ設定画面を開く */
    public void showSettings() {
        // A non-empty stored password goes through the password activity, while null or empty
        // opens settings directly. NEW_TASK is needed because a service starts the activity, and
        // the keyboard is hidden first.
        if (mPrefs.mazecSettingPassword != null && mPrefs.mazecSettingPassword.length() > 0) {
            Intent it = new Intent();
            it.setClassName("com.velrelor.mazectabproduct", "com.velrelor.mazec.PreferencePasswordProxyActivity");

            it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            requestHideSelf(0);

            startActivity(it);
        } else {
            showSettingsCore();
        }
    }

    /** パスワード認証後の設定画面を開く */
    public void showSettingsCore() {
        requestHideSelf(0);
        showSettingsCore(this);
    }

    /** パスワード認証に関わらず強制的に設定画面を開く */
    public static void showSettingsCore(Context context) {
        // Static, so it can open settings from any Context; unlike the instance overload, it does
        // not hide the keyboard.
        Intent it = new Intent();
        it.setClassName("com.velrelor.mazectabproduct", MazecConfig.PREF_CLASS_NAME);
        it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(it);
    }

    /** 体験版のアクティベーション案内画面を開く */
    public void showActivation() {
        Intent it = new Intent();
        it.setClassName("com.velrelor.mazectabproduct", "com.velrelor.mazec.InstallGuideActivity");
        it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        requestHideSelf(0);

        startActivity(it);
    }

    /**
     * 7notesの広告画像を表示するかどうかを返す．
     * @return 7notesの広告画像を表示するかどうか
     */
    public boolean isShowAdv7notes() {
        // Both the runtime flag and the stored setting must be true.
        return mShowAdv7notes && mPrefs.showAdvertisement;
    }

    /**
     * 7notesの広告画像を表示するかどうかを設定に保存する．
     * @param isShow 7notesの広告画像を表示するかどうか
     */
    public void setShowAdv7notes(boolean isShow) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Only the stored value changes. mPrefs picks it up at the next fresh onStartInput on a
        // Samsung build, and isShowAdv7notes keeps the old value until then.
        sp.edit().putBoolean("is_show_advertisement", isShow).commit();
    }

    /** クリップボードキーを処理する．<p> */
    public void handleClipboardButton() {
        InputConnection inputConnection = getCurrentInputConnection();
        if (inputConnection != null) {
            // キーダウンイベントを送信する
            long eventTime = SystemClock.uptimeMillis();
            // Sends a single down event for key code 221, with no matching up event.
            inputConnection.sendKeyEvent(new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, 221, 0, 0, 0, 0,
                    KeyEvent.FLAG_SOFT_KEYBOARD));
        }
    }

    /**
     * 入力デバイスを切り替える．<br>
     * InputMethodPickerを表示する．
     */
    public void switchInputMethod() {
        // The picker is shown only while an editor is connected; any exception from the system
        // service is swallowed, so the button then does nothing.
        try {
            InputConnection inputConnection = getCurrentInputConnection();
            if (inputConnection != null) {
                final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showInputMethodPicker();
            }
        } catch (Exception e) {
        }
    }


    /**
     * 指定したキーコードとメタ状態でキーダウンイベントを送信する．
     */
    public void sendKeyEvent(int keyCode, int metaState) {
      // Sends one down event with the given meta state, e.g. a shift mask, and no up event; the
      // down time and the event time come from two separate clock reads.
      final InputConnection ic = getCurrentInputConnection();
      if (ic != null) {
        long eventTime = SystemClock.uptimeMillis();
        ic.sendKeyEvent(
          new KeyEvent(
              eventTime
            , SystemClock.uptimeMillis()
            , KeyEvent.ACTION_DOWN
            , keyCode
            , 0
            , metaState
            , 0
            , 0
            , KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
      }
    }

    /* (non Javadoc)
     * @see android.inputmethodservice.InputMethodService#onDestroy()
     */
    @Override
    public void onDestroy() {
        // MSG_DESTROY_HANDLER is put at the front of the background queue so it runs before pending
        // work. join() then waits for that thread, so no reply can be posted after the result
        // messages are removed from the UI handler.
        final BackgroundTaskHandler bkhandler = BackgroundTaskHandler.getHandler();
        final MessageParam param = new MessageParam(null, null);
        bkhandler.sendMessageAtFrontOfQueue(bkhandler.obtainMessage(MessageParam.MSG_DESTROY_HANDLER, param));

        bkhandler.join();
        mHandler.removeMessages(MessageParam.MSG_HW_RECOGNIZED);
        mHandler.removeMessages(MessageParam.MSG_CNV_CONVERTED);
        mHandler.removeMessages(MessageParam.MSG_CNV_PREDICTED);

        // The Back listeners and the view reference are released before the service itself is torn
        // down.
        mOnBackListeners.clear();
        mInputView = null;
        super.onDestroy();
    }

    /* (non Javadoc)
     * @see android.inputmethodservice.InputMethodService#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The view sees each hardware key first; only keys it does not consume reach the default
        // handling.
        if (mInputView != null) {
            if (mInputView.onKeyDown(event)) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /* (non Javadoc)
     * @see android.inputmethodservice.InputMethodService#onKeyUp(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // b |= calls every listener even after one has returned true. Example: with listeners
        // returning false, true, false, all three run and Back is consumed; if all return false,
        // super handles Back.
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
            boolean b = false;
            final int n = mOnBackListeners.size();
            for (int i = 0; i < n; ++i) {
                b |= mOnBackListeners.get(i).onBackPressed();
            }
            if (b) {
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /** Runnable for mushroom */
    private Runnable mMushResultCommitter = new Runnable() {
        // Posted by setMushResult 300 ms after a result arrives. It sends a DPAD_CENTER press only
        // if the current editor belongs to the requesting app; the text itself is committed
        // through reflectMushResult.
        @Override
        public void run() {
            if (mMushRequestPkg != null && mEditorInfo != null && mMushRequestPkg.equals(mEditorInfo.packageName)) {
                sendDownUpKeyEvents(android.view.KeyEvent.KEYCODE_DPAD_CENTER);
            }
        }
    };

    /**
     * Posted from onStartInput 300 ms after the requesting app's field starts. It sends
     * DPAD_CENTER whenever reflectMushResult matches the package, which includes the case where no
     * result has arrived yet.
     */
    private Runnable mMushResultCommitter2 = new Runnable() {
        @Override
        public void run() {
            if (mEditorInfo != null && reflectMushResult(mEditorInfo.packageName)) {
                	sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_CENTER);
            }
        }
    };

    /**
     * マッシュルーム実行<br>
     * 画面遷移が行われる．
     * @param input マッシュルーム変換を行う文字列
     */
    public void startMushroom(String input) {
        // Does nothing unless MushProxyActivity.hasMushIntents returns true and an editor is
        // known. It records the requesting package, clears any old result, hides the keyboard and
        // gives the text to the proxy under replace_key; the answer comes back through
        // setMushResult.
        if (MushProxyActivity.hasMushIntents(this) && mEditorInfo != null) {
            mMushRequestPkg = mEditorInfo.packageName;
            mMushResult = null;

            Intent it = new Intent();
            it.setClassName("com.velrelor.mazectabproduct", "com.velrelor.mazec.MushProxyActivity");
            it.putExtra("replace_key", input);
            it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            requestHideSelf(0);

            startActivity(it);
        }
    }

    /**
     * マッシュルームの処理結果をセット
     * @param result 変換結果
     */
    public void setMushResult(String result) {
        // A null result becomes "", so reflectMushResult still sees a finished request and clears
        // it, but commits nothing.
        mMushResult = (result == null) ? "": result;
        mHandler.postDelayed(mMushResultCommitter, 300);
    }

    /**
     * マッシュルームの処理結果を反映させる．
     * マッシュルームを要求したアプリと現在のアプリが同じ場合のみ反映する．
     * @param curPackageName 現在のアプリのパッケージ名
     * @return マッシュルームを要求したアプリかどうか
     */
    public boolean reflectMushResult(String curPackageName) {
        // Returns true whenever the package matches the request, even with no result yet. Example:
        // for a request from app A with result "abc", app A gets "abc" committed, both fields
        // cleared and true returned; app B gets false, and the request is kept.
        boolean reflectMush = false;
        if (mMushRequestPkg != null && mMushRequestPkg.equals(curPackageName)) {
            // 結果を受け取っていればコミットして初期化する．
            // mMushResult が null の時はまだ結果がない
            if (mMushResult != null) {
                if (mMushResult.length() > 0) {
                    commitText(mMushResult);
                }
                mMushResult = null;
                mMushRequestPkg = null;
            }
            reflectMush = true;
        }
        return reflectMush;
    }


    /**
     * リスナーを登録する<p>
     * Backキーが押されたときに，全てのリスナーを呼び出す．さらに，すべてのリスナーの処理
     *  でfalseが返った場合 super.onKeyUp() を呼び出す．
     * @param listener
     */
    public void addOnBackListener(OnBackListener listener){
        // The list allows duplicates, so a listener added twice is called twice for each Back.
        mOnBackListeners.add(listener);
    }

    /** リスナーを１つ削除する */
    public void removeOnBackListener(OnBackListener listener){
        mOnBackListeners.remove(listener);
    }
    /** リスナーをすべて削除する */
    public void clearOnBackListeners(){
        mOnBackListeners.clear();
    }

    /** 入力モードの変更がアプリからの要求によるものかどうか */
    public boolean isInputModeChangedFromApp() {
        return mIsInputModeChangedFromApp;
    }
    /** フィルタの変更がアプリからの要求によるものかどうか */
    public boolean isFilterChangedFromApp() {
        return mIsFilterChangedFromApp;
    }

    /** Backキーが押されたことを通知するリスナー */
    public interface OnBackListener {
        /** @return 処理した場合 true．すべてのリスナーが false を返したときに super.onKeyUp() を呼び出す． */
        boolean onBackPressed();
    }

    /** InputMethodService#onConfigurationChanged() 中に呼び出されたかどうかを示す．<p>
     *  InputMethodService#onUpdateSelection() など，特定のイベント内でアプリからinputTypeを参照しないように制御するためのフラグ．
     *  @return InputMethodService#onConfigurationChanged() 中に呼び出されたかどうか */
    public boolean isConfigurationChanged() {
        return mIsConfigurationChanged;
    }

    // ＠LATIN 欧文対応インスタンス変数
    /** 欧文言語かどうか (欧文言語でなければ false) */
    private boolean mIsLatinLang;
}
