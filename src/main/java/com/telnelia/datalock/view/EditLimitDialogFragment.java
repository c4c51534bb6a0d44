/*
 * Dialog for editing a byte limit as a number plus a unit chosen from a spinner. The caller
 * supplies the starting value with setLimit and a Listener; onCreateDialog builds the views,
 * onStart fills them from the BytesValue, and the text and spinner listeners write every edit back
 * into that same object. OK hands the resulting byte count to the Listener, while Cancel only
 * hides the keyboard.
 */
package com.telnelia.datalock.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.telnelia.datalock.R;
import com.telnelia.datalock.inventory.BytesUnit;
import com.telnelia.datalock.inventory.BytesValue;
import com.telnelia.datalock.inventory.L;
import com.telnelia.datalock.inventory.Util;

public class EditLimitDialogFragment extends DialogFragment {
    private UnitMapping unitMapping;

    private EditText limitValue;
    private Spinner limitUnit;

    /**
     * Single working value shared by the listeners, the OK button and the saved state; setLimit or
     * restored state must set it before onStart reads it.
     */
    private BytesValue limit;

    private Listener callback;

    public EditLimitDialogFragment() {
    }

    /**
     * The framework recreates fragments through the empty constructor, so after recreation the
     * callback must be supplied again with setCallback before OK is pressed.
     */
    public EditLimitDialogFragment(Listener callback) {
        this.callback = callback;
    }

    public void setCallback(Listener callback) {
        this.callback = callback;
    }

    public void setLimit(long bytes) {
        limit = BytesValue.createIntegralValue(bytes);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        if (savedInstanceState != null) {
            // Restored value replaces any set earlier through setLimit.
            limit = (BytesValue) savedInstanceState.getSerializable(getTag() + ".limit");
        }

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.ly_dialog_limit, null);

        unitMapping = new UnitMapping(getActivity());
        limitUnit = (Spinner) view.findViewById(R.id.limit_unit);
        limitValue = (EditText) view.findViewById(R.id.limit_value);

        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.limit_unit_values, android.R.layout.simple_spinner_item);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        limitUnit.setAdapter(spinnerAdapter);
        // Spinner position i maps to entry i of limit_unit_mappings, so that array must list
        // BytesUnit names in the same order as limit_unit_values displays them.
        limitUnit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                limit.setUnit(unitMapping.toUnit(limitUnit.getSelectedItemPosition()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        limitValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String newVal = s.toString();
                // Empty text counts as zero rather than being parsed.
                if (Util.isEmpty(newVal)) {
                    limit.setValue(0.0F);
                } else {
                    limit.setValue(Float.parseFloat(newVal));
                }
            }
        });

        builder.setView(view);

        builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                hideSoftKeyboard();
                // Passes the bytes computed from the value and unit held at the moment of the
                // click.
                callback.onSuccess(limit.getBytes());
            }
        });

        builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                hideSoftKeyboard();
            }
        });

        return builder.create();
    }

    private void hideSoftKeyboard() {
        // A failure while hiding the keyboard is logged and swallowed, so the button handlers
        // still finish, including the callback after OK.
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(limitValue.getWindowToken(), 0);
        } catch (Exception e) {
            L.e("EditLimitDialogFragment", "Unexpected exception when hiding soft keyboard", e);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keyed by the fragment's tag, so fragments with different tags in one state bundle keep
        // separate values.
        outState.putSerializable(getTag() + ".limit", limit);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Setting the text fires afterTextChanged, which stores the displayed whole number, as
        // returned by getValueAsLong, back into limit.
        limitValue.setText(Long.toString(limit.getValueAsLong()));
        limitUnit.setSelection(unitMapping.toSpinnerPosition(limit.getUnit()));
        // Width comes from a dimension resource and height wraps the content; this is done in
        // onStart because the dialog window exists by then.
        getDialog().getWindow().setLayout(getResources().getDimensionPixelSize(R.dimen.dialog_width), WindowManager.LayoutParams.WRAP_CONTENT);
    }

    public interface Listener {
        void onSuccess(long limit);
    }

    private static class UnitMapping {
        private final String[] mappings;

        public UnitMapping(Context ctx) {
            mappings = ctx.getResources().getStringArray(R.array.limit_unit_mappings);
        }

        public BytesUnit toUnit(int spinnerPos) {
            // BytesUnit.valueOf throws IllegalArgumentException if the mapping entry is not an
            // enum constant name.
            return BytesUnit.valueOf(mappings[spinnerPos]);
        }

        /**
         * Linear search for the entry equal to the unit's name; e.g. a unit named by the third
         * entry yields 2, and a unit absent from the array throws.
         */
        public int toSpinnerPosition(BytesUnit bytesUnit) {
            for (int i = 0; i < mappings.length; i++) {
                if (mappings[i].equals(bytesUnit.name())) {
                    return i;
                }
            }

            throw new IllegalArgumentException("Unknown unit: " + bytesUnit);
        }
    }
}
