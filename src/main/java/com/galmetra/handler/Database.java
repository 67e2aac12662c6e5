/*
 * Wraps a local SQLite database holding favorite ids, saved searches, cached user profiles and a
 * short list of recent searches. Every Database instance shares one static DatabaseHelper built
 * from the application context. open() must be called before any query, because each method uses
 * the handle it sets. Table and column names are public static strings used both in the schema
 * text and in the queries. saveUser writes user rows and getUser reads them back with the same
 * column pairing. savePreviousSearch trims recent searches so they fit what getPreviousSearches
 * reads.
 */
package com.galmetra.handler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galmetra.models.BeanPreviousSearch;
import com.galmetra.models.FullUser;
import com.galmetra.util.Log;

import java.util.ArrayList;

import org.json.JSONObject;

public class Database {

	private static DatabaseHelper databaseHelper;
	private static Context context;

	/**
	 * Several user columns hold fields unrelated to their names (see saveUser), so any reader must
	 * use the same column for each field as the writer.
	 */
	static public String usersTable = "veneusers", userIdColumn = "user_id",uuidColumn = "uuid", emailColumn = "email", firstNameColumn = "fname", lastNameColumn = "lname", countryIdColumn = "countryId",
							domicileIdColumn = "domicileId", townIdColumn = "townId", addressColumn = "address", phoneColumn = "phone", mobileColumn = "mobile", 
							cityColumn = "city", profilePicColumn = "profpic", zipcodeColumn = "zipcode", permissionColumn  = "permission",
							categoryColumn = "category", countryNameColumn = "countryName", domicileNameColumn = "domicileName", townNameColumn = "townName",
							dealerLocationsColumn = "dealer_locations",maxImageLimitColumn="maxImageLimit",activationCodeColumn="activationCode", isSketchColumn = "isSketch",
			userJsonColumn="gotuserobj", unansweredQuestionsColumn = "totalUnAnswerQuestion", totalAdsColumn = "totalAdObj",
			fbProfileIdColumn = "fbProfId",previousSearchTable = "previoussearch", fullSearchJsonColumn = "fullSrchjson",
			fullJsonCaptionColumn = "fulljsoncaption", totalSearchAdsColumn = "totSrchAds";
	
	private static class DatabaseHelper extends SQLiteOpenHelper{

	    private static final String databaseName = "nettidb.db";
	    /**
	     * Raising this number makes onUpgrade run once on existing installs the next time the
	     * database is opened.
	     */
	    private static final int databaseVersion = 4;
	    
	    DatabaseHelper(Context context){
	        super(context, databaseName, null, databaseVersion);
	        Log.e("DHelp", "constructor");
	    }
		
		/**
		 * user_id is the primary key, so inserting a second row with the same id raises the
		 * constraint error that saveUser relies on to switch to an update.
		 */
		private static final String createUsersTableSql =
				"CREATE TABLE IF NOT EXISTS " + usersTable + "(" +
						userIdColumn + " TEXT PRIMARY KEY," +
						uuidColumn + " TEXT," +
						emailColumn + " TEXT," +
						firstNameColumn + " TEXT," +
						lastNameColumn + " TEXT," +
						countryIdColumn + " TEXT," +
						domicileIdColumn + " TEXT," +
						townIdColumn + " TEXT," +
						addressColumn + " TEXT," +
						phoneColumn + " TEXT," +
						mobileColumn + " TEXT," +
						cityColumn + " TEXT," +
						profilePicColumn + " TEXT," +
						zipcodeColumn + " TEXT," +
						permissionColumn + " TEXT," +
						categoryColumn + " TEXT," +
						countryNameColumn + " TEXT," +
						domicileNameColumn + " TEXT," +
						townNameColumn + " TEXT," +
						dealerLocationsColumn + " TEXT," +
						maxImageLimitColumn + " TEXT," +
						activationCodeColumn + " TEXT," +
						isSketchColumn + " TEXT," +
						unansweredQuestionsColumn + " TEXT," +
						totalAdsColumn + " TEXT," +
						fbProfileIdColumn  + " TEXT," +
						userJsonColumn + " TEXT)";

		/**
		 * The autoincrement _id orders rows by insertion, which the newest-first query and the
		 * trimming delete both depend on.
		 */
		private static final String createPreviousSearchTableSql =
				"CREATE TABLE IF NOT EXISTS " + previousSearchTable + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"+ fullSearchJsonColumn + " TEXT,"+
						fullJsonCaptionColumn + " TEXT," +totalSearchAdsColumn+" VARCHAR); ";
	    @Override
	    public void onCreate(SQLiteDatabase db) {
	        Log.e("onCreate", "Creating the database...");
	        db.execSQL("CREATE TABLE IF NOT EXISTS favtab " +
	        			"(_id integer primary key autoincrement, " +
	                    "car_id text not null)");

	        db.execSQL("CREATE TABLE IF NOT EXISTS srchtab (_id " +
					"integer primary key autoincrement," +
					"srch_name text, srch_dis text, srch_url text, srch_cnt text," +
					" srch_updt text, srch_updtcount," +
					" srch_access long )");

			db.execSQL(createUsersTableSql);
			db.execSQL(createPreviousSearchTableSql);
			Log.e("Table Created", "Enter Your DAta");
	    }
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.e("DHelp", "onUpgrade Called");
		if(newVersion>oldVersion) {
			try {
				db.execSQL("ALTER TABLE " + usersTable + " ADD COLUMN " + uuidColumn + " TEXT");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		db.execSQL(createUsersTableSql);
		db.execSQL(createPreviousSearchTableSql);
		onCreate(db);
	}
	}

	/**
	 * Only the first instance creates the helper; later instances reuse it and just replace the
	 * stored application context.
	 */
	public Database(Context context){
		Database.context = context.getApplicationContext();
    	if(databaseHelper==null){
    		databaseHelper = new DatabaseHelper(Database.context);
    	}
	}
	
	/**
	 * Each instance caches its own handle, but SQLiteOpenHelper hands back the same open database
	 * on repeated getWritableDatabase calls.
	 */
	private SQLiteDatabase database = null;

	public synchronized Database open() {
        if(database == null){
            database = databaseHelper.getWritableDatabase();
        }
        return this;
    }

	public void close() {
	}

	/**
	 * Returns true only when at least one row was removed, so an already empty table gives false.
	 */
	public boolean deleteFavorites(){
		return database.delete("favtab", null, null) > 0;
	}
	public boolean deleteUsers(){
		return database.delete(usersTable, null, null) > 0;
	}

	public String[] getFavoriteIds() {
		Cursor cursor = null;
		try{
			cursor = database.query("favtab", new String[] {"car_id"}, null, null, null, null, null);
			// An empty table or any query error yields an empty array, never null.
			if(cursor.getCount()>0){
				String[] favIds = new String[cursor.getCount()];
				int i = 0;
				while(cursor.moveToNext()){
					favIds[i] = (cursor.getString(cursor.getColumnIndex("car_id")));
					i++;
				}
				cursor.close();
				return favIds;
			}
			cursor.close();
		}catch(Exception e){
			e.printStackTrace();
			if(cursor!=null)
				cursor.close();
		}
		return new String[]{};
	}

	public ArrayList<BeanPreviousSearch> getPreviousSearches() {
		ArrayList<BeanPreviousSearch> previousSearches = new ArrayList<>();
		String limit = "4";
		// Reads the four newest rows by _id, which matches the at most four rows that
		// savePreviousSearch leaves.
		Cursor cursor = database.query(previousSearchTable, null, null, null, null, null, "_id DESC", limit);
		if (cursor != null && cursor.moveToFirst() && cursor.getCount()>0) {
			do {
				BeanPreviousSearch search = new BeanPreviousSearch();
				search.setQuery(cursor.getString(cursor.getColumnIndex(fullSearchJsonColumn)));
				// title comes from the total-ads column and category from the caption column, the
				// reverse pairing of how savePreviousSearch names its arguments.
				search.setTitle(cursor.getString(cursor.getColumnIndex(totalSearchAdsColumn)));
				search.setCategory(cursor.getString(cursor.getColumnIndex(fullJsonCaptionColumn)));
				previousSearches.add(search);
			} while (cursor.moveToNext());
		}
		if (cursor != null)
			cursor.close();
		return previousSearches;
	}

	public FullUser getUser(String userId) {
		// String.valueOf turns a null id into the text "null", so the lookup then matches only a
		// row stored under that text.
		Cursor cursor = database.query(usersTable, null,  userIdColumn + "=?", new String[]{String.valueOf(userId)}, null, null, null,null);
		FullUser user = new FullUser();
		try {
			if (cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					user.displayName = cursor.getString(cursor.getColumnIndex(dealerLocationsColumn));
					user.rawJsonValue=cursor.getString(cursor.getColumnIndex(userJsonColumn));
					user.title=cursor.getString(cursor.getColumnIndex(isSketchColumn));
					String vatNumber = cursor.getString(cursor.getColumnIndex(totalAdsColumn));
					// saveUser stores a missing VAT number as the text "null".
					user.vatNumber = "null".equals(vatNumber) ? null : vatNumber;
				}
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The stored JSON is parsed into a full user, and the three fields kept in repurposed
		// columns are copied onto it. If building from the JSON fails for any reason, the partly
		// filled user from the cursor is returned instead.
		try {
			FullUser fullUser = new FullUser(new JSONObject(user.rawJsonValue));
			fullUser.displayName = user.displayName;
			fullUser.title = user.title;
			fullUser.vatNumber = user.vatNumber;
			return fullUser;
		}catch (Exception e){
			e.printStackTrace();
			return user;
		}
	}

	public void savePreviousSearch(String fullJson, String caption, String totalAds){
		// Keeping only the three newest rows before inserting caps the table at four. For example,
		// with rows 5 to 9 present, 7, 8 and 9 are kept and the new row 10 is added.
		database.execSQL("DELETE FROM "+previousSearchTable+" where _id NOT IN (SELECT _id from "+previousSearchTable+" ORDER BY _id DESC LIMIT 3)");
		ContentValues values = new ContentValues();
		values.put(fullSearchJsonColumn,fullJson);
		values.put(fullJsonCaptionColumn,caption);
		values.put(totalSearchAdsColumn,totalAds);
		database.insert(previousSearchTable,null,values);
	}
	
	public void saveUser(FullUser user){
		ContentValues values = new ContentValues();
		values.put(userIdColumn, user.id);
		values.put(uuidColumn,user.uuid);
		values.put(firstNameColumn, user.firstname);
		values.put(lastNameColumn, user.lastname);
		values.put(emailColumn, user.email);
		values.put(addressColumn, user.address);
		values.put(phoneColumn, user.phone);

		values.put(profilePicColumn, user.comment);
		values.put(zipcodeColumn, user.zip);
		values.put(cityColumn, user.city);
		values.put(countryIdColumn, user.countryId);
		values.put(domicileIdColumn, user.regionId);

		values.put(mobileColumn, user.mobile);
		values.put(townIdColumn, user.townId);
		values.put(permissionColumn, user.permissions);
		values.put(categoryColumn, user.userType);
		values.put(countryNameColumn, user.countryName);

		values.put(domicileNameColumn, user.regionName);
		values.put(townNameColumn, user.townName);
		values.put(dealerLocationsColumn, user.displayName);
		values.put(maxImageLimitColumn, user.maxImageLimit);
		values.put(activationCodeColumn, user.activationCode);
		values.put(isSketchColumn, user.title);
		values.put(unansweredQuestionsColumn, user.unansweredQuestionCount);
		values.put(totalAdsColumn, user.vatNumber+"");
		// facebookId goes through the same string concatenation as vatNumber, so a null value is
		// stored as the text "null", and getUser never reads this column back.
		values.put(fbProfileIdColumn, user.facebookId+"");
        values.put(userJsonColumn, user.rawJsonValue);
        
      try {
            // insertOrThrow raises on a duplicate user_id, and that is turned into an update of
            // the existing row, so the method acts as an upsert. Other errors are printed, and
            // nothing is stored.
            database.insertOrThrow(usersTable, null, values);
       } catch (SQLiteConstraintException sqe) {
            database.update(usersTable, values, userIdColumn + "=?", new String[] { user.id });
            Log.e("duplicate", user.email + " updated");
       } catch (Exception e) {
            e.printStackTrace();
      }
	}

    /**
     * Removes one saved search by its row id and returns true only when a row was deleted.
     */
    public boolean deleteSearch(String row_id){
        return database.delete("srchtab", "_id=?", new String[]{String.valueOf(row_id)}) > 0;
    }
}
