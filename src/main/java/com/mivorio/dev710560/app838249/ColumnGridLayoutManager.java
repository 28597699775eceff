package com.mivorio.dev710560.app838249;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
  protected WeakReference<RecyclerView> recyclerRef;
  protected int spanCount;
  
  public ColumnGridLayoutManager(Context paramContext, int paramInt)
  {
    super(paramContext, paramInt);
    recyclerRef = new WeakReference(null);
  }
  
  protected final int computeSpanCount(int paramInt)
  {
    RecyclerView localRecyclerView = (RecyclerView)recyclerRef.get();
    if (localRecyclerView == null) {
      return paramInt;
    }
    if (localRecyclerView.getWidth() == 0)
    {
      localRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(localRecyclerView));
      return paramInt;
    }
    Context localContext = localRecyclerView.getContext();
    if (ThemeUtils.useAutoColumns(localContext))
    {
      int i = localRecyclerView.getWidth();
      int j = ThemeUtils.getReferenceWidth(localContext);
      int k = j / paramInt;
      int m = 0;
      int n = Integer.MAX_VALUE;
      int i1 = paramInt;
      int i2 = Integer.MAX_VALUE;
      // pick the span count whose column width comes closest to the target width
      while (m < 9)
      {
        int i3 = paramInt + m;
        int i4 = Math.abs(i / i3 - k);
        if (i4 < n)
        {
          n = i4;
          i1 = i3;
        }
        else if (i4 > i2)
        {
          return i1;
        }
        m++;
        i2 = i4;
      }
      return i1;
    }
    localRecyclerView.getWidth();
    return paramInt;
  }
  
  public void onAttachedToWindow(RecyclerView paramRecyclerView)
  {
    super.onAttachedToWindow(paramRecyclerView);
    recyclerRef = new WeakReference(paramRecyclerView);
    super.setSpanCount(computeSpanCount(spanCount));
  }
  
  public void onDetachedFromWindow(RecyclerView paramRecyclerView, RecyclerView.Recycler paramRecycler)
  {
    super.onDetachedFromWindow(paramRecyclerView, paramRecycler);
    recyclerRef = new WeakReference(null);
  }
  
  public void setSpanCount(int paramInt)
  {
    super.setSpanCount(paramInt);
    spanCount = paramInt;
  }
  
  protected final class SpanCountListener
    implements ViewTreeObserver.OnGlobalLayoutListener
  {
    private RecyclerView recyclerView;
    
    public SpanCountListener(RecyclerView paramRecyclerView)
    {
      recyclerView = paramRecyclerView;
    }
    
    public final void onGlobalLayout()
    {
      if (Build.VERSION.SDK_INT < 16)
      {
        recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        return;
      }
      recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
    }
  }
}
