/*
 * Shows a dropdown of nine numbered entries in a popup window just below an anchor view and
 * reports which entry was tapped. The constructor inflates the menu layout, routes clicks from
 * each layout_class_1 to layout_class_9 row to onClick, and styles the entries through
 * resetSelectClass. togglePanel restyles and shows the menu, or hides it if it is already showing.
 * A tap is mapped to its number 1–9, passed to the listener, and used to restyle, and then the
 * popup closes. Styling marks the entry whose number equals the book set id of the subscribed
 * bookshelf read from the database.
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
import com.mivetor.kwb.datamodel.BookShelfModel;
import com.mivetor.kwb.dbadapter.BookShelfDbAdapter;
import com.mivetor.kwb.util.CommonUtils;
import com.mivetor.kwb.util.KLog;

public class MainMenuPopWindow implements View.OnClickListener{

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
     * Holds the number passed at construction or the last tapped entry; togglePanel restyles with
     * it each time the menu opens.
     */
    private int mSelectedClass;
    /**
     * Book set id of the subscribed bookshelf, or -1 when there is none, so that no entry number
     * 1–9 matches it and no entry is highlighted.
     */
    private int mSubscribedClass;

    public MainMenuPopWindow(View anchor, int selectClassId) {
        mInflater = LayoutInflater.from(anchor.getContext());
        mAnchor = anchor;
        mClassMenu = (LinearLayout) mInflater.inflate(R.layout.main_pop_window, null);
        // The popup is 75 dp wide, converted to pixels for the current screen density; its height
        // follows its content.
        int width = CommonUtils.dip2px(anchor.getContext(), 75);
        mPopupWindow = new PopupWindow(anchor, width, LayoutParams.WRAP_CONTENT);
        mPopupWindow.setContentView(mClassMenu);
        // Focus, outside touch and a non-null background (here a fully transparent ColorDrawable)
        // together let a tap outside the menu, or Back, dismiss the popup.
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(0));
        // All nine rows share this object as their click listener, and onClick tells them apart by
        // view id.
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
    private void resetSelectClass(int selectClassId) {
    	// The subscribed bookshelf is read again on each call, so the highlight matches the
    	// database whenever the menu opens or an entry is tapped.
    	BookShelfModel bookShelfModel = BookShelfDbAdapter.getInstance(mClassMenu.getContext()).getSubscribedBookShelf();
    	mSubscribedClass = bookShelfModel != null ? bookShelfModel.mBooksetId : -1;
        mSelectedClass = selectClassId;
        
        if(mClassMenu != null){
            // Ids are looked up by name at runtime, so the layout must define TextViews
            // text_class_1 through text_class_9; for a missing name getIdentifier returns 0 and
            // findViewById finds no view.
            for(int i= 1;i < 10;++i){
                int resId = mAnchor.getResources().getIdentifier("text_class_"+i, "id", mAnchor.getContext().getPackageName());
                if(selectClassId == i){
                    mClassMenu.findViewById(resId).setBackgroundResource(0);
                } else {
                    mClassMenu.findViewById(resId).setBackgroundResource(0);
                }
                
                int textId = mAnchor.getResources().getIdentifier("text_class_"+i, "id", mAnchor.getContext().getPackageName());
                // Example: if the subscribed book set id is 3, text_class_3 gets the selected
                // drawable and white text, and the other eight get no background and the default
                // menu text colour.
                if(i==mSubscribedClass) {
                    mClassMenu.findViewById(textId).setBackgroundResource(R.drawable.bookshelf_class_slected);
                	((TextView) mClassMenu.findViewById(textId)).setTextColor(mClassMenu.getResources().getColor(R.color.white));
                } else {
                	mClassMenu.findViewById(textId).setBackgroundResource(0);
                	((TextView) mClassMenu.findViewById(textId)).setTextColor(mClassMenu.getResources().getColor(R.color.main_class_text_color));
                }
            }
        }
    }
    /**
     * Calls resetSelectClass before each show, so the highlight reflects the current subscription
     * even if it changed while the menu was hidden.
     */
    public void togglePanel() {
        if (mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        } else {
            KLog.d("PopWindow", "mAnchor.getWidth() "+mAnchor.getWidth());
            KLog.d("PopWindow", "mPopupWindow.getWidth() "+mPopupWindow.getWidth());
            resetSelectClass(mSelectedClass);
            // The offsets are in pixels: the menu opens 60 px left of the anchor's left edge,
            // directly below it.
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
     * Any id other than the nine rows leaves itemClick at -1, so the listener is not called, but
     * the menu still closes.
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
        // The listener runs before the restyle. The selection is recorded only when a listener is
        // set.
        if(mPopMenuItemClickListener != null && itemClick > 0) {
            mPopMenuItemClickListener.onPopMenuItemClick(itemClick);
            resetSelectClass(itemClick);
        }
        mPopupWindow.dismiss();
    }
}
