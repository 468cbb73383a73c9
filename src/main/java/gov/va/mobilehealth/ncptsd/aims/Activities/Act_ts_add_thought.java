/*
 * Shows a list of thought-stopping entries and lets the user add one by typing and pressing an
 * editor action, or delete one after a yes/no dialog. Demo messages come from the launching
 * intent's "texts_demo" extra, and stored entries come from AnswerStore; both lists are handed to
 * AddThoughtAdapter. Each add or delete ends in reloadThoughts, which builds a new store and a new
 * adapter, so the list shows what the store returns after the write. addThought and deleteThought
 * use the thoughtStore field that reloadThoughts sets, so onCreate has to call reloadThoughts
 * before either of them can run.
 */
package gov.va.mobilehealth.ncptsd.aims.Activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model.Message;
import app.support.AddThoughtAdapter;

import base.ToolBaseActivity;

import gov.va.mobilehealth.ncptsd.aims.CC.AnswerStore;
import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;
import gov.va.mobilehealth.ncptsd.aims.R;

import java.util.ArrayList;

public class Act_ts_add_thought extends ToolBaseActivity {
    private Toolbar toolbar;
    private RecyclerView thoughtList;
    private EditText thoughtInput;

    /**
     * Replaced by a new instance on each reloadThoughts call and null until the first one.
     */
    private AnswerStore thoughtStore;
    private ArrayList<Message> demoTexts, storedThoughts;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() == null)
            finish();

        // Unchecked cast of the serializable extra; if the extra is absent, demoTexts is null and
        // goes to the adapter unchanged.
        demoTexts = (ArrayList<Message>) getIntent().getSerializableExtra("texts_demo");

        setContentView(R.layout.act_ts_add_thought);

        toolbar = findViewById(R.id.ts_add_thought_toolbar);
        thoughtInput = findViewById(R.id.ts_add_thought_edt);
        thoughtList = findViewById(R.id.ts_add_thought_rview);

        LinearLayoutManager llManager = new LinearLayoutManager(this);
        llManager.setOrientation(RecyclerView.VERTICAL);
        thoughtList.setHasFixedSize(true);
        thoughtList.setLayoutManager(llManager);

        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        thoughtInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Search or Done from the soft keyboard, or a hardware Enter key-down, adds the
                // thought. Matching only the key-down means the key-up of the same press does not
                // add a second time. Returning true consumes the event, and false leaves any other
                // action to the view.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                    addThought();
                    return true;
                }
                return false;
            }
        });

        reloadThoughts();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    public void addThought() {
        // Empty input is ignored without feedback, but whitespace-only text has a non-zero length
        // and is stored.
        if (thoughtInput.getText().length() != 0) {
            thoughtStore.addThoughtStopping(thoughtInput.getText().toString());
            Toast.makeText(this, R.string.added_a_thought, Toast.LENGTH_LONG).show();

            // reset data
            thoughtInput.setText("");
            // Runs after the field is cleared; reloadThoughts then rebuilds the list so the new
            // entry appears.
            AppUtils.hideKeyboardFromEditText(this, thoughtInput);
            reloadThoughts();
        }
    }

    public void deleteThought(final Message thought) {
        AppUtils.createDialogBuilder(Act_ts_add_thought.this, getString(R.string.really_delete_thought))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The entry is removed by the count value of the Message, not by its position in
                // the list.
                thoughtStore.deleteThoughtStopping(thought.getCount());

                Toast.makeText(Act_ts_add_thought.this, R.string.removed_a_thought, Toast.LENGTH_LONG).show();

                // reset data
                reloadThoughts();
                dialog.dismiss();
            }
        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }

    /**
     * Re-reads every entry from a fresh AnswerStore and installs a new adapter instead of
     * notifying the old one, so each call is a full reload.
     */
    public void reloadThoughts() {
        thoughtStore = new AnswerStore(this);
        storedThoughts = thoughtStore.getThoughtStoppings();

        AddThoughtAdapter adapter = new AddThoughtAdapter(this, demoTexts, storedThoughts);
        thoughtList.setAdapter(adapter);
    }
}
