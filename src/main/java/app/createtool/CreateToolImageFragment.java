/*
 * Lets the user pick one image for the tool being created, shows it cropped in a tappable view and
 * keeps its URI string for getImagePath. onCreateView must run before any click: on Android 13 and
 * later it registers the system photo picker launcher, and below that it builds an EasyImage
 * gallery picker; clicks use whichever one exists. The photo picker path hands a content URI to
 * onImagePicked. The older path first asks for storage permission under request code 78, then in
 * onActivityResult copies the picked file into app storage and keeps a file URI to the copy.
 */
package app.createtool;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

import gov.va.mobilehealth.ncptsd.aims.Activities_tools.Act_create_tool;
import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;
import gov.va.mobilehealth.ncptsd.aims.R;

import java.io.File;

import pl.aprilapps.easyphotopicker.EasyImage;
import pl.aprilapps.easyphotopicker.MediaFile;
import pl.aprilapps.easyphotopicker.MediaSource;

public class CreateToolImageFragment extends Fragment implements View.OnClickListener {
    private Act_create_tool activity;
    private ImageView imageView;
    private String imagePath;
    private EasyImage mediaPicker;
    /**
     * hasImage and imageSelected are set only on the photo picker path; the EasyImage path sets
     * imagePath alone.
     */
    boolean hasImage = false;
    boolean imageSelected = false;
    private ActivityResultLauncher<PickVisualMediaRequest> pickImageLauncher = null;
    private final Uri mediaUri = Uri.parse("content://media/external/images/media");
    private final String mediaProviderPackage = "com.android.providers.media.MediaProvider";

    private void registerImagePicker() {
        // This runs from onCreateView on Android 13 and later only, so launchImagePicker depends
        // on it having run; the contract delivers null when the user backs out without choosing.
        pickImageLauncher = this.registerForActivityResult(
                new PickVisualMedia(),
                uri -> onImagePicked(uri)
        );
    }

    private void onImagePicked(Uri uri) {
        getContext().grantUriPermission(mediaProviderPackage, mediaUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (uri != null) {
            // A persistable grant keeps the picked content URI readable after this process ends,
            // so the string handed out by getImagePath can still be opened.
            getContext().getContentResolver().takePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
            imageSelected = true;
            hasImage = true;
            imagePath = uri.toString();
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // thumbnail(0.5f) shows a half-size version first while the full image loads.
            Glide.with(requireActivity().getApplicationContext()).load(Uri.parse(imagePath))
                    .thumbnail(0.5f).into(imageView);
            // The description tells screen reader users that an image is set and that tapping
            // replaces it.
            imageView.setContentDescription(getString(R.string.image_selected)
                    + " "+getString(R.string.tap_to_change));
        } else {
            Toast.makeText(getContext(), "No image selected.", Toast.LENGTH_SHORT).show();
        }
    }

    private void launchImagePicker() {
        pickImageLauncher.launch(
                new PickVisualMediaRequest.Builder()
                        .setMediaType(PickVisualMedia.ImageOnly.INSTANCE)
                        .build());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 78:
                // On Android 13 and later the photo picker needs no storage permission, so it
                // opens whatever the grant results were; other request codes are ignored.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    launchImagePicker();
                } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openPicker();
                } else {
                    AppUtils.showErrorDialog(getActivity(), getString(R.string.need_permission_read_storage_to_use_function));
                }
        }
    }

    public String getImagePath(){
        return imagePath;
    }

    public void openPicker(){
        mediaPicker.openGallery(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mediaPicker.handleActivityResult(requestCode, resultCode, data, requireActivity(), new EasyImage.Callbacks() {
            // A cancelled pick leaves any earlier image and path as they were.
            @Override
            public void onCanceled(MediaSource source) {

            }
            @Override
            public void onImagePickerError(Throwable throwable, MediaSource source) {
                throwable.printStackTrace();
                Toast.makeText(getContext(), "No image selected.", Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onMediaFilesPicked(MediaFile[] mediaFiles, MediaSource source) {
                // allowMultiple(false) in onCreateView means a single file is expected, so only
                // the first entry is read.
                File file = mediaFiles[0].getFile();

                // The picked file is copied under its own name into the app's external files
                // directory, and imagePath points at that copy rather than at the source file.
                File toFile = new File(requireContext().getExternalFilesDir(null), file.getName());
                AppUtils.copyFile(file, toFile);
                imagePath = Uri.fromFile(toFile).toString();

                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Glide.with(requireActivity().getApplicationContext()).load(Uri.parse(imagePath))
                        .thumbnail(0.5f).into(imageView);
                imageView.setContentDescription(getString(R.string.image_selected)
                        + " "+getString(R.string.tap_to_change));
            }

        });
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == imageView.getId()){
            // Below Android 13 the gallery needs storage access: without the write permission, all
            // storage permissions are requested under code 78 and onRequestPermissionsResult
            // continues from there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                launchImagePicker();
            } else {
                if (ContextCompat.checkSelfPermission(getActivity(), AppUtils.getWriteStoragePermission())
                        != PackageManager.PERMISSION_GRANTED) {
                    this.requestPermissions(
                            AppUtils.getStoragePermissions(),
                            78
                    );
                } else {
                    openPicker();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (Act_create_tool) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_create_tool_image, container, false);
        imageView = view.findViewById(R.id.ctt_img);
        // The view is two thirds as tall as the screen is wide; for example, a 1080 px wide screen
        // gives a 720 px tall view.
        imageView.getLayoutParams().height = (int) (AppUtils.getRealScreenWidth(getActivity()) / 1.5);
        imageView.setOnClickListener(this);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerImagePicker();
        } else{
            // below Android 13 the storage-permission based picker is used
            mediaPicker =
                    new EasyImage.Builder(requireContext())
                            .setCopyImagesToPublicGalleryFolder(true)
                            .allowMultiple(false)
                            .build();
        }
        return view;
    }
}
