// Stand-in of the EasyImage picker library: opens the system gallery or document picker from a
// fragment and, on the result, copies the picked content into the app's cache dir and hands it to
// the caller's callbacks.
package pl.aprilapps.easyphotopicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EasyImage {
    private static final int REQUEST_GALLERY = 34961;
    private static final int REQUEST_DOCUMENTS = 34962;

    private EasyImage() {
    }

    public void openGallery(Fragment fragment) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        fragment.startActivityForResult(intent, REQUEST_GALLERY);
    }

    public void openDocuments(Fragment fragment) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        fragment.startActivityForResult(intent, REQUEST_DOCUMENTS);
    }

    /** Handles only this picker's request codes; any other result is left alone. */
    public void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity,
            Callbacks callbacks) {
        MediaSource source;
        if (requestCode == REQUEST_GALLERY) {
            source = MediaSource.GALLERY;
        } else if (requestCode == REQUEST_DOCUMENTS) {
            source = MediaSource.DOCUMENTS;
        } else {
            return;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            callbacks.onCanceled(source);
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        try {
            Uri uri = data.getData();
            File file = copyToCache(activity, uri);
            callbacks.onMediaFilesPicked(new MediaFile[] {new MediaFile(file)}, source);
        } catch (Exception e) {
            callbacks.onImagePickerError(e, source);
        }
    }

    private static File copyToCache(Context context, Uri uri) throws IOException {
        String name = null;
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        } catch (RuntimeException e) {
            // no name from the provider: fall back to the URI's last segment
        }
        if (name == null) {
            name = uri.getLastPathSegment();
        }
        File dir = new File(context.getCacheDir(), "EasyImage");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        File file = new File(dir, System.currentTimeMillis() + "_" + new File(name).getName());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                throw new IOException("Cannot open " + uri);
            }
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        return file;
    }

    public interface Callbacks {
        void onImagePickerError(Throwable error, MediaSource source);

        void onMediaFilesPicked(MediaFile[] imageFiles, MediaSource source);

        void onCanceled(MediaSource source);
    }

    /**
     * This stand-in always picks one file and takes no camera photos, so neither flag changes what
     * it does (the callers ask for one file, and the public gallery copy is only for camera photos).
     */
    public static class Builder {
        public Builder(Context context) {
        }

        public Builder setCopyImagesToPublicGalleryFolder(boolean copy) {
            return this;
        }

        public Builder allowMultiple(boolean allowMultiple) {
            return this;
        }

        public EasyImage build() {
            return new EasyImage();
        }
    }
}
