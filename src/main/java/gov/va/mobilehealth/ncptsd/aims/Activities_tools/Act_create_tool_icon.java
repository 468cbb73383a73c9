/*
 * Lets the user pick a tool icon in one of three ways and returns it to the calling activity as a
 * Tier under the "icon" extra: a clipart drawable from a grid, a picture from the gallery, or
 * typed characters saved as an image. onCreate wires the views and, when an "icon" Tier arrives,
 * restores its mode from getLevel. A popup on the type row switches mode and resets the selection.
 * selectClipart, onActivityResult and the text watcher then record a choice in iconValue, iconType
 * and hasSelection, and updateSaveState recolours the save label from those fields. Saving is
 * ignored until hasSelection is true, and both the image picker and the character export pass a
 * storage permission check whose outcome arrives in onRequestPermissionsResult.
 */
package gov.va.mobilehealth.ncptsd.aims.Activities_tools;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model.Tier;
import app.support.ClipartAdapter;

import analytics.Analytics2;

import gov.va.mobilehealth.ncptsd.aims.R;
import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;
import gov.va.mobilehealth.ncptsd.aims.CC.Constants;
import gov.va.mobilehealth.ncptsd.aims.CC.SessionLockActivity;
import gov.va.mobilehealth.ncptsd.aims.CC.PlanCatalog;

import java.util.ArrayList;
import java.util.Arrays;

public class Act_create_tool_icon extends SessionLockActivity implements View.OnClickListener {


    /**
     * The Tier passed in by the caller, read only in onCreate to restore an earlier choice.
     */
    private Tier icon;
    private RecyclerView iconList;
    private ImageView selectedImage;
    private TextView selectedText, saveText, typeText;
    private LinearLayout typeLayout;
    private EditText characterEdit;
    /**
     * Gates the save action in onClick; every mode switch sets it false, and outside onCreate's
     * restore only a clipart tap, a picked image or non-empty text sets it true again.
     */
    private boolean hasSelection = false;
    private Toolbar toolbar;
    private RelativeLayout characterLayout;
    /**
     * Drawable entry name for clipart, the value PlanCatalog returns or the stored Uri string for
     * images, or the saved file value for characters; a mode switch does not clear it, so
     * hasSelection, not this field, says whether it is current.
     */
    private String iconValue;
    // 0 = clipart, 1 = image, 2 = characters
    private int iconType = 0;
    /**
     * Small padding in pixels put around the placeholder after a mode switch; picked images use
     * zero padding instead.
     */
    private int padding;


    /**
     * The drawable is kept as its resource entry name, the form onCreate passes back to
     * AppUtils.getDrawableId. The position is only spoken in the accessibility announcement.
     */
    public void selectClipart(int clipartRes, int position) {
        selectedImage.setImageResource(clipartRes);
        iconValue = getResources().getResourceEntryName(clipartRes);
        iconType = 0;
        hasSelection = true;
        selectedImage.setContentDescription(getString(R.string.clipart_image_selected));
        selectedImage.announceForAccessibility(getString(R.string.clipart_image_selected) + " " + Integer.toString(position));
        // Runs after the fields are set so it sees the new selection and turns the save label
        // white.
        updateSaveState();
    }

    /**
     * Greys the save label when nothing is selected, and whitens it when characters are the mode
     * or a value is stored. For example, after choosing the image type from the menu hasSelection
     * is false, so the label turns dark grey until a picture is picked. With hasSelection true but
     * iconValue null outside character mode, the colour is left as it was.
     */
    public void updateSaveState() {


        if (!hasSelection)
            saveText.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.darker_gray));

        else if (iconType == 2) {
            saveText.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.white));
            hasSelection = true;

        } else if (iconValue != null) {
            saveText.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.white));
            hasSelection = true;

        }
    }

    /**
     * Method used to export the characters to image file
     */
    public void exportCharacters() {

        // The drawing cache is switched on, dropped and rebuilt so it reflects the field's current
        // content.
        characterEdit.setDrawingCacheEnabled(true);
        characterEdit.destroyDrawingCache();
        characterEdit.buildDrawingCache();
        // Focus is dropped and the keyboard hidden before the capture, and toggling the focusable
        // flags off and back on leaves the field able to take focus again afterwards.
        characterEdit.clearFocus();

        AppUtils.hideKeyboardFromEditText(this, characterEdit);
        characterEdit.setFocusableInTouchMode(false);
        characterEdit.setFocusable(false);
        characterEdit.setFocusableInTouchMode(true);
        characterEdit.setFocusable(true);

        // The capture runs 500 ms later on this thread's looper, after this method has returned
        // and the focus and keyboard changes are queued.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // A null return keeps the screen open with an error dialog and leaves iconValue
                // null.
                iconValue = PlanCatalog.saveViewAsImage(characterEdit);

                if (iconValue != null) {
                    // Unlike the other modes, the result also carries the typed text, which
                    // onCreate reads back through getCode when the icon is edited again.
                    Tier tier = new Tier(iconValue, iconType, characterEdit.getText().toString());
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("icon", tier);
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                } else {
                    AppUtils.showErrorDialog(Act_create_tool_icon.this, getString(R.string.error_exporting_characters));
                }
            }
        }, 500);


    }

    /**
     * Method to load the static clipart list
     */
    public void loadClipartList() {
        // Copies the constant array into a new ArrayList for the adapter; the five-column grid it
        // fills is set up in onCreate.
        ArrayList<Integer> values = new ArrayList<Integer>(Arrays.asList(Constants.CLIPART_ICONS));
        ClipartAdapter adapter = new ClipartAdapter(Act_create_tool_icon.this, values);
        iconList.setAdapter(adapter);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 67: image picked from the gallery
        if (requestCode == 67 && resultCode == RESULT_OK && null != data) {
            // A cancelled pick, missing data or a null Uri leaves the previous selection
            // untouched.
            Uri selectedImg = data.getData();

            if (selectedImg != null) {
                // The stored value is the path from PlanCatalog, while the preview is loaded
                // straight from the picked Uri.
                iconValue = PlanCatalog.loadRotatedImagePath(this.getApplicationContext(), selectedImg);
                if (iconValue == null) {
                    // The picture could not be read or its copy written, so nothing is selected.
                    AppUtils.showErrorDialog(this, getString(R.string.error_loading_image));
                    return;
                }
                selectedImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                selectedImage.setPadding(0, 0, 0, 0);
                // The preview is decoded at a quarter of the real screen width, for example 270 px
                // on a screen 1080 px wide.
                PlanCatalog.loadImageResized(this.getApplicationContext(), selectedImg, selectedImage, (AppUtils.getRealScreenWidth(this) / 4));
                selectedImage.setContentDescription(getString(R.string.image_selected) + " " + getString(R.string.tap_to_change));
                hasSelection = true;
                updateSaveState();
            }
        }
    }

    @Override
    public void onClick(View v) {


        // One listener serves the type row, the preview image and the save label, which it tells
        // apart by view id.
        if (typeLayout.getId() == v.getId()) {

            final PopupMenu popupMenu = new PopupMenu(this, typeLayout, Gravity.CENTER_HORIZONTAL);
            popupMenu.getMenuInflater().inflate(R.menu.menu_icons_type, popupMenu.getMenu());

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    StringBuilder contentDescription = new StringBuilder(item.getTitle()).append(" ")
                            .append(getString(R.string.icon)).append(" ")
                            .append(getString(R.string.type)).append(", ")
                            .append(getString(R.string.double_tap_to_change));
                    typeLayout.setContentDescription(contentDescription);

                    // Each case sets hasSelection false, so the save label greys until a new
                    // choice is made in that mode. iconValue keeps its old value but is not saved
                    // while hasSelection is false.
                    switch (item.getItemId()) {

                        case R.id.menu_icon_clipart:
                            iconList.setVisibility(View.VISIBLE);
                            selectedText.setText(R.string.tap_icon_from_list);
                            iconType = 0;
                            hasSelection = false;
                            selectedImage.setVisibility(View.VISIBLE);
                            characterLayout.setVisibility(View.GONE);
                            selectedImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            selectedImage.setImageResource(R.drawable.img_placeholder);
                            break;

                        // Character mode hides the preview and the grid; typing then sets
                        // hasSelection through the text watcher added in onCreate.
                        case R.id.menu_icon_character:
                            iconList.setVisibility(View.GONE);
                            selectedText.setText(R.string.type_in_characters);
                            iconType = 2;
                            hasSelection = false;
                            selectedImage.setVisibility(View.GONE);
                            characterLayout.setVisibility(View.VISIBLE);
                            break;

                        case R.id.menu_icon_img:
                            iconList.setVisibility(View.GONE);
                            selectedText.setText(R.string.tap_to_chose_an_image);
                            iconType = 1;
                            hasSelection = false;
                            selectedImage.setVisibility(View.VISIBLE);
                            characterLayout.setVisibility(View.GONE);
                            selectedImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            selectedImage.setImageResource(R.drawable.img_placeholder);
                            selectedImage.setContentDescription(getString(R.string.image_select_button));
                            break;
                    }
                    typeText.setText(item.getTitle());

                    typeLayout.announceForAccessibility(getString(R.string.clicked) + " " + item.getTitle() + " " + getString(R.string.icon_type));
                    StringBuilder typeLayoutDesc = new StringBuilder().append(getString(R.string.icon_type)).append(" ")
                            .append(item.getTitle()).append(", ")
                            .append(getString(R.string.double_tap_to_change));
                    typeLayout.setContentDescription(typeLayoutDesc);
                    // Puts back the small padding that a picked image removes, so the placeholder
                    // sits inset again.
                    selectedImage.setPadding(padding, padding, padding, padding);


                    updateSaveState();

                    PlanCatalog.focusViewDelayed(typeLayout);

                    return true;
                }
            });
            popupMenu.show();
        }

        if (selectedImage.getId() == v.getId()) {
            Analytics2.logEvent(this.getApplicationContext(), "3781");


            // Only image mode reacts to a tap on the preview beyond the analytics event. Without
            // the permission the request goes out with code 68, and onRequestPermissionsResult
            // opens the picker once it is granted.
            if (iconType == 1) {
                if (ContextCompat.checkSelfPermission(this, AppUtils.getWriteStoragePermission()) !=
                    PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, AppUtils.getStoragePermissions(), 68);
                } else {
                    Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(i, 67);
                }
            }
        }

        if (saveText.getId() == v.getId()) {

            // A tap while hasSelection is false does nothing.
            if (hasSelection) {
                // Character mode checks the write storage permission before exportCharacters, and
                // code 69 sends a grant back to the export.
                if (iconType == 2) {

                    if (ContextCompat.checkSelfPermission(this, AppUtils.getWriteStoragePermission()) !=
                        PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, AppUtils.getStoragePermissions(), 69);
                    } else {
                        exportCharacters();
                    }
                } else {

                    // Clipart and image results carry only the value and the type; the activity
                    // closes with RESULT_OK.
                    Tier tier = new Tier(iconValue, iconType);
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("icon", tier);
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                }
            }

        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_create_tool_icon);

        toolbar = (Toolbar) findViewById(R.id.create_tool_icon_toolbar);
        typeLayout = (LinearLayout) findViewById(R.id.create_tool_icon_layout_type);
        selectedText = (TextView) findViewById(R.id.create_tool_icon_txt_selected);
        saveText = (TextView) findViewById(R.id.create_tool_icon_txt_save);
        typeText = (TextView) findViewById(R.id.create_tool_icon_txt_type);
        selectedImage = (ImageView) findViewById(R.id.create_tool_icon_img_selected);
        iconList = (RecyclerView) findViewById(R.id.create_tool_icon_rview);
        characterLayout = (RelativeLayout) findViewById(R.id.create_tool_character_layout_edt);
        characterEdit = (EditText) findViewById(R.id.create_tool_character_edt);

        // Five columns filled top to bottom. The variable is typed as LinearLayoutManager, which
        // GridLayoutManager extends, so setOrientation applies to the grid.
        LinearLayoutManager layoutManager = new GridLayoutManager(this, 5);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        iconList.setHasFixedSize(true);
        iconList.setLayoutManager(layoutManager);

        typeLayout.setOnClickListener(this);
        selectedImage.setOnClickListener(this);
        saveText.setOnClickListener(this);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        padding = getResources().getDimensionPixelOffset(R.dimen.padding_small);

        /** listener for catching the characters in the edittext */
        characterEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Any non-empty text counts as a selection and clearing the field withdraws it.
            // Because this listener is registered before the restore below, setText there also
            // passes through it.
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (s.length() != 0) {
                    hasSelection = true;
                    updateSaveState();
                } else {
                    hasSelection = false;
                    updateSaveState();
                }
            }
        });

        // Missing extras or a null "icon" leave the defaults: clipart mode with nothing selected.
        if (getIntent().getExtras() != null) {
            icon = (Tier) getIntent().getExtras().getSerializable("icon");

            if (icon != null) {


                // getLevel picks the mode, using the same numbers as iconType. getName holds a
                // drawable entry name for 0 or a Uri string for 1, and getCode holds the
                // characters for 2.
                switch (icon.getLevel()) {

                    case 0:
                        loadClipartList();
                        selectedImage.setImageResource(AppUtils.getDrawableId(Act_create_tool_icon.this, icon.getName()));
                        iconType = 0;
                        hasSelection = true;
                        selectedImage.setContentDescription(getString(R.string.clipart_image_selected));
                        iconValue = icon.getName();
                        typeLayout.setContentDescription(getString(R.string.icon_type) + " " + getString(R.string.clipart) + ", " + getString(R.string.double_tap_to_change));
                        updateSaveState();
                        break;

                    case 2:
                        iconList.setVisibility(View.GONE);
                        selectedText.setText(R.string.type_in_characters);
                        iconType = 2;
                        hasSelection = true;
                        selectedImage.setVisibility(View.GONE);
                        characterLayout.setVisibility(View.VISIBLE);
                        // Setting the text fires the watcher, which replaces the true set above
                        // with a value based on length: an empty stored code leaves nothing
                        // selected and the save label grey.
                        characterEdit.setText(icon.getCode());
                        updateSaveState();
                        break;


                    case 1:
                        // If the stored image no longer exists, nothing in this case runs, so
                        // iconType stays 0 with nothing selected.
                        if (AppUtils.uriFileExists(getApplicationContext(), icon.getName())) {
                            Uri uri = Uri.parse(icon.getName());
                            iconValue = icon.getName();
                            PlanCatalog.loadImageResized(this.getApplicationContext(), uri, selectedImage, (AppUtils.getRealScreenWidth(this) / 4));
                            selectedImage.setContentDescription(getString(R.string.image_selected) + " " + getString(R.string.tap_to_change));
                            iconType = 1;
                            hasSelection = true;
                            iconList.setVisibility(View.GONE);
                            selectedText.setText(R.string.tap_to_chose_an_image);
                            iconValue = icon.getName();
                            selectedImage.setPadding(0, 0, 0, 0);
                            typeText.setText(R.string.image);
                            typeLayout.setContentDescription(getString(R.string.icon_type) + " " +
                                getString(R.string.image) + ", " +
                                getString(R.string.double_tap_to_change));
                            updateSaveState();
                        }

                        break;

                }

            } else
                typeLayout.setContentDescription(getString(R.string.icon_type) + " " + getString(R.string.clipart) + ", " + getString(R.string.double_tap_to_change));

        } else
            typeLayout.setContentDescription(getString(R.string.icon_type) + " "
                + getString(R.string.clipart) + ", "
                + getString(R.string.double_tap_to_change));

        // The grid is filled on every start, whatever mode was restored; in image and character
        // modes it is hidden but still loaded.
        loadClipartList();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // Leaving by the up arrow finishes without setResult, so the caller receives
            // RESULT_CANCELED and no icon.
            case android.R.id.home:
                Analytics2.logNavigateBack();
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked. An empty array, which Android delivers when the
        // request is interrupted, counts as a denial and shows the same error for both codes.
        switch (requestCode) {
            // storage permission asked before picking an image
            case 68:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(i, 67);
                } else {
                    AppUtils.showErrorDialog(this, getString(R.string.need_permission_read_storage_to_use_function));
                }
                break;
            // storage permission asked before exporting the characters
            case 69:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    exportCharacters();
                } else {
                    AppUtils.showErrorDialog(this, getString(R.string.need_permission_read_storage_to_use_function));
                }
                break;
        }
    }

}
