package com.jallato.iemaker2.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

/**
 * Pages through the views built by a BaseAssistant. It owns two RelativeLayout containers, the
 * current one and the next one, created here (none come from XML). Child 0 of each container is
 * the view returned by getView, and that child is passed back as convertView when the container
 * is built again. Views are built only when a page is shown, never ahead of time.
 */
public class SlideSwitcher extends ViewSwitcher {

    /**
     * Supplies the pages. A negative count means the pages are unbounded (in both directions).
     */
    public static abstract class BaseAssistant {
        public abstract int getCount();

        public abstract Object getItem(int position);

        public abstract View getView(int position, View convertView);
    }

    private BaseAssistant mAssistant = null;
    private int mCurrentIndex = 0;

    public SlideSwitcher(Context context) {
        super(context);
        addContainers(context);
    }

    public SlideSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        addContainers(context);
    }

    private void addContainers(Context context) {
        addView(new RelativeLayout(context), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(new RelativeLayout(context), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * The container that is not shown. Derived from the displayed child index, so it is always
     * the other one of the two containers.
     */
    @Override
    public View getNextView() {
        return getChildAt(getDisplayedChild() == 0 ? 1 : 0);
    }

    public int getCurrentIndex() {
        return mCurrentIndex;
    }

    /**
     * Rebuilds the page at the current index in the current container.
     */
    public void setAssistant(BaseAssistant assistant) {
        setAssistant(assistant, mCurrentIndex);
    }

    /**
     * Shows page index (clamped to the count when it is bounded), built in the current container.
     * The index changes after getView, so getView still sees the old current page.
     */
    public void setAssistant(BaseAssistant assistant, int index) {
        mAssistant = assistant;
        if (assistant == null) {
            return;
        }
        int count = assistant.getCount();
        if (count == 0) {
            mCurrentIndex = 0;
            return;
        }
        if (count > 0) {
            index = Math.max(0, Math.min(index, count - 1));
        }
        buildPage((RelativeLayout) getCurrentView(), index);
        mCurrentIndex = index;
    }

    /**
     * Builds the next page in the other container and shows it. False at the last page. The
     * argument is not used (every caller passes null).
     */
    public boolean switchToNext(Object param) {
        return switchTo(mCurrentIndex + 1);
    }

    /**
     * Builds the previous page in the other container and shows it. False at the first page. The
     * argument is not used (every caller passes null).
     */
    public boolean switchToPrevious(Object param) {
        return switchTo(mCurrentIndex - 1);
    }

    private boolean switchTo(int index) {
        if (mAssistant == null) {
            return false;
        }
        int count = mAssistant.getCount();
        if (count >= 0 && (index < 0 || index >= count)) {
            return false;
        }
        View next = getNextView();
        buildPage((RelativeLayout) next, index);
        mCurrentIndex = index;
        setDisplayedChild(indexOfChild(next));
        return true;
    }

    /**
     * Gets the page view from the assistant, passing the container's child 0 as convertView, and
     * puts the result at child 0 when it is a different view.
     */
    private void buildPage(RelativeLayout container, int position) {
        View convertView = container.getChildCount() > 0 ? container.getChildAt(0) : null;
        View view = mAssistant.getView(position, convertView);
        if (view == convertView) {
            return;
        }
        if (convertView != null) {
            container.removeView(convertView);
        }
        if (view != null) {
            ViewParent parent = view.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(view);
            }
            container.addView(view, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));
        }
    }
}
