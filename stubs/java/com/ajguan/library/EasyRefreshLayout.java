// Stand-in for the EasyRefreshLayout library (com.ajguan.library): a vertical layout holding a
// RecyclerView that calls onLoadMore when the user scrolls down to its end, showing a
// "Loading..." footer until closeLoadView(). Pull-to-refresh is only kept as a flag.
package com.ajguan.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class EasyRefreshLayout extends LinearLayout {
    public interface EasyEvent {
        void onLoadMore();

        void onRefreshing();
    }

    private final List<EasyEvent> events = new ArrayList<>();
    private final TextView footer;
    private boolean pullToRefresh = true;
    private boolean loadMore = true;
    private boolean loading;

    public EasyRefreshLayout(Context context) {
        this(context, null);
    }

    public EasyRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        footer = new TextView(context);
        footer.setText("Loading...");
        footer.setGravity(Gravity.CENTER);
        footer.setVisibility(GONE);
        addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Appended children (from XML or code) go above the footer; the list fills what is left. */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (child != footer && index < 0) index = indexOfChild(footer);
        if (child instanceof RecyclerView) {
            params = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f);
            ((RecyclerView) child).addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView rv, int dx, int dy) {
                    RecyclerView.Adapter<?> adapter = rv.getAdapter();
                    if (loadMore && !loading && dy > 0 && !rv.canScrollVertically(1)
                            && adapter != null && adapter.getItemCount() > 0) {
                        loading = true;
                        footer.setVisibility(VISIBLE);
                        for (EasyEvent event : new ArrayList<>(events)) event.onLoadMore();
                    }
                }
            });
        }
        super.addView(child, index, params);
    }

    public void setEnablePullToRefresh(boolean enable) {
        pullToRefresh = enable;
    }

    public void setLoadMoreModel(LoadModel model) {
        loadMore = model == LoadModel.COMMON_MODEL;
    }

    public void addEasyEvent(EasyEvent event) {
        events.add(event);
    }

    public void closeLoadView() {
        loading = false;
        footer.setVisibility(GONE);
    }
}
