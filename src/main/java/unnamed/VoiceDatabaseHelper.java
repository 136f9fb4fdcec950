/*
 * Stores recording metadata in the SQLite table voice_table through one shared helper instance,
 * and keeps two in-memory lists built from it: recordings in the configured record folders and
 * recordings in the trash folders. Every database method pairs openDatabase with closeDatabase in
 * a finally block, so the connection stays open while any call runs and closes when the count
 * falls to zero. Rows are matched by id, which loadRecordings stores in each item's duration field
 * and the update and delete methods read back from it.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.android.misoundrecorder.RecorderPreference;
import com.android.misoundrecorder.RecorderService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

public class VoiceDatabaseHelper extends SQLiteOpenHelper {

    String createTableSql = "CREATE TABLE voice_table(" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT  NOT NULL," +
            "file_path TEXT ," +
            "bookmark TEXT " +
            ")";
    /**
     * The five columns, in this order, match cursor indexes 0 to 4 in loadRecordings, and an
     * upgraded version 1 table gets creat_time and file_path_old appended in that same order.
     */
    String createTableIfNotExistsSql = "CREATE TABLE IF NOT EXISTS voice_table(" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT  NOT NULL," +
            "file_path TEXT ," +
            "bookmark TEXT ," +
            "creat_time TEXT ," +
            "file_path_old TEXT " +
            ")";
    /**
     * Counts openDatabase calls not yet matched by closeDatabase; the database is opened on the
     * first call and closed when the count returns to zero.
     */
    private AtomicInteger openCount = new AtomicInteger();
    private SQLiteDatabase database;

    private Context context;
    /**
     * Replaced by a fresh list on each load, so a caller holding an older reference from
     * getRecordings does not see later loads.
     */
    private ArrayList<RecordItem> recordings = new ArrayList<>();
    /**
     * Nothing in this class clears it; each load adds only the rows that contains() does not
     * already find.
     */
    private ArrayList<RecordItem> trashedRecordings = new ArrayList<>();
    private static VoiceDatabaseHelper instance;

    String addCreatTimeSql = "ALTER TABLE voice_table ADD COLUMN creat_time TEXT;";
    String addFilePathOldSql = "ALTER TABLE voice_table ADD COLUMN file_path_old TEXT;";

    public static synchronized VoiceDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // Stores the application context, which lives as long as the process, not the caller's
            // context.
            instance = new VoiceDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private VoiceDatabaseHelper(Context context) {
        // The schema is version 2, so opening a database created at version 1 runs onUpgrade.
        super(context, "voice_recorder_v5", null, 2);
        this.context = context;
    }

    public synchronized SQLiteDatabase openDatabase() {
        if (openCount.incrementAndGet() == 1) {
            database = getWritableDatabase();
        }
        return database;
    }

    public synchronized void closeDatabase() {
        if (openCount.decrementAndGet() == 0) {
            database.close();

        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createTableIfNotExistsSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the step up from version 1 is handled, adding the two columns so the table matches
        // createTableIfNotExistsSql.
        if (oldVersion == 1) {
            db.execSQL(addCreatTimeSql);
            db.execSQL(addFilePathOldSql);
        }
    }

    public long insertRecord(RecordItem record) {
        SQLiteDatabase db = openDatabase();
        // Stays -1 if the insert fails, or if it throws, because the exception is swallowed.
        long newRowId = -1;
        try {
            // Create a new map of values, where column names are the keys
            ContentValues values = new ContentValues();
            // bookmark holds the display name and file_path_old holds the description, the same
            // mapping that loadRecordings reads back.
            values.put("file_path", record.getPath());
            values.put("bookmark", record.getDisplayName());
            values.put("creat_time", record.getCreatedDate());
            values.put("file_path_old", record.getDescription());

            // Insert the new row, returning the primary key value of the new row
            newRowId = db.insert("voice_table", null, values);
            // The lists are rebuilt in the background only after the insert returns; an exception
            // before this line skips the refresh.
            new LoadRecordingsTask(context).execute();
        } catch (Exception ex) {
        } finally {
            closeDatabase();
        }
        return newRowId;
    }

    /**
     * Does the same insert as insertRecord but starts no reload, so the in-memory lists stay as
     * they were until loadRecordings runs again.
     */
    public long insertRecordWithoutRefresh(RecordItem record) {
        SQLiteDatabase db = openDatabase();
        long newRowId = -1;
        try {
            // Create a new map of values, where column names are the keys
            ContentValues values = new ContentValues();
            values.put("file_path", record.getPath());
            values.put("bookmark", record.getDisplayName());
            values.put("creat_time", record.getCreatedDate());
            values.put("file_path_old", record.getDescription());

            // Insert the new row, returning the primary key value of the new row
            newRowId = db.insert("voice_table", null, values);
        } catch (Exception ex) {
        } finally {
            closeDatabase();
        }
        return newRowId;
    }


    public boolean updateFilePath(RecordItem item) {
        SQLiteDatabase db = openDatabase();
        try {
            // Create a new map of values, where column names are the keys
            ContentValues values = new ContentValues();
            values.put("file_path", item.getPath());
            String[] args = new String[1];
            // The row id is carried in the item's duration field, as loadRecordings sets it.
            args[0] = Integer.toString(item.getDuration());
            int updatedRows = db.update("voice_table", values, "id = ?", args);
            // True when at least one row matched; only file_path changes.
            if (updatedRows != 0) return true;
        } catch (Exception ex) {
            // An exception is reported as failure, as in updateTrashState.
            return false;
        } finally {
            closeDatabase();
        }

        return false;
    }

    /**
     * Returns the number of rows removed, which is 0 when no id matched or the delete threw.
     */
    public int deleteRecord(RecordItem item) {
        SQLiteDatabase db = openDatabase();
        int deletedRows = 0;

        try {
            String[] selectionArgs = new String[1];
            selectionArgs[0] = Integer.toString(item.getDuration());
            deletedRows = db.delete("voice_table", "id = ?", selectionArgs);

        } catch (Exception ex) {

        } finally {
            closeDatabase();
        }
        return deletedRows;
    }

    public ArrayList<RecordItem> getRecordings() {
        return this.recordings;
    }

    public void loadRecordings() {
        recordings = new ArrayList<>();
        // New trash rows are inserted at this fixed index. With two entries already present and
        // rows with ids 9 and then 7 arriving, 9 goes to index 2, then 7 takes index 2, giving
        // [.., .., 7, 9].
        int firstNewTrashed = trashedRecordings.size();

        String sortby = "id DESC";

        String sql = "SELECT *  FROM voice_table " + "ORDER BY " + sortby;

        SQLiteDatabase db = openDatabase();
        Cursor cursor = null;

        try {
            cursor = db.rawQuery(sql, null);

            while (cursor.moveToNext()) {
                RecordItem record = new RecordItem();
                record.setDuration(cursor.getInt(0));
                String path = cursor.getString(1);
                record.setPath(path);
                record.setDisplayName(cursor.getString(2));
                record.setCreatedDate(cursor.getString(3));
                record.setDescription(cursor.getString(4));

                // A row whose file is missing, or lies in neither kind of folder, goes into
                // neither list but stays in the table.
                if (isInRecordDirectory(path)) {
                    if (!recordings.contains(record))
                        recordings.add(record);
                } else if (isInTrashDirectory(path)){
                    // Each new row goes before the newer ones just added, so the trash list runs
                    // oldest first.
                    if (!trashedRecordings.contains(record))
                        trashedRecordings.add(firstNewTrashed, record);
                }
            }
            cursor.close();
        } catch (Exception ex) {
            // On failure the lists keep the rows read before the error.
            ex.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            closeDatabase();
        }
    }

    /**
     * True only when the file exists and its folder equals one of the six configured record
     * folders by exact string comparison.
     */
    private boolean isInRecordDirectory(String path) {
        try {
            if (path == null) {
                return false;
            }

            File f = new File(path);
            if (!f.exists()) {
                return false;
            }

            String recordPathCurrent = RecorderPreference.getPathCurrent(context);
            String recordPathOld1 = RecorderPreference.getPathOld_1(context);
            String recordPathOld2 = RecorderPreference.getPathOld_2(context);
            String recordPathOld3 = RecorderPreference.getPathOld_3(context);
            String recordExtSdcard = RecorderService.pathExtSDCard;
            String recordPathDefault = RecorderPreference.getPathDefault(context);

            String[] receivedPaths = {
                    recordPathCurrent,
                    recordPathOld1,
                    recordPathOld2,
                    recordPathOld3,
                    recordExtSdcard,
                    recordPathDefault
            };
            ArrayList<String> listRecordingPaths = new ArrayList<>(Arrays.asList(receivedPaths));
            // The set drops duplicate paths; a null entry can remain and is skipped below.
            ArrayList<String> uniquePaths = new ArrayList<>(new HashSet<>(listRecordingPaths));
            // "/sdcard/Rec/a.wav" gives "/sdcard/Rec"; a path with no separator makes substring
            // throw, and the catch returns false.
            String folderPath = path.substring(0, path.lastIndexOf(File.separator));

            for (String s : uniquePaths) {
                if (s != null) {
                    // Only the file's own folder matching a configured path counts, not a parent
                    // of one.
                    if (s.equals(folderPath)) return true;
                }
            }
        } catch (Exception ex) {
            return false;
        }
        return false;
    }

    //Recording trashed

    public ArrayList<RecordItem> getTrashedRecordings() {
        return this.trashedRecordings;
    }

    /**
     * Compares the file's parent folder string with the two trash folder paths, so a missing file
     * never counts as trashed.
     */
    private boolean isInTrashDirectory(String path) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        File file = new File(path);
        return file.exists() && (file.getParent().equals(RecordingUtils.trashDirPath) || file.getParent().equals(TrashFolder.folderPath));

    }

    /**
     * Rewrites creat_time, file_path and file_path_old of the row with the item's id, and returns
     * false when no row matched or the update threw.
     */
    public boolean updateTrashState(RecordItem item) {
        SQLiteDatabase db = openDatabase();
        try {
            // Create a new map of values, where column names are the keys
            ContentValues values = new ContentValues();
            values.put("creat_time", item.getCreatedDate());
            values.put("file_path", item.getPath());
            values.put("file_path_old", item.getDescription());
            String[] args = new String[1];
            args[0] = Integer.toString(item.getDuration());
            int updatedRows = db.update("voice_table", values, "id = ?", args);
            if (updatedRows != 0) return true;
            Log.d("Sql", "Nolan: updateFileTrash = false");
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            closeDatabase();
        }

        return false;
    }

}
