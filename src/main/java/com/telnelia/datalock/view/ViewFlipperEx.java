/*
 * ViewFlipper that tolerates one IllegalArgumentException when it is detached from its window. A
 * "Receiver not registered" failure is logged as info and flipping is stopped; any other
 * IllegalArgumentException is logged, reported through AppAssert and rethrown. The two
 * constructors let the view be created in code or inflated from XML.
 */
package com.telnelia.datalock.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

import com.telnelia.datalock.inventory.L;
import com.telnelia.datalock.inventory.errorreport.AppAssert;

public class ViewFlipperEx extends ViewFlipper {

    private static final String TAG = ViewFlipperEx.class.getSimpleName();

    public ViewFlipperEx(Context context) {
        super(context);
    }

    public ViewFlipperEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDetachedFromWindow() {
        try {
            super.onDetachedFromWindow();
        }
        catch (IllegalArgumentException ex) {
            // Only the message text tells this case apart from other IllegalArgumentExceptions.
            if (ex.getMessage().contains("Receiver not registered")) {
                L.i(TAG, "'Receiver not registered' exception in ViewFlipperEx");
                stopFlipping();
            }
            else {
                L.e(TAG, "Unknown exception in ViewFlipperEx: " + ex.getMessage(), ex);
                AppAssert.fail(ex);
                throw ex;
            }

        }
    }
}
