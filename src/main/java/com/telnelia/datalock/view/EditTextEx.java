package com.telnelia.datalock.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An EditText that tells a listener when its caret or selection moves.
 */
public class EditTextEx extends EditText {

    public interface SelectionListener {
        void onSelectionChanged(int selStart, int selEnd);
    }

    private SelectionListener selectionListener;

    /**
     * The layout inflater calls this two-argument constructor when the view is declared in XML.
     */
    public EditTextEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A single listener: setting a new one replaces the old, and null stops the callbacks.
     */
    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        // The EditText runs its own selection handling before the listener sees the change.
        super.onSelectionChanged(selStart, selEnd);
        // Called from the constructor too, before any listener is set.
        if (selectionListener != null) {
            selectionListener.onSelectionChanged(selStart, selEnd);
        }
    }
}
