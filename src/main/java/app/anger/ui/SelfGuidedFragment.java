package app.anger.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import gov.va.mobilehealth.ncptsd.aims.R;
import gov.va.mobilehealth.ncptsd.aims.CC.PlanCatalog;

/**
 * Shows an intro line and a text list on a background color. All three are supplied through
 * newInstance.
 */
public class SelfGuidedFragment extends Fragment{

	private String introText;
	private String selfGuidedText;
	private String background;

	private LinearLayout rootLayout;
	private LinearLayout contentLayout;
	private TextView introView;

    /**
     * Utilize this factory method, instead of a public constructor, as it correctly sets up the
     * arguments bundle.
     *
     * @param txtIntro Introductory text of the self guided tool.
     * @param txtSelfGuided Main body of text for the self guided tool.
     * @param background Color string for the background.
     * @return A new {@link app.anger.ui.SelfGuidedFragment}.
     */
    public static SelfGuidedFragment newInstance(String txtIntro, String txtSelfGuided, String background)
    {
        // Create a new fragment instance.
        SelfGuidedFragment f = new SelfGuidedFragment();

        // Configure any arguments.
        Bundle args = new Bundle();
        // These keys must match the ones read back in onCreate.
        args.putString("intro_text", txtIntro);
        args.putString("self_guided_text", txtSelfGuided);
        args.putString("background", background);
        f.setArguments(args);

        return f;
    }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Obtain any passed arguments.
		if(getArguments() != null) {

			// Without arguments these fields stay null.
			introText = getArguments().getString("intro_text");
			selfGuidedText = getArguments().getString("self_guided_text");
			background = getArguments().getString("background");
		}
	}

	@Override
	public View onCreateView(
		LayoutInflater inflater,
		ViewGroup container,
		Bundle savedInstanceState)
	{
		// Inflate the view for display (used to find any desired UI objects within it).
		View rootView = inflater.inflate(R.layout.frag_self_guided_generic, container, false);

		// Find views by id that are to be bound to data.
		rootLayout = rootView.findViewById(R.id.self_guided_layout);
		contentLayout = rootView.findViewById(R.id.self_guided_content_layout);
		introView = rootView.findViewById(R.id.self_guided_txt_intro);

		// background must be a color string that Color.parseColor accepts, such as "#RRGGBB".
		// Anything else throws IllegalArgumentException and no view is returned.
		rootLayout.setBackgroundColor(Color.parseColor(background));
		introView.setText(introText);
		PlanCatalog.populateTextList(
				getActivity(), contentLayout, selfGuidedText, R.dimen.txt_normal, R.dimen.padding_large, android.R.color.white);

		return rootView;
	}
}
