/*
 * Shows a tool's warning before the tool runs, then passes the same Record and useItNow flag on to
 * Act_tool_flow. The tool comes from the "tool" intent extra; its note names a JSON file under
 * TOOLS_DIR that supplies the warning text and the background colour. A "do not show again" row
 * toggles a checkbox, and accepting while it is checked records the warning as seen through
 * PlanCatalog. On a later launch, isToolWarningSeen makes onCreate forward straight to the flow.
 * onClick serves both the check row and the accept button.
 */
package gov.va.mobilehealth.ncptsd.aims.Activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.Toolbar;

import analytics.Analytics2;

import app.model.Record;

import gov.va.mobilehealth.ncptsd.aims.Activities_tools.Act_tool_flow;
import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;
import gov.va.mobilehealth.ncptsd.aims.CC.Constants;
import gov.va.mobilehealth.ncptsd.aims.CC.SessionLockActivity;
import gov.va.mobilehealth.ncptsd.aims.CC.PlanCatalog;
import gov.va.mobilehealth.ncptsd.aims.R;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class Act_warning_tool extends SessionLockActivity implements View.OnClickListener{
    private Toolbar toolbar;
    private LinearLayout warningLayout, checkLayout, warningContent;
    private Button acceptButton;
    private ImageView bgImage;
    private AppCompatCheckBox checkBox;

    /**
     * Both values are read from the intent in onCreate and passed unchanged to Act_tool_flow.
     */
    private Record tool;
    private boolean useItNow;


    @Override
    public void onClick(View v) {
        // The whole row toggles the box, so the checkbox itself need not be tapped. The content
        // description is then set to match the new state for screen readers.
        if (v.getId() == checkLayout.getId()) {
            checkBox.setChecked(!checkBox.isChecked());

            if (checkBox.isChecked()) {
                // Both branches log the same event; only the content description they set differs.
                Analytics2.logEvent(getString(R.string.do_not_show_again), true, true);
                AppUtils.setButtonDescription(getApplicationContext(), checkLayout,
                        getString(R.string.do_not_show_again_checkbox_on));
            } else {
                Analytics2.logEvent(getString(R.string.do_not_show_again), true, true);
                AppUtils.setButtonDescription(getApplicationContext(), checkLayout,
                        getString(R.string.do_not_show_again_checkbox_off));
            }
        }

        if (v.getId() == acceptButton.getId()) {
            // The seen-file is written only on accept, so checking the box and then going back
            // still leaves the warning to be shown next time.
            if (checkBox.isChecked()) {
                PlanCatalog.createToolWarningFile(getApplicationContext(), tool.getId());
            }

            // Finishing before the flow starts keeps this screen out of the back stack, so Back
            // from the flow does not return to the warning.
            finish();

            Intent w = new Intent(this, Act_tool_flow.class);
            w.putExtra("tool", tool);
            w.putExtra("useItNow", useItNow);
            startActivity(w);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().getExtras() == null)
            finish();
        tool = (Record) getIntent().getSerializableExtra("tool");
        // Defaults to false when the extra is absent.
        useItNow = getIntent().getBooleanExtra("useItNow", false);

        setContentView(R.layout.act_warning_tool);

        toolbar = findViewById(R.id.warning_tool_toolbar);
        warningLayout = findViewById(R.id.warning_tool_layout);
        warningContent = findViewById(R.id.warning_tool_layout_content);
        checkLayout = findViewById(R.id.warning_tool_layout_check);
        bgImage = findViewById(R.id.warning_tool_bg_img);
        checkBox = findViewById(R.id.warning_tool_checkbox);
        acceptButton = findViewById(R.id.warning_tool_btn_accept);

        checkLayout.setOnClickListener(Act_warning_tool.this);
        acceptButton.setOnClickListener(Act_warning_tool.this);

        // True once the warning was accepted earlier with the box checked; the flow is then
        // started with the same extras as the accept button uses.
        if (PlanCatalog.isToolWarningSeen(getApplicationContext(), tool.getId())) {
            finish();

            Intent w = new Intent(this, Act_tool_flow.class);
            w.putExtra("tool", tool);
            w.putExtra("useItNow", useItNow);
            startActivity(w);
        }

        try {
            // Tool content comes from TOOLS_DIR/<note> and needs "warning" and
            // "background_color" keys. A missing key throws before anything is shown. A bad colour
            // string makes Color.parseColor throw after the text is already filled in.
            JSONObject jsonObject = new JSONObject(AppUtils.readAssetText(getApplicationContext(),
                    Constants.TOOLS_DIR + File.separator + tool.getNote()));

            String warningText = jsonObject.getString("warning");
            String backgroundColor = jsonObject.getString("background_color");

            PlanCatalog.populateTextList(getApplicationContext(), warningContent, warningText,
                    R.dimen.txt_normal, R.dimen.padding_medium, android.R.color.white);

            warningLayout.setBackgroundColor(Color.parseColor(backgroundColor));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Specific tool ids pick a background image; any other id gets bg_t_out.
        if (tool.getId() == 24)
            bgImage.setImageResource(R.drawable.bg_d_breath);
        else if (tool.getId() == 25)
            bgImage.setImageResource(R.drawable.bg_m_resc);
        else if (tool.getId() == 27)
            bgImage.setImageResource(R.drawable.bg_t_stopping);
        else
            bgImage.setImageResource(R.drawable.bg_t_out);

        // The initial description matches the unchecked box; onClick updates it after each toggle.
        AppUtils.setButtonDescription(getApplicationContext(), checkLayout, getString(R.string.do_not_show_again_checkbox_off));


        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(tool.getKind());
        PlanCatalog.setTitleWithHeading(this, tool.getKind());
        announceScreenTitle(tool.getKind() + " " + getString(R.string.intro));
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
}
