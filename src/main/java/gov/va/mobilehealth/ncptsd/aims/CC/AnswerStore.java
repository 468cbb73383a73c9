/*
 * Keeps the app's user data in one local SQLite file: read markers, thought-stopping texts, custom
 * tools, triggers, warning signs, the user's selections among them, created coping tools, anger
 * log entries, custom names and contacts. Public methods open the helper's database, run their
 * statements and, in most cases, close it before returning. Private value builders turn model
 * objects into column values, and private readers rebuild models by reading columns by position,
 * so each reader's indexes must follow its CREATE TABLE column order. Triggers, warning signs,
 * custom tools and created coping tools hand out ids shifted by Constants.ID_OFFSET. The trigger
 * selection tables and both custom-name tables are looked up with those shifted ids, so readers
 * add the offset before any lookup.
 */
package gov.va.mobilehealth.ncptsd.aims.CC;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.model.AngerLog;
import app.model.Badge;
import app.model.Message;
import app.model.Note;
import app.model.Sender;
import app.model.Task;
import app.model.Track;
import app.model.Tier;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The helper runs onCreate the first time the file is opened and onUpgrade when the version passed
 * in the constructor rises above the one stored in the file.
 */
public class AnswerStore extends SQLiteOpenHelper {

  public AnswerStore(Context context) {
    super(context, "aimsUserData.sqlite", null, 1);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // The id is the only column, so a row being present is the whole record that the item was
    // read.
    String query = "CREATE TABLE read ( "
        + "id LONG PRIMARY KEY"
        + ")";
    db.execSQL(query);

    query = "CREATE TABLE thought_stopping ( "
        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
        + "text TEXT"
        + ")";
    db.execSQL(query);

    // Unlike most tables here, the key column is named id rather than _id, and getCustomTool and
    // deleteCustomTool filter on that name.
    query = "CREATE TABLE custom_tools ( "
        + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
        + "type INTEGER, "
        + "title TEXT, "
        + "icon TEXT, "
        + "uri TEXT"
        + ")";
    db.execSQL(query);

    query = "CREATE TABLE triggers ( "
        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
        + "text TEXT"
        + ")";
    db.execSQL(query);

    // type receives the warning sign's size, written by warningSignValues and read back by
    // readWarningSign.
    query = "CREATE TABLE warning_signs ( "
        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
        + "text TEXT,"
        + "type INTEGER"
        + ")";
    db.execSQL(query);

    // my_triggers, my_warning_signs and used_triggers are sets of ids: a row means the id is
    // included. The primary key keeps each id at most once.
    query = "CREATE TABLE my_triggers ( "
        + "id INTEGER PRIMARY KEY"
        + ")";
    db.execSQL(query);

    query = "CREATE TABLE my_warning_signs ( "
        + "id INTEGER PRIMARY KEY"
        + ")";
    db.execSQL(query);

    query = "CREATE TABLE used_triggers ( "
        + "id INTEGER PRIMARY KEY"
        + ")";
    db.execSQL(query);

    query = "CREATE TABLE created_coping_tools ( "
        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
        + "text TEXT"
        + ")";
    db.execSQL(query);

    // Column order 0 to 6 is what readAngerLog reads by index; date holds the log's id value, and
    // ws and ct hold JSON arrays as text.
    query = "CREATE TABLE anger_log ( "
        + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
        + "date LONG, "
        + "trigger TEXT, "
        + "meter INTEGER, "
        + "ws TEXT, "
        + "ct TEXT, "
        + "meter_after INTEGER"
        + ")";
    db.execSQL(query);

    // One custom name per id. readTrigger and readWarningSign check this table with the shifted
    // id, so the name overrides the stored text for that item.
    query = "CREATE TABLE my_triggers_custom_names ( "
        + "id INTEGER PRIMARY KEY, "
        + "name TEXT)";
    db.execSQL(query);

    query = "CREATE TABLE my_warning_signs_custom_names ( "
        + "id INTEGER PRIMARY KEY, "
        + "name TEXT)";
    db.execSQL(query);

    // The primary key is text. contactValues puts the contact's name in _id and its address in the
    // name column, so a second contact with the same name is not stored.
    query = "CREATE TABLE contacts ( "
        + "_id TEXT PRIMARY KEY, "
        + "name TEXT)";
    db.execSQL(query);

  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Every table is dropped before onCreate rebuilds the schema, so any version change discards
    // all stored user data rather than migrating it.
    db.execSQL("DROP TABLE IF EXISTS read");
    db.execSQL("DROP TABLE IF EXISTS thought_stopping");
    db.execSQL("DROP TABLE IF EXISTS custom_tools");
    db.execSQL("DROP TABLE IF EXISTS triggers");
    db.execSQL("DROP TABLE IF EXISTS warning_signs");
    db.execSQL("DROP TABLE IF EXISTS my_triggers");
    db.execSQL("DROP TABLE IF EXISTS my_warning_signs");
    db.execSQL("DROP TABLE IF EXISTS used_triggers");
    db.execSQL("DROP TABLE IF EXISTS created_coping_tools");
    db.execSQL("DROP TABLE IF EXISTS anger_log");
    db.execSQL("DROP TABLE IF EXISTS my_triggers_custom_names");
    db.execSQL("DROP TABLE IF EXISTS my_warning_signs_custom_names");
    db.execSQL("DROP TABLE IF EXISTS contacts");
    onCreate(db);
  }

  /**
   * Works as an upsert: an existence check picks between updating the name in place and inserting
   * a new row.
   */
  public void saveTriggerCustomName(int id, String name) {
    SQLiteDatabase db = this.getWritableDatabase();
    ContentValues values = new ContentValues();
    values.put("name", name);
    if (hasTriggerCustomName(id)) {
      db.update("my_triggers_custom_names", values, "id = " + Integer.toString(id), null);
    } else {
      // The id goes into the values only on the insert path; the update path matches the row
      // through its where clause instead.
      values.put("id", id);
      db.insert("my_triggers_custom_names", null, values);
    }
    db.close();
  }

  public void saveWarningSignCustomName(int id, String name) {
    SQLiteDatabase db = this.getWritableDatabase();
    ContentValues values = new ContentValues();
    values.put("name", name);
    if (hasWarningSignCustomName(id)) {
      db.update("my_warning_signs_custom_names", values, "id = " + Integer.toString(id), null);
    } else {
      values.put("id", id);
      db.insert("my_warning_signs_custom_names", null, values);
    }
    db.close();
  }

  public void saveAngerLog(AngerLog log) {
    SQLiteDatabase db = this.getWritableDatabase();
    ContentValues values = angerLogValues(log);
    // The log's row id is its anger_log _id, as set by readAngerLog. A row id that matches no
    // row inserts a new row, and SQLite assigns a fresh _id because the values carry none.
    // Autoincrement ids start at 1, so a row id of 0 always inserts.
    if (hasAngerLog(log.getRowId())) {
      // angerLogValues never includes _id, so the update keeps the entry's row id and its place in
      // _id order.
      db.update("anger_log", values, "_id = " + Integer.toString(log.getRowId()), null);
    } else {
      db.insert("anger_log", null, values);
    }
    db.close();
  }

  /**
   * Removes every entry. Because _id is AUTOINCREMENT, later inserts keep counting past the
   * highest id ever used instead of reusing old ids.
   */
  public void clearAngerLog() {
    SQLiteDatabase db = this.getWritableDatabase();
    db.delete("anger_log", null, null);
  }

  /**
   * Matches on _id, which holds the contact's name as written by contactValues.
   */
  public void deleteContact(String name) {
    SQLiteDatabase db = this.getWritableDatabase();
    db.delete("contacts", "_id=?", new String[]{name});
    db.close();
  }

  public void addContact(Sender contact) {
    SQLiteDatabase db = this.getWritableDatabase();
    db.insert("contacts", null, contactValues(contact));
    db.close();
  }

  /**
   * Thought-stopping ids are raw _id values, because readThoughtStopping applies no offset, so the
   * count read from a Message is passed in unchanged.
   */
  public void deleteThoughtStopping(int id) {
    SQLiteDatabase db = this.getWritableDatabase();
    db.delete("thought_stopping", "_id = " + Integer.toString(id), null);
    db.close();
  }

  public void addThoughtStopping(String message) {
    SQLiteDatabase db = this.getWritableDatabase();
    ContentValues values = new ContentValues();
    values.put("text", message);
    db.insert("thought_stopping", null, values);
    db.close();
  }

  /**
   * Because id is the primary key, adding an id that is already present makes insert fail and
   * return -1, which leaves the single existing row in place.
   */
  public void addMyTrigger(int id) {
    SQLiteDatabase db = this.getWritableDatabase();
    ContentValues values = new ContentValues();
    values.put("id", id);
    db.insert("my_triggers", null, values);
    db.close();
  }

  public void addMyWarningSign(int id) {
    SQLiteDatabase db = this.getWritableDatabase();
    ContentValues values = new ContentValues();
    values.put("id", id);
    db.insert("my_warning_signs", null, values);
    db.close();
  }

  public void addUsedTrigger(int id) {
    SQLiteDatabase db = this.getWritableDatabase();
    ContentValues values = new ContentValues();
    values.put("id", id);
    db.insert("used_triggers", null, values);
    db.close();
  }

  /**
   * Removes both the selection and any custom name for the id, so re-adding the trigger later
   * starts with its stored text again.
   */
  public void deleteMyTrigger(long id) {
    SQLiteDatabase db = this.getWritableDatabase();
    db.delete("my_triggers", "id = " + Long.toString(id), null);
    db.delete("my_triggers_custom_names", "id = " + Long.toString(id), null);
    db.close();
  }

  public void deleteMyWarningSign(long id) {
    SQLiteDatabase db = this.getWritableDatabase();
    db.delete("my_warning_signs", "id = " + Long.toString(id), null);
    db.delete("my_warning_signs_custom_names", "id = " + Long.toString(id), null);
    db.close();
  }

  public void addCreatedCopingTool(Badge tool) {
    SQLiteDatabase db = this.getWritableDatabase();
    db.insert("created_coping_tools", null, createdCopingToolValues(tool));
    db.close();
  }

  public void addTrigger(Task trigger) {
    SQLiteDatabase db = this.getWritableDatabase();
    db.insert("triggers", null, triggerValues(trigger));
    db.close();
  }

  /**
   * The argument is the shifted id set by readTrigger. Subtracting the offset restores the row
   * key: a row with _id 5 is read as 5 + ID_OFFSET, and passing that value deletes row 5.
   */
  public void deleteTrigger(int priority) {
    SQLiteDatabase db = this.getWritableDatabase();
    db.delete("triggers", "_id=" + Integer.toString(priority - Constants.ID_OFFSET), null);
    db.close();
  }

  public void addWarningSign(Track warningSign) {
    SQLiteDatabase db = this.getWritableDatabase();
    db.insert("warning_signs", null, warningSignValues(warningSign));
    db.close();
  }

  public void addCustomTool(Note tool) {
    SQLiteDatabase db = this.getWritableDatabase();
    db.insert("custom_tools", null, customToolValues(tool));
    db.close();
  }

  /**
   * Takes the shifted id from readCustomTool and subtracts the offset the same way deleteTrigger
   * does.
   */
  public void deleteCustomTool(int id) {
    SQLiteDatabase db = this.getWritableDatabase();
    db.delete("custom_tools", "id=" + Integer.toString(id - Constants.ID_OFFSET), null);
    db.close();
  }

  /**
   * Also empties thought_stopping. Created coping tools and every other table are left as they
   * are.
   */
  public void clearCustomTools() {
    SQLiteDatabase db = this.getWritableDatabase();
    db.delete("custom_tools", null, null);
    db.delete("thought_stopping", null, null);
  }

  /**
   * Only the selections are removed; rows in my_warning_signs_custom_names remain, so a sign
   * selected again keeps its custom name.
   */
  public void clearMyWarningSigns() {
    SQLiteDatabase db = this.getWritableDatabase();
    db.delete("my_warning_signs", null, null);
  }

  public void addRead(long id) {
    SQLiteDatabase db = this.getWritableDatabase();
    ContentValues values = new ContentValues();
    values.put("id", id);
    db.insert("read", null, values);
    db.close();
  }

  public void deleteRead(long id) {
    SQLiteDatabase db = this.getWritableDatabase();
    db.delete("read", "id = " + Long.toString(id), null);
    db.close();
  }

  /**
   * Returns rows in the order SQLite yields them, since the query has no ORDER BY. The list is
   * empty when the table has no rows.
   */
  public ArrayList<Message> getThoughtStoppings() {
    ArrayList<Message> thoughtStoppings = new ArrayList<Message>();
    String query = "SELECT * FROM thought_stopping";

    SQLiteDatabase db = this.getWritableDatabase();
    Cursor cursor = db.rawQuery(query, null);

    if (cursor.moveToFirst()) {
      do {
        thoughtStoppings.add(readThoughtStopping(cursor));
      }
      while (cursor.moveToNext());
    }
    cursor.close();
    db.close();
    return thoughtStoppings;
  }

  /**
   * Only the number of matching rows matters; with id as the primary key that number is 0 or 1.
   */
  public boolean hasRead(long id) {
    String query = "SELECT * FROM read WHERE id = " + Long.toString(id);

    SQLiteDatabase db = this.getWritableDatabase();
    Cursor cursor = db.rawQuery(query, null);

    if (cursor.getCount() > 0) {
      cursor.close();
      return true;
    }
    cursor.close();
    return false;
  }

  public boolean hasTriggerCustomName(long id) {
    String query = "SELECT * FROM my_triggers_custom_names WHERE id = " + Long.toString(id);
    SQLiteDatabase db = this.getWritableDatabase();
    Cursor cursor = db.rawQuery(query, null);

    if (cursor.getCount() > 0) {
      cursor.close();
      return true;
    }
    cursor.close();
    return false;
  }

  /**
   * Column 1 is name, since SELECT * returns id then name. Returns null when no custom name
   * exists, which is why readTrigger checks hasTriggerCustomName first.
   */
  public String getTriggerCustomName(long id) {
    String query = "SELECT * FROM my_triggers_custom_names WHERE id = " + Long.toString(id);
    SQLiteDatabase db = this.getWritableDatabase();
    Cursor cursor = db.rawQuery(query, null);

    if (cursor.getCount() > 0) {
      cursor.moveToFirst();
      String name = cursor.getString(1);
      cursor.close();
      return name;
    }
    cursor.close();
    return null;
  }

  public boolean hasWarningSignCustomName(long id) {
    String query = "SELECT * FROM my_warning_signs_custom_names WHERE id = " + Long.toString(id);
    SQLiteDatabase db = this.getWritableDatabase();
    Cursor cursor = db.rawQuery(query, null);

    if (cursor.getCount() > 0) {
      cursor.close();
      return true;
    }
    cursor.close();
    return false;
  }

  public String getWarningSignCustomName(long id) {
    String query = "SELECT * FROM my_warning_signs_custom_names WHERE id = " + Long.toString(id);
    SQLiteDatabase db = this.getWritableDatabase();
    Cursor cursor = db.rawQuery(query, null);

    if (cursor.getCount() > 0) {
      cursor.moveToFirst();
      String name = cursor.getString(1);
      cursor.close();
      return name;
    }
    cursor.close();
    return null;
  }

  /**
   * Takes a raw anger_log _id, the value readAngerLog stores as the row id; no offset applies.
   */
  public boolean hasAngerLog(long id) {
    String query = "SELECT * FROM anger_log WHERE _id = " + Long.toString(id);
    SQLiteDatabase db = this.getWritableDatabase();
    Cursor cursor = db.rawQuery(query, null);

    if (cursor.getCount() > 0) {
      cursor.close();
      return true;
    }
    cursor.close();
    return false;
  }

  public boolean hasMyTrigger(long id) {
    String query = "SELECT * FROM my_triggers WHERE id = " + Long.toString(id);
    SQLiteDatabase db = this.getWritableDatabase();
    Cursor cursor = db.rawQuery(query, null);

    if (cursor.getCount() > 0) {
      cursor.close();
      return true;
    }
    cursor.close();
    return false;
  }

  public boolean hasUsedTrigger(long id) {
    String query = "SELECT * FROM used_triggers WHERE id = " + Long.toString(id);
    SQLiteDatabase db = this.getWritableDatabase();
    Cursor cursor = db.rawQuery(query, null);

    if (cursor.getCount() > 0) {
      cursor.close();
      return true;
    }
    cursor.close();
    return false;
  }

  public boolean hasMyWarningSign(long id) {
    String query = "SELECT * FROM my_warning_signs WHERE id = " + Long.toString(id);
    SQLiteDatabase db = this.getWritableDatabase();
    Cursor cursor = db.rawQuery(query, null);

    if (cursor.getCount() > 0) {
      cursor.close();
      return true;
    }
    cursor.close();
    return false;
  }

  /**
   * Each returned tool carries its shifted id, which getCustomTool and deleteCustomTool expect
   * back.
   */
  public ArrayList<Note> getCustomTools() {
    ArrayList<Note> customTools = new ArrayList<Note>();
    String query = "SELECT * FROM custom_tools";

    SQLiteDatabase db = this.getWritableDatabase();
    Cursor cursor = db.rawQuery(query, null);

    if (cursor.moveToFirst()) {
      do {
        customTools.add(readCustomTool(cursor));
      }
      while (cursor.moveToNext());
    }
    cursor.close();
    db.close();
    return customTools;
  }

  /**
   * The argument is a shifted id. Since id is the primary key, at most one row matches, and the
   * result is null when none does.
   */
  public Note getCustomTool(int id) {
    String query = "SELECT * FROM custom_tools WHERE id = "
        + Integer.toString(id - Constants.ID_OFFSET);

    SQLiteDatabase db = this.getWritableDatabase();
    Cursor cursor = db.rawQuery(query, null);

    Note tool = null;
    if (cursor.moveToFirst()) {
      do {
        tool = readCustomTool(cursor);
      }
      while (cursor.moveToNext());
    }
    cursor.close();
    db.close();
    return tool;
  }

  public ArrayList<Sender> getContacts() {
    ArrayList<Sender> contacts = new ArrayList<Sender>();
    String query = "SELECT * FROM contacts";

    SQLiteDatabase db = this.getWritableDatabase();
    Cursor cursor = db.rawQuery(query, null);

    if (cursor.moveToFirst()) {
      do {
        contacts.add(readContact(cursor));
      }
      while (cursor.moveToNext());
    }
    cursor.close();
    db.close();
    return contacts;
  }

  /**
   * Removes the whole database file rather than emptying tables; the helper creates a fresh schema
   * through onCreate the next time a database is requested.
   */
  public void deleteDatabase(Context context) {
    context.deleteDatabase("aimsUserData.sqlite");
  }

  public ArrayList<Task> getTriggers() {
    ArrayList<Task> triggers = new ArrayList<Task>();
    String query = "SELECT * FROM triggers";

    SQLiteDatabase db = this.getWritableDatabase();
    Cursor cursor = db.rawQuery(query, null);

    if (cursor.moveToFirst()) {
      do {
        triggers.add(readTrigger(cursor));
      }
      while (cursor.moveToNext());
    }
    cursor.close();
    db.close();
    return triggers;
  }

  /**
   * The highest _id is the most recent insert because AUTOINCREMENT ids only grow. Right after
   * addTrigger this returns that trigger with its shifted id, and it returns null on an empty
   * table.
   */
  public Task getLastTrigger() {
    String query = "SELECT * FROM triggers order by + _id DESC limit 1";
    SQLiteDatabase db = this.getWritableDatabase();
    Cursor cursor = db.rawQuery(query, null);

    Task trigger = null;
    if (cursor.moveToFirst()) {
      do {
        trigger = readTrigger(cursor);
      }
      while (cursor.moveToNext());
    }
    cursor.close();
    db.close();
    return trigger;
  }

  /**
   * The text is bound as a parameter. When several rows share the text, the loop keeps
   * overwriting, so the last row read wins. A null argument becomes the string "null" through
   * String.valueOf.
   */
  public Task getTriggerByText(String text) {
    String query = "SELECT * FROM triggers WHERE text = ?";

    SQLiteDatabase db = this.getWritableDatabase();
    Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(text)});

    Task trigger = null;
    if (cursor.moveToFirst()) {
      do {
        trigger = readTrigger(cursor);
      }
      while (cursor.moveToNext());
    }
    cursor.close();
    db.close();
    return trigger;
  }

  public ArrayList<Track> getWarningSigns() {
    ArrayList<Track> warningSigns = new ArrayList<Track>();
    String query = "SELECT * FROM warning_signs";

    SQLiteDatabase db = this.getWritableDatabase();
    Cursor cursor = db.rawQuery(query, null);

    if (cursor.moveToFirst()) {
      do {
        warningSigns.add(readWarningSign(cursor));
      }
      while (cursor.moveToNext());
    }
    cursor.close();
    db.close();
    return warningSigns;
  }

  public Track getLastWarningSign() {
    String query = "SELECT * FROM warning_signs order by + _id DESC limit 1";
    SQLiteDatabase db = this.getWritableDatabase();
    Cursor cursor = db.rawQuery(query, null);

    Track warningSign = null;
    if (cursor.moveToFirst()) {
      do {
        warningSign = readWarningSign(cursor);
      }
      while (cursor.moveToNext());
    }
    cursor.close();
    db.close();
    return warningSign;
  }

  /**
   * Entries come in whatever order SQLite returns; queryAngerLogsByDate gives a date order.
   */
  public ArrayList<AngerLog> getAngerLogs() {
    ArrayList<AngerLog> logs = new ArrayList<AngerLog>();
    String query = "SELECT * FROM anger_log";

    SQLiteDatabase db = this.getWritableDatabase();
    Cursor cursor = db.rawQuery(query, null);

    if (cursor.moveToFirst()) {
      do {
        logs.add(readAngerLog(cursor));
      }
      while (cursor.moveToNext());
    }
    cursor.close();
    db.close();
    return logs;
  }

  /**
   * The sorting string is placed after ORDER BY date as given, so passing "DESC" returns the
   * highest date values first for that trigger.
   */
  public ArrayList<AngerLog> queryAngerLogByTriggerOrderByDate(String triggerName,
                                                                  String sorting) {
    ArrayList<AngerLog> logs = new ArrayList<AngerLog>();
    String query = "SELECT * FROM anger_log WHERE trigger = ? ORDER BY date "
        + sorting;

    SQLiteDatabase db = this.getWritableDatabase();
    Cursor cursor = db.rawQuery(query, new String[]{triggerName});

    if (cursor.moveToFirst()) {
      do {
        logs.add(readAngerLog(cursor));
      }
      while (cursor.moveToNext());
    }
    cursor.close();
    db.close();
    return logs;
  }

  /**
   * Same as the date query but orders by meter, the anger level recorded before coping.
   */
  public ArrayList<AngerLog> queryAngerLogByTriggerOrderByMeter(String triggerName,
                                                                   String sorting) {
    ArrayList<AngerLog> logs = new ArrayList<AngerLog>();
    String query = "SELECT * FROM anger_log WHERE trigger = ? ORDER BY meter "
        + sorting;

    SQLiteDatabase db = this.getWritableDatabase();
    Cursor cursor = db.rawQuery(query, new String[]{triggerName});

    if (cursor.moveToFirst()) {
      do {
        logs.add(readAngerLog(cursor));
      }
      while (cursor.moveToNext());
    }
    cursor.close();
    db.close();
    return logs;
  }

  /**
   * Returns every entry, oldest date value first.
   */
  public ArrayList<AngerLog> queryAngerLogsByDate() {
    ArrayList<AngerLog> logs = new ArrayList<AngerLog>();
    String query = "SELECT * FROM anger_log ORDER BY date ASC";

    SQLiteDatabase db = this.getWritableDatabase();
    Cursor cursor = db.rawQuery(query, null);

    if (cursor.moveToFirst()) {
      do {
        logs.add(readAngerLog(cursor));
      }
      while (cursor.moveToNext());
    }
    cursor.close();
    db.close();
    return logs;
  }

  public ArrayList<Badge> getCreatedCopingTools() {
    ArrayList<Badge> createdCopingTools = new ArrayList<Badge>();
    String query = "SELECT * FROM created_coping_tools";

    SQLiteDatabase db = this.getWritableDatabase();
    Cursor cursor = db.rawQuery(query, null);

    if (cursor.moveToFirst()) {
      do {
        createdCopingTools.add(readCreatedCopingTool(cursor));
      }
      while (cursor.moveToNext());
    }
    cursor.close();
    db.close();
    return createdCopingTools;
  }

  /**
   * Returns the created coping tool with the highest _id, with its id already shifted, or null
   * when none exist.
   */
  public Badge getLastCreatedCopingTool() {
    String query = "SELECT * FROM created_coping_tools order by + _id DESC limit 1";
    SQLiteDatabase db = this.getWritableDatabase();
    Cursor cursor = db.rawQuery(query, null);

    Badge copingTool = null;
    if (cursor.moveToFirst()) {
      do {
        copingTool = readCreatedCopingTool(cursor);
      }
      while (cursor.moveToNext());
    }
    cursor.close();
    db.close();
    return copingTool;
  }

  /**
   * Only the name is stored. _id is assigned by SQLite on insert, and selection and custom-name
   * state lives in other tables.
   */
  private ContentValues triggerValues(Task trigger) {
    ContentValues values = new ContentValues();
    values.put("text", trigger.getName());
    return values;
  }

  /**
   * Builds a trigger from a row and then runs four more queries for it: whether it has a custom
   * name, that name, and its membership in used_triggers and my_triggers.
   */
  private Task readTrigger(Cursor cursor) {
    Task trigger = new Task();
    // Stored row ids are shifted by a fixed offset to form the app-level id
    int id = cursor.getInt(0) + Constants.ID_OFFSET;
    trigger.setPriority(id);
    // A stored custom name takes the place of the row's text, and the lookup uses the shifted id,
    // matching how saveTriggerCustomName callers key the name.
    if (hasTriggerCustomName(id)) {
      trigger.setName(getTriggerCustomName(id));
    } else {
      trigger.setName(cursor.getString(1));
    }
    // Visible reflects membership in used_triggers and enabled reflects membership in my_triggers,
    // both checked with the shifted priority.
    trigger.setVisible(hasUsedTrigger(trigger.getPriority()));
    trigger.setEnabled(hasMyTrigger(trigger.getPriority()));
    return trigger;
  }

  /**
   * The warning sign's title goes into text and its size into the type column.
   */
  private ContentValues warningSignValues(Track warningSign) {
    ContentValues values = new ContentValues();
    values.put("text", warningSign.getTitle());
    values.put("type", warningSign.getSize());
    return values;
  }

  private Track readWarningSign(Cursor cursor) {
    Track warningSign = new Track();
    int id = cursor.getInt(0) + Constants.ID_OFFSET;
    warningSign.setId(id);
    if (hasWarningSignCustomName(id)) {
      warningSign.setTitle(getWarningSignCustomName(id));
    } else {
      warningSign.setTitle(cursor.getString(1));
    }
    warningSign.setSize(cursor.getInt(2));
    return warningSign;
  }

  /**
   * The attachment is stored as one JSON object in icon: an attachment named a with level 2
   * becomes {"resource":"a","type":2}. readCustomTool parses it back into a Tier.
   */
  private ContentValues customToolValues(Note tool) {
    ContentValues values = new ContentValues();
    values.put("type", tool.getOrder());
    values.put("title", tool.getText());
    try{
      JSONObject json = new JSONObject();
      json.put("resource", tool.getAttachment().getName());
      json.put("type", tool.getAttachment().getLevel());
      values.put("icon", json.toString());
    } catch(JSONException ex) {
      ex.printStackTrace();
    }
    // With no title, uri is left out, so the inserted row holds NULL there and readCustomTool
    // skips setTitle.
    if (tool.getTitle() != null) {
      values.put("uri", tool.getTitle());
    }
    return values;
  }

  /**
   * Reads id, type, title, icon and uri at indexes 0 to 4, adding the offset to the id only.
   */
  private Note readCustomTool(Cursor cursor) {
    Note tool = new Note();
    tool.setPriority(cursor.getInt(0) + Constants.ID_OFFSET);
    tool.setOrder(cursor.getInt(1));
    tool.setText(cursor.getString(2));
    String iconStr = cursor.getString(3);
    try {
      JSONObject json = new JSONObject(iconStr);
      tool.setAttachment(new Tier(json.getString("resource"), json.getInt("type")));
    } catch(JSONException ex) {
      ex.printStackTrace();
    }

    String uri = cursor.getString(4);
    if (uri != null) {
      tool.setTitle(uri);
    }
    return tool;
  }

  /**
   * The raw _id goes into count without the offset, which is the value deleteThoughtStopping
   * expects.
   */
  private Message readThoughtStopping(Cursor cursor) {
    Message thoughtStopping = new Message();
    thoughtStopping.setCount(cursor.getInt(0));
    thoughtStopping.setText(cursor.getString(1));
    return thoughtStopping;
  }

  /**
   * The log's id is written to the date column, and readAngerLog reads it back into setId. Warning
   * signs and coping tools are turned into JSON text by AppUtils.
   */
  private ContentValues angerLogValues(AngerLog log) {
    ContentValues values = new ContentValues();

    values.put("date", log.getId());
    values.put("trigger", log.getTitle());
    values.put("meter", log.getAngerLevel());
    values.put("ws", AppUtils.warningSignsToJson(log.getWarningSigns()));
    values.put("ct", AppUtils.listToJson(log.getCopingTools()));
    values.put("meter_after", log.getAngerLevelAfter());

    return values;
  }

  /**
   * The row id comes from _id and the log id from the date column; saveAngerLog later uses the row
   * id to choose between update and insert.
   */
  private AngerLog readAngerLog(Cursor cursor) {
    AngerLog log = new AngerLog();
    log.setRowId(cursor.getInt(0));
    log.setId(cursor.getLong(1));
    log.setTitle(cursor.getString(2));
    log.setAngerLevel(cursor.getInt(3));
    // Both JSON columns share one try. If ws fails to parse, ct is skipped too and the coping tools stay
    // unset. meter_after is still read.
    try {
      String ws = cursor.getString(4);
      log.setWarningSigns(AppUtils.jsonToWarningSigns(new JSONArray(ws)));
      String ct = cursor.getString(5);
      log.setCopingTools(AppUtils.jsonToStringList(new JSONArray(ct)));
    } catch (JSONException ex) {
      ex.printStackTrace();
    }
    log.setAngerLevelAfter(cursor.getInt(6));
    return log;
  }

  /**
   * The contact's name becomes the primary key and its address goes into the column called name.
   */
  private ContentValues contactValues(Sender contact) {
    ContentValues values = new ContentValues();
    values.put("_id", contact.getName());
    values.put("name", contact.getAddress());
    return values;
  }

  /**
   * Reverses contactValues: column 0 holds the name and column 1 holds the address.
   */
  private Sender readContact(Cursor cursor) {
    Sender contact = new Sender();
    contact.setName(cursor.getString(0));
    contact.setAddress(cursor.getString(1));
    return contact;
  }

  /**
   * Only the label is stored; the id comes from the autoincrement _id on insert.
   */
  private ContentValues createdCopingToolValues(Badge tool) {
    ContentValues values = new ContentValues();
    values.put("text", tool.getLabel());
    return values;
  }

  /**
   * The count field receives the shifted row id, and the label comes from the text column.
   */
  private Badge readCreatedCopingTool(Cursor cursor) {
    Badge copingTool = new Badge();
    copingTool.setCount(cursor.getInt(0) + Constants.ID_OFFSET);
    copingTool.setLabel(cursor.getString(1));
    return copingTool;
  }
}
