/*
 * Stores a name and an image URI under an integer id in a SQLite table and returns them as a
 * Contact. save chooses between update and insert by first calling exists, and find reads one row
 * by id through readRow. The table layout set in onCreate fixes the column positions that readRow
 * relies on. The file name and version are the same for every instance, so all instances work on
 * the same table.
 */
package gov.va.mobilehealth.ncptsd.aims.CC;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.model.Contact;

import java.util.ArrayList;

/**
 * Keeps one row per goal in table "read" (id, text_content, image_uri). Every public method opens
 * the database itself, and save and delete close it before returning.
 */
public class GoalDbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "aimsUserDataExplorer.sqlite";
    private static final int DATABASE_VERSION = 1;

    public GoalDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Used only for inserts, so the new row's key is the caller's id rather than one SQLite would
     * pick for an INTEGER PRIMARY KEY.
     */
    private ContentValues valuesWithId(int id, String name, String imageUri) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("text_content", name);
        values.put("image_uri", imageUri);
        return values;
    }

    /**
     * Leaves out id, so an update rewrites only the two text columns and never the key.
     */
    private ContentValues valuesWithoutId(String name, String imageUri) {
        ContentValues values = new ContentValues();
        values.put("text_content", name);
        values.put("image_uri", imageUri);
        return values;
    }

    /**
     * Reads columns by position, which depends on SELECT * following the column order in onCreate:
     * 1 is text_content and 2 is image_uri.
     */
    private Contact readRow(Cursor cursor) {
        String name = cursor.getString(1);
        String uri = cursor.getString(2);
        return new Contact(name, uri);
    }

    /**
     * Updates the row when the id already exists and inserts it otherwise, so one id never holds
     * two rows.
     */
    public void save(int toolId, String name, String uri) {
        SQLiteDatabase database = this.getWritableDatabase();
        if (exists(toolId)) {
            database.update("read", valuesWithoutId(name, uri), "id = " + toolId, null);
        } else {
            database.insert("read", null, valuesWithId(toolId, name, uri));
        }
        database.close();
    }

    public void delete(int toolId) {
        SQLiteDatabase database = this.getWritableDatabase();
        // An id with no row deletes nothing and raises no error.
        database.delete("read", "id=" + toolId, null);
        database.close();
    }

    /**
     * Returns null when no row matches. Because id is the primary key, at most the first row is
     * ever used.
     */
    public Contact find(int id) {
        ArrayList<Contact> result = new ArrayList<>();
        String query = "SELECT * FROM read WHERE id = " + id;

        SQLiteDatabase database = this.getWritableDatabase();
        Cursor cursor = database.rawQuery(query, null);
        // An empty result leaves the list empty, which becomes the null return below.
        if (cursor.moveToFirst()) {
            do {
                result.add(readRow(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        database.close();

        if (result.isEmpty()) {
            return null;
        }
        return result.get(0);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Adding a column anywhere but at the end shifts the positions readRow reads.
        database.execSQL("CREATE TABLE read ( id INTEGER PRIMARY KEY, text_content TEXT, image_uri TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Runs only when DATABASE_VERSION is raised above the stored version, and then drops every
        // saved row before the table is made again.
        database.execSQL("DROP TABLE IF EXISTS read");
        onCreate(database);
    }

    public boolean exists(int toolId) {
        SQLiteDatabase database = this.getWritableDatabase();
        String query = "Select * from read where id = " + toolId;
        Cursor cursor = database.rawQuery(query, null);
        // One matching row or more gives true; with id as the primary key the count is 0 or 1.
        if (cursor.getCount() <= 0) {
            cursor.close();
            return false;
        }
        cursor.close();
        return true;
    }
}
