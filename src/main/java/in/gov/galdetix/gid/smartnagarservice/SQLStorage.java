/*
 * Keeps job submissions in one on-device SQLite table, USER_SUBMISSION, and converts rows to and
 * from ImageNode objects. A caller builds SQLStorage with a context and calls open() so the helper
 * creates or opens the database. It then uses the insert, update, query and delete methods and
 * calls close() at the end; every method works through the shared myDb handle. Each row holds two
 * statuses: STATUS, written from the node, and NEW_STATUS, which the status-code update moves
 * ahead when work is recorded on the device. The listing method reads that gap to pick out rows
 * with locally stored work, and the node update skips those rows so incoming data does not
 * overwrite them.
 */
package in.gov.galdetix.gid.smartnagarservice;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class SQLStorage 
{
    // table USER_SUBMISSION
    public static final String IMAGE_ID = "IMAGE_ID";
    /**
     * Java constant names and stored column names differ in places (IMAGE_PATH is the PATH column,
     * SITE_LAT is SITE_TIMELATITUDE, FINAL_LAT is FINAL_TIMELATITUDE), so raw SQL must use the
     * string values, as the queries here do through these constants.
     */
    public static final String IMAGE_PATH = "PATH";
    public static final String LAT = "LATITUDE";
    public static final String LON = "LONGITUDE";
    /**
     * These location, accuracy, caption and work-status columns are written only by the
     * status-code updateImageNode: the SITE_* set for code "1" and the FINAL_* set for code "2".
     */
    public static final String SITE_LAT = "SITE_TIMELATITUDE";
    public static final String SITE_LON = "SITE_TIMELONGITUDE";
    public static final String SITE_ACC = "SITE_TIMEACCURACY";
    public static final String SITEWORK_CAPTION = "SITEWORK_CAPTION";
    public static final String SITEWORK_STATUS = "SITEWORK_STATUS";
    public static final String FINAL_LAT = "FINAL_TIMELATITUDE";
    public static final String FINAL_LON = "FINAL_TIMELONGITUDE";
    public static final String FINAL_ACC = "FINAL_TIMEACCURACY";
    public static final String FINALWORK_CAPTION = "FINALWORK_CAPTION";
    public static final String FINALWORK_STATUS = "FINALWORK_STATUS";
    public static final String CAPTURE_TIME = "CAPTURE_TIME";
    public static final String STATUS = "STATUS";
    /**
     * NEW_STATUS starts equal to STATUS on insert and is advanced only by the status-code update;
     * a positive gap between the two marks work held on the device.
     */
    public static final String NEW_STATUS = "NEW_STATUS";

    public static final String TAKEN_TIME = "TAKEN_TIME";
    public static final String SITE_TIME = "SITE_TIME";
    public static final String FINAL_TIME = "FINAL_TIME";

    public static final String SITE_IMAGE = "SITE_IMAGE";
    public static final String FINAL_IMAGE = "FINAL_IMAGE";
    public static final String ADDRESS = "ADDRESS";
    public static final String GARBAGE_TYPE = "GARBAGE_TYPE";
    public static final String CAPTION = "CAPTION";
    public static final String ACC = "ACCURACY";
    /**
     * ASSIGNED_DATE is set by the node update but not by insert, so a newly inserted row keeps it
     * null until that row is updated.
     */
    public static final String ASSIGNED_DATE = "ASSIGNED_DATE";

    /**
     * FEEDBACK is written only on insert.
     */
    public static final String FEEDBACK = "FEEDBACK";


    static String TAG = "SQLStorage";
    private static final String DATABASE_NAME = "SUBMISSION_DB";
    /**
     * Changing this version makes the helper call onUpgrade or onDowngrade, and both drop the
     * table with every stored row.
     */
    private static final int VERSION_NAME = 1;
    private static final String TABLE_USER_SUBMISSION = "USER_SUBMISSION";

    /**
     * Both handles are set by open(). Several methods return -1, false or null while myDb is null,
     * but deleteImageRecordWithImageId and isImageRecordsExists use it unchecked, so they need
     * open() first.
     */
    private DbHelper myDbHelper;
    private SQLiteDatabase myDb;
    private Context myContext;


    /**
     * Only keeps the context; no database is touched until open().
     */
    public SQLStorage(Context context)
    {
        if(myContext==null)
            myContext = context;
    }

    /**
     * Owns creation and versioning of the database file: getWritableDatabase() in open() triggers
     * onCreate on first use, and the downgrade or upgrade hook when VERSION_NAME differs from the
     * stored version.
     */
    private static class DbHelper extends SQLiteOpenHelper
    {

        public DbHelper(Context context)
        {
            // A null factory selects the default cursor factory.
            super(context, DATABASE_NAME, /*SQLiteDatabase factory*/null, VERSION_NAME);
        }
        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // All typed columns are TEXT, so statuses, coordinates and times are stored as
            // strings; NEW_STATUS has no declared type but only ever receives strings here.
            // IMAGE_ID is the primary key, so a second insert of the same id fails. The NOT NULL
            // columns make an insert fail if the node lacks a path, latitude, longitude, capture
            // time, status, address, garbage type, caption or accuracy.
            db.execSQL("CREATE TABLE "
                    + TABLE_USER_SUBMISSION
                    + " ("
                    + IMAGE_ID + " TEXT PRIMARY KEY, "
                    + IMAGE_PATH + " TEXT NOT NULL, "
                    + LAT + " TEXT NOT NULL, "
                    + LON + " TEXT NOT NULL, "
                    + CAPTURE_TIME + " TEXT NOT NULL, "
                    + STATUS + " TEXT NOT NULL ,"
                    + TAKEN_TIME + " TEXT , "
                    + SITE_TIME + " TEXT , "
                    + FINAL_TIME + " TEXT , "
                    + SITE_IMAGE + " TEXT , "
                    + FINAL_IMAGE + " TEXT , "
                    + ADDRESS + " TEXT NOT NULL, "
                    + GARBAGE_TYPE + " TEXT NOT NULL, "
                    + CAPTION + " TEXT NOT NULL, "
                    + ACC + " TEXT NOT NULL ,"
                    + SITE_LAT + " TEXT , "
                    + SITE_LON + " TEXT , "
                    + SITE_ACC + " TEXT , "
                    + SITEWORK_STATUS + " TEXT , "
                    + SITEWORK_CAPTION + " TEXT , "
                    + FINAL_LAT + " TEXT , "
                    + FINAL_LON + " TEXT , "
                    + FINAL_ACC + " TEXT , "
                    + FINALWORK_STATUS + " TEXT , "
                    + FINALWORK_CAPTION + " TEXT , "
                    + ASSIGNED_DATE + " TEXT , "
                    + FEEDBACK + " TEXT , "
                    + NEW_STATUS + " NOT NULL "
                    + ");"
                    );
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldversion, int newversion)
        {
            Log.w(SQLStorage.class.getName(), "Upgrading database from version " + oldversion + " to " + newversion + ", which will destroy all old data");
            // The schema change is applied by discarding all rows, so submissions still on the
            // device are lost.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER_SUBMISSION);
            onCreate(db);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldversion, int newversion)
        {
            Log.w(SQLStorage.class.getName(), "DownGrading database from version " + oldversion + " to " + newversion + ", which will destroy all old data");
            // Same drop-and-recreate as onUpgrade; without this override, the helper's default
            // downgrade handling throws instead of opening the database.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER_SUBMISSION);
            onCreate(db);
        }

    }

    /**
     * Method to delete a particular record from table
     * @param imageId is the row to be deleted
     */
    public boolean deleteImageRecordWithImageId(String imageId)
    {
        // Returns true only when a row matched. String.valueOf turns a null id into the text
        // "null" instead of failing.
        return myDb.delete(TABLE_USER_SUBMISSION, IMAGE_ID + "=?", new String[]{String.valueOf(imageId)}) > 0;
    }


    /**
     * Records on-device work for one job and moves NEW_STATUS to newstatuscode, returning the
     * updated row count, or -1 before open(). statuscode picks the column set: "1" writes path,
     * time, location, accuracy, caption and jobsstatus into the SITE_* columns, and "2" into the
     * FINAL_* ones. Any other code leaves only IMAGE_ID, rewritten to itself, so the row stays as
     * it was. Example: statuscode "1" and newstatuscode "2" on a row with STATUS "1" put
     * NEW_STATUS ahead, which the listing then reports. A null statuscode throws
     * NullPointerException.
     */
    public int updateImageNode(String imageId, String statuscode,String newstatuscode, String path, String time, String lat, String lon, String acc, String caption, String jobsstatus)
    {
        if(myDb!=null)
        {
            int returnval;
            ContentValues cv = new ContentValues();
            cv.put(IMAGE_ID, imageId);
            //////////////////////////////////////
            if(statuscode.equals("1")) //work started
            {
                cv.put(SITE_IMAGE, path);
                cv.put(SITE_TIME, time);
                cv.put(NEW_STATUS,newstatuscode);
                cv.put(SITE_LAT,lat);
                cv.put(SITE_LON,lon);
                cv.put(SITE_ACC,acc);
                cv.put(SITEWORK_CAPTION,caption);
                cv.put(SITEWORK_STATUS,jobsstatus);
            }
            //////////////////////////////////////////
            if(statuscode.equals("2"))  //work completed
            {
                cv.put(FINAL_IMAGE, path);
                cv.put(FINAL_TIME, time);
                cv.put(NEW_STATUS,newstatuscode);
                cv.put(FINAL_LAT,lat);
                cv.put(FINAL_LON,lon);
                cv.put(FINAL_ACC,acc);
                cv.put(FINALWORK_CAPTION,caption);
                cv.put(FINALWORK_STATUS,jobsstatus);
            }
            String where = IMAGE_ID + "=?";
            returnval= myDb.update(TABLE_USER_SUBMISSION, cv, where, new String[]{String.valueOf(imageId)});
            return returnval;
        }
        else
        {
            return -1;
        }
    }

    /**
     * Rewrites the capture fields and ASSIGNED_DATE from the node. The SITE_* and FINAL_*
     * location, caption and status columns, FEEDBACK and NEW_STATUS keep their stored values. A
     * null for a NOT NULL column (path, lat, lon, capture time, status, address, garbage type,
     * caption, accuracy) makes update throw a constraint exception rather than return false. A row
     * whose work is stored on the device (NEW_STATUS ahead of STATUS) is left as it is.
     */
    public boolean updateImageNode(ImageNode node)
    {
        if(myDb!=null)
        {
            ContentValues cv = new ContentValues();
            String imageId = node.getImageId();
            String path = node.getImagePath();
            String lat = node.getLat();
            String lon = node.getLon();
            String time = node.getTime();
            String status = node.getStatus();

            String takenTime = node.getTakenTime();
            String siteTime = node.getSiteTime();
            String finalTime = node.getFinalTime();

            String siteImage = node.getSiteImage();
            String finalImage = node.getFinalImage();

            String address = node.getAddress();
            String garbageType = node.getGarbageType();
            String caption = node.getCaption();
            String accuracy = node.getAccuracy();
            String assignedDate = node.getAssignedDate();

            cv.put(IMAGE_PATH, path);
            cv.put(LAT, lat);
            cv.put(LON, lon);
            cv.put(CAPTURE_TIME, time);
            cv.put(STATUS, status);
            cv.put(TAKEN_TIME, takenTime);
            cv.put(SITE_TIME, siteTime);
            cv.put(FINAL_TIME, finalTime);

            cv.put(SITE_IMAGE, siteImage);
            cv.put(FINAL_IMAGE, finalImage);

            cv.put(ADDRESS, address);
            cv.put(GARBAGE_TYPE, garbageType);
            cv.put(CAPTION, caption);
            cv.put(ACC, accuracy);
            cv.put(ASSIGNED_DATE,assignedDate);

            // The guard reads the row's stored NEW_STATUS and STATUS, not the STATUS being written
            // from the node. A false result therefore means either an unknown id or a row holding
            // local work.
            String where = IMAGE_ID + "=? AND " + NEW_STATUS + "<=" + STATUS;
            return myDb.update(TABLE_USER_SUBMISSION, cv, where, new String[]{String.valueOf(imageId)})>0;
        }
        else
            return false;
    }

    /**
     * Inserts one new row and returns its row id. It returns -1 before open() or when the insert
     * fails, for example on an IMAGE_ID already present or a null in a NOT NULL column. The site
     * and final location, caption and work-status columns stay null, as does ASSIGNED_DATE.
     */
    public long entryImageNode(ImageNode node)
    {
        if(myDb!=null)
        {
            ContentValues cv = new ContentValues();
            String imageId = node.getImageId();
            String path = node.getImagePath();
            String lat = node.getLat();
            String lon = node.getLon();
            String time = node.getTime();
            String status = node.getStatus();

            String takenTime = node.getTakenTime();
            String siteTime = node.getSiteTime();
            String finalTime = node.getFinalTime();

            String siteImage = node.getSiteImage();
            String finalImage = node.getFinalImage();

            String address = node.getAddress();
            String garbageType = node.getGarbageType();
            String caption = node.getCaption();
            String accuracy = node.getAccuracy();

            cv.put(IMAGE_ID, imageId);
            cv.put(IMAGE_PATH, path);
            cv.put(LAT, lat);
            cv.put(LON, lon);
            cv.put(CAPTURE_TIME, time);
            cv.put(STATUS, status);
            cv.put(TAKEN_TIME, takenTime);
            cv.put(SITE_TIME, siteTime);
            cv.put(FINAL_TIME, finalTime);

            cv.put(SITE_IMAGE, siteImage);
            cv.put(FINAL_IMAGE, finalImage);

            cv.put(ADDRESS, address);
            cv.put(GARBAGE_TYPE, garbageType);
            cv.put(CAPTION, caption);
            cv.put(ACC, accuracy);
            cv.put(FEEDBACK, node.getFeedback());

            // Equal statuses keep a fresh row out of both listings until the status-code update
            // advances NEW_STATUS.
            cv.put(NEW_STATUS,status);

            return myDb.insert(TABLE_USER_SUBMISSION, null, cv);
        }
        else
            return -1;
    }
    /**
     * Checks by IMAGE_ID whether a row exists; as the key is the primary key, the count is 0 or 1.
     * Needs open() first, because myDb is used without a null check.
     */
    boolean isImageRecordsExists(ImageNode node)
    {
        String imageid = node.getImageId();
        Cursor rs = myDb.rawQuery("SELECT "+IMAGE_ID+" FROM " + TABLE_USER_SUBMISSION + " WHERE "+IMAGE_ID+" =?", new String[]{String.valueOf(imageid)});
        int count = rs.getCount();
        rs.close();
        if(count>0)
            return true;
        else
            return false;

    }
    /**
     * Upserts each node: an existing IMAGE_ID is updated, otherwise the node is inserted. A null
     * or empty list returns false without touching the database; otherwise it returns true, and
     * per-row results are not collected.
     */
    public boolean entryImageNodes(ArrayList<ImageNode> imageNodeArrayList)
    {
        if(imageNodeArrayList==null)
            return false;
        if(imageNodeArrayList.size()==0)
            return false;
        // Each node costs one lookup plus one write with no enclosing transaction, so an exception
        // part-way leaves earlier nodes already written. An existing row holding local work is
        // skipped by updateImageNode and is not inserted again.
        for(int i=0;i<imageNodeArrayList.size();i++)
        {
            ImageNode temp = imageNodeArrayList.get(i);
            if(isImageRecordsExists(temp))
                updateImageNode(temp);
            else
                entryImageNode(temp);
        }
        return true;
    }
    /**
     * Builds ImageNodes from rows whose NEW_STATUS is numerically ahead of STATUS, that is, jobs
     * with work recorded on the device. Returns null before open(), otherwise a possibly empty
     * list. With newstauswise false every such row is kept; with true the query first drops rows
     * whose two status strings are equal, and the loop then keeps only gaps of 1 to 3. Both status
     * columns must hold integer text, or Integer.parseInt throws.
     */
    public ArrayList<ImageNode> getDbArrayListOfImageNodes(boolean newstauswise)
    {
        ArrayList<ImageNode> imageNodes = null;
        String[] resultsHistoryColumns = { IMAGE_ID,
                IMAGE_PATH,LAT, LON, CAPTURE_TIME,
                STATUS, TAKEN_TIME,SITE_TIME, FINAL_TIME,
                SITE_IMAGE, FINAL_IMAGE,ADDRESS, GARBAGE_TYPE,
                CAPTION,ACC,

                SITE_LAT,SITE_LON,SITE_ACC,
                SITEWORK_CAPTION,SITEWORK_STATUS,

                FINAL_LAT,FINAL_LON,FINAL_ACC,
                FINALWORK_CAPTION,FINALWORK_STATUS,

                FEEDBACK,ASSIGNED_DATE,NEW_STATUS
        };
        if(myDb!=null)
        {
            imageNodes = new ArrayList<ImageNode>();
            Cursor cursor;

            if(!newstauswise)
                cursor = myDb.query(TABLE_USER_SUBMISSION, resultsHistoryColumns, null, null, null, null, null);
            else
            {
                // This filter only narrows the rows fetched; the loop below still applies the
                // numeric gap test to each row.
                cursor = myDb.query(TABLE_USER_SUBMISSION, resultsHistoryColumns, STATUS+" != "+NEW_STATUS, null, null, null, null, null);
            }

            // Indexes are looked up by name once, so the loop does not depend on the order of
            // resultsHistoryColumns.
            int idColumn = cursor.getColumnIndex(IMAGE_ID);
            int imagepathColumn = cursor.getColumnIndex(IMAGE_PATH);
            int imagelatColumn = cursor.getColumnIndex(LAT);
            int imagelonColumn = cursor.getColumnIndex(LON);
            int imageCaptureTimeColumn = cursor.getColumnIndex(CAPTURE_TIME);
            int imageStatusColumn = cursor.getColumnIndex(STATUS);
            int imageNewStatusColumn = cursor.getColumnIndex(NEW_STATUS);

            int imageTakenTimeColumn = cursor.getColumnIndex(TAKEN_TIME);
            int imageSiteTimeColumn = cursor.getColumnIndex(SITE_TIME);
            int imageSiteImageColumn = cursor.getColumnIndex(SITE_IMAGE);

            int imageSiteLatColumn = cursor.getColumnIndex(SITE_LAT);
            int imageSiteLonColumn = cursor.getColumnIndex(SITE_LON);
            int imageSiteAccColumn = cursor.getColumnIndex(SITE_ACC);

            int imageSiteWorkCaptionColumn = cursor.getColumnIndex(SITEWORK_CAPTION);

            int imageSiteWorkStatusColumn = cursor.getColumnIndex(SITEWORK_STATUS);

            int imageFinalTimeColumn = cursor.getColumnIndex(FINAL_TIME);
            int imageFinalImageColumn = cursor.getColumnIndex(FINAL_IMAGE);


            int imageFinalLatColumn = cursor.getColumnIndex(FINAL_LAT);
            int imageFinalLonColumn = cursor.getColumnIndex(FINAL_LON);
            int imageFinalAccColumn = cursor.getColumnIndex(FINAL_ACC);

            int imageFinalWorkCaptionColumn = cursor.getColumnIndex(FINALWORK_CAPTION);
            int imageFinalWorkStatusColumn = cursor.getColumnIndex(FINALWORK_STATUS);


            int imageFeedBackTypeColumn = cursor.getColumnIndex(FEEDBACK);

            int imageAddressColumn = cursor.getColumnIndex(ADDRESS);
            int imageGarbageTypeColumn = cursor.getColumnIndex(GARBAGE_TYPE);
            int imageCaptionType = cursor.getColumnIndex(CAPTION);
            int imageAccuracy = cursor.getColumnIndex(ACC);

            int imageAssignedDate = cursor.getColumnIndex(ASSIGNED_DATE);

            // On an empty cursor, moveToFirst leaves isAfterLast true, so the loop never runs and
            // an empty list is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                String oldSatus = cursor.getString(imageStatusColumn);
                String newStatus = cursor.getString(imageNewStatusColumn);
                String localStatus = oldSatus;
                // Example: STATUS "1" and NEW_STATUS "3" give dbStatus 2, so the node is listed
                // with status "3" and its newStatus set back to "1". Equal values give 0, and the
                // row is skipped.
                int dbStatus = Integer.parseInt(newStatus) - Integer.parseInt(oldSatus);

                if(dbStatus <= 0)
                {
                    //SKIP: no work on this job is stored on the device
                }
                else
                {
                    if(dbStatus>0)
                        localStatus = newStatus;

                    // status-wise listing only keeps rows whose status advanced by 1 to 3
                    boolean add;
                    if(newstauswise)
                        add = (dbStatus==1 || dbStatus==2 || dbStatus==3);
                    else
                        add = true;

                    if(add)
                    {
                        // The node is built with the local, advanced status; the row's STATUS is
                        // put into newStatus just below.
                        ImageNode node = new ImageNode(
                                cursor.getString(idColumn),
                                cursor.getString(imagepathColumn),
                                cursor.getString(imagelatColumn),
                                cursor.getString(imagelonColumn),
                                cursor.getString(imageCaptureTimeColumn),
                                localStatus,
                                cursor.getString(imageTakenTimeColumn),
                                cursor.getString(imageSiteTimeColumn),
                                cursor.getString(imageFinalTimeColumn),

                                cursor.getString(imageSiteImageColumn),
                                cursor.getString(imageFinalImageColumn),

                                cursor.getString(imageAddressColumn),
                                cursor.getString(imageGarbageTypeColumn),
                                cursor.getString(imageCaptionType),

                                cursor.getString(imageFeedBackTypeColumn),
                                cursor.getString(imageAccuracy),
                                cursor.getString(imageAssignedDate)
                        );
                        // localId copies IMAGE_ID, the same value passed to the constructor as the
                        // image id.
                        node.localId = cursor.getString(idColumn);
                        // An upload reports the status the job had when the work was stored, as
                        // the online upload does; the stored set is chosen by that status.
                        node.setNewStatus(oldSatus);
                        // jobStatus carries the stage details the ImageNode constructor does not
                        // take: time, image, latitude, longitude, accuracy, work status and
                        // caption, first for the site stage and then for the final stage.
                        node.jobStatus = new JobStatusNode(node.localId, node.getImageId(), node.getAssignedDate(),
                                cursor.getString(imageSiteTimeColumn), cursor.getString(imageSiteImageColumn),
                                cursor.getString(imageSiteLatColumn), cursor.getString(imageSiteLonColumn),
                                cursor.getString(imageSiteAccColumn), cursor.getString(imageSiteWorkStatusColumn),
                                cursor.getString(imageSiteWorkCaptionColumn),
                                cursor.getString(imageFinalTimeColumn), cursor.getString(imageFinalImageColumn),
                                cursor.getString(imageFinalLatColumn), cursor.getString(imageFinalLonColumn),
                                cursor.getString(imageFinalAccColumn), cursor.getString(imageFinalWorkStatusColumn),
                                cursor.getString(imageFinalWorkCaptionColumn));
                        imageNodes.add(node);
                    }
                }

                cursor.moveToNext();
            }
            cursor.close();

        }
        return imageNodes;
    }
    /**
     * Looks up one job by IMAGE_ID and returns a list of at most one node, an empty list when the
     * id is absent, or null before open(). It reads only the base capture columns, with no site or
     * final details, feedback, assigned date or NEW_STATUS. The status is the stored STATUS, not
     * the local one.
     */
    public ArrayList<ImageNode> getDbArrayListOfImageNodes(String imageID)
    {
        ArrayList<ImageNode> imageNodes = null;
        String[] resultsHistoryColumns = { IMAGE_ID, IMAGE_PATH,LAT, LON, CAPTURE_TIME, STATUS,
                TAKEN_TIME,SITE_TIME, FINAL_TIME,SITE_IMAGE, FINAL_IMAGE,ADDRESS, GARBAGE_TYPE, CAPTION,ACC
        };
        if(myDb!=null)
        {
            imageNodes = new ArrayList<ImageNode>();
            Cursor cursor = myDb.query(TABLE_USER_SUBMISSION, resultsHistoryColumns, IMAGE_ID+"=?", new String[]{String.valueOf(imageID)}, null, null, null);

            int idColumn = cursor.getColumnIndex(IMAGE_ID);
            int imagepathColumn = cursor.getColumnIndex(IMAGE_PATH);
            int imagelatColumn = cursor.getColumnIndex(LAT);
            int imagelonColumn = cursor.getColumnIndex(LON);
            int imageCaptureTimeColumn = cursor.getColumnIndex(CAPTURE_TIME);
            int imageStatusColumn = cursor.getColumnIndex(STATUS);

            int imageAddressColumn = cursor.getColumnIndex(ADDRESS);
            int imageGarbageTypeColumn = cursor.getColumnIndex(GARBAGE_TYPE);
            int imageCaptionType = cursor.getColumnIndex(CAPTION);
            int imageAccuracy = cursor.getColumnIndex(ACC);

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                imageNodes.add(new ImageNode(
                        cursor.getString(idColumn),
                        cursor.getString(imagepathColumn),
                        cursor.getString(imagelatColumn),
                        cursor.getString(imagelonColumn),
                        cursor.getString(imageCaptureTimeColumn),

                        cursor.getString(imageAddressColumn),
                        cursor.getString(imageGarbageTypeColumn),
                        cursor.getString(imageCaptionType),
                        cursor.getString(imageStatusColumn),
                        cursor.getString(imageAccuracy)
                        ));

                cursor.moveToNext();
            }
            cursor.close();

        }
        return imageNodes;
    }
    /**
     * Removes every row but keeps the table. Returns 0 without deleting when the database is not
     * open or the table is missing.
     */
    public int clearDB()
    {

        int clearCount=0;
        if((myDb!=null) && (isTableExists(myDb,TABLE_USER_SUBMISSION)))
        {
            clearCount = myDb.delete(TABLE_USER_SUBMISSION, null, null);
        }

        return clearCount;
    }

    /**
     * Asks sqlite_master for a table of this name. Returns false for a null name, a null or closed
     * database, or an empty result.
     */
    boolean isTableExists(SQLiteDatabase db, String tableName)
    {
        boolean isExists = false;

        if (tableName != null && db != null && db.isOpen())
        {
            Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?",	new String[] {"table", tableName});

            // COUNT(*) yields one row, so this branch only covers a cursor that comes back empty.
            if (!cursor.moveToFirst()) {
                cursor.close();
                return isExists;
            }
            int count = cursor.getInt(0);
            cursor.close();
            isExists = (count > 0);
        }
        return isExists;
    }

    /**
     * Creates a fresh helper on each call and opens the database for writing, creating the table
     * on first use. Returns this, so construction and opening can be chained. Throws if the
     * database cannot be opened.
     */
    public SQLStorage open() throws SQLException
    {
        myDbHelper = new DbHelper(myContext);
        if(myDbHelper!=null)
            myDb = myDbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Closes the helper and its database. myDb still points at the closed handle afterwards, so
     * its null checks pass; call open() again before further use. Calling close() before open()
     * fails because myDbHelper is still null.
     */
    public void close()
    {
        myDbHelper.close();
    }

}
