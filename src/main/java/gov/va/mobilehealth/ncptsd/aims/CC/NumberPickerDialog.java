/*
 * Dialog that lets the user pick either an integer in a range or one entry of a string list, then
 * reports the chosen int through OnValueSelectedListener. Each show method builds the content and
 * wires the buttons but does not display the dialog, so the caller calls show() afterwards. Call
 * one show method once per instance, because the window feature must be requested before any
 * content is set.
 */
package gov.va.mobilehealth.ncptsd.aims.CC;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.NumberPicker;
import android.widget.TextView;

import gov.va.mobilehealth.ncptsd.aims.R;

/**
 * Custom NumberPicker Dialog
 */

public class NumberPickerDialog extends Dialog {

    /**
     * Replaced by each show call and read when confirm is clicked.
     */
    private OnValueSelectedListener listener;
    public NumberPickerDialog(Context context) {
        super(context);
    }

    public void showRangePicker(int currentValue, int minValue, int maxValue, OnValueSelectedListener listener){
        this.listener = listener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.number_picker_layout);
        // Width is the display width divided by 1.2, so 1080 px gives 900 px. Height wraps the
        // content.
        getWindow().setLayout((int)(AppUtils.getDisplayWidth(getContext()) / 1.2), ViewGroup.LayoutParams.WRAP_CONTENT);
        final NumberPicker picker = (NumberPicker) findViewById(R.id.number_picker_picker);
        picker.setMinValue(minValue);
        picker.setMaxValue(maxValue);
        // -1 stands for no prior choice, and the picker then starts at 0.
        if(currentValue==-1)
            picker.setValue(0);
        else
            picker.setValue(currentValue);

        TextView confirm = (TextView) findViewById(R.id.number_picker_txt_confirm);
        TextView cancel = (TextView) findViewById(R.id.number_picker_txt_cancel);

        // With wrapping off, scrolling stops at the minimum and maximum instead of cycling.
        picker.setWrapSelectorWheel(false);
        // Each change updates the content description and announces "selected number" plus the
        // value, so screen reader users hear the new pick.
        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int newValue) {
                numberPicker.setContentDescription(getContext().getString(R.string.selected_number)+" " + Integer.toString(newValue));
                numberPicker.announceForAccessibility(getContext().getString(R.string.selected_number)+" "+ Integer.toString(newValue));
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the dialog without calling the listener.
                dismiss();
            }
        });

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the value shown when confirm is clicked, then closes.
                NumberPickerDialog.this.listener.onValueSelected(picker.getValue());
                dismiss();
            }
        });

    }

    /**
     * The picked value is an index from 0 to maxValue into values. setDisplayedValues needs at
     * least maxValue + 1 strings, so maxValue 4 needs 5 entries.
     */
    public void showListPicker(int currentValue, int maxValue, final String[] values, OnValueSelectedListener listener){

        this.listener = listener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.number_picker_layout);
        getWindow().setLayout((int)(AppUtils.getDisplayWidth(getContext()) / 1.2), ViewGroup.LayoutParams.WRAP_CONTENT);
        final NumberPicker picker = (NumberPicker) findViewById(R.id.number_picker_picker);
        picker.setMinValue(0);
        picker.setMaxValue(maxValue);
        // Blocks focus on the picker's inner text field so the user cannot type over the displayed
        // strings.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        if(currentValue==-1)
            picker.setValue(0);
        else
            picker.setValue(currentValue);

        picker.setWrapSelectorWheel(false);

        // Called after min and max are set, since NumberPicker checks the array length against
        // that range.
        picker.setDisplayedValues(values);

        TextView confirm = (TextView) findViewById(R.id.number_picker_txt_confirm);
        TextView cancel = (TextView) findViewById(R.id.number_picker_txt_cancel);

        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int newValue) {
                // newValue indexes values directly because the minimum is 0.
                numberPicker.setContentDescription(getContext().getString(R.string.selected)+" "+values[newValue]);
                numberPicker.announceForAccessibility(getContext().getString(R.string.selected)+" "+values[newValue]);
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the index, not the string; the caller maps it back to an entry in
                // values.
                NumberPickerDialog.this.listener.onValueSelected(picker.getValue());
                dismiss();
            }
        });

    }

    /**
     * Receives the confirmed value: a number for the range picker, an index for the list picker.
     */
    public interface OnValueSelectedListener{
       public void onValueSelected(int val);
    }
}
