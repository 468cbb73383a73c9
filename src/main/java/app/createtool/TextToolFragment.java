/*
 * Inflates a layout with one text box and gives its current contents to callers through
 * getEnteredText; the fragment keeps no copy of the text.
 */
package app.createtool;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import gov.va.mobilehealth.ncptsd.aims.Activities_tools.Act_create_tool;
import gov.va.mobilehealth.ncptsd.aims.R;

public class TextToolFragment extends Fragment {

    private Act_create_tool activity;

    private EditText textInput;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_create_tool_text, container, false);

        textInput = rootView.findViewById(R.id.ctt_edt);

        return rootView;
    }

    ///////////////////////// Override Methods ///////////////////////////////////////////////
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (Act_create_tool) getActivity();
    }

    /**
     * textInput is assigned only in onCreateView, so this must be called once the view exists. An
     * empty box returns an empty string, not null.
     */
    public String getEnteredText() {
        return textInput.getText().toString();
    }

}
