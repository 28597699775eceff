/*
 * A GridLayoutManager that recomputes its span count from the RecyclerView's width so column
 * widths come close to a target derived from a theme reference width. The count passed to
 * setSpanCount is kept in `spanCount` as the base, and computed counts go only to the superclass.
 * If the view has no width yet, a one-shot global layout listener repeats the computation after
 * layout.
 */
package com.mivorio.dev710560.app838249;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
  /**
   * Weak, so a detached view is not kept alive; while it is empty, computeSpanCount returns the
   * base unchanged.
   */
  protected WeakReference<RecyclerView> recyclerRef;
  /**
   * Base count for recomputation; computed counts bypass this field through super.setSpanCount.
   */
  protected int spanCount;
  
  public ColumnGridLayoutManager(Context context, int spanCount)
  {
    super(context, spanCount);
    recyclerRef = new WeakReference(null);
  }
  
  /**
   * Example: base 2, reference width 1000, so the target is 500; at width 1600, count 2 gives a
   * difference of 300, 3 gives 33, and 4 gives 100, which is worse, so 3 is returned. The loop
   * tries at most base through base+8 and stops once the difference starts to grow. The base must
   * not be zero because it is used as a divisor.
   */
  protected final int computeSpanCount(int baseSpanCount)
  {
    RecyclerView recyclerView = recyclerRef.get();
    if (recyclerView == null) {
      return baseSpanCount;
    }
    if (recyclerView.getWidth() == 0)
    {
      // A width of 0 means the view is not laid out yet, so the listener recomputes once layout is
      // done.
      recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(recyclerView));
      return baseSpanCount;
    }
    Context context = recyclerView.getContext();
    if (ThemeUtils.useAutoColumns(context))
    {
      int width = recyclerView.getWidth();
      int referenceWidth = ThemeUtils.getReferenceWidth(context);
      int targetColumnWidth = referenceWidth / baseSpanCount;
      int extraColumns = 0;
      int bestDifference = Integer.MAX_VALUE;
      int bestSpanCount = baseSpanCount;
      int previousDifference = Integer.MAX_VALUE;
      // pick the span count whose column width comes closest to the target width
      while (extraColumns < 9)
      {
        int candidateSpanCount = baseSpanCount + extraColumns;
        int difference = Math.abs(width / candidateSpanCount - targetColumnWidth);
        if (difference < bestDifference)
        {
          bestDifference = difference;
          bestSpanCount = candidateSpanCount;
        }
        else if (difference > previousDifference)
        {
          return bestSpanCount;
        }
        extraColumns++;
        previousDifference = difference;
      }
      return bestSpanCount;
    }
    recyclerView.getWidth();
    return baseSpanCount;
  }
  
  public void onAttachedToWindow(RecyclerView recyclerView)
  {
    super.onAttachedToWindow(recyclerView);
    recyclerRef = new WeakReference(recyclerView);
    super.setSpanCount(computeSpanCount(spanCount));
  }
  
  public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler)
  {
    super.onDetachedFromWindow(recyclerView, recycler);
    recyclerRef = new WeakReference(null);
  }
  
  public void setSpanCount(int spanCount)
  {
    super.setSpanCount(spanCount);
    // Stored after the superclass call; later recomputations start from this value.
    this.spanCount = spanCount;
  }
  
  protected final class SpanCountListener
    implements ViewTreeObserver.OnGlobalLayoutListener
  {
    private RecyclerView recyclerView;
    
    public SpanCountListener(RecyclerView recyclerView)
    {
      this.recyclerView = recyclerView;
    }
    
    public final void onGlobalLayout()
    {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
      {
        // removeGlobalOnLayoutListener is the name used before API 16. Removing the listener first
        // makes it run only once.
        recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        return;
      }
      recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
    }
  }
}
