/*
 * Pages through measurement names, one localized title per page, and tracks which page is current.
 * The caller must pass page changes to setCurrentPosition, because getCurrentItem and
 * canScrollFurther read only that stored index. Pages are built in instantiateItem and removed in
 * destroyItem, and the inflated view itself serves as the page key.
 */
package com.wellalin.dynamometer.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellalin.dynamometer.R;
import com.wellalin.dynamometer.util.LocalizationUtils;
import com.sydalio.android.Sydalio;

import java.util.List;

public class PagerMeasurementAdapter
        extends PagerAdapter {

    private Context context;
    private List<String> measurementParts;

    private int currentPosition;

    public PagerMeasurementAdapter(Context context, List<String> measurementParts) {
        this.context = context;
        this.measurementParts = measurementParts;
    }

    @Override
    public int getCount() {
        return measurementParts.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Holds because instantiateItem returns the page view itself as its key object.
        return view == object;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The view is inflated without attaching, because it is added to the container explicitly
        // below.
        View view = LayoutInflater.from(context).inflate(R.layout.pager_measurement_item, container, false);

        TextView title = view.findViewById(R.id.pager_measurement_title);
        title.setTypeface(ResourcesCompat.getFont(context, R.font.medium));

        Sydalio.setText(title, LocalizationUtils.getLocalizedMeasures(context, measurementParts.get(position)));

        container.addView(view);

        return view;
    }

    public String getCurrentItem() {
        // With no pages this returns an empty string instead of reading from an empty list.
        if (measurementParts.size() == 0) {
            return "";
        }

        return measurementParts.get(currentPosition);
    }

    public void setCurrentPosition(int position) {
        currentPosition = position;
    }

    public boolean canScrollFurther() {
        // Example: with 3 pages, positions 0 and 1 return true and position 2 returns false.
        return (currentPosition < getCount() - 1);
    }

}
