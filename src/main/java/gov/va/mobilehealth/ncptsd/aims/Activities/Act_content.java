/*
 * Displays a page of formatted content under a toolbar titled from the "title" extra. The content
 * comes either as text in the "content" extra or as an asset path in the "file" extra. Inline text
 * takes priority over the file, and if neither gives any text the screen closes. For help pages,
 * the heading set through PlanCatalog is the help string plus " - " before the title, while the
 * toolbar shows the plain title.
 */
package gov.va.mobilehealth.ncptsd.aims.Activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;
import gov.va.mobilehealth.ncptsd.aims.CC.ContentViewFactory;
import gov.va.mobilehealth.ncptsd.aims.CC.PlanCatalog;
import gov.va.mobilehealth.ncptsd.aims.CC.SessionLockActivity;
import gov.va.mobilehealth.ncptsd.aims.R;

public class Act_content extends SessionLockActivity {
	
	private Toolbar toolbar;
	private LinearLayout layout;
	
	private String title;
	private String instrTitle;
	private String file;
	private String content;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		if (getIntent() == null) finish();
		
		title = getIntent().getStringExtra("title");
		instrTitle = getIntent().getStringExtra("instr_title");
		file = getIntent().getStringExtra("file");
		content = getIntent().getStringExtra("content");
		boolean isHelp = getIntent().getBooleanExtra("isHelp", false);
		setContentView(R.layout.act_content);
		
		toolbar = findViewById(R.id.content_toolbar);
		layout = findViewById(R.id.content_layout);
		
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(title);
		
		if (isHelp) {
			PlanCatalog.setTitleWithHeading(this, getString(R.string.help) + " - " + title);
		} else {
			PlanCatalog.setTitleWithHeading(this, title);
		}
		
		// The instructions title is optional and is applied only when that extra was supplied.
		if (instrTitle != null) {
			setInstructionsTitle(instrTitle);
		}
		
		//populate content
		if (content == null) {
			try {
				content = AppUtils.readAssetBytes(getApplicationContext(), file);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} 
		if (content != null) {
			ContentViewFactory.populateLayout(this, getLayoutInflater(), layout, content,
					R.dimen.txt_normal, R.dimen.padding_large,
					android.R.color.white);
		} else {
			finish();
		}
		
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
