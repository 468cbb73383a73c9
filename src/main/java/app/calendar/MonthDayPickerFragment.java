/*
 * Lets the user choose a month and a day for an anger log entry from two popup menus, and hands
 * the result to the host activity on an ACTION_NEXT broadcast. The fields month, day and maxDay
 * hold the pending choice: onResume seeds them from the host's stored millis or from today, the
 * month popup changes month and clamps day to that month's length, and the day popup offers only 1
 * to maxDay. saveDate takes the year and time of day from the current moment. The receiver is
 * registered in onResume and removed in onPause.
 */
package app.calendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import java.util.Calendar;
import java.util.Locale;

import base.BaseFragment;
import controller.AngerLogController;
import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;
import gov.va.mobilehealth.ncptsd.aims.CC.Constants;
import gov.va.mobilehealth.ncptsd.aims.CC.PlanCatalog;
import gov.va.mobilehealth.ncptsd.aims.R;

/**
 * Displays dropdowns to select a month and day for anger log event.
 */
public class MonthDayPickerFragment extends BaseFragment implements View.OnClickListener {
    private AngerLogController host;
    /**
     * month is a zero-based Calendar month that also indexes MONTH_NAMES; day is 1-based; maxDay
     * is the length of the chosen month and sizes the day popup.
     */
    private int month, maxDay, day;
    private LinearLayout monthLayout, dayLayout;
    private TextView monthText, dayText;
    private BroadcastReceiver receiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hosting activity must implement AngerLogController, or this cast throws
        // ClassCastException.
        host = (AngerLogController) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                   ViewGroup container,
                   Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_cal_date_tb, container, false);
        monthLayout = view.findViewById(R.id.cal_picker_month_layout);
        dayLayout = view.findViewById(R.id.cal_picker_day_layout);
        monthText = view.findViewById(R.id.cal_picker_month_txt);
        dayText = view.findViewById(R.id.cal_picker_day_txt);
        // Both layouts share one listener; onClick tells them apart by view id.
        monthLayout.setOnClickListener(this);
        dayLayout.setOnClickListener(this);
        // month and day always hold a value, so the host is told a selection exists straight away.
        host.setHasSelection(true);
        return view;
    }

    @Override
    public void onPause() {
        // Removes the receiver made in onResume; a new one is created on each resume, so a missing
        // unregister would stack receivers and save more than once.
        getActivity().unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(Constants.ACTION_NEXT);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(Constants.ACTION_NEXT)) {
                    saveDate();
                }
            }
        };
        // An IllegalArgumentException from registering is ignored so the fields and labels below
        // are still set.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requireActivity().registerReceiver(
                        receiver,
                        filter,
                        Context.RECEIVER_NOT_EXPORTED
                );
            } else {
                requireActivity().registerReceiver(receiver, filter);
            }
        } catch (IllegalArgumentException e) {
        }
        // With no stored date (-1) the calendar stays at the current moment, so the fields start
        // at today.
        Calendar calendar = Calendar.getInstance();
        if (host.getDateMillis() != -1) {
            calendar.setTimeInMillis(host.getDateMillis());
        }
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        monthText.setText(Constants.MONTH_NAMES[month]);
        // The label is zero-padded, e.g. day 7 shows "07", while the spoken description below uses
        // the plain number.
        dayText.setText(String.format(Locale.getDefault(), "%02d", day));
        Calendar.getInstance().set(Calendar.MONTH, month);
        // maxDay comes from the calendar holding the stored or current date, so a 30-day month
        // gives 30 and the day popup lists 1 to 30.
        maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Spoken descriptions pair a label string with the value, e.g. the month word followed by
        // the month name.
        AppUtils.setButtonDescription(
                getContext(),
                monthLayout,
                getContext().getString(R.string.month) + " " + Constants.MONTH_NAMES[month]
        );
        AppUtils.setButtonDescription(
                getContext(),
                dayLayout,
                getContext().getString(R.string.day) + " " + Integer.toString(day)
        );
    }

    public void saveDate() {
        // Only month and day are replaced on a calendar at the current moment, so the year and
        // time of day are taken from now.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        host.setDateMillis(calendar.getTimeInMillis());
        // The millis are stored before onDateSaved, so the host can read them when notified.
        host.onDateSaved();

    }

    @Override
    public void onClick(View view) {
        // The two checks are independent ifs; only one id can match a given view.
        if (view.getId() == monthLayout.getId()) {
            PopupMenu popup = new PopupMenu(getContext(), monthLayout);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.menu_months, popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // Each menu item id maps to a zero-based month; an id not listed leaves month
                    // unchanged.
                    switch (menuItem.getItemId()) {
                        case R.id.mnt0:
                            month = 0;
                            break;
                        case R.id.mnt1:
                            month = 1;
                            break;
                        case R.id.mnt2:
                            month = 2;
                            break;
                        case R.id.mnt3:
                            month = 3;
                            break;
                        case R.id.mnt4:
                            month = 4;
                            break;
                        case R.id.mnt5:
                            month = 5;
                            break;
                        case R.id.mnt6:
                            month = 6;
                            break;
                        case R.id.mnt7:
                            month = 7;
                            break;
                        case R.id.mnt8:
                            month = 8;
                            break;
                        case R.id.mnt9:
                            month = 9;
                            break;
                        case R.id.mnt10:
                            month = 10;
                            break;
                        case R.id.mnt11:
                            month = 11;
                            break;
                    }
                    // The label, the spoken announcement and the button description are all
                    // refreshed so sighted and screen reader users see the same month.
                    monthText.setText(Constants.MONTH_NAMES[month]);
                    monthLayout.announceForAccessibility(
                            getString(R.string.selected) + " " + Constants.MONTH_NAMES[month]
                    );
                    AppUtils.setButtonDescription(
                            getContext(),
                            monthLayout,
                            getContext().getString(R.string.month) + " " + Constants.MONTH_NAMES[month]
                    );
                    // Focus is moved back to the month control after the popup closes.
                    PlanCatalog.focusViewDelayed(monthLayout);
                    Calendar calendar = Calendar.getInstance();
                    // start from the 1st so a late current day does not roll into the next month
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    calendar.set(Calendar.MONTH, month);
                    // The new month's length decides whether the day must be clamped: day 31
                    // followed by a 30-day month gives maxDay 30, so day becomes 30 and its label
                    // and description are updated.
                    maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                    if (day > maxDay) {
                        day = maxDay;
                        dayText.setText(Integer.toString(day));
                        AppUtils.setButtonDescription(
                                getContext(),
                                dayLayout,
                                getContext().getString(R.string.day) + " " + Integer.toString(day)
                        );
                    }
                    return true;
                }
            });
            popup.show();
        }
        if (view.getId() == dayLayout.getId()) {
            // Titles run from "1" to maxDay, so after a clamp the popup never offers a day past
            // the month's end.
            String days[] = new String[maxDay];
            for (int i = 0; i < maxDay; i++) {
                days[i] = Integer.toString((i + 1));
            }
            PopupMenu popup = new PopupMenu(getContext(), dayLayout);
            for (int i = 0; i < maxDay; i++) {
                // Item id and order both equal the index, so days appear in ascending order.
                popup.getMenu().add(-1, i, i, days[i]);
            }
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // The day is read back by parsing the item title, so titles must stay plain
                    // integers.
                    day = Integer.parseInt(menuItem.getTitle().toString());
                    dayText.setText(menuItem.getTitle());
                    dayLayout.announceForAccessibility(
                            getContext().getString(R.string.selected) + " " + menuItem.getTitle()
                    );
                    AppUtils.setButtonDescription(
                            getContext(),
                            dayLayout,
                            getContext().getString(R.string.day) + " " + menuItem.getTitle()
                    );
                    // Focus returns to the day control after selection, as with the month popup.
                    PlanCatalog.focusViewDelayed(dayLayout);
                    return true;
                }
            });
            popup.show();
        }
    }

}
