package com.obrofen.taskManager.ui.application;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** This class is used to communicate with the excluded list database 
 *
 */
public class ExcludedListAdapter {
	public static final String KEY_PACKAGE_NAME = "packageName", KEY_ROWID = "_id", KEY_ISCHECKED = "isChecked";
	private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;
    private final Context mCtx;
    private static final String DATABASE_NAME = "data", DATABASE_TABLE = "excludeList";
    /**
     * Raising this version runs onUpgrade, which drops every excluded entry.
     */
    private static final int DATABASE_VERSION = 2;
    /**
     * isChecked defaults to 0, and this class never writes it. The "_id" column lets cursor
     * adapters show this table.
     */
    private static final String DATABASE_CREATE = "create table excludeList (_id integer primary key autoincrement, isChecked BOOLEAN default 0,packageName text not null);";
	
    /** used to hold the database tables so that they can be called */
	private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrades do not migrate any rows; the table is recreated empty.
            db.execSQL("DROP TABLE IF EXISTS excludeList");
            onCreate(db);
        }
    }
	
	/** Constructor - takes the context to allow the database to be
     * opened/created
     * 
     * @param ctx the Context within which to work
     */
	public ExcludedListAdapter(Context ctx) {
        this.mCtx = ctx;
    }
	
	/** Open the excluded database. If it cannot be opened, try to create a
     * new instance of the database. If it cannot be created, throw an exception to
     * signal the failure
     * 
     * @return this (self reference, allowing this to be chained in an
     *         initialization call)
     * @throws SQLException if the database could be neither opened or created
     */
	public ExcludedListAdapter open() throws SQLException {
        // Each call creates a new helper, and close only closes the latest one.
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }
	
	/** This can be called to close the database */
    public void close() {
        mDbHelper.close();
    }
    
    /** Create a new excluded item using the package name provided. If the item is
     * successfully created return the new rowId for that item, otherwise return
     * a -1 to indicate failure.
     * 
     * @param packageName - the item that is being excluded then stored in the excludeList table
     * @return rowId or -1 if failed
     */
    public long createNewExcludedItem(String packageName) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_PACKAGE_NAME, packageName);
        // packageName has no unique constraint, so excluding a package twice stores two rows.
        // insert returns -1 on failure.
        return mDb.insert(DATABASE_TABLE, null, initialValues);
    }
    
    /** Deletes an item from the exclude list with the given packageName (name of the application that is excluded)
     * @param packageName - the name of the application that is excluded
     * @return true on success; false on failure
     */
    public boolean removeExcludedItem(String packageName) {
    	// A null name returns false without touching the database. Every row with this name is
    	// deleted.
    	if (packageName != null)
    		return mDb.delete(DATABASE_TABLE, KEY_PACKAGE_NAME + "=?", new String[] {packageName}) > 0;
    	else 
    		return false;
    }
    
    /** This method is called check if a package that is already excluded exists or not
     * @param packageName - the name of the application that is excluded
     * @return true if it exists false if it does not exist or a failure occured
     */
    public boolean exists(String packageName) {
    	Cursor cursor = null;
    	try {
    		// String.valueOf turns a null name into the text "null", which is then matched
    		// literally.
    		cursor = mDb.query(DATABASE_TABLE, new String []{KEY_PACKAGE_NAME}, KEY_PACKAGE_NAME + "=?", new String[] {String.valueOf(packageName)}, null, null, null);
    		return cursor.getCount() > 0;
    	} catch (Exception ex) {
    		return false;
    	} finally {
    		if (cursor != null) {
    			cursor.close();
    		}
    	}
    }
    
    /**
     * Deletes an item from the exclude list with the given rowId
     * 
     * @param id - the row id of the item in the excludeList table
     * @return true if deleted, false otherwise
     */
    public boolean removeExcludedItem(int id) {
        // The int id is appended into the where clause as a number.
        return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + id, null) > 0;
    }
    
    /** Return a Cursor over the exclude list
     * 
     * @return Cursor over all exclude list
     */
    public Cursor fetchList() {
        // The column order is relied on: showExcludeList reads packageName at index 1.
        return mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_PACKAGE_NAME, KEY_ISCHECKED}, 
        		null, null, null, null, null);
    }
}
