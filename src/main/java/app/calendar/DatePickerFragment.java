/*
 * Shows a date picker for an anger log entry and writes the chosen date back to the host activity
 * when an ACTION_NEXT broadcast arrives. onCreate binds the host, onCreateView builds the picker,
 * onResume registers a fresh receiver and seeds the picker from the host's stored millis, and
 * onPause unregisters it. The receiver therefore only calls saveDate while the fragment is
 * resumed.
 */
package app.calendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import java.util.Calendar;

import base.BaseFragment;
import controller.AngerLogController;
import gov.va.mobilehealth.ncptsd.aims.CC.Constants;
import gov.va.mobilehealth.ncptsd.aims.R;

/**
 * Displays a datepicker to select a date for anger log event.
 */
public class DatePickerFragment extends BaseFragment {
    private DatePicker datePicker;
    private AngerLogController host;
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
        View view = inflater.inflate(R.layout.frag_cal_date, container, false);
        datePicker = view.findViewById(R.id.cal_datepicker);
        // A date picker always holds some date, so the host is told a selection exists as soon as
        // the view is built.
        host.setHasSelection(true);
        return view;
    }

    @Override
    public void onPause() {
        // Removes the receiver made in the matching onResume; each resume creates a new one, so
        // skipping this would leave several receivers each calling saveDate.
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
        try {
            // From API 33 a context-registered receiver needs an export flag;
            // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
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
        // A value of -1 means the host has no date yet, so the picker keeps its default;
        // Calendar.MONTH is zero-based, which is what DatePicker.init expects.
        if (host.getDateMillis() != -1) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(host.getDateMillis());
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
            datePicker.init(year, month, dayOfMonth, null);
        }
    }

    public void saveDate() {
        int year = datePicker.getYear();
        int month = datePicker.getMonth();
        int day = datePicker.getDayOfMonth();
        // The calendar starts at the current moment and only year, month and day are replaced, so
        // the saved millis keep the current time of day.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        // The millis are stored before onDateSaved, so the host can read the new date when it is
        // notified.
        host.setDateMillis(calendar.getTimeInMillis());
        host.onDateSaved();
    }

}
