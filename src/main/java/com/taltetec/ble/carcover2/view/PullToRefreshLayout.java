package com.taltetec.ble.carcover2.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * 下拉刷新: a pull down on the list inside calls onRefresh; refreshFinish ends the refresh.
 */
public class PullToRefreshLayout extends SwipeRefreshLayout {

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The refresh result is not shown; the refresh just ends.
     */
    public void refreshFinish(int refreshResult) {
        setRefreshing(false);
    }

    public interface OnRefreshListener extends SwipeRefreshLayout.OnRefreshListener {
    }
}
