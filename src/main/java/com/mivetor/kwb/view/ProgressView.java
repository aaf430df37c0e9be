/*
 * Draws a circular progress indicator: a translucent white disc and, unless paused, an orange pie
 * wedge whose angle is progress out of 100. The wedge starts at the top and grows clockwise. When
 * paused, the wedge is replaced by a centred resume image that init decodes once. setProgress
 * redraws at once. setPaused does not redraw, so a change shows at the next redraw.
 */
package com.mivetor.kwb.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.mivetor.kwb.R;

public class ProgressView extends View {
    /**
     * Read as a percentage: 100 sweeps the full circle.
     */
    private int progress;
    private Bitmap resume;
    private boolean paused = false;
    private TextView textView;

    public ProgressView(Context context) {
        super(context);
        init();
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        progress = 0;
        resume = BitmapFactory.decodeResource(getResources(),
                R.drawable.continue_download);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        if (this.textView != null) {
        }
        invalidate();
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public int getProgress() {
        return this.progress;
    }

    /**
     * Created on the first draw and reused. Its colour and alpha carry over between draws.
     */
    Paint paint = null;

    @Override
    protected void onDraw(Canvas canvas) {
        float w = this.getMeasuredWidth();
        float h = this.getMeasuredHeight();
        // Sizes both circles from the smaller side. Example: in a 200×100 view, size is 100, so
        // the disc radius is 45 and the wedge radius is 40.
        float size = w > h ? h : w;

        float backRadius = (size / 2) * 0.9f;
        float foreRadius = (size / 2) * 0.8f;
        if (paint == null) {
            paint = new Paint();
        }
        // 先画大局
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setColor(0xaaffffff);
        // 画布中间
        canvas.drawCircle(w / 2, h / 2, backRadius, paint);

        // 再画前景
        if (!this.paused) {
            paint.setColor(0xfffdb03c);
            RectF rect = new RectF(new RectF(w / 2 - foreRadius, h / 2
                    - foreRadius, w / 2 + foreRadius, h / 2 + foreRadius));
            // Angles run clockwise from 3 o'clock, so 270 is the top. useCenter set to true draws
            // a wedge. Example: a progress of 25 sweeps 90°, from the top to 3 o'clock.
            canvas.drawArc(rect, 270f, 360f * this.progress / 100, true, paint);
        } else {
            if (this.resume != null) {
                // The earlier setColor left the shared paint at alpha 0xaa, so full opacity is
                // restored before drawing the image.
                paint.setAlpha(255);
                float left = (w - resume.getWidth()) / 2;
                float top = (h - resume.getHeight()) / 2;
                canvas.drawBitmap(this.resume, left, top, paint);
            }
        }
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }
}
