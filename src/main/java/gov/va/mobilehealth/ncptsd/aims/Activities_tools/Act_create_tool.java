/*
 * Builds a custom tool from a name, an icon and one of five content kinds, then stores it as a
 * Note through AnswerStore. The state comes from three inputs: the name field, iconTier returned
 * by a separate icon-picking activity, and contentType, which also picks the fragment shown in the
 * content container. Each input change calls updateSaveButton, which allows saving only when all
 * three are set and records that in canSave. Saving casts the current fragment to the class
 * matching contentType, so the two must change together, as setContentType does. Back and up
 * navigation both ask before leaving.
 */
package gov.va.mobilehealth.ncptsd.aims.Activities_tools;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import analytics.AnalyticsTracker;

import app.createtool.CreateToolImageFragment;
import app.createtool.CreateToolMemoFragment;
import app.createtool.MusicToolFragment;
import app.createtool.TextToolFragment;
import app.createtool.VideoToolFragment;
import app.model.Note;
import app.model.Tier;

import gov.va.mobilehealth.ncptsd.aims.R;
import gov.va.mobilehealth.ncptsd.aims.CC.AnalyticsEvents;
import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;
import gov.va.mobilehealth.ncptsd.aims.CC.SessionLockActivity;
import gov.va.mobilehealth.ncptsd.aims.CC.PlanCatalog;
import gov.va.mobilehealth.ncptsd.aims.CC.AnswerStore;

public class Act_create_tool extends SessionLockActivity implements View.OnClickListener {

  /**
   * Request code sent with the icon picker in onClick and checked in onActivityResult; both sides
   * read this same field.
   */
  public static int ICON_REQUEST_CODE = 33;

  private Toolbar toolbar;
  private EditText nameInput;
  private ImageView nameAlertIcon;
  private ImageView contentAlertIcon;
  private ImageView iconImage;
  private LinearLayout chooseIconLayout;
  private LinearLayout contentTypeLayout;
  private FrameLayout contentContainer;
  private TextView contentTypeText;
  private TextView iconText;
  private Button saveButton;

  // -1 until chosen; 0 text, 1 photo, 2 voice memo, 3 music, 4 video
  private int contentType = -1;
  /**
   * Display name of the chosen type, set only in setContentType; it is read when the type menu's
   * accessibility description is rebuilt.
   */
  private String contentTypeName;
  /**
   * Icon chosen in the picker activity; null until the first successful result, and save stays
   * disabled while it is null.
   */
  private Tier iconTier;
  /**
   * Fragment currently in the content container; saveTool casts it to the class that matches
   * contentType.
   */
  private Fragment contentFragment;
  /**
   * Starts false, so clicks on the save button are ignored until updateSaveButton has found all
   * inputs present, whatever the layout first shows.
   */
  private boolean canSave = false;
  /**
   * Pixel size for the icon preview, computed once in onCreate and passed to the resized image
   * loads.
   */
  private int iconSize;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.act_create_tool);
    toolbar = (Toolbar) findViewById(R.id.create_tool_toolbar);
    nameInput = (EditText) findViewById(R.id.create_tool_edt_name);
    nameAlertIcon = (ImageView) findViewById(R.id.create_tool_img_alert_name);
    contentAlertIcon = (ImageView) findViewById(R.id.create_tool_img_content_alert);
    iconImage = (ImageView) findViewById(R.id.create_tool_img_icon);
    chooseIconLayout = (LinearLayout) findViewById(R.id.create_tool_layout_choose_icon);
    contentTypeLayout = (LinearLayout) findViewById(R.id.create_tool_layout_content_type);
    contentContainer = (FrameLayout) findViewById(R.id.create_tool_container_content);
    contentTypeText = (TextView) findViewById(R.id.create_tool_txt_content_type);
    iconText = (TextView) findViewById(R.id.create_tool_txt_icon);
    saveButton = (Button) findViewById(R.id.create_tool_btn_save);

    chooseIconLayout.setOnClickListener(this);
    contentTypeLayout.setOnClickListener(this);
    saveButton.setOnClickListener(this);

    nameInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The alert shows as soon as the field is emptied. INVISIBLE rather than GONE keeps the
        // row's layout from shifting.
        if (s.length() == 0) {
          nameAlertIcon.setVisibility(View.VISIBLE);
        } else {
          nameAlertIcon.setVisibility(View.INVISIBLE);
        }
        updateSaveButton();
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });

    // 48.0F goes through AppUtils.dpToPx, so the preview size follows the screen density rather
    // than being a fixed pixel count.
    iconSize = (int) AppUtils.dpToPx(48.0F, getApplicationContext());

    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowHomeEnabled(true);
    getSupportActionBar().setDisplayShowTitleEnabled(true);

  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        AnalyticsTracker.logUpNavigation();
        // Up navigation asks for confirmation just as the back button does, instead of closing at
        // once.
        confirmExit();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * name is a string resource id; it becomes both the stored type name and the label. This swaps
   * the content fragment but leaves the save button state for the caller.
   */
  public void setContentType(int type, int name) {
    contentType = type;
    this.contentTypeName = getString(name);
    contentTypeText.setText(name);
    showContentFragment();
  }

  /**
   * Checks in order: icon, then name, then content type. The first one missing disables the
   * button, greys its text and sets the disabled spoken description. Only when all three are
   * present does it turn white and become clickable.
   */
  public void updateSaveButton() {
    if (iconTier == null) {
      saveButton.setEnabled(false);
      saveButton.setTextColor(
          ContextCompat.getColor(getApplicationContext(), android.R.color.darker_gray));
      saveButton.setContentDescription(getString(R.string.save_tool_disabled));
      canSave = false;
    } else if (nameInput.getText().length() == 0) {
      saveButton.setEnabled(false);
      saveButton.setTextColor(
          ContextCompat.getColor(getApplicationContext(), android.R.color.darker_gray));
      saveButton.setContentDescription(getString(R.string.save_tool_disabled));
      canSave = false;
    } else if (contentType == -1) {
      saveButton.setEnabled(false);
      saveButton.setTextColor(
          ContextCompat.getColor(getApplicationContext(), android.R.color.darker_gray));
      saveButton.setContentDescription(getString(R.string.save_tool_disabled));
      canSave = false;
    } else {
      saveButton.setEnabled(true);
      saveButton.setTextColor(
          ContextCompat.getColor(getApplicationContext(), android.R.color.white));
      saveButton.setContentDescription(getString(R.string.save_tool));
      saveButton.invalidate();
      canSave = true;
    }
  }

  public String getContentTypeName() {
    // Maps the numeric type to its label. Any value other than 0 to 3, -1 included, falls into the
    // shared default and case 4 branch and yields the video label.
    switch (contentType) {
      case 0:
        return getString(R.string.text);
      case 1:
        return getString(R.string.photo);
      case 2:
        return getString(R.string.voice_memo);
      case 3:
        return getString(R.string.music);
      default:
      case 4:
        return getString(R.string.video);
    }
  }

  public void saveTool() {
    String content = null;
    // Each cast holds only while contentFragment was created by showContentFragment for the same
    // contentType. For example, type 2 means the fragment is a CreateToolMemoFragment, and its
    // recording URI becomes the content.
    switch (contentType) {
      case 0:
        content = ((TextToolFragment) contentFragment).getEnteredText();
        break;
      case 1:
        content = ((CreateToolImageFragment) contentFragment).getImagePath();
        break;
      case 2:
        content = ((CreateToolMemoFragment) contentFragment).getRecordingUri();
        break;
      case 3:
        content = ((MusicToolFragment) contentFragment).getMediaUri();
        break;
      case 4:
        content = ((VideoToolFragment) contentFragment).getVideoUri();
        break;
      default:
        break;
    }
    // A null or empty result keeps the activity open with an error dialog. Success stores the
    // note, logs the type, shows a toast and closes.
    if(content != null && !content.isEmpty()){
      Note note = new Note(contentType, nameInput.getText().toString(), iconTier, content);
      new AnswerStore(this).addCustomTool(note);
      AnalyticsEvents.logTypeRecorded(getContentTypeName());
      Toast.makeText(this, R.string.custom_tool_created, Toast.LENGTH_LONG).show();
      finish();
    }else{
      AppUtils.showErrorDialog(this,
              getString(R.string.please_set_a_content_for_the_tool));
    }
  }

  public void showContentFragment() {
    // A value outside 0 to 4 leaves contentFragment as it was, and the transaction below then
    // re-adds that fragment.
    switch (contentType) {
      case 0:
        contentFragment = new TextToolFragment();
        break;
      case 1:
        contentFragment = new CreateToolImageFragment();
        break;
      case 2:
        contentFragment = new CreateToolMemoFragment();
        break;
      case 3:
        contentFragment = new MusicToolFragment();
        break;
      case 4:
        contentFragment = new VideoToolFragment();
        break;
    }
    // replace drops the previous fragment, so anything entered for the old type is lost. That is
    // why later type changes go through confirmContentTypeChange.
    getSupportFragmentManager().beginTransaction().replace(contentContainer.getId(), contentFragment).commit();
  }

  public void showContentTypeMenu() {
    PopupMenu popup = new PopupMenu(this, contentTypeLayout, Gravity.CENTER_HORIZONTAL);
    popup.getMenuInflater().inflate(R.menu.menu_custom_tools_type, popup.getMenu());
    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        // Provisional description built from the tapped item. The handler overwrites it further
        // down before returning.
        contentTypeLayout.setContentDescription(
            new StringBuilder(item.getTitle()).append(" ")
                .append(getString(R.string.custom_tool)).append(" ")
                .append(getString(R.string.type)).append(", ")
                .append(getString(R.string.double_tap_to_change)));
        switch (item.getItemId()) {
          case R.id.menu_c_t_text:
            // Choosing the current type again does nothing. The first choice, while still -1,
            // applies at once. Later choices wait for the confirmation dialog, so contentType
            // stays unchanged while it is open.
            if (contentType != 0) {
              if (contentType == -1) {
                setContentType(0, R.string.text);
              } else {
                confirmContentTypeChange(0, R.string.text);
              }
            }
            break;
          case R.id.menu_c_t_photo:
            if (contentType != 1) {
              if (contentType == -1) {
                setContentType(1, R.string.photo);
              } else {
                confirmContentTypeChange(1, R.string.photo);
              }
            }
            break;
          case R.id.menu_c_t_memo:
            if (contentType != 2) {
              if (contentType == -1) {
                setContentType(2, R.string.voice_memo);
              } else {
                confirmContentTypeChange(2, R.string.voice_memo);
              }
            }
            break;
          case R.id.menu_c_t_music:
            if (contentType != 3) {
              if (contentType == -1) {
                setContentType(3, R.string.music);
              } else {
                confirmContentTypeChange(3, R.string.music);
              }
            }
            break;
          case R.id.menu_c_t_video:
            if (contentType != 4) {
              if (contentType == -1) {
                setContentType(4, R.string.video);
              } else {
                confirmContentTypeChange(4, R.string.video);
              }
            }
            break;
        }
        contentTypeLayout.announceForAccessibility(getString(R.string.clicked)
            + " " + item.getTitle() + " " + getString(R.string.custom_tool_type));
        // When a confirmation dialog is still pending, contentTypeName here is the name of the
        // type in effect before the tap.
        contentTypeLayout.setContentDescription(getString(R.string.custom_tool_type) + " " + contentTypeName + ", " + getString(R.string.double_tap_to_change));
        // This covers the first choice. A later choice leaves contentType set whether or not it is
        // confirmed, so the save state cannot change through the dialog.
        updateSaveButton();
        contentAlertIcon.setVisibility(View.GONE);
        PlanCatalog.focusViewDelayed(contentTypeLayout);
        return true;
      }
    });
    popup.show();
  }

  public void confirmExit() {
    AppUtils.createDialogBuilder(this,
        getString(R.string.really_exit_and_lose))
        .setPositiveButton(R.string.yes, new android.content.DialogInterface.OnClickListener() {
          @Override
          public void onClick(android.content.DialogInterface dialogInterface, int i) {
            // Closing the activity drops the unsaved name, icon and content.
            Act_create_tool.this.finish();
            dialogInterface.dismiss();
          }
        }).setNegativeButton(R.string.no, new android.content.DialogInterface.OnClickListener() {
      @Override
      public void onClick(android.content.DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
      }
    }).create().show();
  }

  public void confirmContentTypeChange(final int type, final int name) {
    AppUtils.createDialogBuilder(this,
        getString(R.string.changing_tool_type_you_may_lose_changes_continue))
        .setPositiveButton(R.string.yes, new android.content.DialogInterface.OnClickListener() {
          @Override
          public void onClick(android.content.DialogInterface dialogInterface, int i) {
            // Confirming replaces the fragment via setContentType. Both buttons move focus back to
            // the type selector so accessibility users land where they were.
            setContentType(type, name);
            dialogInterface.dismiss();
            PlanCatalog.focusViewDelayed(contentTypeLayout);
          }
        }).setNegativeButton(R.string.no, new android.content.DialogInterface.OnClickListener() {
      @Override
      public void onClick(android.content.DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        PlanCatalog.focusViewDelayed(contentTypeLayout);
      }
    }).create().show();
  }

  /**
   * Expects iconTier to be non-null; it is only called after a successful picker result.
   */
  public void updateIconPreview() {
    // level 0 names a bundled drawable, levels 1 and 2 hold an image URI
    switch (iconTier.getLevel()) {
      case 0:
        iconImage.setImageResource(AppUtils.getDrawableId(this, iconTier.getName()));
        break;
      case 1:
        Uri photoUri = Uri.parse(iconTier.getName());
        PlanCatalog.loadImageResized(getApplicationContext(), photoUri, iconImage, iconSize);
        break;
      case 2:
        Uri galleryUri = Uri.parse(iconTier.getName());
        PlanCatalog.loadImageResized(getApplicationContext(), galleryUri, iconImage, iconSize);
        break;
    }
    iconText.setText(R.string.change_icon);
    AppUtils.setButtonDescription(getApplicationContext(), chooseIconLayout,
        getString(R.string.change_icon));

  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A cancelled or foreign result keeps the earlier icon. The "icon" extra key matches the one
    // sent to the picker in onClick.
    if (requestCode == ICON_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
      iconTier = (Tier) data.getSerializableExtra("icon");
      updateIconPreview();
      updateSaveButton();
      PlanCatalog.focusViewDelayed(chooseIconLayout);
    }
    // super runs for every result, handled here or not.
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    confirmExit();
  }

  @Override
  public void onClick(View view) {
    if (view.getId() == contentTypeLayout.getId()) {
      showContentTypeMenu();
    }
    if (view.getId() == chooseIconLayout.getId()) {
      Intent i = new Intent(getApplicationContext(), Act_create_tool_icon.class);
      // Passing the current icon lets the picker start from the existing choice. The first time,
      // no extra is sent.
      if (iconTier != null) {
        i.putExtra("icon", iconTier);
      }
      startActivityForResult(i, ICON_REQUEST_CODE);
    }
    if (view.getId() == saveButton.getId()) {
      // The canSave check matters because the layout may make the button clickable before
      // updateSaveButton has run.
      if (canSave) {
        saveTool();
      }
    }
  }
}
