/*
 * Turns a JSON array of content items into Android views appended to a LinearLayout.
 * populateLayout parses the array and derives one margin and one text size in pixels from
 * dimension resources. It builds shared layout params from them and sends each item, by its type
 * string, to the text, heading, list row, link button or image builder. Link buttons get their
 * icon from linkIcon, and on click they pass their captured arguments to handleLinkClick. That
 * method picks an intent by link type and shows an error dialog when no app can take it.
 */
package gov.va.mobilehealth.ncptsd.aims.CC;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import gov.va.mobilehealth.ncptsd.aims.Activities.Act_webview;
import gov.va.mobilehealth.ncptsd.aims.R;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vainstrum.Components.ButtonTracking;

/** Class that provides functionality to create UI elements in view. */
public class ContentViewFactory {

    /**
     * Determines the correct resource for a link icon.
     * @param activity Requesting activity
     * @param type type of link (web, phone, mail, text)
     * @return drawable for link type
     */
    private static Drawable linkIcon(Activity activity, String type) {
        // The type is mapped before the activity is checked, so a null or unrecognised type
        // returns null without reading any resources.
        if (type == null) return null;

        int resId;
        // Matches are exact and case-sensitive; link_text and link_mail share one drawable.
        if (type.equals("link_phone")) {
            resId = R.drawable.ic_call_78;
        } else if (type.equals("link_web")) {
            resId = R.drawable.ic_language_78;
        } else if (type.equals("link_text") || type.equals("link_mail")) {
            resId = R.drawable.ic_message_78;
        } else {
            // no icon for other link types
            return null;
        }

        // A null activity, resources or drawable all end in null, which setCompoundDrawables takes
        // as no left icon.
        if (activity == null) return null;
        Resources resources = activity.getResources();
        Resources.Theme theme = activity.getTheme();
        if (resources == null) return null;
        Drawable icon = ResourcesCompat.getDrawable(resources, resId, theme);
        if (icon == null) return null;
        // Converts 24 dp to pixels with the screen density, e.g. 24 * 2.0 = 48 px; the bounds are
        // needed because setCompoundDrawables draws with the drawable's own bounds, unlike the
        // WithIntrinsicBounds variant.
        int iconSizePx = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 24, resources.getDisplayMetrics()
        );
        icon.setBounds(0, 0, iconSizePx, iconSizePx);
        // The tint is white, matching the white button text set in createLinkButton.
        DrawableCompat.setTint(icon, ResourcesCompat.getColor(resources, android.R.color.white, activity.getTheme()));
        return icon;
    }

    /** Creates Image View to be added to content view. */
    public static View createImage(Activity activity, String filename, int padding, String contentDesc, int gravity) {
        // Gravity -1, 0 and 1 map to left, center and right inside the parent LinearLayout; any
        // other value leaves the params' default gravity.
        LinearLayout.LayoutParams imageParam = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        switch (gravity) {
            case -1:
                imageParam.gravity = Gravity.LEFT;
                break;
            case 0:
                imageParam.gravity = Gravity.CENTER;
                break;
            case 1:
                imageParam.gravity = Gravity.RIGHT;
                break;
        }
        ImageView image = new ImageView(activity);
        image.setLayoutParams(imageParam);
        image.setPadding(padding, padding, padding, padding);
        // The drawable resource is looked up by filename through AppUtils.getDrawableId, so
        // content JSON names images by resource name.
        image.setImageResource(AppUtils.getDrawableId(activity, filename));
        image.setContentDescription(contentDesc);
        // Focusable and important for accessibility, so a screen reader stops on the image and
        // reads contentDesc.
        image.setFocusable(true);
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        return image;
    }

    /** Creates Link Button to be added to content view. */
    public static ButtonTracking createLinkButton(Activity activity, LinearLayout.LayoutParams bottomMargin, int padding,
                                          int textSize, String type, String link, String text, String body, String contentDesc) {
        // The layout params come from populateLayout as one instance shared by every button built
        // with them, so changing them here would change all those buttons.
        ButtonTracking button = new ButtonTracking(activity);
        button.setLayoutParams(bottomMargin);
        // textSize is already in pixels, as getDimensionPixelSize returns, so COMPLEX_UNIT_PX
        // keeps it from being scaled a second time.
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        button.setTextColor(Color.WHITE);
        button.setPadding(padding, 0, padding, 0);
        button.setBackgroundResource(R.drawable.custom_btn_blue_white_stroke);
        // The HTML in text is parsed and flattened to a plain string, which drops styling; the
        // same string is given to setForceName.
        button.setText(AppUtils.parseHtml(text).toString());
        button.setAllCaps(false);
        button.setFocusable(true);
        button.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        button.setForceName(AppUtils.parseHtml(text).toString());
        // The icon goes in the left slot, and a null from linkIcon leaves the button without one;
        // the icon gap reuses the horizontal padding.
        button.setCompoundDrawables(linkIcon(activity, type), null, null, null);
        button.setCompoundDrawablePadding(padding);
        // An explicit contentDesc wins; otherwise the label is a string resource plus the raw
        // text: call for phone, visit website for web, and the text resource for every other type,
        // link_mail included. type must be non-null when contentDesc is null, since equals is
        // called on it.
        if (contentDesc != null) button.setContentDescription(contentDesc);
        else if (type.equals("link_phone")) button.setContentDescription(activity.getString(R.string.call) + " " + text);
        else if (type.equals("link_web")) button.setContentDescription(activity.getString(R.string.visit_website) + " " + text);
        else button.setContentDescription(activity.getString(R.string.text) + " " + text);
        // The lambda captures the arguments, so every click passes the same link, text and body to
        // handleLinkClick.
        button.setOnClickListener(view -> handleLinkClick(activity, type, link, text, body, view));
        return button;
    }

    /** Creates List Row in list to be added to content view. */
    public static View createListRow(Activity activity, LayoutInflater inflater, String type, int textSize,
                              String content, TableLayout.LayoutParams bottomMargin, int color) {
        // Inflated with a null root, so the row XML's own layout params are not applied; the
        // params passed in are set on the row at the end instead.
        View tr = inflater.inflate(R.layout.item_row_screen, null);
        TextView companion = (TextView) tr.findViewById(R.id.item_row_screen_txt);
        TextView marker = (TextView) tr.findViewById(R.id.item_row_screen_txt_round);
        // Text and marker share one pixel size so the bullet matches the text.
        companion.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        marker.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        // color is a color resource id resolved against the activity, not a packed color value.
        companion.setTextColor(ContextCompat.getColor(activity, color));
        companion.setText(AppUtils.parseHtml(content));
        companion.setFocusable(true);
        companion.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        // list_l2 gets a hollow circle and list_l3 a diamond; other types, such as list, keep the
        // marker text from the row layout.
        if (type.equals("list_l2")) {
            marker.setText("\u25CB");
        } else if (type.equals("list_l3")) {
            marker.setText("\u25C6");
        }
        // populateLayout passes TableLayout params here because the rows are added to a
        // TableLayout.
        tr.setLayoutParams(bottomMargin);
        return tr;
    }

    /** Create text view to be added to content view. */
    public static TextView createTextView(Activity activity, LinearLayout.LayoutParams bottomMargin, int padding,
                                   int textSize, String content, JSONObject obj, int color) {
        TextView textView = new TextView(activity);
        textView.setLayoutParams(bottomMargin);
        // Horizontal padding only; vertical spacing comes from the bottom margin in the params.
        textView.setPadding(padding, 0, padding, 0);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setTextColor(ContextCompat.getColor(activity, color));
        textView.setText(AppUtils.parseHtml(content));
        textView.setFocusable(true);
        textView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        // Gravity is optional: a missing or null key keeps the default, -1, 0 and 1 align left,
        // center and right, and other numbers change nothing.
        if (AppUtils.hasNonNullValue(obj, "gravity")) {
            try {
                switch (obj.getInt("gravity")) {
                    case -1:
                        textView.setGravity(Gravity.LEFT);
                        break;
                    case 0:
                        textView.setGravity(Gravity.CENTER);
                        break;
                    case 1:
                        textView.setGravity(Gravity.RIGHT);
                        break;
                }
            } catch (JSONException e) {
                // A gravity that cannot be read as an int is logged and skipped, and the view is
                // still returned.
                e.printStackTrace();
            }
        }
        return textView;
    }

    /** Create heading text view to be added to content view. */
    public static TextView createHeadingView(Activity activity, LinearLayout.LayoutParams bottomMargin, int padding,
                                      int textSize, String content, JSONObject obj, int color) {
        TextView heading = new TextView(activity);
        heading.setLayoutParams(bottomMargin);
        heading.setPadding(padding, 0, padding, 0);
        // Headings are 1.2 times the body size, e.g. 40 px becomes 48 px, with the double product
        // cast to float.
        heading.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(textSize * 1.2));
        heading.setTextColor(ContextCompat.getColor(activity, color));
        heading.setText(AppUtils.parseHtml(content));
        heading.setFocusable(true);
        heading.setTypeface(null, Typeface.BOLD);
        heading.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        // The spoken label is the raw content, any HTML markup included, followed by the heading
        // string resource so a screen reader announces it as a heading.
        heading.setContentDescription(content + " " + activity.getString(R.string.heading));
        // Same optional gravity handling as createTextView.
        if (AppUtils.hasNonNullValue(obj, "gravity")) {
            try {
                switch (obj.getInt("gravity")) {
                    case -1:
                        heading.setGravity(Gravity.LEFT);
                        break;
                    case 0:
                        heading.setGravity(Gravity.CENTER);
                        break;
                    case 1:
                        heading.setGravity(Gravity.RIGHT);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return heading;
    }

    /**
     * Chooses an intent by exact link type: phone, mail and web each have a branch, and every
     * other type, link_text included, falls to the SMS branch. Each branch catches
     * ActivityNotFoundException and shows the same error dialog.
     */
    private static void handleLinkClick(Activity activity, String type, String link, String text, String body, View view) {
        if (type.equals("link_phone")) {
            try {
                // Uri.fromParts encodes the number as a tel URI, and ACTION_DIAL opens the dialer
                // with it without placing the call.
                activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", link, null)));
            }
            catch (ActivityNotFoundException x) {
                AppUtils.showErrorDialog(activity, activity.getString(R.string.no_app_to_handle_content));
            }
        }
        else if (type.equals("link_mail")) {
            try {
                Intent browser = new Intent(Intent.ACTION_VIEW);
                // link is parsed as a complete URI, so it must carry its own scheme; nothing is
                // prefixed as in the SMS branch.
                browser.setData(Uri.parse(link));
                activity.startActivity(browser);
            }
            catch (ActivityNotFoundException x) {
                AppUtils.showErrorDialog(activity, activity.getString(R.string.no_app_to_handle_content));
            }
        }
        else if (type.equals("link_web")) {
            try {
                // Constructing the URL checks that link has a known protocol; its host then
                // decides where the page opens.
                URL url = new URL(link);
                String host = url.getHost();
                if (host.contains(".mil")) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    activity.startActivity(i);
                }
                else {
                    Intent i = new Intent(activity, Act_webview.class);
                    i.putExtra("url", link);
                    i.putExtra("title", text);
                    activity.startActivity(i);
                }
            }
            catch (ActivityNotFoundException x) {
                AppUtils.showErrorDialog(activity, activity.getString(R.string.no_app_to_handle_content));
            }
            catch (MalformedURLException e) {
                // A missing or malformed web link can be opened by nothing, so it gets the same
                // dialog.
                AppUtils.showErrorDialog(activity, activity.getString(R.string.no_app_to_handle_content));
            }
        }
        else {
            try {
                // link is the bare number with sms: prepended; body goes in the sms_body extra and
                // is null when the item had no body.
                Intent smsApp = new Intent(Intent.ACTION_VIEW,  Uri.parse("sms:"+link));
                smsApp.putExtra("sms_body", body);
                activity.startActivity(smsApp);
            }
            catch (ActivityNotFoundException x) {
                AppUtils.showErrorDialog(activity, activity.getString(R.string.no_app_to_handle_content));
            }
        }
    }

    /**
     * Parses a JSON array of content items and adds a view for each item
     * (text, title, list, link button or image) to the given layout.
     * @param activity The activity requesting the display.
     * @param inflater The LayoutInflater that inflates the row layouts.
     * @param itemHolder The LinearLayout into which the generated views are inserted.
     * @param jsonContent The JSON array string with the content items to decode.
     * @param textSizeId Int id of dimension resource that determines the text size.
     * @param listTextMarginId Int id of dimension resource for margins and padding.
     * @param textColor Int id for the color of text that is shown.
     */
    public static void populateLayout(
            final Activity activity, LayoutInflater inflater, LinearLayout itemHolder,
            String jsonContent, int textSizeId, int listTextMarginId, int textColor
    ) {
        // One try covers the whole loop, so a JSONException on any item skips that item and every
        // item after it.
        try {
            JSONArray arr = new JSONArray(jsonContent);
            // margin uses getDimensionPixelOffset, which truncates, while textSize uses
            // getDimensionPixelSize, which rounds and keeps a nonzero size at least 1 px.
            int margin = activity.getResources().getDimensionPixelOffset(listTextMarginId);
            int textSize = activity.getResources().getDimensionPixelSize(textSizeId);

            // Each params object below is shared by many views; bottomMargin spans the full width
            // with margin only below.
            LinearLayout.LayoutParams bottomMargin = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            bottomMargin.setMargins(0, 0, 0, margin);

            // lrTp wraps its content with margin left, right and below, and is used for top-level
            // link buttons.
            LinearLayout.LayoutParams lrTp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lrTp.setMargins(margin, 0, margin, margin);

            // btnParams has only a bottom margin and is used for link buttons inside complex list
            // rows.
            LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            btnParams.setMargins(0, 0, 0, margin);

            // The indent params are TableLayout params with left margins of 2, 3, 4 and 7 times
            // margin; with margin 8 px that is 16, 24, 32 and 56 px.
            TableLayout.LayoutParams indentParam = new TableLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            indentParam.setMargins(margin*2, 0, 0, 0);

            TableLayout.LayoutParams indentParam2 = new TableLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            indentParam2.setMargins(margin*3, 0, 0, 0);

            TableLayout.LayoutParams indentParam3 = new TableLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            indentParam3.setMargins(margin*4, 0, 0, 0);

            TableLayout.LayoutParams indentParam4 = new TableLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            indentParam4.setMargins(margin*7, 0, 0, 0);

            //loop through json array of items and add to layout based on item type
            for (int i = 0; i < arr.length(); i++) {
                // type and content are required on every item, and a missing one throws and ends
                // population; for lists, content is read as a string and parsed again as a JSON
                // array.
                JSONObject obj = arr.getJSONObject(i);
                String type = obj.getString("type");
                String content = obj.getString("content");
                // Types match by exact name except list and link, which use contains; the list
                // test runs first, so a type containing both words is handled as a list.
                if (type.equals("text")) {
                    itemHolder.addView(createTextView(activity, bottomMargin, margin, textSize, content, obj, textColor));
                } else if (type.contains("list")) {
                    //need to handle list_complex separately
                    if (type.equals("list_complex")) {
                        // depth is required for list_complex and picks both the marker and the
                        // indent below.
                        int depth = obj.getInt("depth");
                        final TableLayout list = new TableLayout(activity);
                        // bottomMargin is a fallback that the depth switch below replaces for
                        // depths 1 to 3.
                        list.setLayoutParams(bottomMargin);

                        // content holds an array of rows, and each row is itself an array of text
                        // and link items.
                        JSONArray listArray = new JSONArray(content);
                        TextView marker;
                        LinearLayout rowLayout;
                        //inflate list row and add elements per its content
                        for (int j = 0; j < listArray.length(); j++) {
                            JSONArray items = listArray.getJSONArray(j);
                            View linearLayout = inflater.inflate(R.layout.item_row_complex_list, null);
                            marker = (TextView) linearLayout.findViewById(R.id.item_row_screen_txt_round);
                            rowLayout = (LinearLayout)linearLayout.findViewById(R.id.item_row_screen_layout);
                            // Each item is tested twice, text by exact match and link by contains;
                            // an item of any other type adds nothing to the row. Text inside rows
                            // has zero padding.
                            for (int k = 0; k < items.length(); k++) {
                                JSONObject item = items.getJSONObject(k);
                                String itemContent = item.getString("content");
                                String itemType = item.getString("type");
                                if (itemType.equals("text")) {
                                    rowLayout.addView(createTextView(activity, bottomMargin, 0, textSize, itemContent, item, textColor));
                                }
                                if (itemType.contains("link")) {
                                    String link;
                                    String body;
                                    String contentDesc;
                                    link = item.has("link") ? item.getString("link") : null;
                                    body = item.has("body") ? item.getString("body") : null;
                                    contentDesc = item.has("contentDescription") ? item.getString("contentDescription") : null;
                                    // Nested buttons use btnParams, without side margins, unlike
                                    // top-level buttons.
                                    rowLayout.addView(createLinkButton(activity, btnParams, margin, textSize, itemType, link, itemContent, body, contentDesc));
                                }
                            }
                            // Depth 1 keeps the row layout's own marker; depths 2 and 3 use the
                            // same hollow circle and diamond as list_l2 and list_l3.
                            switch(depth){
                                case 1:
                                    break;
                                case 2:
                                    marker.setText("\u25CB");
                                    break;
                                case 3:
                                    marker.setText("\u25C6");
                                    break;
                            }
                            list.addView(linearLayout);
                        }
                        // Depth 1 indents by 2 margins, 2 by 3 and 3 by 7 through indentParam4;
                        // with margin 8 px that is 16, 24 and 56 px. Other depths keep
                        // bottomMargin.
                        switch(depth){
                            case 1:
                                list.setLayoutParams(indentParam);
                                break;
                            case 2:
                                list.setLayoutParams(indentParam2);
                                break;
                            case 3:
                                list.setLayoutParams(indentParam4);
                                break;
                        }
                        itemHolder.addView(list);
                    }
                    else {
                        // Simple lists hold an array of strings, one per row.
                        JSONArray lists = new JSONArray(content);
                        TableLayout list = new TableLayout(activity);
                        // list is not indented, list_l2 gets 3 margins, and anything else, list_l3
                        // or another type containing list, gets 4 margins.
                        switch (type) {
                            case "list":
                                list.setLayoutParams(bottomMargin);
                                break;
                            case "list_l2":
                                list.setLayoutParams(indentParam2);
                                break;
                            default:
                                list.setLayoutParams(indentParam3);
                                break;
                        }
                        for (int l = 0; l < lists.length(); l++) {
                            String listContent = lists.getString(l);
                            // Each row gets indentParam, a left margin of 2 margins inside the
                            // table, added to the table's own indent.
                            View row = createListRow(activity, inflater, type, textSize, listContent, indentParam, textColor);
                            list.addView(row);
                        }
                        itemHolder.addView(list);
                    }
                }
                else {
                    // Top-level links read optional link, body and contentDescription, each null
                    // when absent; types that match no branch add no view.
                    if (type.contains("link")) {
                        String link = obj.has("link") ? obj.getString("link") : null;
                        String body = obj.has("body") ? obj.getString("body") : null;
                        String contentDesc = obj.has("contentDescription") ? obj.getString("contentDescription") : null;
                        itemHolder.addView(createLinkButton(activity, lrTp, margin, textSize, type, link, content, body, contentDesc));
                    }
                    else if (type.equals("image")) {
                        // Images require gravity and contentDescription, and a missing one throws
                        // and ends population.
                        int gravity = obj.getInt("gravity");
                        String filename = content;
                        String contentDesc = obj.getString("contentDescription");
                        itemHolder.addView(createImage(activity, filename, margin, contentDesc, gravity));
                    }
                    else if (type.equals("title")) {
                        itemHolder.addView(createHeadingView(activity, bottomMargin, margin, textSize, content, obj, textColor));
                    }
                }
            }
        }
        catch (JSONException e) {
            // The error is only logged; views added before the failing item remain in itemHolder.
            e.printStackTrace();
        }
    }

}
