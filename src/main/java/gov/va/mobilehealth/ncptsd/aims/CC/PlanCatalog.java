/*
 * Static helpers used across the app's screens. The favorite-tool helpers rebuild a LinearLayout
 * of tiles and wire taps to open a tool screen, start a replacement flow or swap a favorite. A
 * tile's icon comes from a drawable resource at tier level 0, or from an image URI loaded through
 * Picasso and cropped to a circle at levels 1 and 2. Goals are kept in GoalDbHelper or in a
 * serialized private file, whichever NetworkUtils.useDatabase selects, and image helpers apply
 * EXIF orientation and write JPEG copies under the public Pictures folder. The class keeps no
 * state of its own: favorites live in the App object obtained by casting the Application, so
 * callers must pass the app's App instance.
 */
package gov.va.mobilehealth.ncptsd.aims.CC;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;

import gov.va.mobilehealth.ncptsd.aims.Activities.Act_warning_tool;
import gov.va.mobilehealth.ncptsd.aims.Activities_tools.Act_replace_tool;
import gov.va.mobilehealth.ncptsd.aims.Activities_tools.Act_tool_flow;
import gov.va.mobilehealth.ncptsd.aims.R;

import app.model.Contact;
import app.model.Record;
import app.model.Tier;

import analytics.Analytics2;
import analytics.NetworkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;

public class PlanCatalog {
	/**
	 * Only the presence of a "pin" entry is checked; the stored value itself is not compared.
	 */
	public static boolean hasPin(Context c) {
		SharedPreferences prefs = AppUtils.getPreferences(c);
		return (prefs.getString("pin", null) != null);
	}

	/**
	 * Delegates to App.isFavorite; the cast throws ClassCastException if the Application passed is
	 * not App.
	 */
	public static boolean hasToolFlag(Application c, int toolId) {
		return ((App) c).isFavorite(toolId);
	}

	/**
	 * Both favorite lists come from App, so the result follows whatever App currently records as
	 * favorites.
	 */
	public static ArrayList<Record> getFavoriteTools(Context c, Application app) {
		return ((App) app).getFavoriteTools(c);
	}

	public static ArrayList<Record> getNonFavoriteTools(Context c, Application app) {
		return ((App) app).getNonFavoriteTools(c);
	}

	/**
	 * Rebuilds the container with one tile per favorite, in list order. A tap logs the tool name
	 * to analytics and starts the tool screen through fragment f, passing the tool and useItNow
	 * extras. Because f starts the activity, the result returns to that fragment's
	 * onActivityResult with requestCode.
	 */
	public static void populateFavoriteTools(Fragment f, final Activity a, LinearLayout fav_tools_lner, ArrayList<Record> fav_tools, final int requestCode, final boolean useItNow) {
		LayoutInflater inflater = a.getLayoutInflater();
		int pad = a.getResources().getDimensionPixelOffset(R.dimen.padding_x_small);
		// One LayoutParams object is shared by every tile; weight 1 makes the tiles split the
		// container's space evenly.
		LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.weight = 1;
		params.setMargins(pad, pad, pad, pad);
		// Clearing first lets the method be called again after the favorites change without
		// duplicating tiles.
		fav_tools_lner.removeAllViews();
		int pad_med = a.getResources().getDimensionPixelOffset(R.dimen.padding_medium);

		for (int i = 0; i < fav_tools.size(); i++) {
			final Record tool = fav_tools.get(i);

			View view = inflater.inflate(R.layout.item_fav_tool, null);
			view.setLayoutParams(params);

			LinearLayout lner = (LinearLayout) view.findViewById(R.id.item_fav_tool_layout);
			ImageView img = (ImageView) view.findViewById(R.id.item_fav_tool_img);
			TextView txt = (TextView) view.findViewById(R.id.item_fav_tool_txt);

			// The icon view is a square of one seventh of the real screen width, for example 154
			// px on a 1080 px screen. URI icons are fetched at one sixth (180 px) and scaled into
			// it.
			img.getLayoutParams().width = AppUtils.getRealScreenWidth(a) / 7;
			img.getLayoutParams().height = AppUtils.getRealScreenWidth(a) / 7;

			// The tier level picks the icon source; a level other than 0, 1 or 2 leaves the image
			// view unset.
			switch (fav_tools.get(i).getTier().getLevel()) {
				case 0:
					img.setImageResource(AppUtils.getDrawableId(a, fav_tools.get(i).getTier().getName()));
					// Ids at or above Constants.ID_OFFSET take the custom-tool path elsewhere in
					// this class, and here they also get a round background and medium padding
					// around the drawable.
					if (tool.getId() >= Constants.ID_OFFSET) {
						img.setBackgroundResource(R.drawable.bg_round_inside);
						img.setPadding(pad_med, pad_med, pad_med, pad_med);
					}
					break;
				case 1:
					loadImageResized(a, Uri.parse(fav_tools.get(i).getTier().getName()), img, AppUtils.getRealScreenWidth(a) / 6);
					break;
				case 2:
					loadImageResized(a, Uri.parse(fav_tools.get(i).getTier().getName()), img, AppUtils.getRealScreenWidth(a) / 6);
					break;
			}
			txt.setText(fav_tools.get(i).getName());
			AppUtils.setButtonDescription(a, lner, fav_tools.get(i).getName());
			lner.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					Analytics2.logEvent(tool.getName());

					// Ids 24 through 27 inclusive open Act_warning_tool instead of going straight
					// to Act_tool_flow.
					if (tool.getId() >= 24 && tool.getId() <= 27) {

						Intent toolIntent = new Intent(a, Act_warning_tool.class);

						toolIntent.putExtra("tool", tool);
						toolIntent.putExtra("useItNow", useItNow);

						f.startActivityForResult(toolIntent, requestCode);

					} else {
						Intent toolIntent = new Intent(a, Act_tool_flow.class);
						toolIntent.putExtra("tool", tool);
						toolIntent.putExtra("useItNow", useItNow);
						f.startActivityForResult(toolIntent, requestCode);

					}
				}
			});

			fav_tools_lner.addView(view);
		}
	}


	/**
	 * Builds the same tiles as populateFavoriteTools, but a tap starts the tool from the activity
	 * with no result, no useItNow extra and no analytics event. A long press opens
	 * Act_replace_tool for that tile.
	 */
	public static void populateFavoriteToolsWithActions(final Activity a, LinearLayout fav_tools_lner, ArrayList<Record> fav_tools) {
		LayoutInflater inflater = a.getLayoutInflater();
		int pad = a.getResources().getDimensionPixelOffset(R.dimen.padding_x_small);
		LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.weight = 1;
		params.setMargins(pad, pad, pad, pad);
		fav_tools_lner.removeAllViews();
		int pad_med = a.getResources().getDimensionPixelOffset(R.dimen.padding_medium);

		for (int i = 0; i < fav_tools.size(); i++) {
			final Record tool = fav_tools.get(i);

			View view = inflater.inflate(R.layout.item_fav_tool, null);
			view.setLayoutParams(params);

			LinearLayout lner = (LinearLayout) view.findViewById(R.id.item_fav_tool_layout);
			ImageView img = (ImageView) view.findViewById(R.id.item_fav_tool_img);

			TextView txt = (TextView) view.findViewById(R.id.item_fav_tool_txt);

			img.getLayoutParams().width = AppUtils.getRealScreenWidth(a) / 7;
			img.getLayoutParams().height = AppUtils.getRealScreenWidth(a) / 7;

			switch (fav_tools.get(i).getTier().getLevel()) {
				case 0:
					img.setImageResource(AppUtils.getDrawableId(a, fav_tools.get(i).getTier().getName()));
					if (tool.getId() >= Constants.ID_OFFSET) {
						img.setBackgroundResource(R.drawable.bg_round_inside);
						img.setPadding(pad_med, pad_med, pad_med, pad_med);
					}
					break;
				case 1:
					loadImageResized(a, Uri.parse(fav_tools.get(i).getTier().getName()), img, AppUtils.getRealScreenWidth(a) / 6);
					break;
				case 2:
					loadImageResized(a, Uri.parse(fav_tools.get(i).getTier().getName()), img, AppUtils.getRealScreenWidth(a) / 6);
					break;
			}
			txt.setText(fav_tools.get(i).getName());
			AppUtils.setButtonDescription(a, lner, fav_tools.get(i).getName());
			lner.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {

					if (tool.getId() >= 24 && tool.getId() <= 27) {

						Intent toolIntent = new Intent(a, Act_warning_tool.class);

						toolIntent.putExtra("tool", tool);
						a.startActivity(toolIntent);

					} else {
						Intent toolIntent = new Intent(a, Act_tool_flow.class);
						toolIntent.putExtra("tool", tool);
						a.startActivity(toolIntent);

					}
				}
			});

			lner.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					if (tool.getId() >= Constants.ID_OFFSET) {
						Analytics2.logEvent(a.getString(R.string.replace_favorite_custom_tool) + tool.getName());
					} else
						Analytics2.logEvent(a.getString(R.string.replace_favorite_tool) + " " + tool.getName());
					// Act_replace_tool receives the id being replaced as "oldid" and a display
					// name as "oldToolName".
					Intent intent = new Intent(a, Act_replace_tool.class);
					intent.putExtra("oldid", tool.getId());
					if (tool.getId() >= Constants.ID_OFFSET) {
						// A custom tool is named by the custom_tool string plus its number, so an
						// id of ID_OFFSET + 3 is sent as that label followed by " 3".
						intent.putExtra("oldToolName", a.getString(R.string.custom_tool) + " " + getCustomToolName(tool.getId()));
					} else
						intent.putExtra("oldToolName", tool.getName());
					a.startActivity(intent);
					// The long press is consumed, so lifting the finger does not also open the tool.
					return true;
				}
			});

			fav_tools_lner.addView(view);
		}
	}

	/**
	 * Picasso loads asynchronously, so the image appears after this returns. resize and centerCrop
	 * fill a sizePx square and cut off the overflow, and CircleTransformation then rounds the
	 * result.
	 */
	public static void loadImageResized(Context mContext, Uri uri, ImageView img, int sizePx) {
		Picasso.get().load(uri).resize(sizePx, sizePx).centerCrop().transform(new CircleTransformation()).into(img);

	}

	/**
	 * Parses jstr as a JSON array of HTML strings and adds one TextView per entry. font_size,
	 * layout_padd and font_color are resource ids, not raw values. If parsing fails the container
	 * is left as it was, because removeAllViews runs only after the JSONArray is built.
	 */
	public static void populateHtmlList(Context mContext, LinearLayout lner, String jstr, int font_size, int layout_padd, int font_color) {
		try {
			JSONArray spanned_strs = new JSONArray(jstr);
			lner.removeAllViews();
			int padding = mContext.getResources().getDimensionPixelOffset(layout_padd);
			int font_dimension = mContext.getResources().getDimensionPixelSize(font_size);
			for (int i = 0; i < spanned_strs.length(); i++) {
				TextView item = new TextView(mContext);
				item.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

				// Outer padding goes on the top of the first item and the bottom of the last, so
				// the items read as one padded block. With three items: first gets top, middle
				// none, last bottom; a single item matches i == 0 and gets only top padding.
				if (i == 0)
					item.setPadding(padding, padding, padding, 0);
				else if (i + 1 == spanned_strs.length())
					item.setPadding(padding, 0, padding, padding);
				else
					item.setPadding(padding, 0, padding, 0);
				// The size was already resolved to pixels, so COMPLEX_UNIT_PX keeps it from being
				// scaled a second time.
				item.setTextSize(TypedValue.COMPLEX_UNIT_PX, font_dimension);
				item.setTextColor(ContextCompat.getColor(mContext, font_color));
				item.setText(Html.fromHtml(spanned_strs.getString(i)));
				lner.addView(item);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Works like populateHtmlList, but text goes through AppUtils.parseHtml and every item shares
	 * params with a bottom margin equal to the padding, which spaces the entries apart.
	 */
	public static void populateTextList(Context mContext, LinearLayout lner, String jstr, int font_size, int layout_padd, int font_color) {
		try {
			JSONArray spanned_strs = new JSONArray(jstr);
			lner.removeAllViews();

			int padding = mContext.getResources().getDimensionPixelOffset(layout_padd);
			int font_dimension = mContext.getResources().getDimensionPixelSize(font_size);

			ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 0, 0, padding);

			for (int i = 0; i < spanned_strs.length(); i++) {
				TextView item = new TextView(mContext);

				item.setLayoutParams(params);
				if (i == 0)
					item.setPadding(padding, padding, padding, 0);
				else if (i + 1 == spanned_strs.length())
					item.setPadding(padding, 0, padding, padding);
				else
					item.setPadding(padding, 0, padding, 0);
				item.setTextSize(TypedValue.COMPLEX_UNIT_PX, font_dimension);
				item.setTextColor(ContextCompat.getColor(mContext, font_color));
				item.setText(AppUtils.parseHtml(spanned_strs.getString(i)));
				lner.addView(item);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows a dialog listing the current favorites. Tapping one calls App.replaceFavorite with the
	 * chosen tool's name and id plus oldId and oldToolName, then dismisses. Both that and Cancel
	 * fire onDismissListener.
	 */
	public static void showReplaceFavoriteDialog(final Activity a, final String oldToolName, final int oldId, DialogInterface.OnDismissListener onDismissListener) {

		final AlertDialog.Builder builder = new AlertDialog.Builder(a);
		final LayoutInflater inflater = a.getLayoutInflater();
		final View lView = inflater.inflate(R.layout.dialog_replace_fav, null);

		int pad = a.getResources().getDimensionPixelOffset(R.dimen.padding_x_small);
		LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.weight = 1;
		params.setMargins(pad, pad, pad, pad);

		LinearLayout fav_tools_lner = (LinearLayout) lView.findViewById(R.id.replace_fav_layout);

		ArrayList<Record> fav_tools = getFavoriteTools(a, a.getApplication());

		builder.setView(lView);
		builder.setOnDismissListener(onDismissListener);
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		// The dialog is created before the tiles are built so each click listener can capture it
		// and dismiss it.
		final AlertDialog dialog = builder.create();

		int pad_med = a.getResources().getDimensionPixelOffset(R.dimen.padding_medium);
		for (int i = 0; i < fav_tools.size(); i++) {
			final Record tool = fav_tools.get(i);

			View view = inflater.inflate(R.layout.item_fav_tool, null);
			view.setLayoutParams(params);

			LinearLayout lner = (LinearLayout) view.findViewById(R.id.item_fav_tool_layout);
			ImageView img = (ImageView) view.findViewById(R.id.item_fav_tool_img);
			TextView txt = (TextView) view.findViewById(R.id.item_fav_tool_txt);
			// Text is forced to black in the dialog, regardless of the item layout's own color.
			txt.setTextColor(ContextCompat.getColor(a, android.R.color.black));

			img.getLayoutParams().width = AppUtils.getRealScreenWidth(a) / 7;
			img.getLayoutParams().height = AppUtils.getRealScreenWidth(a) / 7;

			switch (fav_tools.get(i).getTier().getLevel()) {
				case 0:
					img.setImageResource(AppUtils.getDrawableId(a, fav_tools.get(i).getTier().getName()));
					if (tool.getId() >= Constants.ID_OFFSET) {
						img.setBackgroundResource(R.drawable.bg_round_inside);
						img.setPadding(pad_med, pad_med, pad_med, pad_med);
					}
					break;
				case 1:
					loadImageResized(a, Uri.parse(fav_tools.get(i).getTier().getName()), img, AppUtils.getRealScreenWidth(a) / 6);
					break;
				case 2:
					loadImageResized(a, Uri.parse(fav_tools.get(i).getTier().getName()), img, AppUtils.getRealScreenWidth(a) / 6);
					break;
			}
			txt.setText(fav_tools.get(i).getName());
			AppUtils.setButtonDescription(a, lner, fav_tools.get(i).getName());
			lner.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					// Custom tools pass the same custom_tool label plus number that the long-press
					// path uses for oldToolName.
					if (tool.getId() >= Constants.ID_OFFSET) {
						((App) a.getApplication()).replaceFavorite(a, a.getString(R.string.custom_tool) + " " + getCustomToolName(tool.getId()), tool.getId(), oldId, oldToolName);
					} else
						((App) a.getApplication()).replaceFavorite(a, tool.getName(), tool.getId(), oldId, oldToolName);

					dialog.dismiss();
				}

			});
			fav_tools_lner.addView(view);
		}
		dialog.show();
	}


	/**
	 * Sets the larger icon for a single tool. Drawables get small padding, and URI icons load at
	 * one fifth of the screen width, for example 216 px on a 1080 px screen.
	 */
	public static void loadToolIcon(Activity a, Tier tool_icon, ImageView img) {
		int pad = a.getResources().getDimensionPixelOffset(R.dimen.padding_small);
		switch (tool_icon.getLevel()) {
			case 0:
				img.setImageResource(AppUtils.getDrawableId(a, tool_icon.getName()));
				img.setPadding(pad, pad, pad, pad);
				break;
			case 1:
				loadImageResized(a, Uri.parse(tool_icon.getName()), img, AppUtils.getRealScreenWidth(a) / 5);
				break;
			case 2:
				loadImageResized(a, Uri.parse(tool_icon.getName()), img, AppUtils.getRealScreenWidth(a) / 5);
				break;
		}
	}

	/**
	 * Does nothing for a null activity or a sound that cannot be opened. Playback starts in
	 * onPrepared, once asynchronous preparation finishes.
	 */
	public static void playSoundAsset(Activity a) {
		if (a != null) {
			try {
				AssetFileDescriptor afd = openAssetFd(a, Constants.sound_asset);
				if (afd == null)
					return;
				// Each call makes its own player, and the completion listener stops and releases
				// it, so overlapping plays do not share state.
				final MediaPlayer mp = new MediaPlayer();
				mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mp.setOnCompletionListener(new OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.stop();
						mp.release();

					}
				});
				mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer player) {
						player.start();
					}
				});
				// reset puts the new player in the idle state that setDataSource requires.
				mp.reset();
				mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// The player holds its own copy of the descriptor.
				afd.close();
				mp.prepareAsync();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes the bitmap as a quality-100 JPEG named after the current time in milliseconds inside
	 * Pictures/AIMS_Tmp. It returns the file Uri, or null if writing fails.
	 */
	public static Uri saveBitmapToTmp(Context c, Bitmap bitmap) {
		try {
			File filenameDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "AIMS_Tmp");
			// The .nomedia marker is created only when the folder is first made, so the gallery
			// scanner skips the folder from then on.
			if(!filenameDirectory.exists()){
				filenameDirectory.mkdirs();
				File file = new File(filenameDirectory, ".nomedia");
				file.createNewFile();
			}

			File image = new File(filenameDirectory, Long.toString(System.currentTimeMillis())+".jpg" );
			OutputStream fout = new FileOutputStream(image);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);
			fout.flush();
			fout.close();
			return Uri.fromFile(image);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * For file URIs the name is the last path segment; for content URIs it is the TITLE column of
	 * the first row. Any other scheme, or an empty query result, gives null.
	 */
	public static String getFileDisplayName(Context c, Uri uri) {
		String result = null;
		String scheme = uri.getScheme();

		if (scheme.equals("file")) {
			result = uri.getLastPathSegment();
		}
		else if (scheme.equals("content")) {
			String[] proj = { MediaStore.Images.Media.TITLE };
			Cursor cursor = c.getContentResolver().query(uri, proj, null, null, null);

			if (cursor != null && cursor.getCount() != 0) {
				int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE);
				cursor.moveToFirst();
				result = cursor.getString(columnIndex);
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * For URIs with an authority, decodes the full image, reads its EXIF orientation, turns the
	 * pixels upright and saves a copy through saveBitmapToTmp. It returns that copy's Uri string,
	 * or null when there is no authority or any step fails.
	 */
	public static String loadRotatedImagePath(Context context, Uri fileUri){
		if(fileUri.getAuthority()!=null) {
			InputStream stream = null;
			try {
				stream = context.getContentResolver().openInputStream(fileUri);
				Bitmap bmp = BitmapFactory.decodeStream(stream);
				ExifInterface ei = null;
				// Above API 23 the EXIF tags are read from a content stream; otherwise
				// ExifInterface reads the URI's path directly.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
					// decodeStream has read the stream to its end, so the tags are read from a new one
					stream.close();
					stream = context.getContentResolver().openInputStream(fileUri);
					ei = new ExifInterface(stream);

				} else {
					ei = new ExifInterface(fileUri.getPath());
				}
				int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

				Bitmap rotated = applyExifOrientation(bmp, orientation);
				// Null when rotating ran out of memory or the copy could not be written.
				Uri saved = rotated == null ? null : saveBitmapToTmp(context, rotated);
				// This must run after saving, because when no rotation was needed
				// applyExifOrientation returns the same bitmap that was just written.
				bmp.recycle();
				return saved == null ? null : saved.toString();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}finally {
				try {
					if (stream != null)
						stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return  null;
	}
	/**
	 * Reads ALBUM_ID from the first row of uri, then decodes the album-art image under the media
	 * store's albumart URI for that id. It returns null when there is no row or no art can be
	 * opened, and the cursor is closed in every case.
	 */
	public static Bitmap loadAlbumArt(Context context, Uri uri) {
		Cursor cursor = null;
		try {
			String[] proj = { MediaStore.Audio.Media.ALBUM_ID };
			cursor = context.getContentResolver().query(uri, proj, null, null, null);
			int album_id_column = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
			if (!cursor.moveToFirst())
				return null;
			long albumId = cursor.getLong(album_id_column);
			Uri albumArtUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
			Bitmap bitmap = null;
			try (InputStream is = context.getContentResolver().openInputStream(albumArtUri)) {
				bitmap = BitmapFactory.decodeStream(is);
				return bitmap;
			} catch (IOException eison) {
				// no album art available
			}
			return bitmap;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	/**
	 * Builds a matrix for the EXIF orientation and returns a transformed copy, recycling the
	 * input, so callers must not touch the input bitmap afterward. For ORIENTATION_NORMAL,
	 * UNDEFINED or any unknown value, the input comes back unchanged. On OutOfMemoryError it
	 * returns null and the input is not recycled.
	 */
	public static Bitmap applyExifOrientation(Bitmap bmp, int orientation) {
		// Rotate image
		Matrix mat = new Matrix();
		switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_180:
				mat.setRotate(180);
				break;
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
				mat.setScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_FLIP_VERTICAL:
				// A vertical flip is a half turn followed by a horizontal mirror.
				mat.setRotate(180);
				mat.postScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_TRANSPOSE:
				// Transpose and transverse are quarter turns followed by a mirror. As with
				// ROTATE_90 and ROTATE_270, the output's width and height swap, so 400x300 becomes
				// 300x400.
				mat.setRotate(90);
				mat.postScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				mat.setRotate(90);
				break;
			case ExifInterface.ORIENTATION_TRANSVERSE:
				mat.setRotate(-90);
				mat.postScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				mat.setRotate(-90);
				break;
			default:
				return bmp;
		}
		try {
			// The filter flag smooths pixels while the matrix transforms them.
			Bitmap bmp2 = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mat, true);
			bmp.recycle();
			return bmp2;
		} catch (OutOfMemoryError  e) {
			e.printStackTrace();
			return null;
		}
	}
	/**
	 * Copies the EditText's drawing cache into a new ARGB_8888 bitmap and writes it as a JPEG in
	 * Pictures/AIMS_TMP, returning the file Uri string or null on an I/O failure. The view's
	 * drawing cache must already be built, since it is read without a null check.
	 */
	public static String saveViewAsImage(EditText view) {
		try {
			int width = view.getDrawingCache().getWidth();
			int height = view.getDrawingCache().getHeight();
			Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			// One int per pixel, so a 500x100 view needs 50000 entries.
			int[] pixels = new int[width * height];
			view.getDrawingCache().getPixels(pixels, 0, width, 0, 0, width, height);
			b.setPixels(pixels, 0, width, 0, 0, width, height);
			File filenameDirectory;
			File file;
			String filenamePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + File.separator + "AIMS_TMP";
			filenameDirectory = new File(filenamePath);
			if(!filenameDirectory.exists()){
				filenameDirectory.mkdirs();
				file = new File(filenameDirectory, ".nomedia");
				file.createNewFile();
			}
			File image = new File(filenamePath, Long.toString(System.currentTimeMillis())+".jpg" );

			OutputStream fout = new FileOutputStream(image);
			b.compress(Bitmap.CompressFormat.JPEG, 100, fout);
			fout.flush();
			fout.close();
			return Uri.fromFile(image).toString();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;

	}

	/**
	 * The store is picked by NetworkUtils.useDatabase. The file branch reads the name that
	 * saveGoal writes, and a missing or unreadable file gives null.
	 */
	public static Contact loadGoal(Context c, int goalId) {

		Contact contact = null;

		if (NetworkUtils.useDatabase(c)) {
			// The database branch reads the goal through GoalDbHelper.find instead of the file.
			contact = new GoalDbHelper(c).find(goalId);
		} else {
			FileInputStream fileIn = null;
			String savepath = Constants.saved_goal_prefix + goalId;
			File file = new File(c.getFilesDir(), savepath);
			try {
				// file points at getFilesDir, the same folder openFileInput reads, so a missing
				// goal returns null without an exception.
				if (file.exists()) {
					fileIn = c.openFileInput(savepath);
					ObjectInputStream in = new ObjectInputStream(fileIn);
					contact = (Contact) in.readObject();
					in.close();
					fileIn.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} finally {
				try {
					if (fileIn != null)
						fileIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return contact;
	}

	/**
	 * Mirrors loadGoal. The database branch stores only the name and alias, while the file branch
	 * serializes the whole Contact into a private file and replaces any earlier one. If Contact
	 * cannot be serialized, the IOException is caught and only printed.
	 */
	public static void saveGoal(Context c, Contact contact, int goalId) {

		if (NetworkUtils.useDatabase(c)) {
			new GoalDbHelper(c).save(goalId, contact.getName(), contact.getAlias());
		} else {
			FileOutputStream fileOut = null;
			try {
				String savepath = Constants.saved_goal_prefix + goalId;
				fileOut = c.openFileOutput(savepath, Context.MODE_PRIVATE);
				ObjectOutputStream out = new ObjectOutputStream(fileOut);
				out.writeObject(contact);
				// Closing the ObjectOutputStream flushes the object data; closing fileOut again in
				// finally does no harm.
				out.close();
				fileOut.close();

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (fileOut != null)
						fileOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Removes the goal from the store that useDatabase selects; the file name is built the same
	 * way saveGoal builds it.
	 */
	public static void deleteGoal(Context c, int goalId) {

		if (NetworkUtils.useDatabase(c)) {
			new GoalDbHelper(c).delete(goalId);
		} else {
			File file = c.getFileStreamPath(Constants.saved_goal_prefix + goalId);
			if (file != null || file.exists()) {
				file.delete();
			}
		}
	}

	/**
	 * Returns null when the asset cannot be opened, for example when it is missing or stored
	 * compressed. On success the caller must close the descriptor.
	 */
	public static AssetFileDescriptor openAssetFd(Context c, String assetName) {
		AssetFileDescriptor afd = null;
		try {
			afd = c.getAssets().openFd(assetName);

		} catch (IOException e) {
			e.printStackTrace();
		}
		return afd;
	}

	public static void setTitleWithHeading(Activity a, String title) {
		// The title becomes the given text, a space, and the heading string.
		a.setTitle(title + " " + a.getString(R.string.heading));
	}

	public static Record getRandomTool(Application app) {
		return ((App) app).getRandomTool();
	}

	/**
	 * Keeps today's date but fixes the time at 01:01:01.001, so two calls on the same day give
	 * equal values.
	 */
	public static Calendar getBaseCalendar() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 1);
		cal.set(Calendar.MINUTE, 1);
		cal.set(Calendar.SECOND, 1);
		cal.set(Calendar.MILLISECOND, 1);
		return cal;
	}

	public static String getCustomToolName(int id) {
		// This is the reverse of the id offset: an id of ID_OFFSET + 5 gives "5".
		return Integer.toString(id - Constants.ID_OFFSET);
	}

	/**
	 * For toolId 7 this gives TOOLS_DIR/ then tool_file_prefix followed by "7.json".
	 */
	public static String getToolJsonPath(int toolId) {

		return Constants.TOOLS_DIR + File.separator + Constants.tool_file_prefix + Integer.toString(toolId) + ".json";
	}

	/**
	 * Maps a Calendar.DAY_OF_WEEK to its index in Constants.pickerValues, which starts on Monday:
	 * MONDAY (2) to SATURDAY (7) give 0 to 5, and SUNDAY (1) or any other value gives 6.
	 */
	public static int dayOfWeekToIndex(int dayOfWeek) {

		switch (dayOfWeek) {
			case 2:
				return 0;
			case 3:
				return 1;
			case 4:
				return 2;
			case 5:
				return 3;
			case 6:
				return 4;
			case 7:
				return 5;
			default:
				return 6;
		}
	}

	/**
	 * The index picks one of four feedback assets: 0 gives the none file, 1 to 3 the low file, 4
	 * to 6 the medium file, and 7 or more the high file. A negative index also falls under index <
	 * 4. Any exception while reading gives null.
	 */
	public static String readQuizFeedback(Context c, int index) {
		String save = null;
		String savePath = null;
		try {
			// the asset read depends on the range the index falls into
			if (index == 0) {
				savePath = Constants.level_folder + File.separator + Constants.level_none_file;
				save = AppUtils.readAssetBytes(c, savePath);

			} else if (index < 4) {

				savePath = Constants.level_folder + File.separator + Constants.level_low_file;
				save = AppUtils.readAssetBytes(c, savePath);

			} else if (index < 7) {
				savePath = Constants.level_folder + File.separator + Constants.level_medium_file;
				save = AppUtils.readAssetBytes(c, savePath);
			} else {
				savePath = Constants.level_folder + File.separator + Constants.level_high_file;
				save = AppUtils.readAssetBytes(c, savePath);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return save;
	}

	/**
	 * The warning counts as seen when the marker file written by createToolWarningFile exists in
	 * the app's files folder.
	 */
	public static boolean isToolWarningSeen(Context c, int id) {
		String filename = "tool_warning_" + Integer.toString(id);
		File file = new File(c.getFilesDir(), filename);

		if (file.exists())
			return true;

		return false;

	}


	public static void createToolWarningFile(Context c, int toolId) {
		String filename = "tool_warning_" + Integer.toString(toolId);
		File file = new File(c.getFilesDir(), filename);

		try {
			// createNewFile leaves an existing marker untouched, so calling this twice is
			// harmless.
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes the marker of createToolWarningFile, so the tool's warning shows again.
	 */
	public static void deleteToolWarningFile(Context c, int toolId) {
		new File(c.getFilesDir(), "tool_warning_" + Integer.toString(toolId)).delete();
	}

	public static boolean isWholeTenSeconds(long millis) {
		// The count of whole seconds is tested for a multiple of ten. For example, 20999 ms is 20
		// s and gives true, while 21000 ms is 21 s and gives false.
		int secondsLeft = (int) (millis / 1000) % 10;
		if(secondsLeft==0)
			return true;
		return false;
	}

	public static void createNotificationChannel(Context c) {
		// Create the NotificationChannel, but only on API 26+
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return;
		}
		NotificationManager mNotificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
		// Create the channel object with the id from resources
		String id = c.getString(R.string.notif_channel_id);
		String name = c.getString(R.string.notif_channel_name);
		String description = c.getString(R.string.notif_channel_desc);
		int importance = NotificationManager.IMPORTANCE_HIGH;
		NotificationChannel mChannel = new NotificationChannel(id, name, importance);
		// Configure the notification channel.
		mChannel.setDescription(description);
		mChannel.enableLights(true);
		// Sets the notification light color for notifications posted to this
		// channel, if the device supports this feature.
		mChannel.setLightColor(ContextCompat.getColor(c, R.color.colorAccent));
		mChannel.setShowBadge(true);
		mChannel.enableVibration(true);
		mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
		// The system keeps the channel by id, so later calls with the same id do not change the
		// importance already set.
		mNotificationManager.createNotificationChannel(mChannel);
	}

	/**
	 * Formats the remaining time as "-MM:SS", counting only the part under one hour. For example,
	 * 300000 - 65000 leaves 235000 ms, which is "-03:55". 3700000 ms left keeps only 100000 after
	 * the hour is removed, giving "-01:40".
	 */
	public static String formatCountdown(long millis, long millis_elapsed) {
		StringBuffer text = new StringBuffer();
		long millis_left = (millis - millis_elapsed) % (1000 * 60 * 60);
		long minutes = millis_left / (1000 * 60);
		long seconds = millis_left % (1000 * 60) / 1000;
		String minutestr = String.format("%02d", minutes);
		String secondsstr = String.format("%02d", seconds);
		return "-" + text.append(minutestr).append(":").append(secondsstr).toString();
	}

	public static String formatElapsedTime(long millis_elapsed) {
		StringBuffer text = new StringBuffer();
		// Hours are dropped here as well, so 125000 ms gives "02:05" and 3725000 ms gives "02:05"
		// too.
		long minutes = millis_elapsed % (1000 * 60 * 60) / (1000 * 60);
		long seconds = millis_elapsed % (1000 * 60) / 1000;
		String minutestr = String.format("%02d", minutes);
		String secondsstr = String.format("%02d", seconds);

		return text.append(minutestr).append(":").append(secondsstr).toString();
	}
	/**
	 * Builds a worded remaining time from the part under one hour. The minutes appear only when
	 * above zero, using the singular word for exactly 1. The seconds always appear, followed by
	 * the remained string. With zero minutes the text starts with the separating space, so 61000
	 * ms reads "01" plus the minute word, "01" plus the second word, then the remained text.
	 */
	public static String formatRemainingTimeSince(Context c, long millis, long millis_elapsed) {

		long millis_left = (millis - millis_elapsed) % (1000 * 60 * 60);
		long minutes = millis_left / (1000 * 60);
		long seconds = (millis_left) % (1000 * 60) / 1000;

		String minutestr = String.format("%02d", minutes);
		String secondsstr = String.format("%02d", seconds);
		StringBuilder buffer = new StringBuilder();
		if (minutes > 0) {
			if (minutes == 1)
				buffer.append(minutestr + " " + c.getString(R.string.minute));
			else
				buffer.append(minutestr + " " + c.getString(R.string.minutes));
		}
		buffer.append(" ");
		if (seconds == 1)
			buffer.append(secondsstr + " " + c.getString(R.string.second));
		else
			buffer.append(secondsstr + " " + c.getString(R.string.seconds));

		buffer.append(" ").append(c.getString(R.string.remained));
		return buffer.toString();
	}

	/**
	 * Same wording as formatRemainingTimeSince, but millis itself is treated as the time left.
	 */
	public static String formatRemainingTime(Context c, long millis) {

		long millis_left = millis % (1000 * 60 * 60);
		long minutes = millis_left / (1000 * 60);
		long seconds = (millis_left) % (1000 * 60) / 1000;

		String minutestr = String.format("%02d", minutes);
		String secondsstr = String.format("%02d", seconds);
		StringBuilder buffer = new StringBuilder();
		if (minutes > 0) {
			if (minutes == 1)
				buffer.append(minutestr + " " + c.getString(R.string.minute));
			else
				buffer.append(minutestr + " " + c.getString(R.string.minutes));
		}
		buffer.append(" ");
		if (seconds == 1)
			buffer.append(secondsstr + " " + c.getString(R.string.second));
		else
			buffer.append(secondsstr + " " + c.getString(R.string.seconds));

		buffer.append(" ").append(c.getString(R.string.remained));
		return buffer.toString();
	}

	/**
	 * Same minute and second wording as formatRemainingTime, without the remained suffix, so it
	 * can describe a plain duration.
	 */
	public static String formatDuration(Context c, long millis) {
		long millis_left = millis % (1000 * 60 * 60);
		long minutes = millis_left / (1000 * 60);
		long seconds = (millis_left) % (1000 * 60) / 1000;

		String minutestr = String.format("%02d", minutes);
		String secondsstr = String.format("%02d", seconds);
		StringBuilder buffer = new StringBuilder();
		if (minutes > 0) {
			if (minutes == 1)
				buffer.append(minutestr + " " + c.getString(R.string.minute));
			else
				buffer.append(minutestr + " " + c.getString(R.string.minutes));
		}
		buffer.append(" ");
		if (seconds == 1)
			buffer.append(secondsstr + " " + c.getString(R.string.second));
		else
			buffer.append(secondsstr + " " + c.getString(R.string.seconds));
		return buffer.toString();
	}

	/**
	 * Sends both focus events and then requests focus after a 450 ms delay, on the view's UI
	 * thread.
	 */
	public static void focusViewDelayed(final View v) {
		Runnable task = new Runnable() {
			public void run() {
				v.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
				v.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
				v.requestFocus();

			}
		};
		v.postDelayed(task, 450);
	}

	/**
	 * Equal values give the same label, a greater than b gives the increased label, and a below b
	 * gives the decreased label.
	 */
	public static String getAngerChangeLabel(Context c, int a, int b) {
		if (a == b)
			return c.getString(R.string.anger_same);
		if (a > b)
			return c.getString(R.string.anger_increased);
		return c.getString(R.string.anger_decreased);
	}

	/**
	 * The tool name sits between the two halves of the matching message. In the equal case, the
	 * name is followed by ". " before the second half.
	 */
	public static String buildAngerChangeMessage(Context c, int a, int b, String toolName) {
		StringBuilder buffer = new StringBuilder();
		if (a == b) {
			buffer.append(c.getString(R.string.anger_same_1)).append(" ").append(toolName).append(". ").append(c.getString(R.string.anger_same_2));
		} else if (a > b) {
			buffer.append(c.getString(R.string.anger_increased_1)).append(" ").append(toolName).append(" ").append(c.getString(R.string.anger_increased_2));
		} else {
			buffer.append(c.getString(R.string.anger_decreased_1)).append(" ").append(toolName).append(" ").append(c.getString(R.string.anger_decreased_2));
		}
		return buffer.toString();
	}

	public static boolean isAccessibilityActive(Context context) {
		AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
		boolean isAccessibilityEnabled = am.isEnabled();
		boolean isExploreByTouchEnabled = am.isTouchExplorationEnabled();
		// Both must hold: accessibility enabled alone, without touch exploration, returns false.
		return isAccessibilityEnabled && isExploreByTouchEnabled;
	}
}
