package gov.va.mobilehealth.ncptsd.aims.CC;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.model.Group;
import app.model.Item;
import app.model.Record;
import app.model.Setting;
import app.model.Task;
import app.model.Tier;
import app.model.Track;

/**
 * Utility class with static utility methods that load content assets
 * and translate them into appropriate data structures for easy use elsewhere.
 */
public class ContentJsonLoader {

	/**
	 * Loads a JSON assets file containing topic definitions. 
	 * @param activity Activity that wants to load the assets file.
	 * @return Assembled list of type Record, or null on failure.
	 */
	public static ArrayList<Record> loadTopics(Activity activity) {
		// Any failure discards the whole list and returns null: a missing asset, bad JSON or a
		// missing key. Callers must check for null.
		try {
			String data = AppUtils.readAssetBytes(activity, Constants.TOPICS_FILE);
			JSONArray json = new JSONArray(data);
			ArrayList<Record> topicsList = new ArrayList<Record>();
			JSONObject obj;
			int i, id;
			Record panel;
			String name, disName, fileName, icon;
			// Every entry needs id, name, display_name, icon and file_content. One missing key
			// fails the whole load.
			for (i=0; i<json.length(); i++) {
				obj = json.getJSONObject(i);
				id = obj.getInt("id");
				name = obj.getString("name");
				disName = obj.getString("display_name");
				icon = obj.getString("icon");
				fileName = obj.getString("file_content");
				// The Tier carries the icon with 0 as its second value for every topic.
				Tier tier = new Tier(icon, 0);
				panel = new Record(id, name, disName, tier, fileName);
				topicsList.add(panel);
			}
			return topicsList;
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Loads a list of string items contained in the JSON sources file, but abstracts
	 * creation of a matching data structure via the use of a generic Setting type element.
	 * @param context Context that wants the loaded data.
	 * @param fileName String name of the source file in the assets folder.
	 * @return Loaded and assembled list of type Setting, or null on failure.
	 */
	public static ArrayList<Setting> loadStringItems(Context context, String fileName) {
		// Returns null on failure, like loadTopics. The trigger and warning sign loaders return an
		// empty list instead.
		try {
			String data = AppUtils.readAssetBytes(context, fileName);
			JSONArray json = new JSONArray(data);
			ArrayList<Setting> items = new ArrayList<>();
			int i;
			Setting item;
			String text;
			// The asset is a flat array of values, not objects.
			for (i=0; i<json.length(); i++) {
				text = json.getString(i);
				// Every item starts with its flag set to false.
				item = new Setting(text, false);
				items.add(item);
			}
			return items;
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Loads the list of trigger questions and applies the user's custom names
	 * and selections stored in the database.
	 * @param context Context that wants the data.
	 * @param db Database instance via which the user's data is retrieved.
	 * @return Loaded and assembled list of type Task, empty on failure.
	 */
	public static ArrayList<Task> loadDefaultTriggers(Context context, AnswerStore db) {
		// Failure returns an empty list, not null, so callers can iterate without a null check.
		try {
			String data = AppUtils.readAssetBytes(context, Constants.DATA_DIR + File.separator + Constants.TRIGGERS_FILE);
			JSONArray json = new JSONArray(data);
			JSONObject obj;
			int i;
			ArrayList<Task> items = new ArrayList<>();
			Task item;
			boolean selected, custom;
			long id;
			String text, customText;
			for (i=0; i<json.length(); i++) {
				obj = json.getJSONObject(i);
				// The id is read as an int and widened for the database calls. Narrowing it back
				// for Task loses nothing.
				id = obj.getInt("id");
				text = obj.getString("text");
				// adjust question label with user-defined version if available
				custom = db.hasMyTrigger(id);
				// A custom name replaces the asset text only when the trigger is in the user's own
				// list and a name is stored for it.
				if (custom && db.hasTriggerCustomName(id)) {
					customText = db.getTriggerCustomName(id);
					text = customText;
				}
				// Selection is read independently of whether the trigger is custom.
				selected = db.hasUsedTrigger(id);
				item = new Task((int)id, selected, custom, text);
				items.add(item);
			}
			return items;
		}
		catch (Exception e) {
			e.printStackTrace();
			return new ArrayList<>();
		}
	}

	/**
	 * Loads the warning sign options and applies the user's custom names.
	 * @param context Context that wants the data.
	 * @param db Database instance via which the data is retrieved.
	 * @return Loaded list of type Track, empty on failure.
	 */
	public static ArrayList<Track> loadDefaultWarningSigns(Context context, AnswerStore db) {
		try {
			int i;
			ArrayList<Track> items = new ArrayList<>();
			Track item;
			long id;
			String text, customText;
			int flag;
			boolean custom;
			// The asset read is inside the try, so a missing file yields an empty list.
			String data = AppUtils.readAssetBytes(context, Constants.DATA_DIR + File.separator + Constants.WARNING_SIGNS_FILE);
			JSONArray json = new JSONArray(data);
			JSONObject obj;
			for (i=0; i<json.length(); i++) {
				obj = json.getJSONObject(i);
				id = obj.getInt("id");
				text = obj.getString("text");
				// The "type" value is passed to Track unchanged as its flag.
				flag = obj.getInt("type");
				// adjust item with user-defined version if available
				custom = db.hasMyWarningSign(id);
				// Same rule as the questions: the stored name is used only for the user's own
				// warning signs that have one.
				if (custom) {
					if (db.hasWarningSignCustomName(id)) {
						customText = db.getWarningSignCustomName(id);
						text = customText;
					}
				}
				item = new Track((int)id, text, flag);
				items.add(item);
			}
			return items;
		}
		catch (Exception e) {
			e.printStackTrace();
			return new ArrayList<>();
		}
	}

	/**
	 * Loads an article made of a title and a list of content items.
	 * @param context Context that wants the data.
	 * @param fName String name of the article's source file in the assets folder.
	 * @return Loaded and assembled article data structure of type Group, or null on failure.
	 */
	public static Group loadArticle(Context context, String fName) {
		try {
			// fName is resolved under ARTICLES_DIR, so it must be a name relative to that folder.
			String data = AppUtils.readAssetBytes(context, Constants.ARTICLES_DIR + File.separator + fName);
			JSONObject json = new JSONObject(data);
			String groupTitle;
			int i;
			JSONArray items;
			JSONObject item;
			groupTitle = json.getString("title");
			items = json.getJSONArray("content");
			ArrayList<Item> panels = new ArrayList<Item>();
			long itemId;
			String title, body;
			for (i=0; i<items.length(); i++) {
				item = items.getJSONObject(i);
				// Item ids are read as long here, while the other loaders read ints.
				itemId = item.getLong("id");
				title = item.getString("title");
				body = item.getString("content");
				panels.add(new Item(itemId, title, body));
			}
			Group group = new Group(groupTitle, panels);
			return group;
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

}
