/*
 * Popup that shows conversion candidates for a ConvertResult over a parent view and records the
 * word the user picks. The constructor inflates the layout and wires dismissal: a touch on the
 * outer view, or the optional close button, closes the popup, while the inner top layout swallows
 * its own touches. popup() sizes the inner layout and candidate view from the parent and shows the
 * window over it. The candidate view calls onSelect, which stores the word and dismisses, leaving
 * the word in getSelectedWord.
 */
package com.velrelor.mazec.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velrelor.common.BuildOption;
import com.velrelor.mazec.MazecIms;
import com.velrelor.mazec.RHelper;
import com.velrelor.mazec.converter.ConvertResult;
import com.velrelor.mazec.converter.MmjiWord;

public class CnvCandidatesPopupWindow extends PopupWindow implements CnvCandidatesView.OnSelectListener {
    private static int mScrollerEdgeColor;
    private ExtScrollView mScrollView = null;
    private CnvCandidatesView mCnvCandView = null;
    private MmjiWord mSelectedWord = null;

    static {
        // Runs once when the class loads, so the MazecIms instance must already exist by then. The
        // color is shared by every popup.
        Resources res = MazecIms.getInstance().getResources();
        mScrollerEdgeColor = res.getColor(RHelper.getResource("color.color_cnv_candidates_fading_edge"));
    }

    public CnvCandidatesPopupWindow(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View view = inflater.inflate(RHelper.getResource("layout.cnv_candidates_popup"), null);

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dismiss();
                return true;
            }
        });


        LinearLayout layout = (LinearLayout) view.findViewById(RHelper.getResource("id.linearLayoutTop"));
        // Returning true consumes touches inside the content, so they never reach the outer view's
        // dismissing listener.
        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        setContentView(view);
        setBackgroundDrawable(null);
        setTouchable(true);
        setOutsideTouchable(true);

        TextView tv = (TextView) view.findViewById(RHelper.getResource("id.btn_candi_close"));
        // The close button is optional in the layout; without it, the popup still closes on outer
        // touches or on selection.
        if (tv != null) {
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

        mScrollView = (ExtScrollView) view.findViewById(RHelper.getResource("id.scrollView"));
        if (mScrollView != null) {
            mScrollView.setFadingEdgeColor(mScrollerEdgeColor);
        }

        mCnvCandView = (CnvCandidatesView) view.findViewById(RHelper.getResource("id.cnv_candidates_view"));
    }

    public MmjiWord getSelectedWord() {
        return mSelectedWord;
    }

    public void popup(View parent, ConvertResult cnvResult, int listType) {
        int dh = 0;
        // On Samsung devices alone, the window is made taller by the cnv_result_list_height
        // dimension.
        if (BuildOption.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG) {
            Resources r = MazecIms.getInstance().getResources();
            dh = r.getDimensionPixelSize(RHelper.getResource("dimen.cnv_result_list_height"));
        }

        int w = parent.getWidth();
        int h = parent.getHeight() + dh;
        // Candidates get 90% of the parent's width, for example 972 px for a 1080 px parent. The
        // height is the full parent height plus any Samsung extra.
        int contentWidth = w * 90 / 100;
        int contentHeight = h;

        Rect r = new Rect();
        // Nothing is shown when the parent has no visible area. Otherwise the window is placed at
        // the parent's global top-left corner.
        if (parent.getGlobalVisibleRect(r) == true) {
            View view = getContentView();
            LinearLayout layout = (LinearLayout) view.findViewById(RHelper.getResource("id.linearLayoutTop"));
            ViewGroup.LayoutParams rootLayoutParams = layout.getLayoutParams();
            rootLayoutParams.height = contentHeight;
            layout.setLayoutParams(rootLayoutParams);

            mCnvCandView.initView(cnvResult, listType, contentWidth);
            mCnvCandView.setOnSelectListener(this);

            showAtLocation(parent, Gravity.NO_GRAVITY, r.left, r.top);

            // After showing, the window is resized to the parent's width and the possibly enlarged
            // height.
            update(w, h);
        }
    }

    @Override
    public void onSelect(MmjiWord w) {
        mSelectedWord = w;
        dismiss();
    }

    public void setCurrentCandidateIndex(int index) {
        mCnvCandView.setCurrentCandidateIndex(index);

        // Scrolls so that the current candidate is visible; a null rect, or a layout without the
        // scroll view, means there is nothing to scroll.
        Rect rc = mCnvCandView.getCandidateRect(index);
        if (rc != null && mScrollView != null) {
            mScrollView.requestChildRectangleOnScreen(mCnvCandView, rc, false);
        }
    }
}
