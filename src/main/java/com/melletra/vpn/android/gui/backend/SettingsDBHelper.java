/*
 * Opens the SQLite database "VPNMelletra" at schema version 1, with two tables. ENV holds named
 * binary entries, and GLOBAL holds a row pairing an application version with a blob. Callers open
 * the database and pass the SQLiteDatabase into each method. Names are matched through bound ?
 * arguments, and the caller must close every cursor returned here.
 */
package com.melletra.vpn.android.gui.backend;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melletra.vpn.android.gui.logger.Logger;
import com.melletra.vpn.android.gui.logger.LoggerField;

public class SettingsDBHelper extends SQLiteOpenHelper {
	private static final String TABLE_GLOBAL = "GLOBAL";
	private static final String TABLE_ENV = "ENV";
	private static final String CREATE_TABLE_ENV_1 = "CREATE TABLE " +
              TABLE_ENV + "(_id INTEGER PRIMARY KEY, name TEXT, data BLOB)";
    private static final String CREATE_TABLE_GLOBAL_1 = "CREATE TABLE " +
              TABLE_GLOBAL + "(appvers INTEGER, data BLOB)";
	private static final String DB_NAME = "VPNMelletra";

	private static final String TAG= SettingsDBHelper.class.getSimpleName();
	private static final Logger LOG = Logger.getInstance();
	/**
	 * Indices into ALL_ENV_COLUMNS, matching the column order of cursors from getENVEntry.
	 */
	public static final int ENV_ID_COLUMN=0;
    public static final int ENV_NAME_COLUMN=1;
    public static final int ENV_DATA_COLUMN=2;
	private static final String ALL_ENV_COLUMNS[] = { "_id", "name", "data" };
	private static final String ID_ENV_COLUMNS[] = { "_id", "name" };
	/**
	 * Indices into ALL_GLOBAL_COLUMNS, matching the column order of cursors from allGLOBALData.
	 */
	public static final int GLOB_APPVERS_COLUMN=0;
    public static final int GLOB_DATA_COLUMN=1;
	private static final String ALL_GLOBAL_COLUMNS[] = { "appvers", "data" };
	private Context m_Context;

    public SettingsDBHelper(Context ctx) {
        // The version passed here is 1; onUpgrade runs only when this number is raised.
        super(ctx, DB_NAME, null, 1);
        LOG.setLogLevel(TAG, LoggerField.LOG_LEVEL_DEBUG);
        m_Context = ctx;
    }

    public Context getContext(){
        return m_Context;
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        LOG.d(TAG, "Create Table!");
       	db.execSQL(CREATE_TABLE_ENV_1);
    	db.execSQL(CREATE_TABLE_GLOBAL_1);

    	// Seeds one GLOBAL row with appvers 0 and no data, because updateGLOBALData only updates
    	// existing rows and would change nothing in an empty table.
    	ContentValues map = new ContentValues();
        map.put(ALL_GLOBAL_COLUMNS[GLOB_APPVERS_COLUMN],0);
        db.insert(TABLE_GLOBAL,ALL_GLOBAL_COLUMNS[GLOB_DATA_COLUMN],map);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LOG.d(TAG, "Upgrade Table!");
        /* There is only a single database version,
         * so nothing to do here.
         */
    }

    public Cursor allGLOBALData(SQLiteDatabase db) {
    	Cursor exist = db.query(TABLE_GLOBAL, ALL_GLOBAL_COLUMNS, null, null, null, null,
    		    null);
    	return exist;
    }

    public int updateGLOBALData(SQLiteDatabase db, int appvers, byte[] data) {
    	ContentValues map = new ContentValues();
    	map.put(ALL_GLOBAL_COLUMNS[GLOB_APPVERS_COLUMN],appvers);
    	map.put(ALL_GLOBAL_COLUMNS[GLOB_DATA_COLUMN],data);

    	// With no where clause, every GLOBAL row is overwritten; the returned count is 1 when only
    	// the seeded row exists.
    	int val = db.update(TABLE_GLOBAL, map, null, null);
    	return val;
    }

    // Returns whether exactly one ENV entry has the given name.
    public boolean existsENVEntry( SQLiteDatabase db,  String keyEntryName ) {
    	String[] pars = { keyEntryName };
    	Cursor exist= null;
    	boolean res = false;
		try {
        exist = db.query(TABLE_ENV, ID_ENV_COLUMNS, ID_ENV_COLUMNS[ENV_NAME_COLUMN]+"=?", pars,
        		null, null, null);
        // Two or more entries with the same name give false, as does any exception from the query.
        if( exist.getCount() == 1 ) {
        	res = true;
        }
        exist.close();
        exist = null;
		} catch (Exception e ) {
			 LOG.d(TAG,"Exception in existsENVEntry");
			 if(exist!=null){
				 exist.close();
			 }
			 exist = null;
			 res=false;
		}
        return res;
    }

    public int updateENVEntry( SQLiteDatabase db, String entryName, byte[] data ) {
    	String[] pars = { entryName };
    	ContentValues map = new ContentValues();
    	map.put(ALL_ENV_COLUMNS[ENV_DATA_COLUMN],data);
    	// Returns the number of rows changed; this is 0 when no entry has that name, and nothing
    	// is inserted then.
    	int val = db.update(TABLE_ENV, map, ID_ENV_COLUMNS[ENV_NAME_COLUMN] +"=?", pars);
    	return val;
    }

    public long addENVEntry( SQLiteDatabase db, String entryName, byte data[] ){
    	ContentValues map = new ContentValues();
    	map.put(ALL_ENV_COLUMNS[ENV_NAME_COLUMN],entryName);
    	map.put(ALL_ENV_COLUMNS[ENV_DATA_COLUMN],data);
    	// Returns the new row id, or -1 if the insert fails. It does not check whether the name
    	// already exists.
    	long res = db.insert(TABLE_ENV,null,map);
    	return res;
    }

    public Cursor getENVEntry( SQLiteDatabase db, String keyEntryName ) {
    	String[] pars = { keyEntryName };
    	// Matches every row with the name, so duplicates all appear in the cursor.
    	Cursor exist = db.query(TABLE_ENV, ALL_ENV_COLUMNS,
        		ALL_ENV_COLUMNS[ENV_NAME_COLUMN] +"=?", pars, null, null, null);
        return exist;
    }

    public int deleteENVEntry( SQLiteDatabase db, String keyEntryName ) {
    	String[] pars = { keyEntryName };
    	// Returns the number of rows deleted, which includes every duplicate of the name.
    	int val =  db.delete(TABLE_ENV, ALL_ENV_COLUMNS[ENV_NAME_COLUMN] +"=?", pars);
    	return val;
    }
}
