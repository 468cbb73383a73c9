/*
 * Static helpers shared across screens: reading asset files, measuring status, navigation and
 * action bars and the screen, choosing runtime permissions and PendingIntent flags by API level,
 * building non-cancellable alert dialogs, checking whether a content or file URI points at an
 * existing file, and converting string and Track lists to and from JSON text. The preference
 * helpers all open the same private preferences file named "preferences". Through it, isFirstTime
 * and markFirstTimeDone share the "firsttime" flag, which reads true until markFirstTimeDone
 * writes false. The two permission arrays are public static fields that getStoragePermissions
 * picks between.
 */
package gov.va.mobilehealth.ncptsd.aims.CC;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.model.Track;

import gov.va.mobilehealth.ncptsd.aims.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {

    /**
     * Permission pair returned by getStoragePermissions below API 33 (TIRAMISU).
     */
    public static String[] WRITE_STORAGE_PERMISSIONS = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * Media-type read permissions returned by getStoragePermissions from API 33 on, in place of
     * the storage pair.
     */
    public static String[] MEDIA_PERMISSIONS = new String[]{
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_AUDIO,
            Manifest.permission.READ_MEDIA_VIDEO
    };

    public static int getStatusBarHeight(Context context) {
        int result = 0;
        // Looks the platform dimension up by name; an id of 0 means the platform has none, and the
        // height stays 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static String readAssetBytes(Context context, String file) throws IOException {
        AssetManager assetManager = context.getAssets();
        InputStream is = assetManager.open(file);
        // The buffer is sized from available() and filled by one read() call, and the bytes are
        // decoded with the platform default charset.
        int size = is.available();
        byte[] bytes = new byte[size];
        is.read(bytes);
        is.close();
        return new String(bytes);
    }

    /**
     * Checks if activity has Navigation Bar
     *
     * @param activity The activity
     * @return True if device has nav bar
     */
    public static boolean hasNavigationBar(Activity activity) {
        Display d = activity.getWindowManager().getDefaultDisplay();

        DisplayMetrics realDisplayMetrics = new DisplayMetrics();
        // Real metrics include system decorations while getMetrics below leaves them out, so any
        // shortfall in width or height counts as a navigation bar; e.g. real height 2400 against
        // display height 2274 leaves 126 > 0 and returns true.
        d.getRealMetrics(realDisplayMetrics);

        int realHeight = realDisplayMetrics.heightPixels;
        int realWidth = realDisplayMetrics.widthPixels;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        d.getMetrics(displayMetrics);

        int displayHeight = displayMetrics.heightPixels;
        int displayWidth = displayMetrics.widthPixels;

        return (realWidth - displayWidth) > 0 || (realHeight - displayHeight) > 0;
    }

    /**
     * From API 31 on, every PendingIntent must say whether it is mutable.
     *
     * @param flags PendingIntent flags
     */
    public static int addImmutableFlag(int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return flags;
    }


    /**
     * Shared Preferences utils
     */
    public static boolean isFirstTime(Context context) {
        SharedPreferences preferences = getPreferences(context);
        // Defaults to true when the key was never written, so a fresh install reads as first time
        // until markFirstTimeDone runs.
        return preferences.getBoolean("firsttime", true);
    }

    public static boolean isHdpiTablet(Context context) {
        // Looks the bool up by name first and returns false when the id is 0, before reading it
        // through R.bool.
        int id = context.getResources().getIdentifier("isHdpiTablet", "bool", context.getPackageName());
        if (id != 0) {
            return context.getResources().getBoolean(R.bool.isHdpiTablet);
        }
        return false;
    }

    public static boolean hasNonNullValue(JSONObject jsonObject, String key) {
        // True only when the key is present and its value is not JSON null; a key mapped to null
        // returns false.
        return jsonObject.has(key) && !jsonObject.isNull(key);
    }

    public static boolean isTablet(Context context) {
        // Unlike isHdpiTablet and isXHdpi, reads the bool without first checking that it exists by
        // name.
        return context.getResources().getBoolean(R.bool.isTablet);
    }

    public static boolean isXHdpi(Context context) {
        int id = context.getResources().getIdentifier("isXHdpi", "bool", context.getPackageName());
        if (id != 0) {
            return context.getResources().getBoolean(R.bool.isXHdpi);
        }
        return false;
    }

    public static String[] getStoragePermissions() {
        // API 33 and above get MEDIA_PERMISSIONS, older devices WRITE_STORAGE_PERMISSIONS.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? MEDIA_PERMISSIONS : WRITE_STORAGE_PERMISSIONS;
    }

    public static String readAssetText(Context context, String file) {
        try {
            StringBuilder buf = new StringBuilder();
            InputStream json = context.getAssets().open(file);
            // Reads UTF-8 line by line. readLine drops line terminators, so the lines are joined
            // with no newline, e.g. "a\nb" comes back as "ab". Returns null when opening or
            // reading fails.
            BufferedReader in = new BufferedReader(new InputStreamReader(json, "UTF-8"));
            String str;

            while ((str = in.readLine()) != null) {
                buf.append(str);
            }

            in.close();
            return buf.toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getReadImagePermission() {
        // READ_MEDIA_IMAGES from API 33 on, READ_EXTERNAL_STORAGE before it.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    public static void setBackgroundKeepPadding(View view, int resource) {
        // The padding is saved first because setBackgroundResource can replace it with the new
        // drawable's padding, and restoring it afterwards keeps the view's layout unchanged.
        int paddingLeft = view.getPaddingLeft();
        int paddingTop = view.getPaddingTop();
        int paddingRight = view.getPaddingRight();
        int paddingBottom = view.getPaddingBottom();
        view.setBackgroundResource(resource);
        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    public static void markFirstTimeDone(Context context) {
        SharedPreferences.Editor preferences = getPreferencesEditor(context);
        preferences.putBoolean("firsttime", false);
        // commit() writes synchronously, so the flag is stored before this method returns.
        preferences.commit();
    }

    public static void setButtonDescription(Context context, View view, String title) {
        // The spoken description is the title, a space, then the localized button word.
        view.setContentDescription(title + " " + context.getString(R.string.button));
    }

    public static void showErrorDialog(final Activity activity, String message) {
        // Back presses and outside taps do not close the dialog; only the OK button dismisses it.
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    public static void showErrorDialogAndFinish(final Activity activity, String message) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Finishes the activity before dismissing, so the calling screen closes
                        // once the user acknowledges the error.
                        activity.finish();
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * Resolves the URI to a path through the MediaStore DATA column. If there is no cursor, no
     * row, no path in it, or no file at that path, it falls back to localUriFileExists.
     */
    public static boolean uriFileExists(Context context, String uriString) {
        ContentResolver cr = context.getContentResolver();
        String[] projection = {MediaStore.MediaColumns.DATA};
        // Queries only the DATA column; the path in the first row is then checked on disk.
        Cursor pathCursor = cr.query(Uri.parse(uriString), projection, null, null, null);
        if (pathCursor != null) {
            if (pathCursor.moveToFirst()) {
                String filePath = pathCursor.getString(0);
                // The cursor is closed before the file check here, and each of the other branches
                // also closes it or has none before falling back.
                pathCursor.close();
                File file = filePath == null ? null : new File(filePath);
                if (file != null && file.exists()) {
                    return true;
                } else return localUriFileExists(uriString);
            } else {
                pathCursor.close();
                return localUriFileExists(uriString);
            }
        } else return localUriFileExists(uriString);
    }


    public static boolean localUriFileExists(String title) {
        Uri u = Uri.parse(title);
        File file = new File(u.getPath());
        if (file.exists()) {
            return true;
        }
        return false;
    }


    public static String getWriteStoragePermission() {
        // READ_MEDIA_IMAGES from API 33 on, WRITE_EXTERNAL_STORAGE before it.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.WRITE_EXTERNAL_STORAGE;
    }

    public static String capitalize(String string) {
        // Upper-cases only the first character in the default locale, so "anger" becomes "Anger".
        // The string must be non-empty, since substring(0, 1) throws on "".
        return string.substring(0, 1).toUpperCase() + string.substring(1);
    }

    /**
     * Hides keyboard
     *
     * @param activity for getting input method manager
     * @param view     is view for hiding keyboard
     */
    public static void hideKeyboard(Activity activity, View view) {
        // Does nothing when the view is null or not attached to a window, since there is no token
        // to hide the keyboard from.
        if (view != null && view.getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void hideKeyboardFromEditText(Activity activity, EditText view) {
        // Unlike hideKeyboard, checks neither the view nor its window token first.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @SuppressLint("DiscouragedApi")
    public static int getDrawableId(Activity activity, String name) {
        // Resolves a drawable from its name at runtime; returns 0 when the app package has no
        // drawable by that name.
        return activity.getResources().getIdentifier(name, "drawable", activity.getPackageName());
    }

    public static int getRawResourceId(Activity activity, String name) {
        // Returns 0 when the app package has no raw resource by that name.
        return activity.getResources().getIdentifier(name, "raw", activity.getPackageName());
    }

    public static float dpToPx(float valueInDp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Scales by densityDpi over the 160 dpi baseline, so 16 dp at 480 dpi gives 16 * 3 = 48
        // px.
        return valueInDp * (metrics.densityDpi / 160f);
    }

    public static int getNavigationBarHeight(Context context) {
        int result = 0;
        Resources resources = context.getResources();
        // Returns the platform's dimension whether or not a bar is shown; hasNavigationBar is the
        // check for that.
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static void copyFile(File src, File dst) {
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {

            // Copies in 1 KB chunks until read() returns -1. Both streams are closed by
            // try-with-resources, and errors are printed and not rethrown.
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Delete needs a file or directory to delete
     *
     * @return true if successfully deleted, else false
     */
    public static boolean deleteRecursively(File fileOrDirectory) {
        // Children are deleted depth-first before the directory itself, since File.delete fails on
        // a non-empty directory. The first child that cannot be deleted stops the walk and returns
        // false.
        if (fileOrDirectory != null && fileOrDirectory.isDirectory() && fileOrDirectory.exists()) {
            String[] children = fileOrDirectory.list();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    if (!deleteRecursively(new File(fileOrDirectory, children[i]))) {
                        return false;
                    }
                }
            }
        }
        return fileOrDirectory.delete();
    }

    /**
     * Formats short date from a timestamp
     *
     * @param createdAt we format the timestamp to the correct format for ex. 11/20/17
     * @return a String representation of the formatted short date, or null for -1
     */
    public static String formatShortDate(long createdAt) {
        // -1 is the marker for no date and yields null; any other value is epoch milliseconds
        // formatted in the default locale and timezone.
        if (createdAt != -1) {
            final String dateFormat = "MM/dd/yy";
            return new SimpleDateFormat(dateFormat, Locale.getDefault()).format(createdAt);
        }
        return null;
    }

    /**
     * Converts a list of strings to a JSON array string.
     *
     * @param caList the list of strings
     * @return the JSON array as a String
     */
    public static String listToJson(ArrayList<String> caList) {
        JSONArray caJsonArray = new JSONArray();
        // Elements keep their list order, so a list of "a" and "b" becomes ["a","b"].
        for (int i = 0; i < caList.size(); i++) {
            caJsonArray.put(caList.get(i));
        }
        return caJsonArray.toString();
    }

    @SuppressWarnings("deprecation")
    public static Spanned parseHtml(String xml) {
        // From API 24 the mode must be given; FROM_HTML_MODE_LEGACY matches the one-argument call
        // used on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(xml, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(xml);
    }

    public static ArrayList<String> jsonToStringList(JSONArray jsonArray) {
        ArrayList<String> stringList = new ArrayList<>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    // An element that getString rejects is printed and skipped, so the list can be
                    // shorter than the array. A null array gives an empty list.
                    stringList.add(jsonArray.getString(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return stringList;
    }

    public static ArrayList<Track> jsonToWarningSigns(JSONArray jsonArray) {
        ArrayList<Track> clList = new ArrayList<>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    // An element that is not an object is printed by the outer catch and skipped.
                    JSONObject object = jsonArray.getJSONObject(i);
                    int id = -1;
                    String string = null;
                    int type = -1;
                    try {
                        // Entries with an id use the three-argument Track. If id, text or type is
                        // missing, the inner catch rebuilds the Track from text and type alone. If
                        // either of those is also missing, the outer catch skips the entry.
                        id = object.getInt("id");
                        string = object.getString("text");
                        type = object.getInt("type");
                        clList.add(new Track(id, string, type));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e("DBHelper", "Error converting db json to warning sign, falling back to old method");
                        string = object.getString("text");
                        type = object.getInt("type");
                        clList.add(new Track(string, type));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return clList;
    }

    public static String warningSignsToJson(ArrayList<Track> clList) {
        JSONArray clJsonArray = new JSONArray();
        JSONObject jsonObject;
        for (int i = 0; i < clList.size(); i++) {
            jsonObject = new JSONObject();
            try {
                jsonObject.put("text", clList.get(i).getTitle());
                // Writes the same "text", "type" and "id" keys that jsonToWarningSigns reads back,
                // with "type" taken from getSize().
                jsonObject.put("type", clList.get(i).getSize());
                jsonObject.put("id", clList.get(i).getId());
                clJsonArray.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return clJsonArray.toString();
    }


    public static AlertDialog.Builder createDialogBuilder(Activity activity, String sign) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Returns the builder before it is shown, so callers can add buttons before create(); back
        // presses will not close the dialog.
        builder.setMessage(sign)
                .setCancelable(false);
        return builder;
    }

    public static AlertDialog.Builder createDialogBuilderWithTitle(Activity activity, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Same as createDialogBuilder, with a title added.
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(false);
        return builder;
    }

    /**
     * Formats long date
     *
     * @param createdAt we format the timestamp to the correct format for ex. May 20 2016
     * @return a String representation of the formatted long date
     */
    public static String formatLongDate(long createdAt) {
        Calendar c = Calendar.getInstance();
        // Builds the month name, day and year joined by spaces, with no comma and no zero padding,
        // so day 5 appears as "5". The month name uses the default locale.
        c.setTimeInMillis(createdAt);
        String year = Integer.toString(c.get(Calendar.YEAR));
        SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM");
        String month = monthFormat.format(c.getTime());
        String day = Integer.toString(c.get(Calendar.DATE));
        return month + " " + day + " " + year;
    }

    /**
     * Formats a time (hour:minute) into a standardized string
     * (hour:minute am/pm)
     *
     * @param time the time to format
     * @return the formatted time
     */
    public static String formatTime(long time) {
        // hh is the zero-padded 12-hour clock and aa the AM/PM marker, so 14:05 formats as 02:05
        // PM in the default timezone.
        SimpleDateFormat formatter = new SimpleDateFormat("hh:mm aa");
        return formatter.format(time);
    }

    public static int getRealScreenHeight(Activity activity) {
        Display d = activity.getWindowManager().getDefaultDisplay();

        DisplayMetrics realDisplayMetrics = new DisplayMetrics();
        // Real metrics include the system bars, unlike the resource metrics read by
        // getDisplayWidth.
        d.getRealMetrics(realDisplayMetrics);
        return realDisplayMetrics.heightPixels;
    }

    /**
     * Height of the action bar from the theme's actionBarSize, 0 when the theme gives none.
     */
    public static int getToolbarHeight(Activity activity) {
        TypedValue value = new TypedValue();
        if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            // Converts the packed dimension in value.data to pixels for the current screen
            // density.
            return TypedValue.complexToDimensionPixelSize(value.data, activity.getResources().getDisplayMetrics());
        }
        return 0;
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static int getRealScreenWidth(Activity activity) {
        Display d = activity.getWindowManager().getDefaultDisplay();

        DisplayMetrics realDisplayMetrics = new DisplayMetrics();
        d.getRealMetrics(realDisplayMetrics);
        return realDisplayMetrics.widthPixels;
    }

    public static int getDisplayWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Resource display metrics, which can leave out system decorations, unlike
        // getRealScreenWidth.
        return metrics.widthPixels;
    }

    public static String getTodayDate() {
        // Year-month-day for the current moment in the default timezone, e.g. 2024-03-07 with
        // zero-padded fields.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    public static SharedPreferences getPreferences(Context context) {
        // Returns null for a null context, so callers must check the result before use.
        if (context != null) {
            return context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        }
        return null;
    }

    public static boolean getPreferenceBoolean(Context context, String key, boolean defaultValue) {
        if (context != null) {
            // A null context returns defaultValue instead of null.
            return context.getSharedPreferences("preferences", Context.MODE_PRIVATE).getBoolean(key, defaultValue);
        }
        return defaultValue;
    }

    public static SharedPreferences.Editor getPreferencesEditor(Context context) {
        if (context != null) {
            // Returns a new editor on each call; nothing is stored until the caller commits or
            // applies it. A null context returns null.
            return context.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit();
        }
        return null;
    }
}
