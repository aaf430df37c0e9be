/*
 * Draws an on/off switch by scaling one of two switch images to the view's height. The on image is
 * drawn flush right and the off image flush left, over the off image set as the background. Each
 * finger lift toggles the state while the enabled flag is set and then notifies the listener.
 * Calling setChecked directly redraws without notifying anyone.
 */
package com.mivetor.kwb.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.mivetor.kwb.R;
import com.mivetor.kwb.util.KLog;

public class MySwitchButton extends LinearLayout {
    /**
     * setEnabled and isEnabled below only write and read mEnabled, and the flag is used only to
     * decide whether a touch toggles the switch.
     */
    private boolean mChecked, mEnabled;
    /**
     * The drawable chosen by setChecked. onDraw decodes it again on every draw.
     */
    private int mBmpResourceId;

    private OnCheckedChangeListener mOnCheckedChangeListener;

    /**
     * Passes null attributes, and then a default style of 0, through the other constructors.
     */
    public MySwitchButton(Context context) {
        this(context, null);
    }
    public MySwitchButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);  
        mEnabled = true;
        setBackgroundResource(R.drawable.switch_homework_off);
        setChecked(false);  
    } 
    public MySwitchButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);  
    }
    public void setChecked(boolean checked) {
        mChecked = checked;
        if(mChecked) {
            mBmpResourceId = R.drawable.switch_homework_on;
        }  else {
            mBmpResourceId = R.drawable.switch_homework_off;
        }
        // Calls postInvalidate rather than invalidate, so setChecked may also be called off the UI
        // thread.
        postInvalidate();
    }
    public void setEnabled(boolean enable) {
        this.mEnabled = enable;
    }
    public boolean isEnabled() {
        return this.mEnabled;
    }
    public boolean isChecked() {
        return mChecked;
    }
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);  
        int canvasheight = this.getHeight(); 
        int canvaswidth = this.getWidth();
        // Decoding and scaling run on every draw; if decoding returns null, only the background
        // shows.
        Bitmap bmp =BitmapFactory.decodeResource(getResources(),mBmpResourceId);
        if(null != bmp) {  
            int onheight =bmp.getHeight();

            // Scales the image uniformly to the view's height. Example: a 40 px high view and an
            // 80 px high, 120 px wide image give a scale of 0.5 and a 60×40 image. When checked,
            // that image is drawn at x = width − 60.
            float heightscale = canvasheight / (float) onheight;  

            Matrix matrix =new  Matrix();

            matrix.postScale(heightscale, heightscale);  

            Bitmap dstbmp =Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),bmp.getHeight(), matrix,true);  
            if(mChecked) {  
                int dstwidth =dstbmp.getWidth();
                canvas.drawBitmap(dstbmp,getWidth() - dstwidth,0,null);
            }else{  
                canvas.drawBitmap(dstbmp,0,0,null);  
            }
        }
    } 
    public interface OnCheckedChangeListener
    {
        void onCheckedChanged(MySwitchButton buttonView,  boolean isChecked);  
    } 
    /**
     * Returns true for every event so that the view keeps receiving the gesture. Only ACTION_UP
     * toggles, wherever the finger is lifted.
     */
    public boolean onTouchEvent(MotionEvent event )  
    {   
        int action = event.getAction(); 
        switch(action)  { case MotionEvent.ACTION_UP:
            // 切换
            KLog.d("AvatarSwitchButton", "btn  enable = "+ mEnabled);
            if(mEnabled) {
                // The state flips before the callback, so the listener receives the new value.
                setChecked(!mChecked);
                if (mOnCheckedChangeListener != null)  {
                    mOnCheckedChangeListener.onCheckedChanged(this, mChecked);
                }
            } 
            break; 
        }
        return true;
    }
    public void setOnCheckedChangeListener(OnCheckedChangeListener checkedChangeListener)  {
        this.mOnCheckedChangeListener = checkedChangeListener;
    } 
}
