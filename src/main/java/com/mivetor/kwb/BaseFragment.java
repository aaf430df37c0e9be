/*
 * Base for the app's fragments. It registers the host activity with XWBApplication on creation and
 * holds arguments passed through setBundleArgs. It also switches three subclass-supplied views so
 * that exactly one of loading, empty or content is visible.
 */
package com.mivetor.kwb;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

public class BaseFragment extends Fragment {
	protected Bundle mBundleArgs;
	protected View mLoadingView;
    protected View mEmptyView;
    protected View mContentView;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Runs once per fragment created, so an activity hosting several fragments is passed once
    	// for each of them.
    	XWBApplication.getInstance().addActivities(this.getActivity());
    }
    
    /**
     * Subclasses override getLocalTag and getLocalId. BaseFragmentActivity uses the tag when
     * adding a fragment and the ID to match stack entries.
     */
    protected String getLocalTag() {
		return null;
	}

	protected int getLocalId() {
		return -1;
	}

	/**
	 * Unlike the two methods below, this one has no null check, so the subclass must assign all
	 * three views before calling it.
	 */
	protected void showLoading() {
		mLoadingView.setVisibility(View.VISIBLE);
        mEmptyView.setVisibility(View.GONE);
        mContentView.setVisibility(View.GONE);
	}

    protected void showEmpty() {
        if (mLoadingView != null && mEmptyView != null && mContentView != null) {
            mLoadingView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
            mContentView.setVisibility(View.GONE);
        }
    }

	protected void showContent() {
		if (mLoadingView != null && mEmptyView != null && mContentView != null) {
            mLoadingView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.GONE);
            mContentView.setVisibility(View.VISIBLE);
        }
	}
	
	public void setBundleArgs(Bundle bundleArgs){
		this.mBundleArgs = bundleArgs;
	}
	
}
