/*
 * Reserves space for a divider drawable and paints it before chosen items of a linear
 * RecyclerView, in either orientation. getItemOffsets and onDraw both ask isDividerItem for each
 * child. A view holder that implements DividerProvider decides for itself, and any other holder
 * gets showDividerByDefault. The offsets also add edge padding before the first real item and
 * after the last one, plus defaultPadding before each item that has a divider.
 */
package com.CaldeTec.Hits;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Read from the theme's listDivider attribute; its intrinsic height (vertical) or width
     * (horizontal) sets how thick the divider is.
     */
    private Drawable divider;

    /**
     * Both start as R.dimen.material_padding; padding is the edge padding at the list start and
     * end, and defaultPadding is also added before each item that has a divider.
     */
    private int defaultPadding, padding;
    private boolean hasHeader;
    private boolean showDividerByDefault;

    private int orientation;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // A one-attribute array, so the drawable sits at index 0; it has to be read before
        // recycle() hands the array back.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL)
            throw new IllegalArgumentException("invalid orientation");

        this.orientation = orientation;

        // With a header, position 0 counts as the header and the start padding moves to position
        // 1.
        hasHeader = true;

        defaultPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        padding = defaultPadding;
    }

    private boolean isDividerItem(View view, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        if (holder instanceof DividerProvider)
            return ((DividerProvider) holder).hasDivider();
        else
            return showDividerByDefault;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Example with hasHeader and 10 items: position 1 gets offsetStart = padding, position 9
        // gets offsetEnd = padding. With no header and a single item, position 0 gets both.
        int position = parent.getChildLayoutPosition(view);
        int itemCount = parent.getAdapter().getItemCount();
        int offsetStart = 0, offsetEnd = 0;

        // extra padding before the first item (after the header, if any) and after the last item
        if (position == (hasHeader ? 1 : 0))
            offsetStart = padding;
        if (position == itemCount - 1)
            offsetEnd = padding;

        // Position 0 never gets divider space. Example, vertical: divider height 2, padding 16,
        // defaultPadding 16, position 1 has a divider, so the top is 2 + 16 + 16 = 34 and the
        // bottom is 0.
        if (position > 0 && isDividerItem(view, parent)) {
            offsetStart += defaultPadding;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, divider.getIntrinsicHeight() + offsetStart, 0, offsetEnd);
            }
            else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(divider.getIntrinsicWidth() + offsetStart, 0, offsetEnd, 0);
            }
        }
        else {
            // Items without a divider get only the edge padding computed above, which is 0 for
            // middle items.
            if (orientation == LinearLayoutManager.VERTICAL)
                outRect.set(0, offsetStart, 0, offsetEnd);
            else
                outRect.set(offsetStart, 0, offsetEnd, 0);
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            int childCount = parent.getChildCount();
            int dividerHeight = divider.getIntrinsicHeight();

            // The index starts at 1, so the first child currently attached never gets a divider
            // painted, whatever its adapter position.
            for (int i = 1; i < childCount; i++) {
                View child = parent.getChildAt(i);

                if (isDividerItem(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                    // The child's top less its top margin, plus translationY rounded to the
                    // nearest pixel, so the divider follows item animations; it spans
                    // dividerHeight pixels from there across the padded width.
                    int top = child.getTop() - params.topMargin + (int) (child.getTranslationY() + 0.5f);
                    int bottom = top + dividerHeight;

                    divider.setBounds(left, top, right, bottom);
                    divider.draw(canvas);
                }
            }
        }
        else {
            int top = parent.getPaddingTop();
            int bottom = parent.getHeight() - parent.getPaddingBottom();

            int childCount = parent.getChildCount();
            int dividerWidth = divider.getIntrinsicWidth();

            for (int i = 1; i < childCount; i++) {
                View child = parent.getChildAt(i);

                if (isDividerItem(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                    // The horizontal mirror of the vertical case: the divider starts at the
                    // child's left less its margin, shifted by the rounded translationX.
                    int left = child.getLeft() - params.leftMargin + (int) (child.getTranslationX() + 0.5f);
                    int right = left + dividerWidth;

                    divider.setBounds(left, top, right, bottom);
                    divider.draw(canvas);
                }
            }
        }
    }

    /**
     * Implemented by view holders that choose per item whether a divider is reserved and drawn.
     */
    public interface DividerProvider {

        boolean hasDivider();
    }
}
