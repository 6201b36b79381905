/*
 * Builds the handwriting panel: a HandWritingView inside a horizontal scroller, a label shown
 * while re-editing and, on tablet builds only, a toggle button that moves the writing baseline up
 * or down. initView must run first, because it looks up the child views, wires the listeners and
 * registers the panel for MazecView events; setHeight, upBaseline and onEvent all rely on what it
 * sets. Scroll changes in the scroller are pushed into the HandWritingView and also decide whether
 * the left and right scroll arrows and their labels are shown. The baseline toggle saves its state
 * to shared preferences before it moves the baseline.
 */
package com.velrelor.mazec.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrelor.common.BuildOption;
import com.velrelor.mazec.MazecIms;
import com.velrelor.mazec.RHelper;
import com.velrelor.mazec.util.ViewEventListener;

/**
 * 手書きのプレビューなどをViewに展開
 */
public class HandwritingPanel extends RelativeLayout implements ViewEventListener {

    //---------- 変数 --------------------------------
    private static int mButtonHeight;
    /**
     * Set only by initView; setHeight, upBaseline and updateBaselineButton dereference it, so they
     * need initView to have run first.
     */
    private HandWritingView mHwView = null;
    private TextView mInReeditLabel = null;
    /**
     * Looked up only on tablet builds and stays null otherwise, which is why each use is
     * null-checked.
     */
    private ToggleImageView mButtonBaseline = null;
    /**
     * The scroll arrow handlers read this when clicked, so their step follows the latest width
     * passed to initView.
     */
    private int mCurPanelWidth = 0;   // 現在のパネルの幅
    private int mCurPanelHeight = 0;  // 現在のパネルの高さ


    //---------- クラス変数 --------------------------
    static {
        // Runs once when the class loads and needs MazecIms to already have an instance; on
        // non-tablet builds mButtonHeight stays 0.
        if (BuildOption.DEVICE_TYPE == BuildOption.DeviceType.TABLET) {
            // ボタンの高さを取得する
            Resources r = MazecIms.getInstance().getResources();
            Bitmap bmp = BitmapFactory.decodeResource(r, RHelper.getResource("drawable.up_baseline_n"));
            mButtonHeight = bmp.getHeight();
        }
    }


    //---------- メソッド ----------------------------

    /**
     * {@inheritDoc}
     */
    public HandwritingPanel(Context context) {
        super(context);
        init();
    }

    /**
     * {@inheritDoc}
     */
    public HandwritingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }


    /**
     * インスタンスを構築します。
     */
    private void init() {
    }


    /**
     * HandWritingView
     */
    public void initView(int width, int height, HwViewController controller, HwStrokeAndTextModel model, HandwritingPanel oldView) {
        // 現在のパネルの幅・高さを取得します。
        mCurPanelWidth = width;
        mCurPanelHeight = height;

        // レイアウトの再構築を行う前のX座標を取得します。
        int scrollX = 0;
        // Carrying over the old panel's scroll position keeps the view on the same place when the
        // layout is rebuilt; with no old panel it starts at 0.
        if (oldView != null) {
            scrollX = oldView.getHwScrollX();
        }

        // HandWritingView
        mHwView = (HandWritingView) findViewById(RHelper.getResource("id.handwriting_view"));
        mHwView.initView(mCurPanelWidth, mCurPanelHeight, controller, model, scrollX);

        // 編集表示部のラベル
        mInReeditLabel = (TextView) findViewById(RHelper.getResource("id.in_reedit_label"));

        // タブレットのみ 読み込み
        if (BuildOption.DEVICE_TYPE == BuildOption.DeviceType.TABLET) {
            // ベースライン上下ボタン
            mButtonBaseline = (ToggleImageView) findViewById(RHelper.getResource("id.updown_baseline"));
            if (mButtonBaseline != null) {
                mButtonBaseline.setOnChangeListener(new ToggleImageView.OnChangeListener() {
                    public void onChange(ToggleImageView v) {
                        boolean isChecked = v.isChecked();
                        MazecIms ims = MazecIms.getInstance();
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ims);
                        // commit writes the value synchronously, and the in-memory prefs are
                        // updated next, so both agree before upBaseline applies the change.
                        sp.edit().putBoolean("is_baseline_up", isChecked).commit(); // Preferenceの変更に合わせて変更を保存
                        ims.getPrefs().isBaselineUp = isChecked;
                        upBaseline(isChecked); // 反映
                    }
                });
            }
        }

        // 水平スクロールビュー
        final ExtHorizontalScrollView hsv = (ExtHorizontalScrollView) findViewById(RHelper.getResource("id.handwriting_scroller"));
        hsv.disableFling(true);
        hsv.setHorizontalScrollBarEnabled(false);

        // サイズを指定
        ViewGroup.LayoutParams layoutParams = hsv.getLayoutParams();
        // The scroller gets exactly the panel size; the HandWritingView inside it may be wider,
        // which is what makes scrolling possible.
        layoutParams.width  = mCurPanelWidth;
        layoutParams.height = mCurPanelHeight;
        hsv.setLayoutParams(layoutParams);

        // スクロール方向表示の更新
        final ImageView srsButton = (ImageView) getRootView().findViewById(RHelper.getResource("id.scroll_right_stroke_button"));
        final ImageView slsButton = (ImageView) getRootView().findViewById(RHelper.getResource("id.scroll_left_stroke_button"));
        final View srsLabel = getRootView().findViewById(RHelper.getResource("id.scroll_right_stroke_label"));
        final View slsLabel = getRootView().findViewById(RHelper.getResource("id.scroll_left_stroke_label"));
        if (srsButton != null) {
            srsButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // Each tap moves by 80% of the panel width; with a width of 1000 this is
                    // scrollBy(-800, 0).
                    hsv.scrollBy((int) (-mCurPanelWidth * 0.8), 0);
                }
            });
        }
        if (slsButton != null) {
            slsButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    hsv.scrollBy((int) (+mCurPanelWidth * 0.8), 0);
                }
            });
        }

        // スクロールが変更されたイベントを受け取ります。
        hsv.setScrollListener(new ExtHorizontalScrollView.OnHorizontalScrollListener() {

            // The scroll position goes to the HandWritingView on every change, and each arrow is
            // shown only while more content lies in its direction; the labels stay GONE unless
            // easy mode is on.
            public void onScrollChanged(ExtHorizontalScrollView hsv, int l, int t, int oldl, int oldt) {
                // 水平スクロールビューの状態を、絶えず HandWritingView に伝える。
                mHwView.updateScrollX(hsv.getScrollX());
                if (srsButton != null) {
                    srsButton.setVisibility(hsv.canScrollRight() ? View.VISIBLE : View.INVISIBLE);
                }
                if (slsButton != null) {
                    slsButton.setVisibility(hsv.canScrollLeft() ? View.VISIBLE : View.INVISIBLE);
                }
                if (srsLabel != null) {
                    srsLabel.setVisibility(MazecIms.getInstance().getPrefs().isEasyModeEnabled ? (hsv.canScrollRight() ? View.VISIBLE : View.INVISIBLE) : View.GONE);
                }
                if (slsLabel != null) {
                    slsLabel.setVisibility(MazecIms.getInstance().getPrefs().isEasyModeEnabled ? (hsv.canScrollLeft() ? View.VISIBLE : View.INVISIBLE) : View.GONE);
                }
            }

            // The same visibility rules are applied during layout, so the arrows are right before
            // any scroll happens.
            public void onLayouting(ExtHorizontalScrollView hsv) {
                if (srsButton != null) {
                    srsButton.setVisibility(hsv.canScrollRight() ? View.VISIBLE : View.INVISIBLE);
                }
                if (slsButton != null) {
                    slsButton.setVisibility(hsv.canScrollLeft() ? View.VISIBLE : View.INVISIBLE);
                }
                if (srsLabel != null) {
                    srsLabel.setVisibility(MazecIms.getInstance().getPrefs().isEasyModeEnabled ? (hsv.canScrollRight() ? View.VISIBLE : View.INVISIBLE) : View.GONE);
                }
                if (slsLabel != null) {
                    slsLabel.setVisibility(MazecIms.getInstance().getPrefs().isEasyModeEnabled ? (hsv.canScrollLeft() ? View.VISIBLE : View.INVISIBLE) : View.GONE);
                }
            }
        });

        // 手書きエリアの高さをセットします。
        setHeight(height);

        // ビューの各種イベントを受け取ります。
        ((MazecView) MazecIms.getInstance().getInputView()).addEventListener(this);
    }


    /**
     * 手書きエリアの高さを設定します。
     */
    public void setHeight(int height) {
        // 現在のパネルの高さを取得します。
        mCurPanelHeight = height;

        // HandWritingPanel
        ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
        // The panel, the scroller and the HandWritingView all get the same height, and the
        // baseline button is moved last because its margin is computed from mHwView.baseline().
        layoutParams.height = mCurPanelHeight;
        this.setLayoutParams(layoutParams);

        // 水平スクロールビュー
        View scroller = findViewById(RHelper.getResource("id.handwriting_scroller"));
        layoutParams = scroller.getLayoutParams();
        layoutParams.height = mCurPanelHeight;
        scroller.setLayoutParams(layoutParams);

        // HandWritingView
        mHwView.setHeight(mCurPanelHeight);

        // ベースラインボタンの高さを変更します。
        if (BuildOption.DEVICE_TYPE == BuildOption.DeviceType.TABLET) {
            if (mButtonBaseline != null) {
                updateBaselineButton(mButtonBaseline.isChecked());
            }
        }
    }

    /**
     * ベースラインの上下移動
     */
    public void upBaseline(boolean isUpBaseline) {
        // The view's baseline moves first, so updateBaselineButton reads the new baseline value.
        mHwView.upBaseline(isUpBaseline);

        // UpDownBaselineの番号もあわせてずらす
        updateBaselineButton(isUpBaseline);
    }

    private void updateBaselineButton(boolean isUpBaseline) {
        float baseline = mHwView.baseline();

        if (mButtonBaseline != null) {
            mButtonBaseline.setChecked(isUpBaseline);
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mButtonBaseline.getLayoutParams();
            // Up places the button above the baseline, down places it just below. With baseline
            // 300, mButtonHeight 48 and density 2.0, up gives topMargin 300 - 48 + 4 = 256 and
            // down gives 300 - 4 = 296.
            if (isUpBaseline) {
                // ベースライン上移動
                // ボタンの大きさ分だけ，上にずらす (densityは，マジックナンバー)
                layoutParams.topMargin = (int) (baseline - mButtonHeight + 2.0f * MazecIms.getInstance().density);
            } else {
                // ベースライン下移動
                layoutParams.topMargin = (int) (baseline - 2.0f * MazecIms.getInstance().density);
            }
            mButtonBaseline.setLayoutParams(layoutParams);
        }
    }

    /**
     * 現在の手書き位置を返します。
     */
    public int getHwScrollX() {
        View scroller = findViewById(RHelper.getResource("id.handwriting_scroller"));
        // Reads the scroller itself rather than the HandWritingView, so initView can pass this
        // value to a rebuilt panel.
        return scroller.getScrollX();
    }


    //========== 以下、コールバック ==========

    /**
     * {@inheritDoc}
     */
    public void onEvent(int evtId, Object param) {
        // Case 1 reads the re-edit state from MazecIms, while case 7 takes it from a Boolean
        // param; case 6 expects an Integer input mode. A null param in case 6 or 7 throws
        // NullPointerException when unboxed, and other ids are ignored.
        switch (evtId) {
            case 1: {
                boolean inReedit = MazecIms.getInstance().isInReedit();
                mInReeditLabel.setVisibility(inReedit ? View.VISIBLE: View.GONE);
                break;
            }

            case 6: {
                if (BuildOption.DEVICE_TYPE == BuildOption.DeviceType.TABLET) {
                    if (mButtonBaseline != null) {
                        // The button is shown only in stroke input mode; INVISIBLE keeps its space
                        // in the layout, so nothing shifts when it hides.
                        mButtonBaseline.setVisibility(((Integer) param) == MazecIms.INPUT_MODE_STROKE ? View.VISIBLE: View.INVISIBLE);
                    }
                }
                break;
            }

            case 7: {
                boolean inReedit = (Boolean) param;
                mInReeditLabel.setVisibility(inReedit ? View.VISIBLE: View.GONE);
                break;
            }

            default: {
                break;
            }
        }
    }
}
