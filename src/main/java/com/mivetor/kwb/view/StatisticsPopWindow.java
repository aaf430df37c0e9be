/*
 * Shows a 60 dp wide dropdown of nine numbered entries just below an anchor view and reports which
 * one was tapped. The constructor inflates the statistics menu layout, routes clicks from the nine
 * layout_class rows to onClick, and styles the entries. togglePanel restyles and shows the menu,
 * or hides it if it is already showing. A tap is mapped to its number 1–9, passed to any listener,
 * and recorded. Restyling clears every entry's background and sets all entry text to white, so no
 * entry is marked differently from the others.
 */
package com.mivetor.kwb.view;

import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mivetor.kwb.R;
import com.mivetor.kwb.util.CommonUtils;
import com.mivetor.kwb.util.KLog;

public class StatisticsPopWindow implements View.OnClickListener{

    /**
     * Receives the number of the tapped entry, from 1 to 9.
     */
    public interface OnPopMenuItemClickListener {
        void onPopMenuItemClick(int classId);
    }
    private LinearLayout mClassMenu;
    private PopupWindow mPopupWindow;
    private LayoutInflater mInflater;
    private View mAnchor;
    private OnPopMenuItemClickListener mPopMenuItemClickListener;
    /**
     * Holds the number given at construction or the last tapped entry; togglePanel restyles with
     * it before each show.
     */
    private int mSelectedClass;

    public StatisticsPopWindow(View anchor, int selectClassId) {
        mInflater = LayoutInflater.from(anchor.getContext());
        mAnchor = anchor;
        mClassMenu = (LinearLayout) mInflater.inflate(R.layout.statistic_pop_window, null);
        // The popup is 60 dp wide in pixels for the current density; its height wraps its content.
        int width = CommonUtils.dip2px(anchor.getContext(), 60);
        mPopupWindow = new PopupWindow(anchor, width, LayoutParams.WRAP_CONTENT);
        mPopupWindow.setContentView(mClassMenu);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);
        // The transparent but non-null background, together with focus and outside touch, lets an
        // outside tap or Back dismiss the menu.
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(0));
        // All nine rows share this object as their listener, and onClick tells them apart by view
        // id.
        mClassMenu.findViewById(R.id.layout_class_1).setOnClickListener(this);
        mClassMenu.findViewById(R.id.layout_class_2).setOnClickListener(this);
        mClassMenu.findViewById(R.id.layout_class_3).setOnClickListener(this);
        mClassMenu.findViewById(R.id.layout_class_4).setOnClickListener(this);
        mClassMenu.findViewById(R.id.layout_class_5).setOnClickListener(this);
        mClassMenu.findViewById(R.id.layout_class_6).setOnClickListener(this);
        mClassMenu.findViewById(R.id.layout_class_7).setOnClickListener(this);
        mClassMenu.findViewById(R.id.layout_class_8).setOnClickListener(this);
        mClassMenu.findViewById(R.id.layout_class_9).setOnClickListener(this);
        resetSelectClass(selectClassId);
    }
    /**
     * Records the selection, then gives all nine entries the same look whatever number is passed.
     */
    private void resetSelectClass(int selectClassId) {
        mSelectedClass = selectClassId;
        if(mClassMenu != null){
            // The layout must contain TextViews named text_class_1 to text_class_9; for a missing
            // name getIdentifier returns 0 and no view is found.
            for(int i= 1;i < 10;++i){
                int resId = mAnchor.getResources().getIdentifier("text_class_"+i, "id", mAnchor.getContext().getPackageName());
                if(selectClassId == i){
                    mClassMenu.findViewById(resId).setBackgroundResource(0);
                } else {
                    mClassMenu.findViewById(resId).setBackgroundResource(0);
                }
                
                int textId = mAnchor.getResources().getIdentifier("text_class_"+i, "id", mAnchor.getContext().getPackageName());
                // Every entry gets the same result here: no background and white text.
                mClassMenu.findViewById(textId).setBackgroundResource(0);
                ((TextView) mClassMenu.findViewById(textId)).setTextColor(mClassMenu.getResources().getColor(R.color.white));
            }
        }
    }
    public void togglePanel() {
        if (mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        } else {
            KLog.d("PopWindow", "mAnchor.getWidth() "+mAnchor.getWidth());
            KLog.d("PopWindow", "mPopupWindow.getWidth() "+mPopupWindow.getWidth());
            resetSelectClass(mSelectedClass);
            // The menu opens 60 px left of the anchor's left edge, directly below it.
            mPopupWindow.showAsDropDown(mAnchor,-60,0);
        }
    }
    public void dismiss() {
        mPopupWindow.dismiss();
    }
    public boolean isMenuShowing() {
        return mPopupWindow.isShowing();
    }
    public void setOnPopMenuItemClickListener(OnPopMenuItemClickListener listener) {
        mPopMenuItemClickListener = listener;
    }
    /**
     * Ids outside the nine rows leave itemClick at -1, so no callback is made, though the menu
     * still closes.
     */
    @Override
    public void onClick(View v) {
        int itemClick = -1;
        switch(v.getId()) {
            case R.id.layout_class_1:
                itemClick = 1;
                break;
            case R.id.layout_class_2:
                itemClick = 2;
                break;
            case R.id.layout_class_3:
                itemClick = 3;
                break;
            case R.id.layout_class_4:
                itemClick = 4;
                break;
            case R.id.layout_class_5:
                itemClick = 5;
                break;
            case R.id.layout_class_6:
                itemClick = 6;
                break;
            case R.id.layout_class_7:
                itemClick = 7;
                break;
            case R.id.layout_class_8:
                itemClick = 8;
                break;
            case R.id.layout_class_9:
                itemClick = 9;
                break;
        }
        // Notifies the listener first. The tapped number becomes the stored selection only when a
        // listener is set.
        if(mPopMenuItemClickListener != null && itemClick > 0) {
            mPopMenuItemClickListener.onPopMenuItemClick(itemClick);
            resetSelectClass(itemClick);
        }
        mPopupWindow.dismiss();
    }
}
