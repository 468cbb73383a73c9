package gov.va.mobilehealth.ncptsd.aims.CC;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * EditText extension to detect back key press (or the keyboard's done key) and remove the focus 
 * from the edittext.
 */
public class EditTextPlusLoseFocus extends AppCompatEditText{

	public EditTextPlusLoseFocus(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public EditTextPlusLoseFocus(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	@Override
	 public boolean onKeyPreIme(int keyCode, KeyEvent event) {
	    // Clears focus without consuming the event. The super call still receives the key, so back
	    // goes on to close the keyboard.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	        clearFocus();
	    }

	    return super.onKeyPreIme(keyCode, event);
	}

	@Override
	public void onEditorAction(int actionCode) {
	    // The keyboard's done key comes as an editor action, not as a key event. The super call
	    // hides the keyboard while the field still has focus.
	    super.onEditorAction(actionCode);
	    if (actionCode == EditorInfo.IME_ACTION_DONE) {
	        clearFocus();
	    }
	}

}
