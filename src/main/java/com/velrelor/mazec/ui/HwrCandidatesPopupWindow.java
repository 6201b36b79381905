/*
 * Popup that shows an HwrCandidatesView over the parent so the user can choose another recognition
 * result. popup sizes and positions the content, then shows the window. A pick in the view, the
 * clear button, the close button or a touch outside the content closes it. After it closes,
 * callers read isOk, getSelectedString and getAltCandidates; a pick sets all three, while clear
 * sets OK with null values.
 */
package com.velrelor.mazec.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velrelor.common.BuildOption;
import com.velrelor.mazec.MazecIms;
import com.velrelor.mazec.RHelper;
import com.velrelor.mazec.recognizer.HwCandidates;
import com.velrelor.mazec.recognizer.HwRecognitionResult;

import java.util.List;

public class HwrCandidatesPopupWindow
	extends PopupWindow
{
	/** 状態：OK. */
	private boolean mIsOkResult = false;
	
	/** 選択文字. */
	private String mSelectedStr = null;
	
	/** 各字の変換候補データ. */
	private List<HwCandidates> mAltCandidates = null;
	
	/**
	 * コンストラクタ.
	 * @param context コンテキスト
	 */
	public HwrCandidatesPopupWindow(Context context) {
		super(context);
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService
									(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(RHelper.getResource( "layout.hwr_candidates_popup" ), null);
		// A touch anywhere on the root, including the transparent area around the content, closes
		// the popup.
		view.setOnTouchListener(new View.OnTouchListener( ) {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				dismiss();
				return true;
			}
		});
		
		LinearLayout layout = (LinearLayout)view.findViewById(RHelper.getResource("id.linearLayoutTop"));
    	// Consumes touches on the content layout so they never reach the root handler that closes
    	// the window.
    	layout.setOnTouchListener(new View.OnTouchListener( ) {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		setContentView(view);
		
		setBackgroundDrawable(null);
		setTouchable(true);
		setOutsideTouchable(true);

		// クリアボタン押下時処理
		TextView tv = (TextView)view.findViewById(RHelper.getResource("id.btn_candi_clear"));
		if (tv != null) {
			tv.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick (View view) {
					// Clear is reported as OK with a null string and null candidates; close leaves
					// the result as it was.
					mSelectedStr = null;
					mAltCandidates = null;
					mIsOkResult = true;
					dismiss();
				}
			});
		}

		// とじる押下時処理
		tv = (TextView)view.findViewById(RHelper.getResource("id.btn_candi_close"));
		if (tv != null) {
			tv.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick (View view) {
					dismiss();
				}
			});
		}
	}
	
	/**
	 * 選択文字列を取得する.
	 */
	public String getSelectedString() {
		return mSelectedStr;
	}
	
	/**
	 * 各字の変換候補データを取得する.
	 */
	public List<HwCandidates> getAltCandidates () {
		return mAltCandidates;
	}
	
	/**
	 * OK結果か否かを取得する.
	 */
	public boolean isOk() {
		return mIsOkResult;
	}
	
	/**
	 * 変換候補群ウィンドウを移動して表示させる.
	 * @param parent 移動の基準にするview(変換候補群ウィンドウの親になる)
	 * @param center_x X-座標
	 * @param center_y Y-座標
	 * @param hwrResult hwrResult
	 * @param selIndex 選択された文字インデックス
	 * @param filter 選択フィルタ
	 * @param lang 言語設定
	 */
	public void popup (View parent, float center_x, float center_y,
			HwRecognitionResult hwrResult, int selIndex, int filter, String lang) {
		int w = parent.getWidth();
		int h = parent.getHeight();
		// Requested width is 90% of the parent, capped at 600. Example: 800 gives 720, then 600.
		int contentWidth = w*90/100;
		if (contentWidth>600) contentWidth = 600;
        Rect r = new Rect();
        if (parent.getGlobalVisibleRect(r)) {
        	
        	View view = getContentView();
        	
        	LinearLayout layout = (LinearLayout)view.findViewById(RHelper.getResource("id.linearLayoutTop"));
            LinearLayout.LayoutParams rootLayoutParams = (LinearLayout.LayoutParams)layout.getLayoutParams();
            
            HwrCandidatesView hwrcview = (HwrCandidatesView)view.findViewById(RHelper.getResource("id.hwr_candidates_view"));
            hwrcview.initView(hwrResult, selIndex, filter, contentWidth, lang);
            hwrcview.setOnClickListener(mHwrCandidateClickListener);
        	// The view reports the width it actually uses, which replaces the requested width for
        	// centering.
        	contentWidth = hwrcview.getDispWidth();

    		// Centers the content on center_x inside the parent's visible rect; a negative side is
    		// pinned to 4 px. Example: rect 720, content 600, center 100 gives left -200, which
    		// becomes 4, and right 116.
    		int margin_left  = (int)(center_x - r.left - contentWidth/2);
    		int margin_right = (int)(r.width() - (center_x - r.left) - contentWidth/2);
    		if (margin_left<0) {
    			margin_left  = 4;
    			margin_right = r.width() - contentWidth - margin_left;
    		}
    		if (margin_right<0) {
    			margin_right = 4;
    			margin_left  = r.width() - contentWidth - margin_right;
    		}
    		rootLayoutParams.setMargins(margin_left, 0, margin_right, 0);
    		layout.setLayoutParams(rootLayoutParams);

    		// Under this build option the window starts dh above the parent and is made dh taller,
    		// so it also covers the result list area.
    		int dh = 0;
    		if (BuildOption.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG) {
    			Resources res = MazecIms.getInstance().getResources();
        		dh = res.getDimensionPixelSize(RHelper.getResource("dimen.cnv_result_list_height"));
    		}

            showAtLocation(parent, Gravity.NO_GRAVITY, r.left, r.top-dh);
            update(w, h+dh);
        }
	}
	
	// **************************
	// * 各変換の変更popup
	// **************************
	/** 変換候補クリック時リスナー. */
    private HwrCandidatesView.OnClickListener mHwrCandidateClickListener = new HwrCandidatesView.OnClickListener() {
		// Copies the view's selection, marks the result OK, then closes the popup.
		public void onClick (HwrCandidatesView v) {
			mSelectedStr = v.getSelectedString();
			mAltCandidates = v.getAltCandidates();
			mIsOkResult = true;
			HwrCandidatesPopupWindow.this.dismiss();
		}
	};
}
