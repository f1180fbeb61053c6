/*
 * Stand-in for XBanner (com.stx.xhb.androidx, not served by a registry here): a row of pages, one
 * ImageView each, that the caller's loader fills; it shows one page at a time and a tap reports
 * the page.
 */
package com.stx.xhb.androidx;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.ViewGroup;
import java.util.ArrayList;
import java.util.List;

public class XBanner extends ViewPager {
    public interface XBannerAdapter {
        void loadBanner(XBanner banner, Object model, View view, int position);
    }

    public interface OnItemClickListener {
        void onItemClick(XBanner banner, Object model, View view, int position);
    }

    private final List<Object> models = new ArrayList<>();
    private XBannerAdapter loader;
    private OnItemClickListener clickListener;

    public XBanner(Context context) {
        this(context, null);
    }

    public XBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The tips list is ignored, and pages neither auto-play nor loop, unlike XBanner, which can
     * show tip text and turn pages on its own.
     */
    public void setData(List<?> data, List<String> tips) {
        models.clear();
        models.addAll(data);
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return models.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView page = new ImageView(getContext());
                container.addView(page);
                if (loader != null) loader.loadBanner(XBanner.this, models.get(position), page, position);
                page.setOnClickListener(v -> {
                    if (clickListener != null) clickListener.onItemClick(XBanner.this, models.get(position), v, position);
                });
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
    }

    public void loadImage(XBannerAdapter loader) {
        this.loader = loader;
        if (getAdapter() != null) getAdapter().notifyDataSetChanged();
    }

    /** loadImage under its earlier name. */
    public void setmAdapter(XBannerAdapter loader) {
        loadImage(loader);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        clickListener = listener;
    }
}
