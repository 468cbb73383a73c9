/*
 * Runs a two-step PIN change on four one-character boxes. The entry must first equal the stored
 * "pin" preference, and then a new four-character entry is written over it. Each box shows a "_"
 * placeholder, and focus listeners record the current box in focusedIndex. onTextChanged moves
 * focus forward when a character lands and back when a box is emptied, and a filled box 4 makes
 * moveFocus call verifyPin or savePin, depending on confirmingNewPin. ignoreTextChanges is cleared
 * just before a placeholder is written so that write does not advance focus, and afterTextChanged
 * sets it again.
 */
package gov.va.mobilehealth.ncptsd.aims.Activities_settings;

import android.os.Bundle;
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
 * Allows the user to change the pin.
 */
public class Act_change_pin extends SessionLockActivity implements TextWatcher{

    private Toolbar toolbar;
    private EditText pinEdit1,pinEdit2, pinEdit3, pinEdit4;
    private TextView pinText;
    /**
     * Number, 1 to 4, of the box that last had a focus event; moveFocus, onKeyUp and the empty-box
     * branch of onTextChanged use it to find the neighbouring box.
     */
    private int focusedIndex = 1;
    /**
     * False while the old PIN is checked; beginNewPin sets it and nothing clears it, so every
     * later full entry goes to savePin.
     */
    private boolean confirmingNewPin = false;
    /**
     * While true, a change that leaves a box non-empty moves focus forward; code that writes a
     * placeholder clears it first so that write does not move focus.
     */
    private boolean ignoreTextChanges = true;

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle bundle) {

        super.onCreate(bundle);
        setContentView(R.layout.act_set_pin);

        toolbar = findViewById(R.id.pin_toolbar);
        pinEdit1 = findViewById(R.id.pin_edt_1);
        pinEdit2 = findViewById(R.id.pin_edt_2);
        pinEdit3 = findViewById(R.id.pin_edt_3);
        pinEdit4 = findViewById(R.id.pin_edt_4);
        pinText = findViewById(R.id.pin_txt);

        // The flag b is not checked, so this also runs when the box loses focus. Selecting all
        // lets the next key replace the placeholder or old digit, so each box keeps one character.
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

        // One watcher serves all four boxes; its callbacks can't tell which box changed and use
        // focusedIndex instead.
        pinEdit1.addTextChangedListener(this);
        pinEdit2.addTextChangedListener(this);
        pinEdit3.addTextChangedListener(this);
        pinEdit4.addTextChangedListener(this);

        setSupportActionBar(toolbar);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.change_pin));

        pinEdit1.selectAll();
        pinText.setText(R.string.enter_your_pin);

    }

    //disable the back button
    @Override
    public void onBackPressed() {
        //do nothing
    }

    /**
     * Handles the delete key on key-up: the current box gets its placeholder back and focus steps
     * left, wrapping from box 1 to box 4. Returning true reports the key as handled; other keys go
     * to the default handling.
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
                    // Box 4 clears the flag first, because a write there with the flag set would
                    // move focus forward from box 4, which runs the PIN check.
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
        // The up arrow closes the screen without setResult, so the caller gets the default
        // RESULT_CANCELED rather than the RESULT_OK that savePin sets.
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
        // Non-empty text means a digit replaced the selected placeholder; for example, typing "7"
        // in box 2 moves focus to box 3, and in box 4 it submits.
        if (s.length() >= 1) {
            //set focus
            if (ignoreTextChanges) {
                moveFocus(true);
            }
        } else {
            //put the placeholder back into the emptied box at the current focusedIndex
            switch(focusedIndex) {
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
     *This method will verify the first pin entered is correct.  If it is, then the next step
     * will be to enter a new pin.
     */
    public void verifyPin() {

        // Each box holds one character, so boxes "1","2","3","4" give "1234".
        String enteredPin = pinEdit1.getText().toString() +
                            pinEdit2.getText().toString() +
                            pinEdit3.getText().toString() +
                            pinEdit4.getText().toString();

        // With no stored PIN, getString returns the null default and equals(null) is false, so the
        // check fails every time.
        String pin = AppUtils.getPreferences(getApplicationContext()).getString("pin", null);
        if(enteredPin.equals(pin)) { //pins match
            beginNewPin();
        } else { //pins don't match
            // The boxes keep their digits; focus is already on box 1 with its text selected, so
            // the next attempt overwrites them in order.
            pinText.setText(R.string.incorrect_pin);
            pinText.announceForAccessibility(getString(R.string.incorrect_pin));
        }

    }

    /**
     * This this method will reset all of the pin boxes and update the textview specifying this
     * step is now entering the NEW pin.
     */
    public void beginNewPin() {
        //reset the text fields
        ignoreTextChanges = false;
        // Each reset clears the flag again because afterTextChanged sets it true after every
        // setText; a write with the flag set would move focus forward.
        pinEdit1.setText("_");
        ignoreTextChanges = false;
        pinEdit2.setText("_");
        ignoreTextChanges = false;
        pinEdit3.setText("_");
        ignoreTextChanges = false;
        pinEdit4.setText("_");

        confirmingNewPin = true;
        pinText.setText(R.string.set_your_new_pin);
        pinText.announceForAccessibility(getString(R.string.set_your_new_pin));
        pinEdit1.selectAll();
        ignoreTextChanges = true;
    }

    /**
     * This method will store the pin and finish the act.
     */
    public void savePin() {
        Toast.makeText(this, R.string.pin_changed, Toast.LENGTH_LONG).show();

        // commit() writes the preference synchronously, so the new PIN is stored before RESULT_OK
        // is set and the activity finishes.
        String pin = pinEdit1.getText().toString() +
                pinEdit2.getText().toString() +
                pinEdit3.getText().toString() +
                pinEdit4.getText().toString();

        //write the pin to storage
        AppUtils.getPreferencesEditor(getApplicationContext()).
                putString("pin", pin).commit();

        setResult(RESULT_OK);
        this.finish();
        AppUtils.hideKeyboardFromEditText(this, pinEdit1);
    }

    /**
     * This method will move the focus to the next item or previous item depending on the
     * value of the boolean.
     * true means next, false means previous
     *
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
                    // Focus goes back to box 1 before the check, so focusedIndex is 1 when the
                    // boxes are reset, and the next entry or a retry starts at the first box.
                    pinEdit1.requestFocus();
                    if (confirmingNewPin) {
                        savePin();
                    } else {
                        verifyPin();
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
        // Runs after every change, including programmatic setText calls, so clearing the flag
        // suppresses only the one change that follows.
        ignoreTextChanges = true;
    }
}
