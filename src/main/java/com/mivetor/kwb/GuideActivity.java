/*
 * Shows a three-page swipeable introduction with a row of dot indicators and a start button that
 * appears on the last page. initView inflates the dots and the three pages up front into two
 * lists, which the PagerAdapter and the page listener share by index. Scrolling updates the dots
 * and the button's visibility. Selecting the last page wires the button to enter(), which opens
 * the next screen according to the start_type extra and finishes this one.
 */
package com.mivetor.kwb;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends BaseActivity implements View.OnClickListener {

    private Button mStartView;
    private LinearLayout mDotView;
    private ViewPager mViewPager;

    /**
     * Pages inflated once and kept for the life of the activity; the adapter adds and removes
     * these same views instead of creating new ones.
     */
    private List<View> mViewPagerList = new ArrayList<>();
    private List<ImageView> mDotViewList = new ArrayList<>();

    /**
     * Read from the start_type extra with a default of 0; enter() maps 1 and 2 to screens, and any
     * other value only finishes.
     */
    private int mStartType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_guide);

        initView();

        // initView must run before this line, because the adapter counts and returns views from
        // mViewPagerList.
        mViewPager.setAdapter(mPagerAdapter);

        mViewPager.addOnPageChangeListener(onPageChangeListener);

        mStartType = getIntent().getIntExtra("start_type", 0);
    }

    private void initView() {
        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mDotView = (LinearLayout) findViewById(R.id.dot_view);

        mDotView.removeAllViews();
        int dotPadding = (int) this.getResources().getDimension(R.dimen.small_padding);
        // Zero width with weight 1 spreads the dots evenly across the row; all three dots share
        // this one params object.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        for (int i = 0; i < 3; i++) {
            ImageView dot = new ImageView(this);
            dot.setImageResource(R.drawable.point_normal);
            dot.setPadding(dotPadding, dotPadding, dotPadding, dotPadding);
            dot.setLayoutParams(params);
            dot.setImageResource(R.drawable.point_normal);
            // The first dot starts selected to match the pager's initial page, which is page 0.
            if (i == 0) {
                dot.setImageResource(R.drawable.point_selected);
            }
            mDotView.addView(dot);
            mDotViewList.add(dot);
        }

        // Inflated with no parent because the pager attaches each page itself in instantiateItem.
        View page1 = LayoutInflater.from(this).inflate(R.layout.activity_guide_page, null);
        View page2 = LayoutInflater.from(this).inflate(R.layout.activity_guide_page, null);
        View page3 = LayoutInflater.from(this).inflate(R.layout.activity_guide_page, null);

        ((ImageView) page1.findViewById(R.id.welcome_page)).setImageResource(R.drawable.w_1);
        ((ImageView) page2.findViewById(R.id.welcome_page)).setImageResource(R.drawable.w_2);
        ((ImageView) page3.findViewById(R.id.welcome_page)).setImageResource(R.drawable.w_3);

        mViewPagerList.add(page1);
        mViewPagerList.add(page2);
        mViewPagerList.add(page3);

        mStartView = (Button) findViewById(R.id.click_begin);

    }

    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // During a drag, position is the page on the left, so the dot and button follow that
            // page. For example, dragging from the second page to the third keeps position 1, and
            // the button appears only once position reaches 2.
            setDotViewStatus(position);
            if (position == mViewPagerList.size() - 1) {
                mStartView.setVisibility(View.VISIBLE);
            } else {
                mStartView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onPageSelected(int position) {
            if (position == mViewPagerList.size() - 1) {
                // The listener is attached only after the last page is selected, so the button
                // does nothing before that; it is set again each time that page is selected.
                mStartView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        enter();
                    }
                });
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    private PagerAdapter mPagerAdapter = new PagerAdapter() {

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns each page view as its own key, so comparing by identity
            // matches a key to its view.
            return view == object;
        }

        @Override
        public int getCount() {
            return mViewPagerList.size();
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(mViewPagerList.get(position));
            return mViewPagerList.get(position);
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(mViewPagerList.get(position));
        }
    };

    private void setDotViewStatus(int index) {
        // Indexes outside the dot list are ignored, leaving the current highlight as it is.
        if (index < 0 || index >= mDotViewList.size()) {
            return;
        }
        for (int i = 0; i < mDotViewList.size(); i++) {
            if (i == index) {
                mDotViewList.get(i).setImageResource(R.drawable.point_selected);
            } else {
                mDotViewList.get(i).setImageResource(R.drawable.point_normal);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // start_type 1 opens the main screen, 2 the login screen
    private void enter() {
        if (mStartType == 1) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        } else if (mStartType == 2) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        }
        // Runs for every start_type, so any value other than 1 or 2 simply closes the guide.
        GuideActivity.this.finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // A tap on the toolbar back image behaves like the system back key.
            case R.id.toolbar_left:
                onBackPressed();
                break;
            default:
                break;
        }
    }

}
