package teldarix.com.teldarix.entities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import teldarix.com.teldarix.R;
import teldarix.com.teldarix.network.clsGeneralUtil;
import teldarix.com.teldarix.utils.dbHelper;

/**
 * One magazine issue, with fields that mirror the MAGAZINES columns of the same names.
 * DOWNLOAD_STATUS is "N", "R" or "S", and "S" is what the "D" filter treats as completely
 * downloaded.
 */
public class entMagazine
{
	private int ID;
    private String NAME;
    private String TITLE;
    private String DESCRIPTION;
    private String DATE;
    private String COVER;
    private String CONTENT;
    private int TOTAL_PAGES;
    private String CONTENT_SIZE;
    private String DOWNLOAD_ID;
    private String DOWNLOAD_STATUS;


    /**
	 * @return the iD
	 */
	public int getID()
	{
		return ID;
	}


    /**
     * @return the name
     */
    public String getNAME()
    {
        return NAME;
    }

    /**
     * @return the Description
     */
    public String getDESCRIPTION()
    {
        return DESCRIPTION;
    }


    /**
     * @return the size
     */
    public String getContentSize()
    {
        return CONTENT_SIZE;
    }


    /**
     * @return the TITLE
     */
    public String getTitle()
    {
        return TITLE;
    }

    /**
     * @return the DATE
     */
    public String getDATE()
    {
        return DATE;
    }

    /**
     * @return the COVER
     */
    public String getCOVER()
    {
        return COVER;
    }

    /**
     * @return the CONTENT
     */
    public String getCONTENT()
    {
        return CONTENT;
    }


    public String getDOWNLOAD_ID()
    {
        return DOWNLOAD_ID;
    }

    /**
     * Server-fetched objects always hold "N"; objects read from the database hold whatever was
     * stored.
     */
    public String getDOWNLOAD_STATUS()
    {
        return DOWNLOAD_STATUS;
    }

    /**
     * @return the TOTAL_PAGES
     */
    public int getTOTAL_PAGES()
    {
        return TOTAL_PAGES;
    }


	/**
	 * This method connects to internet service and fetches all magazines from server in JSON format and then converts them in a list of "entMagazines" and returns it to the caller
     * If any error is encountered then it throws "Exception"
	 * @param mContext		: Context : Context object from any activity/Service from application
	 * @return				: List<entMagazine> : return list of "entMagazines" fetched from internet service
     * @throws Exception    : common exception that return any error encountered whilte fetching the magazines from internet service.
	 */
	public List<entMagazine> getAllMagazinesFromInternetServer(Context mContext) throws Exception
	{
        try
        {
            // create parameters of the service function to call
            List<NameValuePair> _parameters = new ArrayList<NameValuePair>();
            // The "function" parameter names the service call, and the response must be a JSON
            // array of issue objects.
            _parameters.add(new BasicNameValuePair("function", "GetIssuesList"));

            // Reach out to internet service and fetch all magazines and check results in JSON format
            String _jsonContent = new clsGeneralUtil().getJSONContentFromInternetService(mContext, _parameters, true);

            // parse JSON response and convert into JSONArray
            JSONArray _jArr = new JSONArray(_jsonContent);
            // create final result and define its capability to hold "entMagazine" objects
            List<entMagazine> _magazines = new ArrayList<entMagazine>();

            // Loop through each JSONObject and convert it into one "entMagazine" entity object
            for(int _i = 0; _i<_jArr.length(); _i++)
            {
                // First get the JSONObject from JSONArray and then get the values of its fields
                JSONObject _jObj = _jArr.getJSONObject(_i);

                // Define new local "entMagazine" entity object
                entMagazine _magazine = new entMagazine();
                // and set its values
                _magazine.ID = _jObj.getInt("Id");
                // getInt and getString throw when a key is missing, so one incomplete element
                // fails the whole fetch and no partial list is returned.
                _magazine.NAME = _jObj.getString("Name");
                _magazine.TITLE = _jObj.getString("Title");
                _magazine.DESCRIPTION = _jObj.getString("Description");
                _magazine.CONTENT_SIZE = _jObj.getString("Content_size");
                _magazine.DATE = _jObj.getString("Date");
                _magazine.COVER = _jObj.getString("Cover");
                _magazine.CONTENT  = _jObj.getString("Content");
                _magazine.TOTAL_PAGES = _jObj.getInt("TotalPages");

                // Since this magazine is coming from "internet service" thus initially it will be definitely not downloaded yet. Thus set these properties default
                _magazine.DOWNLOAD_ID = "0";
                // These defaults reach the database only for new ids. saveMagazinesToDatabase
                // skips ids already stored, so a refetch never resets an existing row's status.
                _magazine.DOWNLOAD_STATUS = "N";
                // Add the current fetched/deserialized magazine object in new list of magazine objects
                _magazines.add(_magazine);
            }
            //return the newly created list of "entMagazine" objects
            return _magazines;
        }
        catch(Exception ex)
        {
            throw ex;
        }

	}

	
	/**
	 * This method connects to SQLite 3 database and fetches counts of all the magazines and returns it back to caller
	 * @param mContext		: Context : Context object from any activity/Service from application
	 * @return				: int : returns counts of all the magazines present in database to application
	 */
	public int getMagazineCountsFromDatabase(Context mContext)
	{
		// Counts every row regardless of DOWNLOAD_STATUS; an empty table gives 0.
		dbHelper _dbHelper = new dbHelper(mContext);
		SQLiteDatabase _db = _dbHelper.getReadableDatabase();
		Cursor _cursor = _db.rawQuery("SELECT * FROM MAGAZINES", null);
		int _magazineCount = _cursor.getCount();
		_cursor.close();
		_db.close();
		_dbHelper.close();
		return _magazineCount;
	}
	
	

	/**
	 * This method connects to SQLite 3 Database and fetches all magazines and deserialize it and convert into list of "entMagazine" objects and then returns it
	 * IF THERE ARE NO MAGAZINES THEN IT RETURNS AN EMPTY LIST
	 * IT DOESN'T RETURN NULL IF THERE ARE NO MAGAZINES IN THE DATABASE
	 * @param mContext		: Context : Context object from any activity/Service from application
	 * @param mode			: String : "D" returns only completely downloaded magazines, any other value returns all
	 * @return				: List<entMagazine> : returns list of all magazines from SQL3 Database 
	 */
	public static List<entMagazine> getAllMagazinesFromDatabase(Context mContext, String mode)
	{
		// mode must not be null. It is compared case-sensitively, so "d" returns every row, like
		// any value other than "D". The list is empty, never null, when nothing matches.
		dbHelper _dbHelper = new dbHelper(mContext);
		SQLiteDatabase _db = _dbHelper.getReadableDatabase();
		Cursor _cursor = _db.rawQuery("SELECT * FROM MAGAZINES", null);

		// Create list that can accept multiple magazine objects
		List<entMagazine> _magazines = new ArrayList<entMagazine>();
		
		// Loop to go to each row one by one in cursor and then get its values
		for(int _i=0; _i<_cursor.getCount(); _i++)
		{
			// Move cursor to desired row in cursor
			_cursor.moveToPosition(_i);

			// Create one new magazine object from each magazine present in database
			entMagazine _magazine = new entMagazine();

			// Columns are looked up by name, so the mapping doesn't depend on column order in the
			// table.
			_magazine.ID = _cursor.getInt(_cursor.getColumnIndex("ID"));
            _magazine.NAME = _cursor.getString(_cursor.getColumnIndex("NAME"));
			_magazine.TITLE = _cursor.getString(_cursor.getColumnIndex("TITLE"));
			_magazine.DESCRIPTION = _cursor.getString(_cursor.getColumnIndex("DESCRIPTION"));
			_magazine.DATE = _cursor.getString(_cursor.getColumnIndex("DATE"));
			_magazine.COVER = _cursor.getString(_cursor.getColumnIndex("COVER"));
			_magazine.CONTENT = _cursor.getString(_cursor.getColumnIndex("CONTENT"));
			_magazine.TOTAL_PAGES = _cursor.getInt(_cursor.getColumnIndex("TOTAL_PAGES"));
			_magazine.DOWNLOAD_ID = _cursor.getString(_cursor.getColumnIndex("DOWNLOAD_ID"));
			_magazine.DOWNLOAD_STATUS = _cursor.getString(_cursor.getColumnIndex("DOWNLOAD_STATUS"));
            _magazine.CONTENT_SIZE = _cursor.getString(_cursor.getColumnIndex("CONTENT_SIZE"));

            // IMPLEMENTATION OF FILTERS
            if(mode.equals("D"))
            {
                // ONLY ADD THOSE MAGAZINES WHICH ARE COMPLETELY DOWNLOADED
                if(_magazine.DOWNLOAD_STATUS.equals("S"))
                {
                    // Only "S" counts as completely downloaded; rows in "R" are left out.
                    _magazines.add(_magazine);
                }
            }
            else
            {
                // ADD ALL THE MAGAZINES
                _magazines.add(_magazine);
            }
		}
		//close cursor and database and database helper and return the list of magazines
		_cursor.close();
		// Resources are closed in reverse order of opening: cursor, then database, then helper.
		_db.close();
		_dbHelper.close();
		return _magazines;
	}
	
	
	
	/**
	 * This method requires the serverId of magazine and then returns the "entMagazine" object if it is present in database against that serverId at SQLite database
	 * @param mContext			: Context : context object
	 * @param serverMagazineId	: int : server id of magazine 
	 * @return					: entMagazine : returns the magazine COMPLETE entity that is present at Sqlite database against that serverId OR returns null if it is not there
	 */
	public entMagazine getMagazineFromDatabase(Context mContext, int serverMagazineId)
	{
		// This stays null when no row has the id; if several rows share it, only the first is
		// read.
		entMagazine _magazine = null;
		dbHelper _dbHelper = new dbHelper(mContext);
		SQLiteDatabase _db = _dbHelper.getReadableDatabase();
		Cursor _cursor = _db.rawQuery("SELECT * FROM MAGAZINES WHERE ID = '" +String.valueOf(serverMagazineId)+"'", null);
		// if cursor contains a record, then get the data. Otherwise return null
		if(_cursor.getCount() != 0)
		{
			// Move cursor to first record in cursor
			_cursor.moveToFirst();

			// Create one new magazine object from the record
			_magazine = new entMagazine();
			
			_magazine.ID = _cursor.getInt(_cursor.getColumnIndex("ID"));
            _magazine.NAME = _cursor.getString(_cursor.getColumnIndex("NAME"));
			_magazine.TITLE = _cursor.getString(_cursor.getColumnIndex("TITLE"));
			_magazine.DESCRIPTION = _cursor.getString(_cursor.getColumnIndex("DESCRIPTION"));
			_magazine.DATE = _cursor.getString(_cursor.getColumnIndex("DATE"));
			_magazine.COVER = _cursor.getString(_cursor.getColumnIndex("COVER"));
			_magazine.CONTENT = _cursor.getString(_cursor.getColumnIndex("CONTENT"));
			_magazine.TOTAL_PAGES = _cursor.getInt(_cursor.getColumnIndex("TOTAL_PAGES"));
			_magazine.DOWNLOAD_ID = _cursor.getString(_cursor.getColumnIndex("DOWNLOAD_ID"));
			_magazine.DOWNLOAD_STATUS = _cursor.getString(_cursor.getColumnIndex("DOWNLOAD_STATUS"));
            _magazine.CONTENT_SIZE = _cursor.getString(_cursor.getColumnIndex("CONTENT_SIZE"));
		}
		//close cursor and database and database helper and return the magazine
		_cursor.close();
		_db.close();
		_dbHelper.close();
		return _magazine;
	}
	
	

	/**
	 * This method requires the list of all the magazines fetched from server internet service and then saves those which are not already there in database
	 * @param mContext	: Context : context object
	 * @param magazines	: List<entMagazine> : list of all magazines which are fetched from server in runtime
	 * @return			: int : returns the number of magazines inserted from the provided List<entMagazine>
	 */
	public static int saveMagazinesToDatabase(Context mContext, List<entMagazine> magazines)
	{
            //if initially there are no magazines then return
            if(magazines.size() == 0)
            {
                // An empty list returns before any database is opened; a null list throws.
                return 0;
            }
            // else save magazines to database
            else
            {
                int _totalMagazinesInserted = 0;

                // open database and then loop through the list of magazines and insert which are not already there
                dbHelper _dbHelper = new dbHelper(mContext);
                SQLiteDatabase _db = _dbHelper.getReadableDatabase();
                // get the current magazine from list and check whether it is there in database OR NOT
                for(int _i=0; _i<magazines.size(); _i++)
                {
                    // Each existence check opens its own connection, and inserts are not wrapped
                    // in a transaction, so every insert is visible to the next check. A list
                    // holding the same ID twice therefore inserts it only once.
                    entMagazine _magazine = magazines.get(_i);
                    // check if magazine is already there in database
                    if(! isMagazineAvailableInDatabase(mContext, _magazine.ID) )
                    {
                        ContentValues _values = new ContentValues();
                        _values.put("ID", _magazine.ID);
                        _values.put("NAME", _magazine.NAME);
                        _values.put("TITLE", _magazine.TITLE);
                        _values.put("DESCRIPTION", _magazine.DESCRIPTION);
                        _values.put("DATE", _magazine.DATE);
                        _values.put("COVER", _magazine.COVER);
                        _values.put("CONTENT", _magazine.CONTENT);
                        _values.put("TOTAL_PAGES", _magazine.TOTAL_PAGES);
                        _values.put("DOWNLOAD_ID", _magazine.DOWNLOAD_ID);
                        _values.put("DOWNLOAD_STATUS", _magazine.DOWNLOAD_STATUS);
                        _values.put("CONTENT_SIZE", _magazine.CONTENT_SIZE);
                        _db.insert("MAGAZINES", null, _values);

                        // This counts only ids that were absent when checked.
                        _totalMagazinesInserted++;
                    }
                }
                _db.close();
                _dbHelper.close();
                return _totalMagazinesInserted;
            }
	}


    /**
     * This method updates the record with the given ID. THIS METHOD REPLACES ALL THE EXISTING COLUMN VALUES WITH THE ONES PROVIDED
     * IN PARAMETERS.
     * @param mContext
     * @param ID
     * @param NAME
     * @param TITLE
     * @param DESCRIPTION
     * @param DATE
     * @param COVER
     * @param CONTENT
     * @param TOTAL_PAGES
     * @param DOWNLOAD_ID
     * @param DOWNLOAD_STATUS
     * @param CONTENT_SIZE
     * @return the number of rows updated, or 0 if the download status is invalid
     */
    public int updateMagazineInDatabase(Context mContext, int ID, String NAME, String TITLE, String DESCRIPTION, String DATE, String COVER, String CONTENT, int TOTAL_PAGES, String DOWNLOAD_ID, String DOWNLOAD_STATUS, String CONTENT_SIZE)
    {
        //validate, that download status is only either N or R or S
        if(DOWNLOAD_STATUS.toUpperCase().equals("N") || DOWNLOAD_STATUS.toUpperCase().equals("R") || DOWNLOAD_STATUS.toUpperCase().equals("S"))
        {
            // Create contentvalues
            ContentValues _values = new ContentValues();
            // This is reached only for status N, R or S in any letter case; a null status throws
            // before it. Every column, ID included, is written, so any argument left null
            // overwrites the stored value with NULL.
            _values.put("ID" ,ID);
            _values.put("NAME" ,NAME);
            _values.put("TITLE" ,TITLE);
            _values.put("DESCRIPTION" ,DESCRIPTION);
            _values.put("DATE" ,DATE);
            _values.put("COVER" ,COVER);
            _values.put("CONTENT" ,CONTENT);
            _values.put("TOTAL_PAGES" ,TOTAL_PAGES);
            _values.put("DOWNLOAD_ID" ,DOWNLOAD_ID);
            _values.put("DOWNLOAD_STATUS" ,DOWNLOAD_STATUS.toUpperCase());
            _values.put("CONTENT_SIZE" ,CONTENT_SIZE);


            //Update values in magazine table
            dbHelper _dbHelper = new dbHelper(mContext);
            SQLiteDatabase _db = _dbHelper.getWritableDatabase();
            // The ID is bound as a string argument. The result is the number of rows changed, and
            // 0 when no row has that ID.
            int _isMagazineUpdated =  _db.update("MAGAZINES", _values, "ID=?", new String[]{String.valueOf(ID)});
            _db.close();
            _dbHelper.close();
            return _isMagazineUpdated;
        }
        else
        {
            // Toast needs a thread with a Looper. Call this from the UI thread, or a status
            // outside N, R and S throws here instead of showing the message.
            Toast.makeText(mContext, mContext.getResources().getString(R.string.err_invalid_download_status_to_upload), Toast.LENGTH_LONG).show();
            return 0;
        }
    }
	
	
	
	
	/**
	 * This method requires serverId of magazine and checks if it is already there in Sqlite database else not
	 * @param mContext			: Context : context object
	 * @param serverMagazineId	: int : server id of magazine issue
	 * @return					: boolean : return TRUE if magazine is already there in database, else returns FALSE
	 */
	private static boolean isMagazineAvailableInDatabase(Context mContext, int serverMagazineId)
	{
		// Opens and closes its own helper and connection on every call; saveMagazinesToDatabase
		// calls it once per list entry.
		dbHelper _dbHelper = new dbHelper(mContext);
		SQLiteDatabase _db = _dbHelper.getReadableDatabase();
		Cursor _cursor = _db.rawQuery("SELECT * FROM MAGAZINES WHERE ID = " +String.valueOf(serverMagazineId), null);
		// check if cursor has even ONE record then magazine is already in database,otherwise it is not
		boolean _isMagazineAvailable = false;
		if(_cursor.getCount() > 0)
		{
			_isMagazineAvailable = true;
		}

		//close cursor and database
		_cursor.close();
		_db.close();
        _dbHelper.close();
		return _isMagazineAvailable;
	}
	
	
	
	/**
	 * This method requires serverId of magazine and latest "status" to be updated for that magazine; and then Saves the SENT updates about Downloads and download status of
     * that magazine into DATABASE
	 * @param mContext			: Context : context object
	 * @param serverMagazineId	: int : server id of magazine issue
	 * @param downloadStatus	: String : The latest download status that needs to be updated at database for that magazine
     * @param downloadId        : long : The download ID that the ANDROID SYSTEM has assigned to current download of magazine
	 * @return					: int	: returns the total number of records affected(updated). Only 1 or 0 possible
	 */
	public int updateDownloadStatusForMagazine(Context mContext, int serverMagazineId, String downloadStatus, long downloadId)
	{
        //validate, that download status is only either N or R or S
        if(downloadStatus.toUpperCase().equals("N") || downloadStatus.toUpperCase().equals("R") || downloadStatus.toUpperCase().equals("S"))
        {
            // get the magazine object from database if it is there
            entMagazine _magazineFromDatabase = getMagazineFromDatabase(mContext, serverMagazineId);
            //if magazine object is not NULL then update it, otherwise not
            if(_magazineFromDatabase != null)
            {
                // alter the column values and update the record in table
                ContentValues _values = new ContentValues();
                // TITLE and CONTENT_SIZE are not put here, so update leaves those two columns as
                // stored. The other columns are rewritten with their current values.
                _values.put("ID" ,_magazineFromDatabase.ID);
                _values.put("NAME" ,_magazineFromDatabase.NAME);
                _values.put("DESCRIPTION" ,_magazineFromDatabase.DESCRIPTION);
                _values.put("DATE" ,_magazineFromDatabase.DATE);
                _values.put("COVER" ,_magazineFromDatabase.COVER);
                _values.put("CONTENT" ,_magazineFromDatabase.CONTENT);
                _values.put("TOTAL_PAGES" ,_magazineFromDatabase.TOTAL_PAGES);
                // The id is stored from a long but read back with getString, so 42 comes back as
                // "42".
                _values.put("DOWNLOAD_ID" ,downloadId);
                _values.put("DOWNLOAD_STATUS" ,downloadStatus.toUpperCase());

                //Update values in magazine table
                dbHelper _dbHelper = new dbHelper(mContext);
                SQLiteDatabase _db = _dbHelper.getWritableDatabase();
                // getMagazineFromDatabase has already closed its own connection, so this opens a
                // second, writable one.
                int _isMagazineUpdated =  _db.update("MAGAZINES", _values, "ID=?", new String[]{String.valueOf(serverMagazineId)});
                _db.close();
                _dbHelper.close();
                return _isMagazineUpdated;
            }
            else
            {
                // No row has that id, so nothing is written and 0 is returned.
                return 0;
            }
        }
        else
        {
            // The same Toast rule applies here: it needs a thread with a Looper.
            Toast.makeText(mContext, mContext.getResources().getString(R.string.err_invalid_download_status_to_upload), Toast.LENGTH_LONG).show();
            return 0;
        }
	}


}
