package jp.co.ralvivia.rd.dispaudio.lib.lpacommunication;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.SparseArray;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Supplies methods to access persistently stored data of CAN signal record and vehicle location
 * record.<br>
 * Instance of this class is not thread safe.
 */
class PermanentDataStore {

  // class members

  private static final String className = "jp.co.ralvivia.rd.dispaudio.lib.lpacommunication.r";

  /**
   * This preference key holds a JSON array of database names, newest first. The array decides
   * which older databases get deleted.
   */
  private static final String databaseListKey = PermanentDataStore.class.getName() + "_database_list";
  /**
   * Holds the names held open by live instances in this process. It is touched only inside the
   * synchronized static methods.
   */
  private static Set<String> openDatabases = new HashSet<String>();


  // instance members

  private final Context context;
  private final String databaseName;
  private final DatabaseHelper helper;
  private final CanMessageRecordCipher codec;


  /**
   * Creates {@code DataStore} object.
   *
   * @param context application context to be used to open database
   * @param vin vehicle identification number to identify database
   */
  public PermanentDataStore(Context context, String vin) {
    // Each instance registers its database name. Call close() so the name leaves the open set and
    // can later be trimmed.
    if (context == null) {
      throw new NullPointerException("null context");
    }
    if (vin == null) {
      throw new NullPointerException("null vin");
    }

    this.context = context;
    this.databaseName = buildDatabaseName(context, vin);
    this.helper = new DatabaseHelper(context, databaseName);
    this.codec = new CanMessageRecordCipher();

    // Registering may delete other, closed databases once more than five names are listed.
    registerDatabase(context, databaseName);
  }

  /**
   * Closes the object and releases the resource for its database.
   */
  public void close() {
    helper.close();
    unregisterDatabase(context, databaseName);
  }

  /**
   * Retrieves the CAN signal record for the given CAN identifier.
   *
   * @param canId The CAN identifier. This value invalidates upper 32 bits of the {@code long} value
   * @return retrieved record, or {@code null} if no record is stored for the given CAN identifier
   */
  public CanMessageRecord loadRecord(int canId) {

    SQLiteDatabase database = helper.getReadableDatabase();

    // query DB to obtain the latest data essential to build VehicleInfo object
    String[] selArgs = new String[] { Long.toString((long) canId & 0x0FFFFFFFFL) };
    Cursor cursor = database.query("can_messages", CanMessageRecord.PROJECTION, "_id=?",
                                   selArgs, null, null, null);
    if (cursor == null) {
      return null;
    }
    try {
      // pick up the row; no row means no record is stored for the given canId.
      if (!cursor.moveToFirst()) {
        return null;
      }

      return codec.decryptRecord(cursor);
    }
    finally {
      cursor.close();
    }
  }

  /**
   * Retrieves the location information of the vehicle that is last stored.
   *
   * @return vehicle location data. {@code null} if no location information is known.
   */
  public VehicleLocation loadLatestLocation() {

    SQLiteDatabase database = helper.getReadableDatabase();

    // query DB to obtain the most recent location
    Cursor cursor = database.query("vehicle_locations", VehicleLocation.PROJECTION, null, null, null, null,
                                   "time DESC", "1");
    if (cursor == null) {
      return null;
    }
    try {
      // pick up the row; no row means no location is stored.
      if (!cursor.moveToFirst()) {
        return null;
      }

      return new VehicleLocation(cursor);
    }
    finally {
      cursor.close();
    }
  }

  /**
   * Stores the specified location information to the store.
   *
   * @param latitude latitude of the vehicle, in degrees
   * @param longitude longitude of the vehicle, in degrees
   * @param time epoch of the location obtained, in milliseconds
   * @return stored location information, or {@code null} if operation failed
   */
  public VehicleLocation insertLocation(double latitude, double longitude, long time) {

    SQLiteDatabase db = helper.getWritableDatabase();

    ContentValues values = new ContentValues();
    values.put("latitude", Double.valueOf(latitude));
    values.put("longitude", Double.valueOf(longitude));
    values.put("time", Long.valueOf(time));
    long id = db.insert("vehicle_locations", null, values);

    // insert returns -1 on failure, and that case is reported as null.
    if (id <= 0) {
      // insertion failed
      return null;
    }

    return new VehicleLocation(latitude, longitude, time);
  }

  /**
   * Deletes the outdated location records from storage.<br>
   * This method keeps the latest {@code nRecentToKeep} entries and deletes all other records.
   *
   * @param nRecentToKeep number of location records to keep in the storage
   * @return number of records deleted
   */
  public int trimLocations(int nRecentToKeep) {

    // LIMIT -1 OFFSET n selects every row after the newest n. For example, with 10 rows and
    // nRecentToKeep 3, the 7 oldest rows are deleted. A value of 0 deletes all rows.
    StringBuilder subSelection = new StringBuilder(120);
    subSelection.append("SELECT _id FROM vehicle_locations ORDER BY time")
        .append(" DESC LIMIT -1 OFFSET ").append(nRecentToKeep);
    String selection = "_id IN (" + subSelection + ")";

    SQLiteDatabase db = helper.getWritableDatabase();

    return db.delete("vehicle_locations", selection, null);
  }

  /**
   * The row key is the unsigned id, and the record is stored in encrypted form under raw_bits.
   */
  private static CanMessageRecord insertRecord(
      SQLiteDatabase db, CanMessageRecordCipher codec, CanMessageRecord record) {
    ContentValues values = new ContentValues();
    values.put("_id", Long.valueOf((long)record.id & 0x0FFFFFFFFL));
    values.put("last_update_date", Long.valueOf(record.lastUpdateDate));
    values.put("raw_bits", codec.encryptRecord(record));
    long id = db.insert("can_messages", null, values);

    if (id <= 0) {
      return null;
    } else {
      return record;
    }
  }

  /**
   * stores the given CAN signal record to persistent storage.
   *
   * @param db database to update
   * @param codec CAN message record cipher
   * @param record the CAN signal record to be stored
   * @return the CAN signal record successfully stored. {@code null} if operation failed so
   *         subsequent operations to the database should be canceled.
   */
  private static CanMessageRecord updateRecord(
      SQLiteDatabase db, CanMessageRecordCipher codec, CanMessageRecord record) {
    ContentValues values = new ContentValues();
    values.put("last_update_date", Long.valueOf(record.lastUpdateDate));
    values.put("raw_bits", codec.encryptRecord(record));
    long n = db.update("can_messages", values, "_id=?", new String[]{Long.toString((long)record.id & 0x0FFFFFFFFL)});

    // update returns the number of affected rows; 0 means no row exists for this id.
    if (n <= 0) {
      return null;
    } else {
      return record;
    }
  }

  /**
   * stores the given CAN message list to the database. date is specified by lastUpdate
   */
  /* package */ SparseArray<CanMessageRecord> storeMessages(long lastUpdate, List<CanMessage> canMessages) {
    // All writes share one transaction. If any insert or update fails, the method returns before
    // setTransactionSuccessful, so endTransaction rolls back every write. An empty list returns
    // null. A repeated CAN ID updates the row written earlier in the transaction and replaces that
    // entry in the result.
    SQLiteDatabase db = helper.getWritableDatabase();
    CanMessageRecordCipher codec = this.codec;
    db.beginTransaction();
    SparseArray<CanMessageRecord> result = null;

    try {
      for (CanMessage canMessage : canMessages) {
        CanMessageRecord it;
        // An existing row decides between insert and update, since can_messages is keyed by the
        // id.
        if (loadRecord(canMessage.getId()) == null) {
          // CAN signal for the CAN ID is not yet stored, so add new record to the database
          CanMessageRecord newRecord = new CanMessageRecord(canMessage.getId(), lastUpdate, canMessage.getLongData());
          it = insertRecord(db, codec, newRecord);
          if (it == null) {
            // unexpected storage error should stop further operation
            return null;
          }
        }
        else {
          // CAN signal for the CAN ID is stored, so update the record
          CanMessageRecord newRecord = new CanMessageRecord(canMessage.getId(), lastUpdate, canMessage.getLongData());
          it = updateRecord(db, codec, newRecord);
          if (it == null) {
            // unexpected storage error should stop further operation
            return null;
          }
        }

        if (result == null) {
          result = new SparseArray<CanMessageRecord>();
        }
        result.put(it.id, it);
      }
      db.setTransactionSuccessful();
    }
    finally {
      db.endTransaction();
    }
    return result;
  }


  /**
   * The static synchronized methods share the class lock, because openDatabases is shared by every
   * instance.
   */
  private static synchronized void registerDatabase(Context context, String newDatabaseName) {

    openDatabases.add(newDatabaseName);
    syncDatabaseList(context, newDatabaseName);
  }

  private static synchronized void unregisterDatabase(Context context, String theName) {
    openDatabases.remove(theName);
    syncDatabaseList(context, theName);
  }

  /**
   * The given name is written first in the list. Other listed names are kept if they are still
   * open or while the list has fewer than five entries; beyond that, they are deleted. A name
   * whose deletion fails stays listed. Repeated occurrences of the given name are dropped.
   */
  private static synchronized void syncDatabaseList(Context context, String newDatabaseName) {

    SharedPreferences pref = ByteUtils.getPreferences(context);
    String existingList = pref.getString(databaseListKey, "[]");

    try {
      JSONArray newList = new JSONArray();
      JSONArray oldList = new JSONArray(existingList);
      int n = oldList.length();

      // newly opened DB should be remembered
      newList.put(newDatabaseName);

      // remove databases that are not used recently
      for (int i = 0; i < n; ++i) {
        String name = oldList.getString(i);
        if (newDatabaseName.equals(name)) {
          // obsolete duplicate; skip so it should be trimmed
        }
        else if (openDatabases.contains(name)) {
          // currently open; save
          newList.put(name);
        }
        else  if (newList.length() < 5) {
          // keep the recently registered database names, probably not used as of now.
          // this allows failed open() call to succeed immediately afterwards.
          newList.put(name);
        }
        else if (!context.deleteDatabase(name)) {
          // keep the name because failed deletion may lead to memory leak
          newList.put(name);
        }
      }

      // remember the recently opened DB name for future reference
      pref.edit().putString(databaseListKey, newList.toString()).commit();
    }
    catch (JSONException e) {
      // existing data for preference are corrupted, so forget them and start over
      pref.edit().remove(databaseListKey).commit();
    }
  }

  /**
   * The name combines className, the Context's class name and the VIN, so different Context
   * classes get separate files for the same VIN.
   */
  private static String buildDatabaseName(Context context, String vin) {

    StringBuilder sb = new StringBuilder(className);
    sb.append('_').append(context.getClass().getName());
    sb.append('_').append(vin).append(".db");
    return sb.toString();
  }


  /**
   * This helper class takes care of creation and version management of the database tables.
   */
  private static final class DatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = "PermanentDataStore";
    /**
     * Raising this version triggers onUpgrade, which drops all stored data.
     */
    private static final int DATABASE_VERSION = 4;

    public DatabaseHelper(Context context, String databaseName) {
      super(context, databaseName, null, DATABASE_VERSION);
    }


    /* (non-Javadoc)
     * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
      Log.w(TAG, String.format("LPA communicator creates database version %d", DATABASE_VERSION));
      db.execSQL("CREATE TABLE can_messages ("
        + "_id INTEGER PRIMARY KEY,"
        + "last_update_date INTEGER,"
        + "raw_bits BLOB"
        + ");");
      db.execSQL("CREATE TABLE vehicle_locations ("
        + "_id INTEGER PRIMARY KEY,"
        + "latitude REAL,"
        + "longitude REAL,"
        + "time INTEGER"
        + ");");
    }


    /* (non-Javadoc)
     * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

      Log.w(TAG,
        String.format("Upgrading database from version %d to %d, which will destroy all old data",
          oldVersion, newVersion));

      // drop all tables
      final String[] columns = new String[] {"type", "name"};
      // sqlite_master lists tables, indexes, views and triggers. The type column makes each DROP
      // statement match its object kind.
      Cursor tables = db.query("sqlite_master", columns, null, null, null, null, null);
      try {
        if (!tables.moveToFirst()) {
          // no table in the DB: this sounds very unlikely
        }
        else {
          // remove all tables except internal ones
          do {
            String type = tables.getString(0);
            String name = tables.getString(1);
            // Objects with the sqlite_ prefix belong to SQLite itself and are left alone.
            if (name.startsWith("sqlite_")) {
              // skip internal tables
            }
            else {
              db.execSQL("DROP " + type + " IF EXISTS " + name);
            }
          } while (tables.moveToNext());
        }
      }
      finally {
        tables.close();
      }

      // re-create the removed tables
      onCreate(db);
    }
  }


}
