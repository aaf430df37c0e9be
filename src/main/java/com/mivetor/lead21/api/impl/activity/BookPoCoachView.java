/*
 * Draws coaching marks over a book page as child ImageViews placed at absolute coordinates.
 * playItem chooses a builder by the CoachItem's subtype and url. The builder adds a view, starts
 * its entry animation and returns the view, which is stored in mPlayItems under the item.
 * dismissItem fades a stored view out and drops its entry, while clearItems hides every stored
 * view at once and empties the map. setPara must run before any item is played, because every
 * builder divides page coordinates by mScale and the icon builders scale their slide distances by
 * mScaleDen. When an icon's entry animation ends, its sound id goes to the callback unless the
 * icon is muted.
 */
package com.mivetor.lead21.api.impl.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.mivetor.lead21.api.R;
import com.mivetor.lead21.api.impl.read.BookCoverView;
import com.mivetor.lead21.api.impl.read.BookPageCoach;
import com.mivetor.lead21.api.impl.read.CoachItem;
import com.mivetor.lead21.api.impl.read.Highlight;
import com.mivetor.lead21.api.impl.read.Icon;
import com.mivetor.lead21.api.impl.utils.Logtag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class BookPoCoachView extends AbsoluteLayout {
	private Context mContext;
	private BookCoverView.Callback mCallback;
	private BookPageCoach mPage;
	/**
	 * Divisor from page coordinates and sizes to layout pixels. It stays 0 until setPara runs, and
	 * then the float divisions give infinity, which the int casts clamp to Integer.MAX_VALUE.
	 */
	private float mScale;
	/**
	 * Screen height divided by 720, set in setPara. It multiplies the fixed slide distances of the
	 * arrow icons.
	 */
	private float mScaleDen;
	
	/**
	 * Added to the left and top of every child after scaling, so all marks shift together inside
	 * this layout.
	 */
	private int mPaddingY = 0;
	private int mPaddingX = 0;
	
	/**
	 * Each played item keyed to the view it produced. The value is null when the item's url builds
	 * no view, so readers must check for null.
	 */
	private HashMap<CoachItem,View> mPlayItems = new HashMap<CoachItem, View>();
	
	
	//在代码中创建，用这个
    public BookPoCoachView(Context context,BookPageCoach page)
    {
        super(context);
        mPage = page;
        init(context);
    }
    
    // 从 layout 文件中创建时使用
    public BookPoCoachView(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    	init(context);
    }
    
    public BookPoCoachView(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	init(context);
    }

    public BookPoCoachView(Context context) {
    	super(context);
    	init(context);
    }
    
    private void init(Context context){
    	mContext = context;
    }
    
    public void setCallback(BookCoverView.Callback cb){
    	mCallback = cb;
    }
    
    /**
     * Call before playItem, since every builder reads mScale and the paddings at the moment it
     * places a view.
     */
    public void setPara(float scale, int paddingX, int paddingY){
    	mScale = scale;
		mPaddingX = paddingX;
		mPaddingY = paddingY;
		
		DisplayMetrics dm = new DisplayMetrics();
		dm = this.getResources().getDisplayMetrics();
		// For example, on a display 1080 pixels high mScaleDen is 1.5, so the 122 slide of a block
		// arrow becomes 183 pixels.
		mScaleDen = dm.heightPixels * 1.0f/720; // 目前图片都以在720p下做的，这里做比例缩放。
    }

	/**
	 * Returns the live map, not a copy, so changes made by callers also affect dismissItem and
	 * clearItems.
	 */
	public HashMap<CoachItem, View> getPlayItems() {
		return mPlayItems;
	}
	
	/**
	 * An unknown subtype or url yields a null view that is still stored, so later dismiss and
	 * clear calls find the key and skip the view. Playing the same key again overwrites the stored
	 * view, and the earlier view stays in the layout.
	 */
	public void playItem(CoachItem coachItem){
		View view = null;
		if(coachItem instanceof Highlight){
			view = playHighlight((Highlight)coachItem);
		} else if(coachItem instanceof Icon){
			view = playIcon((Icon)coachItem);
		}
		
		mPlayItems.put(coachItem, view);
		invalidate();
	}
	
	/**
	 * The entry is removed at once while the 600 ms fade is still running. The faded view stays a
	 * child of this layout and ends INVISIBLE.
	 */
	public void dismissItem(CoachItem coachItem){
		View view = mPlayItems.get(coachItem);
		if(view != null){
			playDismissAnimation(view);
		}

		mPlayItems.remove(coachItem);
	}
	
	/**
	 * Uses GONE with no animation, unlike dismissItem. The views remain children of the layout;
	 * only the map is emptied.
	 */
	public void clearItems(){
		Iterator<View> iterator = mPlayItems.values().iterator();
		while(iterator.hasNext()){
			View next = iterator.next();
			if(next != null){
				next.setVisibility(View.GONE);
			}
		}
		mPlayItems.clear();
	}

	private View playHighlight(Highlight highlight){
		// The plain highlight url falls through to the null return, as does any url not tested
		// here.
		if(Highlight.URL_HIGHLIGHT_HIGHLIGHT.equals(highlight.url)){
			// highlight.swf 不显示任何 view
		}else if(Highlight.URL_HIGHLIGHT_UNDERLINE.equals(highlight.url)){
			return playHighlightUnderline(highlight);
		} else if(Highlight.URL_HIGHLIGHT_DRAWN_RECTANGLE.equals(highlight.url)){
			return playHighlightDrawnRectangle(highlight);
		}
		
		return null;
	}
	
	// 播放 coach 动画。
	private View playIcon(Icon icon){
		if(Icon.URL_ICON_STAR.equals(icon.url)){
			return playIconStar(icon);
		}else if(Icon.URL_ICON_BLOCK_ARROW_SERIES.equals(icon.url)){
			return playIconBlockArrowSeries(icon);
		}else if(Icon.URL_ICON_BLOCK_ARROW.equals(icon.url)){
			return playIconBlockArrow(icon);
		} else if(Icon.URL_ICON_BLOCK_ARROW.equals(icon.url)){
			return playIconBlockArrow(icon);
		} else if(Icon.URL_ICON_QUESTION_MARK.equals(icon.url)){
			return playIconQuestionMark(icon);
		} else if(Icon.URL_ICON_FLYING_ARROW.equals(icon.url)){
			return playIconFlyingArrow(icon);
		}
		
		return null;
	}
	
	/**
	 * Fades the view from opaque to transparent over 600 ms.
	 */
	private void playDismissAnimation(final View view){
		AlphaAnimation alpha = new AlphaAnimation(1f, 0f);
		alpha.setDuration(600);
		alpha.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// The alpha animation does not fill after, so without this line the view would
				// snap back to full opacity once the fade ends.
				if(view != null){
					view.setVisibility(View.INVISIBLE);
				}
			}
		});
		
		view.startAnimation(alpha);
	}

	/**
	 * block arrow series 处理
	 */
	private View playIconBlockArrowSeries(final Icon icon){
		BitmapDrawable bd = (BitmapDrawable)getResources().getDrawable(R.drawable.block_arrow_series);
		Bitmap srcBmp = bd.getBitmap();
		
		DisplayMetrics dm = new DisplayMetrics();
		dm = getResources().getDisplayMetrics();
		
		// Bitmap width in density-independent units divided by 0.67. For example, a 134-pixel
		// bitmap at density 2 gives 100, and with mScale 0.5 the view becomes 200 pixels square.
		float resW = srcBmp.getWidth()/dm.density/0.67f;
		int iconScreenW = (int) (resW / mScale); //根据放大继续放大
		int iconScreenH = iconScreenW ;
		int x = (int) (icon.x/mScale);
		int y = (int) (icon.y/mScale);
        
        Matrix matrix = new Matrix();
        // Rotates the bitmap itself. At 90 or 270 degrees width and height swap, and the square
        // view with FIT_CENTER keeps the image's aspect ratio.
        matrix.postRotate((int)icon.rotation);
        Bitmap bmp = Bitmap.createBitmap(srcBmp, 0, 0,srcBmp.getWidth(),srcBmp.getHeight(), matrix, true);
        
        // 图片出现时整体移动，移动距离122（按屏幕高度缩放），出现所用时间为1s
        // 注意是平移偏移量。
        float delta = 122*mScaleDen;
        Logtag.debug("icon.x:" + icon.x +",x:" + x);
        float transFromXDelta= 0;
        float transFromYDelta= 0;
        // Each case sets the final position and the start offset of the slide. Rotations with no
        // case keep offset 0 and only fade in. The value is not normalized, so 360 needs its own
        // case, which matches 0.
        switch((int)icon.rotation){
	        case 0:
	        	// Rotation 0: the right edge ends delta past the anchor x and starts at the
	        	// anchor, so the arrow slides right. The compound assignment truncates the float
	        	// sum back to int.
	        	x += delta;
	        	x -= iconScreenW;
	        	transFromXDelta = -delta;
        		transFromYDelta = 0;
	        	break;
	        case 180:
	        	// Rotation 180: the left edge starts at the anchor x and the bottom edge sits on
	        	// the anchor y, and the arrow slides left by delta.
	        	x -= delta;
	        	y -= iconScreenH;
	        	transFromXDelta = delta;
        		transFromYDelta = 0;
	        	break;
			case 360:
				x += delta;
				x -= iconScreenW;
				transFromXDelta = -delta;
	    		transFromYDelta = 0;
				break;
			case 270:
				// Rotation 270: the top edge starts at the anchor y and the arrow slides up by
				// delta.
				y -= delta;
				transFromXDelta = 0;
	    		transFromYDelta = delta;
				break;
			case 90:
				// Rotation 90: the right edge sits on the anchor x and the bottom edge starts at
				// the anchor y, and the arrow slides down by delta.
				y += delta;
				y -= iconScreenH;
				x -= iconScreenW;
				transFromXDelta = 0;
	    		transFromYDelta = -delta;
				break;
        }
        
        ImageView view = new ImageView(mContext);
		view.setImageBitmap(bmp);
		view.setScaleType(ImageView.ScaleType.FIT_CENTER); //ImageView.ScaleType.CENTER 就会按图片实际尺寸居中显示，ScaleType.FIT_CENTER 这样就按照 图片放到 layout 后获取到的宽、高显示到最大了。
		// Final layout box: iconScreenW square, offset by the paddings. The translate animation
		// only draws the view shifted; it does not move this box.
		view.setLayoutParams(new AbsoluteLayout.LayoutParams(iconScreenW,iconScreenH,mPaddingX+x,mPaddingY+y));
		addView(view);

        // translation 位移
        TranslateAnimation translateAnim = new TranslateAnimation(transFromXDelta, 0, transFromYDelta, 0);//这里动画我采用的是动态定义动画的方法，而不是 xml
        translateAnim.setDuration(1000);
        Interpolator interpolator = AnimationUtils.loadInterpolator(mContext, android.R.anim.accelerate_decelerate_interpolator);
        translateAnim.setInterpolator(interpolator);
        
        AlphaAnimation alpha = new AlphaAnimation(0, 1);
        alpha.setDuration(1000);

        // Passing false lets the translate keep its accelerate-decelerate interpolator while the
        // alpha uses its default. Both last 1000 ms, so the set ends after one second.
        AnimationSet animation = new AnimationSet(false);//创建动画集
		animation.addAnimation(translateAnim);
		animation.addAnimation(alpha);
		animation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The sound starts only after the slide ends, and only when a callback is set and
				// the icon is not muted.
				if(mCallback != null && !icon.muted){
					List<String> ids = new ArrayList<String>();
					ids.add(Define.SOUND_BLOCK_ARROW_SERIES);
					mCallback.playSounds(ids);
				}
			}
		});
		view.startAnimation(animation);
		
		return view;
	}
	
	
	/**
	 * block arrow 处理
	 */
	private View playIconBlockArrow(final Icon icon){
		BitmapDrawable bd = (BitmapDrawable)getResources().getDrawable(R.drawable.block_arrow);
		Bitmap srcBmp = bd.getBitmap();
		
		DisplayMetrics dm = new DisplayMetrics();
		dm = getResources().getDisplayMetrics();
		
		// Same sizing rule as the series arrow: width in dp divided by 0.67, then divided by
		// mScale.
		float resW = srcBmp.getWidth()/dm.density/0.67f;
		int iconScreenW = (int) (resW / mScale); //根据放大继续放大
		int iconScreenH = iconScreenW ;
		int x = (int) (icon.x/mScale);
		int y = (int) (icon.y/mScale);
        
        Matrix matrix = new Matrix();
        matrix.postRotate((int)icon.rotation);
        Bitmap bmp = Bitmap.createBitmap(srcBmp, 0, 0,srcBmp.getWidth(),srcBmp.getHeight(), matrix, true);
        
        // 图片出现时整体移动，移动距离122（按屏幕高度缩放），出现所用时间为1s
        float delta = 122*mScaleDen;
        Logtag.debug("icon.x:" + icon.x +",x:" + x);
        float transFromXDelta= 0;
        float transFromYDelta= 0;
        switch((int)icon.rotation){
	        case 0:
	        	x += delta;
	        	x -= iconScreenW;
	        	transFromXDelta = -delta;
        		transFromYDelta = 0;
	        	break;
			case 360:
				x += delta;
				x -= iconScreenW;
				transFromXDelta = -delta;
	    		transFromYDelta = 0;
				break;
			case 90:
				y += delta;
				y -= iconScreenH;
				x -= iconScreenW;
				transFromXDelta = 0;
	    		transFromYDelta = -delta;
				break;
			case 315:
				// Rotation 315 reuses the horizontal slide of rotation 0, although the bitmap
				// itself is drawn on the diagonal.
				x += delta;
				x -= iconScreenW;
				transFromXDelta = -delta;
	    		transFromYDelta = 0;
				break;
			case 270:
				y -= delta;
				transFromXDelta = 0;
	    		transFromYDelta = delta;
				break;
			case 180:
				x -= delta;
				y -= iconScreenH;
				transFromXDelta = delta;
	    		transFromYDelta = 0;
				break;
        }

        ImageView view = new ImageView(mContext);
		view.setImageBitmap(bmp);
		view.setScaleType(ImageView.ScaleType.FIT_CENTER); //ImageView.ScaleType.CENTER 就会按图片实际尺寸居中显示，ScaleType.FIT_CENTER 这样就按照 图片放到 layout 后获取到的宽、高显示到最大了。
		view.setLayoutParams(new AbsoluteLayout.LayoutParams(iconScreenW,iconScreenH,mPaddingX+x,mPaddingY+y));
		addView(view);

        // translation 位移
        TranslateAnimation translateAnim = new TranslateAnimation(transFromXDelta, 0, transFromYDelta, 0);//这里动画我采用的是动态定义动画的方法，而不是 xml
        translateAnim.setDuration(1000);
        Interpolator interpolator = AnimationUtils.loadInterpolator(mContext, android.R.anim.accelerate_decelerate_interpolator);
        translateAnim.setInterpolator(interpolator);
        
        AlphaAnimation alpha = new AlphaAnimation(0, 1);
        alpha.setDuration(1000);

        AnimationSet animation = new AnimationSet(false);//创建动画集
		animation.addAnimation(translateAnim);
		animation.addAnimation(alpha);
		animation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if(mCallback != null && !icon.muted){
					List<String> ids = new ArrayList<String>();
					ids.add(Define.SOUND_BLOCK_ARROW);
					mCallback.playSounds(ids);
				}
			}
		});
		view.startAnimation(animation);
		
		return view;
	}
	
	/**
	 * flying arrow
	 */
	private View playIconFlyingArrow(final Icon icon){
		BitmapDrawable bd = (BitmapDrawable)getResources().getDrawable(R.drawable.flying_arrow);
		Bitmap srcBmp = bd.getBitmap();
		
		DisplayMetrics dm = new DisplayMetrics();
		dm = getResources().getDisplayMetrics();
		
		// With the larger divisor, the same bitmap width gives a smaller view than the block
		// arrows: 134 pixels at density 2 gives about 62.6 before mScale.
		float resW = srcBmp.getWidth()/dm.density/1.07f;
		int iconScreenW = (int) (resW / mScale); //根据放大继续放大
		int iconScreenH = iconScreenW ;
		int x = (int) (icon.x/mScale);
		int y = (int) (icon.y/mScale);
        
        Matrix matrix = new Matrix();
        matrix.postRotate((int)icon.rotation);
        Bitmap bmp = Bitmap.createBitmap(srcBmp, 0, 0,srcBmp.getWidth(),srcBmp.getHeight(), matrix, true);
        
        // 图片出现时整体移动，移动距离263（按屏幕高度缩放），出现所用时间为1s
        float delta = 263*mScaleDen;
        Logtag.debug("icon.x:" + icon.x +", icon screen wh:" +iconScreenW+","+iconScreenH);
        float transFromXDelta= 0;
        float transFromYDelta= 0;
        switch((int)icon.rotation){
	        case 0:
	        	x += delta;
	        	x -= iconScreenW;
	        	transFromXDelta = -delta;
        		transFromYDelta = 0;
	        	break;
			case 360:
				x += delta;
				x -= iconScreenW;
				transFromXDelta = -delta;
	    		transFromYDelta = 0;
				break;
			case 270:
				y -= delta;
				transFromXDelta = 0;
	    		transFromYDelta = delta;
				break;
			case 45:
				// Rotation 45: the bottom-right corner starts at the anchor and moves delta right
				// and delta down.
				x += delta;
				y += delta;
				x -= iconScreenW;
				y -= iconScreenH;
				transFromXDelta = -delta;
	    		transFromYDelta = -delta;
				break;
			case 135:
				// Rotation 135: the bottom-left corner starts at the anchor and moves delta left
				// and delta down.
				x -= delta;
				y += delta;
				y -= iconScreenH;				
				transFromXDelta = delta;
	    		transFromYDelta = -delta;
				break;
        }

        ImageView view = new ImageView(mContext);
		view.setImageBitmap(bmp);
		view.setScaleType(ImageView.ScaleType.FIT_CENTER); //ImageView.ScaleType.CENTER 就会按图片实际尺寸居中显示，ScaleType.FIT_CENTER 这样就按照 图片放到 layout 后获取到的宽、高显示到最大了。
		view.setLayoutParams(new AbsoluteLayout.LayoutParams(iconScreenW,iconScreenH,mPaddingX+x,mPaddingY+y));
		addView(view);

        // translation 位移
        TranslateAnimation translateAnim = new TranslateAnimation(transFromXDelta, 0, transFromYDelta, 0);//这里动画我采用的是动态定义动画的方法，而不是 xml
        translateAnim.setDuration(1000);
        Interpolator interpolator = AnimationUtils.loadInterpolator(mContext, android.R.anim.accelerate_decelerate_interpolator);
        translateAnim.setInterpolator(interpolator);
        
        AlphaAnimation alpha = new AlphaAnimation(0, 1);
        alpha.setDuration(1000);

        AnimationSet animation = new AnimationSet(false);//创建动画集
		animation.addAnimation(translateAnim);
		animation.addAnimation(alpha);
		animation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if(mCallback != null && !icon.muted){
					List<String> ids = new ArrayList<String>();
					ids.add(Define.SOUND_FLYING_ARROW);
					mCallback.playSounds(ids);
				}
			}
		});
		view.startAnimation(animation);
		
		return view;
	}
	
	
	/**
	 * 处理 star icon
	 */
	private View playIconStar(final Icon icon){
		BitmapDrawable bd = (BitmapDrawable)getResources().getDrawable(R.drawable.star);
		Bitmap srcBmp = bd.getBitmap();
		
		DisplayMetrics dm = new DisplayMetrics();
		dm = getResources().getDisplayMetrics();
		
		float resW = srcBmp.getWidth()/dm.density/0.67f;
		int iconStartW = (int) (resW / mScale); //根据放大继续放大
		int iconStartH = iconStartW ;
		Logtag.debug("res bitmap w,h:" + srcBmp.getWidth() + "," + srcBmp.getHeight());
		Logtag.debug("screen w,h:" + iconStartW + "," + iconStartH);

        // 下面要实现图片从大到小
		float startScale = 1.82f;
		// The final size is the start box divided by 1.82. For example, iconStartW 182 gives 100,
		// and an inset of (182 - 100) / 2 = 41 on each axis centers the final view in the start
		// box.
		int iconScreenW = (int) (iconStartW / startScale);
		int iconScreenH = iconScreenW ;
		Logtag.debug("screen 2 w,h:" + iconScreenW + "," + iconScreenH);
		// iconStartW 为起始大小的 bound box，iconScreenW 为最终大小，view 放在 bound box 中间，缩小动画以中心为基准。
		int x = (int) (icon.x/mScale) + (iconStartW-iconScreenW)/2;
		int y = (int) (icon.y/mScale) + (iconStartW-iconScreenW)/2;

		ImageView view = new ImageView(mContext);
		// Uses the unrotated source bitmap; icon.rotation plays no part in this builder.
		view.setImageBitmap(srcBmp);
		view.setScaleType(ImageView.ScaleType.FIT_CENTER);
		view.setLayoutParams(new AbsoluteLayout.LayoutParams(iconScreenW,iconScreenH,mPaddingX+x,mPaddingY+y));
		addView(view);
		
		//icon rotate in 720 degree within 1s
		RotateAnimation rotateAnim = new RotateAnimation(0, 720, Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);//这里动画我采用的是动态定义动画的方法，而不是 xml
		rotateAnim.setDuration(1000);

        Interpolator interpolator = AnimationUtils.loadInterpolator(mContext, android.R.anim.accelerate_decelerate_interpolator);//新建一个动画加速器
        rotateAnim.setInterpolator(interpolator);
        
        // Starting at 1.82 about the center makes the view first cover the whole start box, then
        // shrink to its layout size. It shares the rotation's interpolator.
        ScaleAnimation scaleAnim = new ScaleAnimation(startScale, 1,
        		startScale, 1,
        		Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,0.5f);
        scaleAnim.setDuration(1000);
        scaleAnim.setInterpolator(interpolator);
        
        
        AnimationSet animation = new AnimationSet(false);//创建动画集
		animation.addAnimation(rotateAnim);
		animation.addAnimation(scaleAnim);
		animation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if(mCallback != null && !icon.muted){
					List<String> ids = new ArrayList<String>();
					ids.add(Define.SOUND_STAR);
					mCallback.playSounds(ids);
				}
			}
		});
		view.startAnimation(animation);

		
		return view;
	}
	
	/**
	 * question mark
	 */
	private View playIconQuestionMark(final Icon icon){
		BitmapDrawable bd = (BitmapDrawable)getResources().getDrawable(R.drawable.question_mark);
		Bitmap srcBmp = bd.getBitmap();
		
		DisplayMetrics dm = new DisplayMetrics();
		dm = getResources().getDisplayMetrics();
		
		// Width and height are kept separately and enlarged by 1.07 rather than divided by 0.67,
		// so a bitmap that is not square keeps its proportions.
		float resW = srcBmp.getWidth()/dm.density;
		float resH = srcBmp.getHeight()/dm.density;
		resW *= 1.07f;
		resH *= 1.07f;
		int iconStartW = (int) (resW / mScale); //根据放大继续放大
		int iconStartH = (int) (resH / mScale);
		Logtag.debug("res bitmap w,h:" + srcBmp.getWidth() + "," + srcBmp.getHeight());
		Logtag.debug("screen w,h:" + iconStartW + "," + iconStartH);

        // 下面要实现图片从大到小
		float startScale = 1.82f;
		int iconScreenW = (int) (iconStartW / startScale);
		int iconScreenH = (int) (iconStartH / startScale);
		Logtag.debug("screen 2 w,h:" + iconScreenW + "," + iconScreenH);
		// iconStartW 为起始大小的 bound box，iconScreenW 为最终大小，view 放在 bound box 中间，缩小动画以中心为基准。
		int x = (int) (icon.x/mScale) + (iconStartW-iconScreenW)/2;
		int y = (int) (icon.y/mScale) + (iconStartH-iconScreenH)/2;

		ImageView view = new ImageView(mContext);
		view.setImageBitmap(srcBmp);
		view.setScaleType(ImageView.ScaleType.FIT_CENTER);
		view.setLayoutParams(new AbsoluteLayout.LayoutParams(iconScreenW,iconScreenH,mPaddingX+x,mPaddingY+y));
		addView(view);
		
        
        ScaleAnimation scaleAnim = new ScaleAnimation(startScale, 1,
        		startScale, 1,
        		Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,0.5f);
        scaleAnim.setDuration(1000);
        Interpolator interpolator = AnimationUtils.loadInterpolator(mContext, android.R.anim.accelerate_decelerate_interpolator);//新建一个动画加速器
        scaleAnim.setInterpolator(interpolator);
        
        AnimationSet animation = new AnimationSet(false);//创建动画集
		animation.addAnimation(scaleAnim);
		animation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if(mCallback != null && !icon.muted){
					List<String> ids = new ArrayList<String>();
					ids.add(Define.SOUND_QUESTION_MARK);
					mCallback.playSounds(ids);
				}
			}
		});
		view.startAnimation(animation);

		return view;
	}
	
	/**
	 * Stretches the underline drawable with FIT_XY to the scaled highlight rectangle. There is no
	 * animation and no sound.
	 */
	private View playHighlightUnderline(final Highlight highlight){
		// Width, height and position all go through the same division by mScale, so the mark
		// matches the page area it covers.
		int w = (int) (highlight.width/mScale);
		int h = (int) (highlight.height/mScale);
		int x = (int) (highlight.x/mScale);
		int y = (int) (highlight.y/mScale);
		
		ImageView view = new ImageView(mContext);
		view.setImageResource(R.drawable.underline);
		view.setScaleType(ImageView.ScaleType.FIT_XY);
		view.setLayoutParams(new AbsoluteLayout.LayoutParams(w,h,mPaddingX+x,mPaddingY+y));
		addView(view);
		
		return view;
	}
	
	/**
	 * Same as the underline but with the drawn-rectangle drawable stretched over the scaled
	 * rectangle.
	 */
	private View playHighlightDrawnRectangle(final Highlight highlight){
		int w = (int) (highlight.width/mScale);
		int h = (int) (highlight.height/mScale);
		int x = (int) (highlight.x/mScale);
		int y = (int) (highlight.y/mScale);
		
		ImageView view = new ImageView(mContext);
		view.setImageResource(R.drawable.drawn_rectangle);
		view.setScaleType(ImageView.ScaleType.FIT_XY);
		view.setLayoutParams(new AbsoluteLayout.LayoutParams(w,h,mPaddingX+x,mPaddingY+y));
		addView(view);
		
		return view;
	}
}
