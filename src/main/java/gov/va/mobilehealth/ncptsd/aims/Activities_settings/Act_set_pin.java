/*
 * Turns the PIN lock on or off through a four-box entry screen, with the mode chosen by the "add"
 * intent extra. In add mode the first full entry is kept in firstPin and the boxes are reset for a
 * confirming entry. submitPin then stores the PIN only if both entries match. In remove mode,
 * submitPin checks the entry against the stored "pin" preference and deletes it. Focus listeners
 * track focusedIndex, onTextChanged advances or steps back as boxes fill or empty, and a filled
 * box 4 makes moveFocus call storeFirstPin or submitPin.
 */
package gov.va.mobilehealth.ncptsd.aims.Activities_settings;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import gov.va.mobilehealth.ncptsd.aims.R;
import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;
import gov.va.mobilehealth.ncptsd.aims.CC.SessionLockActivity;

/**
 * Allows the user to turn off/on the pin.
 */
public class Act_set_pin
    extends SessionLockActivity implements TextWatcher{

    /**
     * Holds the first add-mode entry until the confirming entry is compared with it; it stays null
     * until storeFirstPin runs.
     */
    private String firstPin;
    private Toolbar toolbar;
    private EditText pinEdit1,pinEdit2, pinEdit3, pinEdit4;
    private TextView pinText;
    private int focusedIndex = 1;
    /**
     * True turns the PIN on and false turns it off; it is read once from the intent in onCreate.
     */
    private boolean addMode = false;
    /**
     * Read by moveFocus only in add mode. storeFirstPin clears it and nothing sets it back, so
     * after a mismatch every retry is compared with the same firstPin.
     */
    private boolean enteringFirstPin = true;
    /**
     * While true, a change that leaves a box non-empty moves focus forward; placeholder writes
     * clear it first so they do not advance.
     */
    private boolean ignoreTextChanges = true;

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle bundle) {

        super.onCreate(bundle);

        // finish() does not end this method, so the setup below still runs when the extras are
        // missing.
        if(getIntent().getExtras() == null) {
            this.finish();
        }

        // A missing "add" extra defaults to true, which means turning the PIN on.
        addMode = getIntent().getBooleanExtra("add", true);

        setContentView(R.layout.act_set_pin);

        toolbar = findViewById(R.id.pin_toolbar);
        pinEdit1 = findViewById(R.id.pin_edt_1);
        pinEdit2 = findViewById(R.id.pin_edt_2);
        pinEdit3 = findViewById(R.id.pin_edt_3);
        pinEdit4 = findViewById(R.id.pin_edt_4);
        pinText = findViewById(R.id.pin_txt);

        // The flag b is not checked, so this also runs on focus loss. Selecting all lets the next
        // key replace the placeholder or old digit, keeping one character per box.
        pinEdit1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                pinEdit1.selectAll();
                focusedIndex = 1;
            }
        });

        pinEdit2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                pinEdit2.selectAll();
                focusedIndex = 2;
            }
        });

        pinEdit3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                pinEdit3.selectAll();
                focusedIndex = 3;
            }
        });

        pinEdit4.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                pinEdit4.selectAll();
                focusedIndex = 4;
            }
        });

        // One watcher serves all four boxes, so its callbacks rely on focusedIndex to know which
        // box is current.
        pinEdit1.addTextChangedListener(this);
        pinEdit2.addTextChangedListener(this);
        pinEdit3.addTextChangedListener(this);
        pinEdit4.addTextChangedListener(this);

        setSupportActionBar(toolbar);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        pinEdit1.selectAll();
        if(addMode) {
            pinText.setText(R.string.enter_4_digit_pin);
        } else {
            pinText.setText(R.string.enter_your_pin);
            // In remove mode moveFocus never reads this flag, since it always calls submitPin
            // there.
            enteringFirstPin = false;
        }
    }

    /**
     * Handles the delete key on key-up: the current box gets "_" back and focus steps left,
     * wrapping from box 1 to box 4. Other keys go to the default handling.
     */
    public boolean onKeyUp(int keyCode, KeyEvent msg) {
        if (keyCode == KeyEvent.KEYCODE_DEL)
        {
            switch(focusedIndex) {
                case 1:
                    pinEdit1.setText("_");
                    moveFocus(false);
                    break;

                case 2:
                    pinEdit2.setText("_");
                    moveFocus(false);
                    break;

                case 3:
                    pinEdit3.setText("_");
                    moveFocus(false);
                    break;

                case 4:
                    // Box 4 clears the flag, because a placeholder write with the flag set would
                    // move focus forward from box 4 and submit.
                    ignoreTextChanges = false;
                    pinEdit4.setText("_");
                    moveFocus(false);
                    break;
            }
            return true;
        }
        return super.onKeyUp(keyCode, msg);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem){
        // Leaves without setResult, so the caller gets the default RESULT_CANCELED and the PIN
        // setting is unchanged.
        if(menuItem.getItemId() == android.R.id.home){
            //they hit on the back button
            finish();
            return true;
        }else{
            return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Non-empty text means a digit replaced the selected placeholder; for example, typing "5"
        // in box 3 moves focus to box 4, and in box 4 it submits.
        if (s.length() >= 1) {
            //set focus
            if (ignoreTextChanges) {
                moveFocus(true);
            }
        } else {
            //put the placeholder back into the emptied box at the current focusedIndex
            switch(focusedIndex) {
                // Empty text means the box's character was deleted. The flag is cleared so writing
                // "_" back does not advance, focus steps left, and the flag is set again
                // afterwards.
                case 1:
                    ignoreTextChanges = false;
                    pinEdit1.setText("_");
                    break;

                case 2:
                    ignoreTextChanges = false;
                    pinEdit2.setText("_");
                    break;

                case 3:
                    ignoreTextChanges = false;
                    pinEdit3.setText("_");
                    break;

                case 4:
                    ignoreTextChanges = false;
                    pinEdit4.setText("_");
                    break;
            }
            moveFocus(false);
            ignoreTextChanges = true;
        }
    }

    /**
     * When turning the pin on, this method checks that the confirmation matches the first pin and
     * stores it.  When turning the pin off, it checks the entered pin against the stored one and
     * removes it.  On a mismatch an error message is shown.
     */
    public void submitPin() {
        // One character per box, so boxes "9","0","1","2" give "9012".
        String code = pinEdit1.getText().toString()+pinEdit2.getText().toString()+
                pinEdit3.getText().toString()+pinEdit4.getText().toString();

        if(addMode) {
            // For example, a first entry of "1234" and a confirmation of "1234" turn the PIN on,
            // while "1234" then "1243" shows the mismatch text.
            if(code.equals(firstPin)) { //pin enter by user matches what they first typed, turn on
                Toast.makeText(this, R.string.pin_turned_on, Toast.LENGTH_LONG).show();

                //write the pin to storage
                AppUtils.getPreferencesEditor(getApplicationContext()).
                        putString("pin", firstPin).commit();

                //navigate back after 250 ms
                new Handler().postDelayed(new Runnable() {
                    // The result and finish are deferred 250 ms on a Handler tied to this thread's
                    // Looper, so RESULT_OK is set only when this callback runs.
                    @Override public void run() {
                        setResult(RESULT_OK);
                        finish();
                        AppUtils.hideKeyboardFromEditText(Act_set_pin.this, pinEdit1);
                    }
                }, 250L);
            } else { //pin entered doesn't match the original one
                // The boxes keep their digits; focus is already on box 1 with its text selected,
                // so the retry overwrites them in order.
                pinText.setText(R.string.pins_no_match);
                pinText.announceForAccessibility(getString(R.string.pins_no_match));
            }
        } else {
            //check if the pin entered matches stored value
            String pin = AppUtils.getPreferences(getApplicationContext()).getString("pin", null);
            // With no stored PIN, getString returns null and the comparison fails, so removal
            // needs an exact match of the saved value.
            if(code.equals(pin)) { //pins match
                Toast.makeText(this, R.string.pin_turned_off, Toast.LENGTH_LONG).show();

                //remove the pin from storage
                AppUtils.getPreferencesEditor(getApplicationContext()).
                        remove("pin").commit();

                //navigate back after 250 ms
                new Handler().postDelayed(new Runnable() {
                    @Override public void run() {
                        setResult(RESULT_OK);
                        finish();
                        AppUtils.hideKeyboardFromEditText(Act_set_pin.this, pinEdit1);
                    }
                }, 250L);
            } else { //pins don't match
                // The stored PIN stays in place, and the next full entry is checked against it
                // again.
                pinText.setText(R.string.incorrect_pin);
                pinText.announceForAccessibility(getString(R.string.incorrect_pin));
            }
        }
    }

    /**
     * This method will save the entered pin from the first step and then prompt to enter
     * another pin for validation.
     */
    public void storeFirstPin() {
        //store the first pin
        firstPin = pinEdit1.getText().toString() +
                pinEdit2.getText().toString() +
                pinEdit3.getText().toString() +
                pinEdit4.getText().toString();

        //reset the text fields
        ignoreTextChanges = false;
        // The flag is cleared before each write because afterTextChanged sets it true after every
        // setText; without that, each placeholder write would move focus forward.
        pinEdit1.setText("_");
        ignoreTextChanges = false;
        pinEdit2.setText("_");
        ignoreTextChanges = false;
        pinEdit3.setText("_");
        ignoreTextChanges = false;
        pinEdit4.setText("_");

        // From here on, a filled box 4 in add mode goes to submitPin.
        enteringFirstPin = false;
        pinText.setText(R.string.confirm_pin);
        pinText.announceForAccessibility(getString(R.string.confirm_pin));
        pinEdit1.selectAll();
        ignoreTextChanges = true;
    }

    /**
     * This method will move the focus to the next or previous item.
     * @param next true to move to the next box, false to move to the previous one
     */
    public void moveFocus(boolean next) {
        //shift focus
        switch(focusedIndex) {
            // Backward from box 1 wraps round to box 4; requestFocus fires that box's listener,
            // which updates focusedIndex.
            case 1:
                if(next) {
                    pinEdit2.requestFocus();
                } else {
                    pinEdit4.requestFocus();
                }
                break;

            case 2:
                if(next) {
                    pinEdit3.requestFocus();
                } else {
                    pinEdit1.requestFocus();
                }
                break;

            case 3:
                if(next) {
                    pinEdit4.requestFocus();
                } else {
                    pinEdit2.requestFocus();
                }
                break;

            case 4:
                if(next) {
                    // Focus returns to box 1 before the call, so a reset or retry starts at the
                    // first box with focusedIndex at 1.
                    pinEdit1.requestFocus();
                    if (addMode) {
                        if (enteringFirstPin) {
                            storeFirstPin();
                        } else {
                            submitPin();
                        }
                    } else {
                        // Remove mode has a single step, so every full entry is submitted.
                        submitPin();
                    }
                } else {
                    pinEdit3.requestFocus();
                }
                break;
        }


    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs after every change, including programmatic setText calls, so a cleared flag
        // suppresses only the next change.
        ignoreTextChanges = true;
    }
}
