/*
 * ViewPager whose swiping can be switched off at run time. While paging is disabled it neither
 * intercepts nor handles touch events, so touches pass on to the pages' own views or go back up to
 * the parent.
 */
package gov.va.mobilehealth.ncptsd.aims.CC;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class ActivableViewPager extends ViewPager {

    /**
     * Starts true, so swiping works until setPagingEnabled(false) is called.
     */
    private boolean pagingEnabled = true;

    public ActivableViewPager(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if(this.pagingEnabled)
            return super.onInterceptTouchEvent(ev);
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(this.pagingEnabled )
            return super.onTouchEvent(ev);
        return false;
    }

    public void setPagingEnabled(boolean enable){
        pagingEnabled = enable;
    }

}
