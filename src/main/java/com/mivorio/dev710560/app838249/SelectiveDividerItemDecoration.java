/*
 * Adds spacing around RecyclerView items and paints the theme's list divider drawable in the gap
 * before an item, but only for items that opt in. getItemOffsets reserves the space and onDraw
 * paints into it, and both ask shouldDrawDivider so that the reserved gap and the drawn divider
 * match. A view holder decides for itself by implementing DividerAware; any other holder falls
 * back to showDividerByDefault. Orientation picks the axis: vertical lists put dividers above
 * items, and horizontal lists put them to the left.
 */
package com.mivorio.dev710560.app838249;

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
     * Implemented by a view holder that wants to choose per item whether a divider precedes it.
     */
    public interface DividerAware {
        boolean isDividerEnabled();
    }

    private Drawable divider;

    private int orientation;
    /**
     * Added to every divider offset, so a divided item gets this gap plus the divider thickness.
     */
    private int defaultPadding;
    /**
     * Used as the extra inset on the first counted item and on the last item; it starts equal to
     * defaultPadding.
     */
    private int currentPadding;
    /**
     * Starts as Java's default false, so holders that do not implement DividerAware get no divider
     * unless this is changed.
     */
    private boolean showDividerByDefault;
    /**
     * When true, position 1 and not position 0 is treated as the first item for the top inset.
     */
    private boolean skipFirstItem;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // Reads android:listDivider from the current theme, so the divider's look and intrinsic
        // size come from the app theme.
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.listDivider });
        divider = a.getDrawable(0);
        a.recycle();
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        skipFirstItem = true;
        defaultPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        currentPadding = defaultPadding;
    }

    /**
     * The holder's own answer wins; otherwise the class-wide default applies.
     */
    private boolean shouldDrawDivider(View view, RecyclerView parent) {
        RecyclerView.ViewHolder view_holder = parent.getChildViewHolder(view);

        if (view_holder instanceof DividerAware) {
            return ((DividerAware)view_holder).isDividerEnabled();
        }

        return showDividerByDefault;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildLayoutPosition(view);
        parent.getAdapter().getItemCount();
        int inset_top = 0;
        int inset_bottom = 0;
        // Example with padding 16, divider height 2 and a 10-item vertical list: position 1 with a
        // divider gets top = 2 + 16 + 16 = 34, position 3 gets 2 + 0 + 16 = 18, and position 9
        // gets a bottom inset of 16. In a 2-item list, position 1 takes this first branch, so it
        // gets no bottom inset.
        if (position == (skipFirstItem ? 1 : 0)) {
            inset_top = currentPadding;
        } else if (position == (parent.getAdapter().getItemCount() - 1)) {
            inset_bottom = currentPadding;
        }
        // Position 0 never reserves divider space.
        if (position > 0 && shouldDrawDivider(view,parent)) {
            int offset = inset_top + defaultPadding;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                // The second set replaces the first; the top holds the divider thickness plus the
                // padding, and the bottom holds the last-item inset.
                outRect.set(0, (divider.getIntrinsicHeight() + offset), 0, inset_bottom);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set((divider.getIntrinsicWidth() + offset), 0, inset_bottom, 0);
            }
        } else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, inset_top, 0, inset_bottom);
            } else {
                // In horizontal mode the "top" inset goes on the left and the "bottom" inset goes
                // on the right.
                outRect.set(inset_top, 0, inset_bottom, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            final int height = divider.getIntrinsicHeight();
            // Starts at child index 1, so the first attached child never gets a divider, whatever
            // its adapter position.
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (shouldDrawDivider(child,parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Adds the child's rounded translation so the divider moves with animated
                    // items instead of staying at the layout position.
                    final int offset = (int) (child.getTranslationY() + 0.5f);
                    // Steps back over the top margin so the divider lands in the offset space
                    // reserved by getItemOffsets.
                    final int top = child.getTop() - params.topMargin + offset;
                    final int bottom = top + height;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        } else {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            final int width = divider.getIntrinsicWidth();
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (shouldDrawDivider(child,parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    final int offset = (int) (child.getTranslationX() + 0.5f);
                    final int left = child.getLeft() - params.leftMargin + offset;
                    final int right = left + width;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }
}
