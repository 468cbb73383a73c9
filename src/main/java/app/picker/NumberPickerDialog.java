/*
 * Shows a picker dialog whose title, current choice and list of choices come from the caller.
 * `showNumberPicker` builds the dialog and fills a popup menu with one entry per item. Tapping the
 * choice row opens that menu, and picking an entry updates the shared `selected` index and the
 * row's text. Confirm passes `selected` to the listener and closes the dialog, while cancel only
 * closes it.
 */
package app.picker;

import android.app.Dialog;
import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;
import gov.va.mobilehealth.ncptsd.aims.CC.PlanCatalog;
import gov.va.mobilehealth.ncptsd.aims.R;

public class NumberPickerDialog extends Dialog {

    private OnNumberSelectedListener listener;
    /**
     * Index into `items` of the shown choice, written by `showNumberPicker` and by the menu
     * callback, and read when confirming.
     */
    private int selected = 0;

    public interface OnNumberSelectedListener {
        void onNumberSelected(int number);
    }

    public NumberPickerDialog(Context context) {
        super(context);
    }

    public void showNumberPicker(String title, int selectedNum, int numberOfItems, String[] items,
                                 OnNumberSelectedListener listener) {

        this.listener = listener;

        // Android requires `requestWindowFeature` to run before `setContentView`, so these two
        // steps cannot be swapped.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.number_picker_layout_tb);
        Window window = getWindow();
        // The dialog width is the `AppUtils.getDisplayWidth` value divided by 1.1 and truncated,
        // so 1100 px gives 1000 px; the height wraps the content.
        int displayWidth = (int)(AppUtils.getDisplayWidth(getContext()) / 1.1);
        window.setLayout(displayWidth, LinearLayout.LayoutParams.WRAP_CONTENT);

        TextView titleTxt = (TextView)findViewById(R.id.number_picker_title);
        final LinearLayout numberLayout = (LinearLayout)findViewById(R.id.number_picker_layout);
        final TextView numberTxt = (TextView)findViewById(R.id.number_picker_txt);
        titleTxt.setText(title);

        final PopupMenu menu = new PopupMenu(getContext(), numberLayout);
        // Each menu entry's id and order equal its index `i`, which lets the click handler map an
        // entry straight back into `items`. `numberOfItems` must not exceed `items.length`.
        for (int i = 0; i < numberOfItems; i++) {
            menu.getMenu().add(-1, i, i, items[i]);
        }

        // A `selectedNum` of -1 means no earlier choice and falls back to the first item; any
        // other value must be a valid index into `items`.
        if (selectedNum == -1) {
            selected = 0;
        } else {
            selected = selectedNum;
        }
        numberTxt.setText(items[selected]);
        // The row's content description wraps the item text in the selected and button string
        // resources, so screen readers announce the current choice.
        numberLayout.setContentDescription(getContext().getString(R.string.selected) + " " + items[selected] + " " + getContext().getString(R.string.button));

        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // The item id is the index assigned when the menu was filled, so it indexes
                // `items` directly.
                selected = menuItem.getItemId();
                numberTxt.setText(items[selected]);
                numberLayout.setContentDescription(getContext().getString(R.string.selected) + " " + items[selected] + " " + getContext().getString(R.string.button));
                PlanCatalog.focusViewDelayed(numberLayout);
                return true;
            }
        });

        numberLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.show();
            }
        });

        if (selectedNum == -1) {
            selected = 0;
        } else {
            selected = selectedNum;
        }

        final TextView confirmTxt = (TextView)findViewById(R.id.number_picker_txt_confirm);
        TextView cancelTxt = (TextView)findViewById(R.id.number_picker_txt_cancel);

        cancelTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        confirmTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports the zero-based index last chosen, or the initial one if the menu was
                // never used; the listener runs before the dialog is dismissed and must not be
                // null.
                NumberPickerDialog.this.listener.onNumberSelected(selected);
                dismiss();
            }
        });
    }
}
