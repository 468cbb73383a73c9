/*
 * Manages three goal slots, each pairing free text with an optional image, and keeps them in step
 * with PlanCatalog storage. onCreateView loads the stored goals, draws them with refreshGoals and
 * only then attaches the text watchers, so the initial fill is not logged as typing. Images come
 * from the system photo picker on Android 13 (TIRAMISU) and later, or from the EasyImage gallery
 * picker behind a runtime permission on older versions. Both routes end in setGoalImage, which
 * uses selectedGoal to choose the slot. Typed text reaches the Contacts only through
 * saveGoalTexts, which onPause and removeGoal call before saving or redrawing.
 */
package app.goals;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import app.model.Contact;

import base.BaseFragment;

import analytics.Tracker;

import gov.va.mobilehealth.ncptsd.aims.Activities.Act_content;
import gov.va.mobilehealth.ncptsd.aims.CC.AnalyticsEvents;
import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;
import gov.va.mobilehealth.ncptsd.aims.CC.Constants;
import gov.va.mobilehealth.ncptsd.aims.CC.PlanCatalog;
import gov.va.mobilehealth.ncptsd.aims.R;

import pl.aprilapps.easyphotopicker.EasyImage;
import pl.aprilapps.easyphotopicker.MediaSource;

import java.io.File;

import pl.aprilapps.easyphotopicker.MediaFile;

/**
 * Shows three fixed goal slots numbered 1 to 3. Each slot has its own layout, image, text field
 * and Contact, and the slot number is also the key passed to PlanCatalog and AnalyticsEvents. A
 * Contact keeps the goal text as its name and the image URI string as its alias, and a null
 * Contact means the slot is empty.
 */
public class GoalsFragment extends BaseFragment implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Long-press targets; a long press on a filled slot opens the delete confirmation.
     */
    private LinearLayout goalLayout1;
    private LinearLayout goalLayout2;
    private LinearLayout goalLayout3;

    /**
     * Click targets that start image picking; onCreateView sizes each one as a square.
     */
    private ImageView goalImage1;
    private ImageView goalImage2;
    private ImageView goalImage3;

    private EditText goalText1;
    private EditText goalText2;
    private EditText goalText3;

    /**
     * Created on demand by saveGoalTexts (text first) or setGoalImage (image first), and set back
     * to null by removeGoal.
     */
    private Contact goal1;
    private Contact goal2;
    private Contact goal3;

    private Button examplesButton;

    /**
     * Slot (1 to 3) that the next picked image is written to. onClick sets it and setGoalImage
     * reads it; any other value makes setGoalImage change no goal but still redraw.
     */
    private int selectedGoal;

    /**
     * Built only below TIRAMISU; on newer versions pickImageLauncher is used instead and this
     * stays null.
     */
    private EasyImage imagePicker;

    /**
     * While true, the text watchers neither record the prior state nor log analytics. removeGoal
     * sets it around its programmatic setText calls and clears it 500 ms later.
     */
    private boolean ignoreTextChanges = false;

    /**
     * Set to true only in handlePickedImage, once a non-null picked URI has been accepted.
     */
    boolean imageSelected = false;
    boolean permissionPersisted = false;

    /**
     * Registered in onCreateView on TIRAMISU and later; null on older versions.
     */
    private ActivityResultLauncher<PickVisualMediaRequest> pickImageLauncher = null;

    /**
     * Target URI and package handed to grantUriPermission in handlePickedImage.
     */
    private final Uri mediaStoreUri = Uri.parse("content://media/external/images/media");
    private final String mediaProviderAuthority = "com.android.providers.media.MediaProvider";

    /**
     * Called from onCreateView; the picked URI, or null, is delivered to handlePickedImage.
     */
    private void registerImagePicker() {
        pickImageLauncher =
                registerForActivityResult(
                    new ActivityResultContracts.PickVisualMedia(),
                    this::handlePickedImage);
    }

    /**
     * Photo picker callback. The URI is null when the user leaves the picker without choosing.
     */
    private void handlePickedImage(Uri uri) {
        getContext().grantUriPermission(
            mediaProviderAuthority,
            mediaStoreUri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION
        );

        if (uri != null) {
            ContentResolver cResolver = getContext().getContentResolver();
            int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION;
            // Taking a persistable read grant keeps the content URI readable after the app
            // restarts, which matters because the URI string is saved as the goal image.
            cResolver.takePersistableUriPermission(uri, takeFlags);
            permissionPersisted = true;
            imageSelected = true;
            setGoalImage(uri.toString());
        } else {
            // No goal changes on cancel; only a short notice is shown.
            Toast.makeText(getContext(), "No image selected.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Positive-button action of confirmDeleteGoal. It deletes the goal, logs the event, shows a
     * toast and then closes the dialog.
     */
    private void deleteGoal(int goalNumber, DialogInterface dialog, int which) {
        removeGoal(goalNumber);
        AnalyticsEvents.logGoalDeleted(goalNumber);
        Toast.makeText(getActivity(), R.string.goal_deleted, Toast.LENGTH_LONG).show();
        dialog.dismiss();
    }

    /**
     * Negative-button action: closes the dialog and leaves the goal as it is.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Restricts the system picker to images, so videos cannot be chosen.
     */
    private void launchImagePicker() {
        pickImageLauncher.launch(new PickVisualMediaRequest.Builder()
            .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
            .build());
    }

    /**
     * The string is a content URI from the photo picker or a file URI from the EasyImage path, and
     * updateGoalImage parses both the same way. Example: slot 2 empty, so goal2 becomes a Contact
     * with no text and logImageGoalAdded(…, 2) fires; picking again for slot 2 logs
     * logImageGoalEdited instead.
     */
    private void setGoalImage(String image) {
        switch (selectedGoal) {
            case 1:
                if (goal1 == null) {
                    goal1 = new Contact(null, image);
                    AnalyticsEvents.logImageGoalAdded(requireContext(), 1);
                } else {
                    AnalyticsEvents.logImageGoalEdited(requireContext(), 1);
                }
                // On an existing goal this replaces the earlier image and leaves its text as it
                // was.
                goal1.setAlias(image);
                goalImage1.setContentDescription(getString(R.string.goal_1_image));
                PlanCatalog.focusViewDelayed(goalImage1);
                break;
            case 2:
                if (goal2 == null) {
                    goal2 = new Contact(null, image);
                    AnalyticsEvents.logImageGoalAdded(requireContext(), 2);
                } else {
                    AnalyticsEvents.logImageGoalEdited(requireContext(), 2);
                }
                goal2.setAlias(image);
                goalImage2.setContentDescription(getString(R.string.goal_2_image));
                PlanCatalog.focusViewDelayed(goalImage2);
                break;
            case 3:
                if (goal3 == null) {
                    goal3 = new Contact(null, image);
                    AnalyticsEvents.logImageGoalAdded(requireContext(), 3);
                } else {
                    AnalyticsEvents.logImageGoalEdited(requireContext(), 3);
                }
                goal3.setAlias(image);
                goalImage3.setContentDescription(getString(R.string.goal_3_image));
                PlanCatalog.focusViewDelayed(goalImage3);
                break;
        }
        // keepText is true so only images are redrawn, and text the user has typed but not yet
        // saved stays in the fields.
        refreshGoals(true);
    }

    @Override
    public void onPause() {
        // Copies typed text into the Contacts first, so unsaved typing is included in what is
        // stored.
        saveGoalTexts();
        // Empty slots are skipped; their stored copy was already removed by PlanCatalog.deleteGoal
        // in removeGoal.
        if (goal1 != null) {
            PlanCatalog.saveGoal(getActivity(), goal1, 1);
        }
        if (goal2 != null) {
            PlanCatalog.saveGoal(getActivity(), goal2, 2);
        }
        if (goal3 != null) {
            PlanCatalog.saveGoal(getActivity(), goal3, 3);
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] grantResults) {
        // 68 is the request code passed to requestPermissions in onClick.
        if (requestCode == 68) {
            // On TIRAMISU and later the photo picker opens whatever the grant results are. Older
            // versions open the gallery only if the first permission was granted, and a denial
            // does nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                launchImagePicker();
            } else {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openMediaPicker();
                }
            }
        }
    }

    /**
     * Drops one slot from memory and from PlanCatalog, then rewrites every text field from the
     * model. A number outside 1 to 3 deletes nothing, but the delayed reset still runs.
     */
    public void removeGoal(final int goalToDelete) {
        // refreshGoals(false) below rewrites every field, so the other goals' typing is kept first
        saveGoalTexts();
        switch (goalToDelete) {
            case 1:
                goal1 = null;
                PlanCatalog.deleteGoal(getActivity(), 1);
                // Blocks the watchers while refreshGoals clears the text, so the clearing is not
                // logged as a goal being written or edited.
                ignoreTextChanges = true;
                refreshGoals(false);
                break;
            case 2:
                goal2 = null;
                PlanCatalog.deleteGoal(getActivity(), 2);
                ignoreTextChanges = true;
                refreshGoals(false);
                break;
            case 3:
                goal3 = null;
                PlanCatalog.deleteGoal(getActivity(), 3);
                ignoreTextChanges = true;
                refreshGoals(false);
                break;
        }
        // Re-enable text change tracking once the cleared texts have been applied
        Handler handler = new Handler();
        // The posted reset runs on the thread that created the Handler, here the UI thread, and
        // any watcher events in the 500 ms window are skipped.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ignoreTextChanges = false;
            }
        }, 500);
    }

    @Override
    public void onActivityResult(
        int requestCode,
        int resultCode,
        @Nullable Intent data) {
        // Used only on the EasyImage path below TIRAMISU; EasyImage reads its own gallery result
        // out of the returned intent.
        super.onActivityResult(requestCode, resultCode, data);
        imagePicker.handleActivityResult(requestCode, resultCode, data, requireActivity(),
            new EasyImage.Callbacks() {
                @Override
                public void onCanceled(@NonNull MediaSource imageSource) {
                    // Unused
                }

                @Override
                public void onImagePickerError(@NonNull Throwable throwable, @NonNull MediaSource imageSource) {
                    throwable.printStackTrace();
                }

                @Override
                public void onMediaFilesPicked(@NonNull MediaFile[] files, @NonNull MediaSource imageSource) {
                    // The builder disallows multiple selection, so only the first file is used,
                    // and an empty array changes nothing.
                    if (files.length != 0) {
                        File file = files[0].getFile();
                        // The picked file is copied into the app's external files directory under
                        // the same name. Example: a picked IMG_1.jpg becomes IMG_1.jpg in that
                        // directory, and its file URI string is what gets stored.
                        File newFile = new File(requireContext().getExternalFilesDir(
                            null),
                            file.getName());

                        AppUtils.copyFile(file, newFile);

                        AppUtils.copyFile(file, newFile);
                        // Stored as a file URI string so the alias has the same URI form as the
                        // photo-picker path.
                        String savePath = Uri.fromFile(newFile).toString();

                        setGoalImage(savePath);
                    }
                }
            });
    }

    /**
     * Each image click logs a tracking event with the slot number and then picks an image route by
     * OS version. Below TIRAMISU without the read-image permission, it asks for the storage
     * permissions, and the gallery opens later from onRequestPermissionsResult.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == goalImage1.getId()) {
            Tracker.trackEvent(
                getString(R.string.pick_image_for_goal) + " 1");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                launchImagePicker();
            } else {
                if (ContextCompat.checkSelfPermission(getActivity(), AppUtils.getReadImagePermission()) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(AppUtils.getStoragePermissions(), 68);
                } else {
                    openMediaPicker();
                }
            }
            // The picker result always arrives later through a callback, so setting the slot after
            // the launch still happens before setGoalImage reads it.
            selectedGoal = 1;
        }
        if (view.getId() == goalImage2.getId()) {
            Tracker.trackEvent(
                getString(R.string.pick_image_for_goal) + " 2");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                launchImagePicker();
            } else {
                if (ContextCompat.checkSelfPermission(getActivity(), AppUtils.getReadImagePermission()) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(AppUtils.getStoragePermissions(), 68);
                } else {
                    openMediaPicker();
                }
            }
            selectedGoal = 2;
        }
        if (view.getId() == goalImage3.getId()) {
            Tracker.trackEvent(
                getString(R.string.pick_image_for_goal) + " 3");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                launchImagePicker();
            } else {
                if (ContextCompat.checkSelfPermission(getActivity(), AppUtils.getReadImagePermission()) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(AppUtils.getStoragePermissions(), 68);
                } else {
                    openMediaPicker();
                }
            }
            selectedGoal = 3;
        }
        // Opens the example goals in Act_content, passing a title and the content file as extras.
        if (view.getId() == examplesButton.getId()) {
            Intent openExamples = new Intent(getActivity(), Act_content.class);
            openExamples.putExtra("title",
                getString(R.string.example_goals));
            openExamples.putExtra("file",
                Constants.EXAMPLE_GOALS_FILE);
            getActivity().startActivity(openExamples);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // A long press on any of the three layouts is consumed (returns true) even when the slot
        // is empty; other views return false.
        if (view.getId() == goalLayout1.getId()) {
            if (goal1 != null) {
                confirmDeleteGoal(1);
            }
            return true;
        }
        if (view.getId() == goalLayout2.getId()) {
            if (goal2 != null) {
                confirmDeleteGoal(2);
            }
            return true;
        }
        if (view.getId() == goalLayout3.getId()) {
            if (goal3 != null) {
                confirmDeleteGoal(3);
            }
            return true;
        }
        return false;
    }

    /**
     * The result comes back through onActivityResult.
     */
    public void openMediaPicker() {
        imagePicker.openGallery(this);
    }

    /**
     * An empty field never creates a Contact and never clears an existing name. Example: goal1
     * holds "Walk", the user clears the field, and goal1 still holds "Walk" when onPause saves it.
     */
    public void saveGoalTexts() {
        if (goalText1.getText().length() != 0) {
            if (goal1 == null) {
                goal1 = new Contact(goalText1.getText().toString(),
                    null);
            } else {
                goal1.setName(goalText1.getText().toString());
            }
        }
        if (goalText2.getText().length() != 0) {
            if (goal2 == null) {
                goal2 = new Contact(goalText2.getText().toString(),
                    null);
            } else {
                goal2.setName(goalText2.getText().toString());
            }
        }
        if (goalText3.getText().length() != 0) {
            if (goal3 == null) {
                goal3 = new Contact(goalText3.getText().toString(),
                    null);
            } else {
                goal3.setName(goalText3.getText().toString());
            }
        }
    }

    /**
     * A goal with an image shows it cropped to fill the square, with no padding. An empty slot, or
     * a text-only goal, shows the placeholder centered inside padding_large padding with the
     * "empty" content description.
     */
    public void updateGoalImage(int goalNumber) {
        int scaledPadding = getResources().getDimensionPixelOffset(R.dimen.padding_large);

        switch (goalNumber) {
            case 1:
                if (goal1 != null) {
                    if (goal1.getAlias() != null) {
                        goalImage1.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        goalImage1.setPadding(0, 0, 0, 0);
                        goalImage1.setImageURI(Uri.parse(goal1.getAlias()));
                        goalImage1.setContentDescription(getString(R.string.goal_1_image));
                    } else {
                        goalImage1.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        goalImage1.setPadding(scaledPadding, scaledPadding, scaledPadding, scaledPadding);
                        goalImage1.setImageResource(R.drawable.img_placeholder);
                        goalImage1.setContentDescription(getString(R.string.goal_1_image_empty));
                    }
                } else {
                    goalImage1.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    goalImage1.setPadding(scaledPadding, scaledPadding, scaledPadding, scaledPadding);
                    goalImage1.setImageResource(R.drawable.img_placeholder);
                    goalImage1.setContentDescription(getString(R.string.goal_1_image_empty));
                }
                break;
            case 2:
                if (goal2 != null) {
                    if (goal2.getAlias() != null) {
                        goalImage2.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        goalImage2.setPadding(0, 0, 0, 0);
                        goalImage2.setImageURI(Uri.parse(goal2.getAlias()));
                        goalImage2.setContentDescription(getString(R.string.goal_2_image));
                    } else {
                        goalImage2.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        goalImage2.setPadding(scaledPadding, scaledPadding, scaledPadding, scaledPadding);
                        goalImage2.setImageResource(R.drawable.img_placeholder);
                        goalImage2.setContentDescription(getString(R.string.goal_2_image_empty));
                    }
                } else {
                    goalImage2.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    goalImage2.setPadding(scaledPadding, scaledPadding, scaledPadding, scaledPadding);
                    goalImage2.setImageResource(R.drawable.img_placeholder);
                    goalImage2.setContentDescription(getString(R.string.goal_2_image_empty));
                }
                break;
            case 3:
                if (goal3 != null) {
                    if (goal3.getAlias() != null) {
                        goalImage3.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        goalImage3.setPadding(0, 0, 0, 0);
                        goalImage3.setImageURI(Uri.parse(goal3.getAlias()));
                        goalImage3.setContentDescription(getString(R.string.goal_3_image));
                    } else {
                        goalImage3.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        goalImage3.setPadding(scaledPadding, scaledPadding, scaledPadding, scaledPadding);
                        goalImage3.setImageResource(R.drawable.img_placeholder);
                        goalImage3.setContentDescription(getString(R.string.goal_3_image_empty));
                    }
                } else {
                    goalImage3.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    goalImage3.setPadding(scaledPadding, scaledPadding, scaledPadding, scaledPadding);
                    goalImage3.setImageResource(R.drawable.img_placeholder);
                    goalImage3.setContentDescription(getString(R.string.goal_3_image_empty));
                }
                break;
        }
    }

    /**
     * Each watcher has its own wasEmpty and loggedEdit state, which lasts as long as that view.
     * Going from empty to non-empty logs a written goal every time it happens; changing existing
     * text logs an edit at most once, and never after a written log. Example: the field shows
     * "Run" and the user adds "s", so one edit is logged and later keystrokes log nothing.
     */
    public void addTextWatchers() {
        goalText1.addTextChangedListener(new TextWatcher() {
            boolean wasEmpty = false;
            boolean loggedEdit = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Records whether the field was empty just before this change, which is what
                // onTextChanged branches on.
                if (!ignoreTextChanges) {
                    wasEmpty = goalText1.getText().toString().isEmpty();
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!ignoreTextChanges) {
                    if (wasEmpty) {
                        if (!s.toString().isEmpty()) {
                            AnalyticsEvents.logGoalWritten(requireContext(), 1);
                            loggedEdit = true;
                        }
                    } else {
                        // Deleting down to an empty field logs nothing, and the next character
                        // typed counts as writing a new goal.
                        if (!s.toString().isEmpty() && !loggedEdit) {
                            AnalyticsEvents.logTextGoalEdited(requireContext(), 1);
                            loggedEdit = true;
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Unused
            }
        });
        goalText2.addTextChangedListener(new TextWatcher() {
            boolean wasEmpty = false;
            boolean loggedEdit = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (!ignoreTextChanges) {
                    wasEmpty = goalText2.getText().toString().isEmpty();
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!ignoreTextChanges) {
                    if (wasEmpty) {
                        if (!s.toString().isEmpty()) {
                            AnalyticsEvents.logGoalWritten(requireContext(), 2);
                            loggedEdit = true;
                        }
                    } else {
                        if (!s.toString().isEmpty() && !loggedEdit) {
                            AnalyticsEvents.logTextGoalEdited(requireContext(), 2);
                            loggedEdit = true;
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Unused
            }
        });
        goalText3.addTextChangedListener(new TextWatcher() {
            boolean wasEmpty = false;
            boolean loggedEdit = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (!ignoreTextChanges) {
                    wasEmpty = goalText3.getText().toString().isEmpty();
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!ignoreTextChanges) {
                    if (wasEmpty) {
                        if (!s.toString().isEmpty()) {
                            AnalyticsEvents.logGoalWritten(requireContext(), 3);
                            loggedEdit = true;
                        }
                    } else {
                        if (!s.toString().isEmpty() && !loggedEdit) {
                            AnalyticsEvents.logTextGoalEdited(requireContext(), 3);
                            loggedEdit = true;
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Unused
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // View fields are bound here, so every method that touches them assumes onCreateView has
        // run.
        View rootView = inflater.inflate(R.layout.frag_my_goals, container, false);

        goalLayout1 = (LinearLayout) rootView.findViewById(R.id.my_goals_layout_1);
        goalLayout2 = (LinearLayout) rootView.findViewById(R.id.my_goals_layout_2);
        goalLayout3 = (LinearLayout) rootView.findViewById(R.id.my_goals_layout_3);

        goalImage1 = (ImageView) rootView.findViewById(R.id.my_goals_img_1);
        goalImage2 = (ImageView) rootView.findViewById(R.id.my_goals_img_2);
        goalImage3 = (ImageView) rootView.findViewById(R.id.my_goals_img_3);

        goalText1 = (EditText) rootView.findViewById(R.id.my_goals_edt_1);
        goalText2 = (EditText) rootView.findViewById(R.id.my_goals_edt_2);
        goalText3 = (EditText) rootView.findViewById(R.id.my_goals_edt_3);

        examplesButton = (Button) rootView.findViewById(R.id.my_goals_btn_examples);

        goalImage1.setOnClickListener(this);
        goalImage2.setOnClickListener(this);
        goalImage3.setOnClickListener(this);
        examplesButton.setOnClickListener(this);

        goalLayout1.setOnLongClickListener(this);
        goalLayout2.setOnLongClickListener(this);
        goalLayout3.setOnLongClickListener(this);

        // Each image is a square one quarter of the real screen width; for example, 1080 px gives
        // 270 by 270 px.
        goalImage1.getLayoutParams().width = AppUtils.getRealScreenWidth(getActivity()) / 4;
        goalImage1.getLayoutParams().height = AppUtils.getRealScreenWidth(getActivity()) / 4;

        goalImage2.getLayoutParams().width = AppUtils.getRealScreenWidth(getActivity()) / 4;
        goalImage2.getLayoutParams().height = AppUtils.getRealScreenWidth(getActivity()) / 4;

        goalImage3.getLayoutParams().width = AppUtils.getRealScreenWidth(getActivity()) / 4;
        goalImage3.getLayoutParams().height = AppUtils.getRealScreenWidth(getActivity()) / 4;

        // Loaded before refreshGoals so the first draw shows the stored goals.
        goal1 = PlanCatalog.loadGoal(getActivity(), 1);
        goal2 = PlanCatalog.loadGoal(getActivity(), 2);
        goal3 = PlanCatalog.loadGoal(getActivity(), 3);

        // Runs before addTextWatchers, so filling the fields here triggers no analytics.
        refreshGoals(false);

        addTextWatchers();

        // The launcher exists only on TIRAMISU and later and EasyImage only below it, matching the
        // branches in onClick and onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerImagePicker();
        } else {
            // Copies picked images to the public gallery folder and allows a single selection.
            imagePicker = new EasyImage.Builder(requireContext())
                .setCopyImagesToPublicGalleryFolder(true)
                .allowMultiple(false)
                .build();
        }

        return rootView;
    }

    /**
     * Reached only from onLongClick for a slot whose goal is non-null; deletion happens only on
     * the positive button.
     */
    public void confirmDeleteGoal(final int goalNumber) {
        AlertDialog.Builder deleteGoalDialog = AppUtils.createDialogBuilder(
            getActivity(),
            getString(R.string.really_delete_goal)
        );
        deleteGoalDialog
            .setPositiveButton(
                R.string.yes,
                (dialog, which) -> deleteGoal(goalNumber, dialog, which)
            )
            .setNegativeButton(
                R.string.no,
                (dialog, which) -> dismissDialog(dialog, which)
            )
            .create()
            .show();
    }

    /**
     * With keepText false, the text fields are rewritten from the model: a null goal clears its
     * field, but a goal with no name leaves the field unchanged. Images are redrawn for all three
     * slots either way.
     */
    public void refreshGoals(boolean keepText) {
        if (!keepText) {
            if (goal1 != null) {
                if (goal1.getName() != null) {
                    goalText1.setText(goal1.getName());
                }
            } else {
                goalText1.setText("");
            }
        }
        updateGoalImage(1);

        if (!keepText) {
            if (goal2 != null) {
                if (goal2.getName() != null) {
                    goalText2.setText(goal2.getName());
                }
            } else {
                goalText2.setText("");
            }
        }
        updateGoalImage(2);

        if (!keepText) {
            if (goal3 != null) {
                if (goal3.getName() != null) {
                    goalText3.setText(goal3.getName());
                }
            } else {
                goalText3.setText("");
            }
        }
        updateGoalImage(3);
    }
}
