/*
 * Draws a divider drawable below every visible RecyclerView child, inset 40 pixels from each side
 * of the list. onDrawOver runs after the children are drawn, so the line sits on top of them.
 */
package com.wellalin.dynamometer.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.wellalin.dynamometer.R;

public class PatientDetailsMmtListDivider extends RecyclerView.ItemDecoration {

    private Drawable mDivider;

    public PatientDetailsMmtListDivider(Context context) {
        // The drawable is loaded once, then given new bounds and drawn again for each child.
        mDivider = context.getResources().getDrawable(R.drawable.patient_details_mmt_list_divider);
    }

    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Insets are raw pixels passed straight to setBounds, not density-scaled units.
        final int dividerLeft = 40;
        final int dividerRight = parent.getWidth() - 40;
        final int childCount = parent.getChildCount();

        for (int index = 0; index < childCount; index++) {
            final View child = parent.getChildAt(index);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)
                    child.getLayoutParams();
            // The divider starts just under the child's bottom margin and is as tall as the
            // drawable's intrinsic height. For example, a child ending at 200 with margin 8 and a
            // 2-pixel drawable gets bounds from 208 to 210.
            final int dividerTop = child.getBottom() + params.bottomMargin;
            final int dividerBottom = dividerTop + mDivider.getIntrinsicHeight();

            mDivider.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom);
            mDivider.draw(c);
        }
    }
}
