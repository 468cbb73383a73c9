/*
 * Shows a dialog with three tappable controls for hour, minute and AM/PM, each opening a popup
 * menu, and reports the chosen time to a listener. showTimePicker inflates the layout, seeds the
 * shared fields hour, minute and am from a preset time if one is given, and wires the click
 * listeners. Those listeners update the same three fields, and the confirm button converts them
 * back to a 24-hour hour before calling the listener, while cancel only dismisses. Every change
 * also updates the control's spoken description, so a screen reader announces the current value.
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

/**
 * Picker for hour, minute and AM/PM in 12-hour form that reports a 24-hour hour to the listener.
 * It starts at 12:00 AM.
 */
public class AccessibleTimePickerDialog extends Dialog {

    /**
     * Set by showTimePicker and called only from the confirm button.
     */
    private OnTimeSelectedListener listener;
    /**
     * The 12-hour state: hour 1 to 12, minute as the minutes menu offers it, and am true for AM.
     * Together the defaults mean 12:00 AM, which confirm reports as hour 0, minute 0.
     */
    private int hour = 12;
    private int minute = 0;
    private boolean am = true;

    /**
     * Receives the hour in 24-hour form, 0 to 23, and the minute unchanged.
     */
    public interface OnTimeSelectedListener {
        void onTimeSelected(int hour, int minutes);
    }

    /**
     * Only stores the context; nothing is built until showTimePicker is called.
     */
    public AccessibleTimePickerDialog(Context context) {
        super(context);
    }

    /**
     * time is in milliseconds, and -1 means no preset. Call once, before show(), because
     * requestWindowFeature must precede setContentView. listener must not be null.
     */
    public void showTimePicker(String title, long time, OnTimeSelectedListener listener) {

        this.listener = listener;

        // Removes the title bar, so the layout's own title text is the only heading.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.time_picker_layout);
        Window window = getWindow();
        // Sets the window width to the value from AppUtils.getDisplayWidth and lets the height
        // follow the content.
        window.setLayout(AppUtils.getDisplayWidth(getContext()), LinearLayout.LayoutParams.WRAP_CONTENT);

        TextView titleTxt = (TextView)findViewById(R.id.time_picker_title);
        final LinearLayout hourLayout = (LinearLayout)findViewById(R.id.time_picker_hour_layout);
        final LinearLayout minutesLayout = (LinearLayout)findViewById(R.id.time_picker_minutes_layout);
        final LinearLayout amPmLayout = (LinearLayout)findViewById(R.id.time_picker_ampm_layout);
        final TextView hourTxt = (TextView)findViewById(R.id.time_picker_hour_txt);
        final TextView minutesTxt = (TextView)findViewById(R.id.time_picker_minutes_txt);
        final TextView amPmTxt = (TextView)findViewById(R.id.time_picker_amppm_txt);

        titleTxt.setText(title);
        // Only the spoken descriptions are set for the 12:00 AM default. The text views keep
        // whatever the layout shows.
        if (time == -1) {
            AppUtils.setButtonDescription(getContext(), hourLayout, getContext().getString(R.string.hour) + " " + Integer.toString(12));
            AppUtils.setButtonDescription(getContext(), minutesLayout, getContext().getString(R.string.minutes) + " " + Integer.toString(0));
            AppUtils.setButtonDescription(getContext(), amPmLayout, "AM");
        } else {
            // Only the hour of day and the minute of the preset are read; its date plays no part.
            java.util.Calendar calendar = PlanCatalog.getBaseCalendar();
            calendar.setTimeInMillis(time);

            int hours = calendar.get(java.util.Calendar.HOUR_OF_DAY);
            // minute needs no conversion, so it goes straight into the field.
            minute = calendar.get(java.util.Calendar.MINUTE);
            // Converts from 24-hour form: 0 gives 12 AM, 9 gives 9 AM and 15 gives 3 PM. The 12
            // branch sets only PM and relies on hour still holding its initial 12.
            if (hours == 0) {
                hour = 12;
                am = true;
            } else if (hours == 12) {
                am = false;
            } else if (hours > 12) {
                hour = hours - 12;
                am = false;
            } else {
                hour = hours;
                am = true;
            }

            // Pads to two digits, so 3 shows as "03".
            hourTxt.setText(String.format("%02d", hour));
            minutesTxt.setText(String.format("%02d", minute));

            // The spoken descriptions use the unpadded number, so hour 3 is announced with "3"
            // while the text shows "03".
            AppUtils.setButtonDescription(getContext(), hourLayout, getContext().getString(R.string.hour) + " " + Integer.toString(hour));
            AppUtils.setButtonDescription(getContext(), minutesLayout, getContext().getString(R.string.minutes) + " " + Integer.toString(minute));
            // The AM/PM text and its description are set together, so they always match.
            if (am) {
                amPmTxt.setText("AM");
                AppUtils.setButtonDescription(getContext(), amPmLayout, "AM");
            } else {
                amPmTxt.setText("PM");
                AppUtils.setButtonDescription(getContext(), amPmLayout, "PM");
            }
        }

        // Changing the hour leaves am untouched, so picking 12 gives noon while PM is set and
        // midnight while AM is set.
        hourLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new popup is built on every tap, so no menu state carries over between taps.
                final PopupMenu menu = new PopupMenu(getContext(), hourLayout);
                menu.getMenuInflater().inflate(R.menu.menu_hours, menu.getMenu());
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        // The hour comes from the menu title itself. Titles in menu_hours must be
                        // plain integers, or parseInt throws NumberFormatException.
                        hour = Integer.parseInt(item.getTitle().toString());
                        // Shows the title exactly as the menu has it, while the description uses
                        // the parsed number.
                        hourTxt.setText(item.getTitle());
                        AppUtils.setButtonDescription(getContext(), hourLayout, getContext().getString(R.string.hour) + " " + Integer.toString(hour));
                        // Passes the hour control to PlanCatalog.focusViewDelayed so focus goes
                        // back to it after the popup.
                        PlanCatalog.focusViewDelayed(hourLayout);
                        return true;
                    }
                });
                menu.show();
            }
        });

        // Works like the hour control but sets only minute; hour and am are untouched.
        minutesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final PopupMenu menu = new PopupMenu(getContext(), minutesLayout);
                menu.getMenuInflater().inflate(R.menu.menu_minutes, menu.getMenu());
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Titles in menu_minutes must likewise be plain integers.
                        minute = Integer.parseInt(item.getTitle().toString());
                        minutesTxt.setText(item.getTitle());
                        AppUtils.setButtonDescription(getContext(), minutesLayout, getContext().getString(R.string.minutes) + " " + Integer.toString(minute));
                        PlanCatalog.focusViewDelayed(minutesLayout);
                        return true;
                    }
                });
                menu.show();
            }
        });

        // Unlike the number menus, this menu is matched by item id rather than by title.
        amPmLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final PopupMenu menu = new PopupMenu(getContext(), amPmLayout);
                menu.getMenuInflater().inflate(R.menu.menu_ampm, menu.getMenu());
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Any other item id leaves am unchanged, but focus still moves back.
                        switch (item.getItemId()) {
                            case R.id.am:
                                am = true;
                                amPmTxt.setText("AM");
                                AppUtils.setButtonDescription(getContext(), amPmLayout, "AM");
                                break;
                            case R.id.pm:
                                am = false;
                                amPmTxt.setText("PM");
                                AppUtils.setButtonDescription(getContext(), amPmLayout, "PM");
                                break;
                        }

                        PlanCatalog.focusViewDelayed(amPmLayout);
                        return true;
                    }
                });
                menu.show();
            }
        });

        // The confirm and cancel ids carry a duration_picker prefix. They must exist in
        // time_picker_layout, or findViewById returns null and setting the click listener throws.
        final TextView confirmTxt = (TextView)findViewById(R.id.duration_picker_txt_confirm);
        TextView cancelTxt = (TextView)findViewById(R.id.duration_picker_txt_cancel);

        cancelTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes without calling the listener, so any changes to the fields are dropped.
                dismiss();
            }
        });

        confirmTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Converts back to 0–23. For example, 5 AM gives 5 and 5 PM gives 17.
                int hourOfDay = 0;
                // More cases: 12 AM gives 0, 11 AM gives 11, 12 PM gives 12 and 11 PM gives 23.
                if (am) {
                    // 12AM == 0
                    hourOfDay = hour == 12 ? 0 : hour;
                } else {
                    // 12PM == 12
                    hourOfDay = hour == 12 ? hour : (hour + 12);
                }

                // minute is passed through unchanged, in the range the minutes menu offers.
                listener.onTimeSelected(hourOfDay,minute);
                // Dismisses only after the listener returns, so the listener runs while the dialog
                // is still showing.
                dismiss();
            }
        });
    }
}
