/*
 * Keeps one shared gateway to the app's SQLite database, which holds travels, their days, places
 * with pictures, videos, audio recordings and notes, recorded GPS points, POIs, selected place
 * types, purchase flags and ghost-track points. An inner SQLiteOpenHelper builds and seeds the
 * schema on first open and patches older schemas on upgrade. The outer class keeps one
 * SQLiteDatabase handle, and openDb must fill it before any query. Each loader runs a query, maps
 * every cursor row into a model object through that model's column constants, and closes the
 * cursor. Writers use ContentValues built by the models, and deletions cascade by hand from travel
 * to places to media rows.
 */
package smart.travel.notes.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.location.Location;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.List;

import smart.travel.notes.searchable.GooglePlacesItem;
import smart.travel.notes.utils.Constants;
import smart.travel.notes.utils.Utils;

public class DbManager
{

	/**
	 * Internal attributes
	 */
	private SQLiteDatabase mDb;
	/**
	 * Opens and versions the database file. mDb holds the handle the helper returns, and every
	 * CRUD method below uses mDb rather than the helper, so mDb stays null until openDb runs.
	 */
	private DbHelper mDbHelper;

	/**
	 * Instance of DbManager: per implementare il pattern Singleton
	 */
	private static DbManager mDbManager = null;

	/**
	 * Instance of the current application context
	 */
	private Context mContext;

	/**
	 * Metodo statico per ottenere il riferimento all'oggetto DbManager
	 * 
	 * @param ctx
	 */
	public static DbManager getInstance(Context ctx)
	{
		// Lazy creation: the context passed on the first call is kept in the static instance for
		// as long as it lives, and contexts passed on later calls are ignored.
		if (mDbManager == null)
			mDbManager = new DbManager(ctx);

		return mDbManager;
	}

	/**
	 * Constructor
	 */
	private DbManager(Context ctx)
	{
		// Kept for the Toast shown in onUpgrade and for date formatting in the updateTravelDays
		// log lines.
		mContext = ctx;
		// The database file name and schema version 13 go to the helper. When the file on disk
		// carries an older version, the first getWritableDatabase call runs DbHelper.onUpgrade;
		// when no file exists, it runs onCreate.
		mDbHelper = new DbHelper(ctx, "smart_travel_notes_db", null, 13);
	}

	public void openDb()
	{
		// Must precede any CRUD call, since all of them dereference mDb. getWritableDatabase is
		// also where the helper creates or upgrades the schema, so failures from those steps
		// surface from this call.
		mDb = mDbHelper.getWritableDatabase();
	}

	public void closeDb()
	{
		// The handle is closed but the field is not cleared, so openDb has to run again before the
		// next query.
		if (mDb != null)
			mDb.close();
	}
	
	public void createDb()
	{
		// Calls the helper's creation hook directly on a writable database. This runs the same
		// table statements and seed inserts as a fresh install, outside the helper's own version
		// check.
		mDbHelper.onCreate(mDbHelper.getWritableDatabase());
	}
	
	public void deleteDb()
	{
		/**
		 * Cancella le tabelle
		 */
		mDbHelper.getWritableDatabase().execSQL(
				"DROP TABLE IF EXISTS " + Travel.TravelMetaData.TABLE_NAME);
		// Each drop uses IF EXISTS, so a table that is already missing is skipped instead of
		// raising an error, and the remaining drops still run.
		mDbHelper.getWritableDatabase().execSQL(
				"DROP TABLE IF EXISTS " + Day.DayMetaData.TABLE_NAME);
		mDbHelper.getWritableDatabase().execSQL(
				"DROP TABLE IF EXISTS " + Place.PlaceMetaData.TABLE_NAME);
		mDbHelper.getWritableDatabase().execSQL(
				"DROP TABLE IF EXISTS " + Picture.PictureMetaData.TABLE_NAME);
		mDbHelper.getWritableDatabase().execSQL(
				"DROP TABLE IF EXISTS " + Video.VideoMetaData.TABLE_NAME);
		mDbHelper.getWritableDatabase().execSQL(
				"DROP TABLE IF EXISTS " + AudioRec.AudioRecMetaData.TABLE_NAME);
		mDbHelper.getWritableDatabase().execSQL(
				"DROP TABLE IF EXISTS " + Note.NoteMetaData.TABLE_NAME);
		mDbHelper.getWritableDatabase().execSQL(
				"DROP TABLE IF EXISTS "
						+ GpsLocation.GpsLocationMetaData.TABLE_NAME);
		mDbHelper.getWritableDatabase().execSQL(
				"DROP TABLE IF EXISTS " + POI.POIMetaData.TABLE_NAME);
		// This table name is a plain literal, shared with getSelectedTypes, setSelectedTypes,
		// getTypesList, isAtLeastOneTypeSelected and the helper's seeding, rather than a metadata
		// constant.
		mDbHelper.getWritableDatabase().execSQL(
				"DROP TABLE IF EXISTS selected_gplaces_types");
	}

	/**
	 * Metodi CRUD
	 */

	public double saveTravel(Travel travel)
	{
		// insert returns the new row id as a long, which is widened here to double. SQLite's
		// insert gives -1 on failure, so callers get -1.0 in that case.
		return mDb.insert(Travel.TravelMetaData.TABLE_NAME, null, travel.getTravelValues());
	}

	public int updateTravel(double travelId, String name, String descr, int[] startDate, int[] endDate,
			long creationTs, long lastChangeTs)
	{
		// A fresh Travel is built from the arguments, so every column its getTravelValues fills is
		// overwritten, including both timestamps exactly as the caller passes them.
		Travel travelToUpdate = new Travel(name, descr, startDate, endDate, creationTs, lastChangeTs);
		// The id is concatenated as a double: travelId 5 gives a clause ending in =5.0, which
		// SQLite compares numerically, so an integer id 5 still matches. Returns the number of
		// rows changed, 0 when no row has that id.
		return mDb.update(Travel.TravelMetaData.TABLE_NAME, travelToUpdate
				.getTravelValues(), Travel.TravelMetaData.ID + "=" + travelId, null);
	}

	public Travel loadTravel(double id)
	{
		// Only the first matching row is mapped. With no match the cursor is empty, the if is
		// skipped, and the method returns null.
		Cursor c = mDb.query(Travel.TravelMetaData.TABLE_NAME, Travel.TravelMetaData.COLUMNS,
				Travel.TravelMetaData.ID + "=" + id, null, null, null, null);
		Travel travel = null;
		if (c.moveToNext())
		{
			// Dates are stored as strings and turned back into the int array form by
			// Utils.convertDateToIntArray. Those columns are written through
			// Utils.convertDateIntoDbString in updateTravelRecord.
			int[] startDate = Utils.convertDateToIntArray(c.getString(c
					.getColumnIndex(Travel.TravelMetaData.START_DATE)));
			int[] endDate = Utils.convertDateToIntArray(c.getString(c
					.getColumnIndex(Travel.TravelMetaData.END_DATE)));

			// Both timestamps are read as strings and parsed with Long.valueOf, so a null or
			// non-numeric value in those columns throws NumberFormatException instead of producing
			// a Travel.
			travel = new Travel(c.getDouble(c.getColumnIndex(Travel.TravelMetaData.ID)), c.getString(c
					.getColumnIndex(Travel.TravelMetaData.NAME)), c.getString(c
					.getColumnIndex(Travel.TravelMetaData.DESCRIPTION)), c.getString(c
					.getColumnIndex(Travel.TravelMetaData.UNIQUE_ID_STR)), startDate, endDate,
					Long.valueOf(c
							.getString(c.getColumnIndex(Travel.TravelMetaData.CREATION_TS)))
							.longValue(), Long.valueOf(c.getString(c
							.getColumnIndex(Travel.TravelMetaData.LAST_CHANGE_TS)))
							.longValue());
		}
		c.close();

		return travel;
	}

	public List<Travel> loadAllTravels(boolean orderByDesc)
	{
		List<Travel> travelsList = new ArrayList<Travel>();
		// Sorting by creation timestamp: true puts the newest travel first, false puts the oldest
		// first.
		String orderBy = Travel.TravelMetaData.CREATION_TS;
		if (orderByDesc)
			orderBy += " DESC";
		else
			orderBy += " ASC";

		Cursor c = mDb.query(Travel.TravelMetaData.TABLE_NAME, Travel.TravelMetaData.COLUMNS,
				null, null, null, null, orderBy);

		// Every row becomes a Travel through the same mapping as loadTravel. An empty table yields
		// an empty list, never null.
		while (c.moveToNext())
		{
			int[] startDate = Utils.convertDateToIntArray(c.getString(c
					.getColumnIndex(Travel.TravelMetaData.START_DATE)));
			int[] endDate = Utils.convertDateToIntArray(c.getString(c
					.getColumnIndex(Travel.TravelMetaData.END_DATE)));

			travelsList
					.add(new Travel(c.getDouble(c.getColumnIndex(Travel.TravelMetaData.ID)),
							c.getString(c.getColumnIndex(Travel.TravelMetaData.NAME)), c
									.getString(c
											.getColumnIndex(Travel.TravelMetaData.DESCRIPTION)), c
									.getString(c
											.getColumnIndex(Travel.TravelMetaData.UNIQUE_ID_STR)),
									startDate,
									endDate,
									Long
											.valueOf(
													c.getString(c
															.getColumnIndex(Travel.TravelMetaData.CREATION_TS)))
											.longValue(), Long.valueOf(
											c.getString(c
													.getColumnIndex(Travel.TravelMetaData.LAST_CHANGE_TS)))
											.longValue()));
		}
		c.close();

		return travelsList;
	}

	public int deleteTravel(double travelId)
	{
		// Stays 0 unless the final delete of the travel row completes; that count is what the
		// method returns.
		int result = 0;
		// No transaction wraps these steps. If one throws, the empty catch ends the sequence, rows
		// deleted before the failure stay deleted, and the method returns 0.
		try
		{
			/**
			 * Ottiene i place di quel travel per cancellare anche le foto
			 */
			Cursor c = mDb.query(Place.PlaceMetaData.TABLE_NAME, Place.PlaceMetaData.COLUMNS,
					Place.PlaceMetaData.TRAVEL_ID + "=" + travelId, null, null, null, null);

			// For each place of the travel, its picture, video and audio rows are deleted and the
			// counts are logged. Only database rows are removed here; this method removes no files
			// on disk.
			while (c.moveToNext())
			{
				double placeId = c.getDouble(c.getColumnIndex(Place.PlaceMetaData.ID));

				Log.d("DbManager", "deleteTravel()--> picture cancellate: "
						+ mDb.delete(Picture.PictureMetaData.TABLE_NAME, Picture.PictureMetaData.PLACE_ID
								+ "=" + placeId, null));
				Log.d("DbManager", "deleteTravel()--> video cancellati: "
						+ mDb.delete(Video.VideoMetaData.TABLE_NAME, Video.VideoMetaData.PLACE_ID
								+ "=" + placeId, null));
				Log.d("DbManager", "deleteTravel()--> audio files cancellati: "
						+ mDb.delete(AudioRec.AudioRecMetaData.TABLE_NAME,
								AudioRec.AudioRecMetaData.PLACE_ID + "=" + placeId, null));
			}
			c.close();

			// GPS points, POIs, places and days are keyed by travel id and go before the travel row.
			mDb.delete(GpsLocation.GpsLocationMetaData.TABLE_NAME,
					GpsLocation.GpsLocationMetaData.TRAVEL_ID + "=" + travelId, null);

			mDb.delete(POI.POIMetaData.TABLE_NAME, POI.POIMetaData.TRAVEL_ID + "="
					+ travelId, null);

			mDb.delete(Place.PlaceMetaData.TABLE_NAME, Place.PlaceMetaData.TRAVEL_ID + "=?",
					new String[] { String.valueOf(travelId) });

			mDb.delete(Day.DayMetaData.TABLE_NAME, Day.DayMetaData.TRAVEL_ID + "="
					+ travelId, null);

			result = mDb.delete(Travel.TravelMetaData.TABLE_NAME, Travel.TravelMetaData.ID + "="
					+ travelId, null);

		}
		catch (Exception e)
		{
		}

		return result;
	}

	public void createDays(double travelId, int[] startDate, int travelLength)
	{
		Calendar cal = Calendar.getInstance();
		// startDate is ordered day, month, year, with month as Calendar's zero-based month,
		// because the dates written back below read Calendar.MONTH directly. The time of day stays
		// as Calendar.getInstance left it.
		cal.set(startDate[2], startDate[1], startDate[0]);

		// Inserts one Day row per day of the trip; travelLength 0 or less inserts nothing.
		// Calendar.add rolls over month and year ends: starting on day 30 of a 31-day month with
		// travelLength 3 gives days 30, 31 and day 1 of the next month.
		for (int i = 0; i < travelLength; i++)
		{
			// Each new day gets the current time as its creation timestamp and 0 as its
			// last-change timestamp.
			Day day = new Day(travelId, new int[] { cal.get(Calendar.DAY_OF_MONTH),
					cal.get(Calendar.MONTH), cal.get(Calendar.YEAR) },
					System.currentTimeMillis(), 0);
			mDb.insert(Day.DayMetaData.TABLE_NAME, null, day.getDayValues());
			cal.add(Calendar.DATE, 1);
		}
	}

	public List<Day> loadDays(double travelId)
	{
		List<Day> daysList = new ArrayList<Day>();

		// No ORDER BY is given, so days come back in SQLite's scan order. updateTravelDays treats
		// the first and last elements as the trip's start and end, and it reinserts days so that
		// this order follows the dates.
		Cursor c = mDb.query(Day.DayMetaData.TABLE_NAME, Day.DayMetaData.COLUMNS,
				Day.DayMetaData.TRAVEL_ID + "=" + travelId, null, null, null, null);

		while (c.moveToNext())
		{
			daysList.add(new Day(c.getDouble(c.getColumnIndex(Day.DayMetaData.ID)), c.getDouble(c
					.getColumnIndex(Day.DayMetaData.TRAVEL_ID)), Utils.convertDateToIntArray(c
					.getString(c.getColumnIndex(Day.DayMetaData.DATE))), c.getLong(c
					.getColumnIndex(Day.DayMetaData.CREATION_TS)), c.getLong(c
					.getColumnIndex(Day.DayMetaData.LAST_CHANGE_TS))));
		}
		c.close();

		return daysList;
	}

	public Day loadDay(double id)
	{
		// Returns the day with that id, or null when none matches.
		Cursor c = mDb.query(Day.DayMetaData.TABLE_NAME, Day.DayMetaData.COLUMNS, Day.DayMetaData.ID
				+ "=" + id, null, null, null, null);
		Day day = null;
		if (c.moveToNext())
		{
			day = new Day(c.getDouble(c.getColumnIndex(Day.DayMetaData.ID)), c.getDouble(c
					.getColumnIndex(Day.DayMetaData.TRAVEL_ID)), Utils.convertDateToIntArray(c
					.getString(c.getColumnIndex(Day.DayMetaData.DATE))), c.getLong(c
					.getColumnIndex(Day.DayMetaData.CREATION_TS)), c.getLong(c
					.getColumnIndex(Day.DayMetaData.LAST_CHANGE_TS)));
		}
		c.close();

		return day;
	}

	public double createPlace(double dayId, double travelId, String name, int[] date,
			String travelName, String gpsProvider, double lat, double lon, double accuracy,
			double altitude, String addressLine0, String addressLine1)
	{
		// A new place gets the current time as its creation timestamp and 0 as its last-change
		// timestamp. The returned value is the new row id, or -1.0 if the insert fails.
		Place place = new Place(dayId, travelId, name, date, System.currentTimeMillis(), 0,
				travelName, gpsProvider, lat, lon, accuracy, altitude, addressLine0, addressLine1);
		return mDb.insert(Place.PlaceMetaData.TABLE_NAME, null, place.getPlaceValues());
	}
	
	/**
	 * Metodo di import per il restore	
	 * @param dayId
	 * @param travelId
	 * @param name
	 * @param date
	 * @param creationTs
	 * @param lastChangeTs
	 * @param travelName
	 * @param gpsProvider
	 * @param lat
	 * @param lon
	 * @param accuracy
	 * @param altitude
	 * @param addressLine0
	 * @param addressLine1
	 */
	public double importPlace(double dayId, double travelId, String name, int[] date, long creationTs, long lastChangeTs,
			String travelName, String gpsProvider, double lat, double lon, double accuracy,
			double altitude, String addressLine0, String addressLine1)
	{
		// Unlike createPlace, this keeps the caller's creation and last-change timestamps, so a
		// restored place holds its original position under loadPlaces with lastOnTop.
		Place place = new Place(dayId, travelId, name, date, creationTs, lastChangeTs,
				travelName, gpsProvider, lat, lon, accuracy, altitude, addressLine0, addressLine1);
		return mDb.insert(Place.PlaceMetaData.TABLE_NAME, null, place.getPlaceValues());
	}

	public List<Place> loadPlaces(double dayId, boolean lastOnTop)
	{
		List<Place> placesList = new ArrayList<Place>();
		String orderBy = null;

		// With lastOnTop, the newest place by creation time comes first. Otherwise orderBy stays
		// null and SQLite's scan order is used.
		if (lastOnTop)
			orderBy = Place.PlaceMetaData.CREATION_TS + " DESC";

		// Matches on the day id only. updateTravelDays repoints this column when it replaces a day
		// row, so places follow their day to its new id.
		Cursor c = mDb.query(Place.PlaceMetaData.TABLE_NAME, Place.PlaceMetaData.COLUMNS,
				Place.PlaceMetaData.DAY_ID + "=" + dayId, null, null, null, orderBy);

		while (c.moveToNext())
		{
			// This column-to-constructor mapping is repeated verbatim in loadAllPlaces and
			// loadPlace, so any change to the Place constructor has to be made in all three.
			placesList.add(new Place(c.getDouble(c.getColumnIndex(Place.PlaceMetaData.ID)), c
					.getDouble(c.getColumnIndex(Place.PlaceMetaData.DAY_ID)), c.getDouble(c
					.getColumnIndex(Place.PlaceMetaData.TRAVEL_ID)), c.getString(c
					.getColumnIndex(Place.PlaceMetaData.TITLE)), Utils.convertDateToIntArray(c
					.getString(c.getColumnIndex(Place.PlaceMetaData.DATE))), c.getLong(c
					.getColumnIndex(Place.PlaceMetaData.CREATION_TS)), c.getLong(c
					.getColumnIndex(Place.PlaceMetaData.LAST_CHANGE_TS)), c.getString(c
					.getColumnIndex(Place.PlaceMetaData.TRAVEL_NAME)), c.getString(c
					.getColumnIndex(Place.PlaceMetaData.GPS_PROVIDER)), c.getDouble(c
					.getColumnIndex(Place.PlaceMetaData.LAT)), c.getDouble(c
					.getColumnIndex(Place.PlaceMetaData.LON)), c.getDouble(c
					.getColumnIndex(Place.PlaceMetaData.ACCURACY)), c.getDouble(c
					.getColumnIndex(Place.PlaceMetaData.ALTITUDE)), c.getString(c
					.getColumnIndex(Place.PlaceMetaData.ADDRESS_LINE0)), c.getString(c
					.getColumnIndex(Place.PlaceMetaData.ADDRESS_LINE1))));
			Log.d("DbManager", "loadPlaces()");
		}
		c.close();

		return placesList;
	}

	public List<Place> loadAllPlaces(double travelId, boolean lastOnTop)
	{
		List<Place> placesList = new ArrayList<Place>();
		String orderBy = null;

		if (lastOnTop)
			orderBy = Place.PlaceMetaData.CREATION_TS + " DESC";

		// Same query as loadPlaces but keyed on the travel id, so places from every day of the
		// trip are returned together.
		Cursor c = mDb.query(Place.PlaceMetaData.TABLE_NAME, Place.PlaceMetaData.COLUMNS,
				Place.PlaceMetaData.TRAVEL_ID + "=" + travelId, null, null, null, orderBy);

		while (c.moveToNext())
		{
			placesList.add(new Place(c.getDouble(c.getColumnIndex(Place.PlaceMetaData.ID)), c
					.getDouble(c.getColumnIndex(Place.PlaceMetaData.DAY_ID)), c.getDouble(c
					.getColumnIndex(Place.PlaceMetaData.TRAVEL_ID)), c.getString(c
					.getColumnIndex(Place.PlaceMetaData.TITLE)), Utils.convertDateToIntArray(c
					.getString(c.getColumnIndex(Place.PlaceMetaData.DATE))), c.getLong(c
					.getColumnIndex(Place.PlaceMetaData.CREATION_TS)), c.getLong(c
					.getColumnIndex(Place.PlaceMetaData.LAST_CHANGE_TS)), c.getString(c
					.getColumnIndex(Place.PlaceMetaData.TRAVEL_NAME)), c.getString(c
					.getColumnIndex(Place.PlaceMetaData.GPS_PROVIDER)), c.getDouble(c
					.getColumnIndex(Place.PlaceMetaData.LAT)), c.getDouble(c
					.getColumnIndex(Place.PlaceMetaData.LON)), c.getDouble(c
					.getColumnIndex(Place.PlaceMetaData.ACCURACY)), c.getDouble(c
					.getColumnIndex(Place.PlaceMetaData.ALTITUDE)), c.getString(c
					.getColumnIndex(Place.PlaceMetaData.ADDRESS_LINE0)), c.getString(c
					.getColumnIndex(Place.PlaceMetaData.ADDRESS_LINE1))));
			Log.d("DbManager", "loadAllPlaces()--> creationTs: "
					+ c.getLong(c.getColumnIndex(Place.PlaceMetaData.CREATION_TS)));
		}
		c.close();

		return placesList;
	}

	public Place loadPlace(double id)
	{
		Cursor c = mDb.query(Place.PlaceMetaData.TABLE_NAME, Place.PlaceMetaData.COLUMNS,
				Place.PlaceMetaData.ID + "=" + id, null, null, null, null);
		Place place = null;
		// Null when no place has this id. deletePlace dereferences the result without a check, so
		// it needs an id that exists.
		if (c.moveToNext())
		{
			place = new Place(c.getDouble(c.getColumnIndex(Place.PlaceMetaData.ID)), c
					.getDouble(c.getColumnIndex(Place.PlaceMetaData.DAY_ID)), c.getDouble(c
					.getColumnIndex(Place.PlaceMetaData.TRAVEL_ID)), c.getString(c
					.getColumnIndex(Place.PlaceMetaData.TITLE)), Utils.convertDateToIntArray(c
					.getString(c.getColumnIndex(Place.PlaceMetaData.DATE))), c.getLong(c
					.getColumnIndex(Place.PlaceMetaData.CREATION_TS)), c.getLong(c
					.getColumnIndex(Place.PlaceMetaData.LAST_CHANGE_TS)), c.getString(c
					.getColumnIndex(Place.PlaceMetaData.TRAVEL_NAME)), c.getString(c
					.getColumnIndex(Place.PlaceMetaData.GPS_PROVIDER)), c.getDouble(c
					.getColumnIndex(Place.PlaceMetaData.LAT)), c.getDouble(c
					.getColumnIndex(Place.PlaceMetaData.LON)), c.getDouble(c
					.getColumnIndex(Place.PlaceMetaData.ACCURACY)), c.getDouble(c
					.getColumnIndex(Place.PlaceMetaData.ALTITUDE)), c.getString(c
					.getColumnIndex(Place.PlaceMetaData.ADDRESS_LINE0)), c.getString(c
					.getColumnIndex(Place.PlaceMetaData.ADDRESS_LINE1)));
		}
		c.close();

		return place;
	}

	public int updatePlaceName(double placeId, String name, long timemillis)
	{
		ContentValues values = new ContentValues();
		// Only the title and last-change timestamp are written. No folder on disk is renamed here;
		// stored media paths change only through updateMultimediaPaths.
		values.put(Place.PlaceMetaData.TITLE, name);
		values.put(Place.PlaceMetaData.LAST_CHANGE_TS, Long.valueOf(timemillis));

		return mDb.update(Place.PlaceMetaData.TABLE_NAME, values, Place.PlaceMetaData.ID + "="
				+ placeId, null);
	}

	public int updatePlaceLocation(double placeId, Location location, long timemillis)
	{
		ContentValues values = new ContentValues();
		// Position, provider, accuracy and altitude all come from the Location. Accuracy is put as
		// a Float, so it carries float precision even though the loaders read it with getDouble.
		values.put(Place.PlaceMetaData.LAT, Double.valueOf(location.getLatitude()));
		values.put(Place.PlaceMetaData.LON, Double.valueOf(location.getLongitude()));
		values.put(Place.PlaceMetaData.GPS_PROVIDER, location.getProvider());
		values.put(Place.PlaceMetaData.ACCURACY, Float.valueOf(location.getAccuracy()));
		values.put(Place.PlaceMetaData.ALTITUDE, Double.valueOf(location.getAltitude()));
		values.put(Place.PlaceMetaData.LAST_CHANGE_TS, Long.valueOf(timemillis));

		return mDb.update(Place.PlaceMetaData.TABLE_NAME, values, Place.PlaceMetaData.ID + "="
				+ placeId, null);
	}

	public int updatePlaceAddress(double placeId, String address0, String address1, long timemillis)
	{
		ContentValues values = new ContentValues();
		// Both address lines are replaced together with the last-change timestamp; all other
		// columns keep their values.
		values.put(Place.PlaceMetaData.ADDRESS_LINE0, address0);
		values.put(Place.PlaceMetaData.ADDRESS_LINE1, address1);
		values.put(Place.PlaceMetaData.LAST_CHANGE_TS, Long.valueOf(timemillis));

		return mDb.update(Place.PlaceMetaData.TABLE_NAME, values, Place.PlaceMetaData.ID + "="
				+ placeId, null);
	}

	public int updatePlace(Place place)
	{
		// Writes every column from getPlaceValues onto the row whose id is place.mId, and returns
		// the number of rows updated.
		return mDb.update(Place.PlaceMetaData.TABLE_NAME, place.getPlaceValues(),
				Place.PlaceMetaData.ID + "=" + place.mId, null);
	}

	public int deletePlace(double id)
	{
		/**
		 * Cancella anche la eventuale directory relativa al place
		 */
		Place placeToDelete = this.loadPlace(id);

		File dir = new File(Utils.getPlaceDir(placeToDelete.mTravelName,
				placeToDelete.mDate, placeToDelete.mName));

		// The folder is removed recursively, and only if it exists, before any row is deleted.
		if (dir.exists())
			Utils.deleteDirRecursively(dir);

		// Child media rows are deleted before the place row. The return value counts only the
		// place rows deleted.
		mDb.delete(Picture.PictureMetaData.TABLE_NAME, Picture.PictureMetaData.PLACE_ID + "=?",
				new String[] { String.valueOf(id) });
		mDb.delete(Video.VideoMetaData.TABLE_NAME, Video.VideoMetaData.PLACE_ID + "=?",
				new String[] { String.valueOf(id) });
		mDb.delete(AudioRec.AudioRecMetaData.TABLE_NAME, AudioRec.AudioRecMetaData.PLACE_ID + "=?",
				new String[] { String.valueOf(id) });

		return mDb.delete(Place.PlaceMetaData.TABLE_NAME, Place.PlaceMetaData.ID + "=" + id,
				null);
	}

	public void updateMultimediaPaths(Place place)
	{
		// prendo la lista delle foto
		List<Picture> picturesList = loadPictures(place.mId);

		int i;
		// Each media kind is handled only when its list is non-empty, so no directory path is
		// computed for a kind the place has none of.
		if (picturesList != null && picturesList.size() > 0)
		{
			// Every picture row of the place gets the same directory, built from the place's
			// current travel name, date and name. Only PATH changes; file names stay as stored.
			String pictureDir = Utils.getPhotoPlaceDir(place.mTravelName, place.mDate, place.mName);

			for (i = 0; i < picturesList.size(); i++)
			{
				Picture pic = picturesList.get(i);
				updatePicturePath(pic.mId, pictureDir);
			}
		}

		// prendo la lista del video
		List<Video> videosList = loadVideos(place.mId);

		if (videosList != null && videosList.size() > 0)
		{
			// Video rows are given the video directory derived the same way from the place's
			// current fields.
			String videoDir = Utils.getVideoPlaceDir(place.mTravelName, place.mDate, place.mName);

			for (i = 0; i < videosList.size(); i++)
			{
				Video video = videosList.get(i);
				updateVideoPath(video.mId, videoDir);
			}
		}

		// prendo gli audio rec
		List<AudioRec> audioRecsList = loadAudioRecList(place.mId);

		if (audioRecsList != null && audioRecsList.size() > 0)
		{
			// Audio rows are given the audio directory derived the same way from the place's
			// current fields.
			String audioRecDir = Utils.getAudioRecPlaceDir(place.mTravelName, place.mDate, place.mName);
			
			for (i = 0; i < audioRecsList.size(); i++)
			{
				AudioRec audioRec = audioRecsList.get(i);
				updateAudioRecPath(audioRec.mId, audioRecDir);
			}
		}
	}

	public void deletePlacesByDayId(String travelName, double dayId)
	{
		// Places are fetched without ordering. The same list is used after the loop for the date
		// of the day folder.
		List<Place> placesToDelete = loadPlaces(dayId, false);

		if (placesToDelete == null || placesToDelete.size() == 0)
		{ // non ci sono luoghi da cancellare su quel giorno
			// With no places the day folder is left alone too, because its path is built from a
			// place's date.
			return;
		}

		double placeId;

		for (int i = 0; i < placesToDelete.size(); i++)
		{
			// Each place row and its picture, video and audio rows are removed by the place id.
			placeId = placesToDelete.get(i).mId;
			// cancella il place
			mDb.delete(Place.PlaceMetaData.TABLE_NAME, Place.PlaceMetaData.ID + "=" + placeId,
					null);
			// cancella la foto del place
			mDb.delete(Picture.PictureMetaData.TABLE_NAME, Picture.PictureMetaData.PLACE_ID + "="
					+ placeId, null);
			// cancella il video del place
			mDb.delete(Video.VideoMetaData.TABLE_NAME,
					Video.VideoMetaData.PLACE_ID + "=" + placeId, null);
			mDb.delete(AudioRec.AudioRecMetaData.TABLE_NAME,
					AudioRec.AudioRecMetaData.PLACE_ID + "=?", new String[] { String.valueOf(placeId) });
		}

		// cancella eventuale directory del giorno
		File dir = new File(Utils.getDayDir(travelName, placesToDelete
				.get(0).mDate));

		// The day folder path comes from the first place's date, taken as the date of the whole
		// day, and the folder is removed recursively with everything inside it.
		if (dir.exists())
			Utils.deleteDirRecursively(dir);

	}

	public double createPicture(double placeId, String filename, String path, String thumbFilename,
			String thumbPath, int[] date, long shotTs, double lat, double lon, double altitude,
			double acc, String descr)
	{
		// Coordinates, accuracy, shot time and description are stored as passed. Returns the new
		// row id, or -1.0 on failure.
		Picture pic = new Picture(placeId, filename, path, thumbFilename, thumbPath, date, shotTs, lat, lon,
				altitude, acc, descr);
		return mDb.insert(Picture.PictureMetaData.TABLE_NAME, null, pic.getPictureValues());
	}

	public List<Picture> loadPictures(double placeId)
	{
		List<Picture> picturesList = new ArrayList<Picture>();

		// Returns all pictures of a place in SQLite's scan order, or an empty list.
		// updateMultimediaPaths uses this list to rewrite paths.
		Cursor c = mDb.query(Picture.PictureMetaData.TABLE_NAME, Picture.PictureMetaData.COLUMNS,
				Picture.PictureMetaData.PLACE_ID + "=" + placeId, null, null, null, null);

		while (c.moveToNext())
		{
			picturesList.add(new Picture(c.getDouble(c.getColumnIndex(Picture.PictureMetaData.ID)),
					c.getDouble(c.getColumnIndex(Picture.PictureMetaData.PLACE_ID)), c
							.getString(c.getColumnIndex(Picture.PictureMetaData.FILENAME)), c
							.getString(c.getColumnIndex(Picture.PictureMetaData.PATH)), c
							.getString(c.getColumnIndex(Picture.PictureMetaData.THUMB_FILENAME)), c
							.getString(c.getColumnIndex(Picture.PictureMetaData.THUMB_PATH)),
					Utils.convertDateToIntArray(c.getString(c
							.getColumnIndex(Picture.PictureMetaData.DATE))), c.getLong(c
							.getColumnIndex(Picture.PictureMetaData.SHOT_TS)), c.getDouble(c
							.getColumnIndex(Picture.PictureMetaData.LAT)), c.getDouble(c
							.getColumnIndex(Picture.PictureMetaData.LON)), c.getDouble(c
							.getColumnIndex(Picture.PictureMetaData.ALTITUDE)), c.getDouble(c
							.getColumnIndex(Picture.PictureMetaData.ACCURACY)), c.getString(c
							.getColumnIndex(Picture.PictureMetaData.DESCRIPTION))));
		}
		c.close();

		return picturesList;
	}

	public Picture loadOnePicture(double placeId)
	{
		// The trailing "1" sits in the orderBy position of this query overload, so SQLite sorts by
		// the first column of PictureMetaData.COLUMNS. Only the first row is read, giving the
		// picture that sorts first for the place, or null if the place has none.
		Cursor c = mDb.query(Picture.PictureMetaData.TABLE_NAME, Picture.PictureMetaData.COLUMNS,
				Picture.PictureMetaData.PLACE_ID + "=" + placeId, null, null, null, "1");
		Picture picture = null;
		if (c.moveToNext())
		{
			picture = new Picture(c.getDouble(c.getColumnIndex(Picture.PictureMetaData.ID)), c
					.getDouble(c.getColumnIndex(Picture.PictureMetaData.PLACE_ID)), c
					.getString(c.getColumnIndex(Picture.PictureMetaData.FILENAME)), c
					.getString(c.getColumnIndex(Picture.PictureMetaData.PATH)), c
					.getString(c.getColumnIndex(Picture.PictureMetaData.THUMB_FILENAME)), c
					.getString(c.getColumnIndex(Picture.PictureMetaData.THUMB_PATH)),
					Utils.convertDateToIntArray(c.getString(c
							.getColumnIndex(Picture.PictureMetaData.DATE))), c.getLong(c
							.getColumnIndex(Picture.PictureMetaData.SHOT_TS)), c.getDouble(c
							.getColumnIndex(Picture.PictureMetaData.LAT)), c.getDouble(c
							.getColumnIndex(Picture.PictureMetaData.LON)), c.getDouble(c
							.getColumnIndex(Picture.PictureMetaData.ALTITUDE)), c.getDouble(c
							.getColumnIndex(Picture.PictureMetaData.ACCURACY)), c.getString(c
							.getColumnIndex(Picture.PictureMetaData.DESCRIPTION)));
		}
		c.close();

		return picture;
	}

	public Picture loadPicture(double id)
	{
		// Returns the picture with that id, or null when none matches.
		Cursor c = mDb.query(Picture.PictureMetaData.TABLE_NAME, Picture.PictureMetaData.COLUMNS,
				Picture.PictureMetaData.ID + "=" + id, null, null, null, null);
		Picture picture = null;
		if (c.moveToNext())
		{
			picture = new Picture(c.getDouble(c.getColumnIndex(Picture.PictureMetaData.ID)), c
					.getDouble(c.getColumnIndex(Picture.PictureMetaData.PLACE_ID)), c
					.getString(c.getColumnIndex(Picture.PictureMetaData.FILENAME)), c
					.getString(c.getColumnIndex(Picture.PictureMetaData.PATH)), c
					.getString(c.getColumnIndex(Picture.PictureMetaData.THUMB_FILENAME)), c
					.getString(c.getColumnIndex(Picture.PictureMetaData.THUMB_PATH)),
					Utils.convertDateToIntArray(c.getString(c
							.getColumnIndex(Picture.PictureMetaData.DATE))), c.getLong(c
							.getColumnIndex(Picture.PictureMetaData.SHOT_TS)), c.getDouble(c
							.getColumnIndex(Picture.PictureMetaData.LAT)), c.getDouble(c
							.getColumnIndex(Picture.PictureMetaData.LON)), c.getDouble(c
							.getColumnIndex(Picture.PictureMetaData.ALTITUDE)), c.getDouble(c
							.getColumnIndex(Picture.PictureMetaData.ACCURACY)), c.getString(c
							.getColumnIndex(Picture.PictureMetaData.DESCRIPTION)));
		}
		c.close();

		return picture;
	}

	public boolean deletePicture(Picture picture)
	{
		// getPicPath decides which file is removed. A missing file leaves success false.
		File file = new File(picture.getPicPath());
		boolean success = false;
		
		if (file.exists())
		{
			success = file.delete();
		}

		// The row is deleted whenever the id matches, but true requires both a successful file
		// delete and exactly one row deleted. A row whose file is already gone is still removed,
		// and the call returns false.
		if (mDb.delete(Picture.PictureMetaData.TABLE_NAME, Picture.PictureMetaData.ID + "="
				+ picture.mId, null) == 1
				&& success)
			return true;
		else
			return false;
	}

	public boolean updatePictureDescr(double picId, String descr)
	{
		ContentValues values = new ContentValues();
		values.put(Picture.PictureMetaData.DESCRIPTION, descr);

		// True only when exactly one row changes; an unknown id gives false.
		if (mDb.update(Picture.PictureMetaData.TABLE_NAME, values, Picture.PictureMetaData.ID
				+ "=" + picId, null) == 1)
			return true;
		else
			return false;
	}
	
	public boolean updatePicturePath(double picId, String path)
	{
		ContentValues values = new ContentValues();
		// updateMultimediaPaths passes a directory here; the file name stays in its own column.
		values.put(Picture.PictureMetaData.PATH, path);

		if (mDb.update(Picture.PictureMetaData.TABLE_NAME, values, Picture.PictureMetaData.ID
				+ "=" + picId, null) == 1)
			return true;
		else
			return false;
	}
	
	public boolean updateVideoPath(double videoId, String path)
	{
		ContentValues values = new ContentValues();
		values.put(Video.VideoMetaData.PATH, path);

		// Same one-row rule as updatePicturePath, applied to the video table.
		if (mDb.update(Video.VideoMetaData.TABLE_NAME, values, Video.VideoMetaData.ID
				+ "=" + videoId, null) == 1)
			return true;
		else
			return false;
	}
	
	public boolean updateAudioRecPath(double audioRecId, String path)
	{
		ContentValues values = new ContentValues();
		values.put(AudioRec.AudioRecMetaData.PATH, path);

		// Same one-row rule as updatePicturePath, applied to the audio table.
		if (mDb.update(AudioRec.AudioRecMetaData.TABLE_NAME, values,
				AudioRec.AudioRecMetaData.ID + "=" + audioRecId, null) == 1)
			return true;
		else
			return false;
	}

	public double createVideo(double placeId, String filename, String path, String thumbFilename,
			String thumbPath, int[] date, long shotTs, double lat, double lon, double altitude,
			double acc, String descr, long length, double size, String resolution)
	{
		// Besides the picture fields, a video carries length, size and resolution. Returns the new
		// row id, or -1.0 on failure.
		Video video = new Video(placeId, filename, path, thumbFilename, thumbPath, date, shotTs, lat, lon,
				altitude, acc, descr, length, size, resolution);
		return mDb.insert(Video.VideoMetaData.TABLE_NAME, null, video.getVideoValues());
	}

	public List<Video> loadVideos(double placeId)
	{
		List<Video> videosList = new ArrayList<Video>();

		Cursor c = mDb.query(Video.VideoMetaData.TABLE_NAME, Video.VideoMetaData.COLUMNS,
				Video.VideoMetaData.PLACE_ID + "=" + placeId, null, null, null, null);

		while (c.moveToNext())
		{
			// The mapping order matches the Video constructor. loadVideo repeats it, so both must
			// change together.
			videosList.add(new Video(c.getDouble(c.getColumnIndex(Video.VideoMetaData.ID)), c
					.getDouble(c.getColumnIndex(Video.VideoMetaData.PLACE_ID)), c.getString(c
					.getColumnIndex(Video.VideoMetaData.FILENAME)), c.getString(c
					.getColumnIndex(Video.VideoMetaData.PATH)), c.getString(c
					.getColumnIndex(Video.VideoMetaData.THUMB_FILENAME)), c.getString(c
					.getColumnIndex(Video.VideoMetaData.THUMB_PATH)), Utils.convertDateToIntArray(c
					.getString(c.getColumnIndex(Video.VideoMetaData.DATE))), c.getLong(c
					.getColumnIndex(Video.VideoMetaData.SHOT_TS)), c.getDouble(c
					.getColumnIndex(Video.VideoMetaData.LAT)), c.getDouble(c
					.getColumnIndex(Video.VideoMetaData.LON)), c.getDouble(c
					.getColumnIndex(Video.VideoMetaData.ALTITUDE)), c.getDouble(c
					.getColumnIndex(Video.VideoMetaData.ACCURACY)), c.getString(c
					.getColumnIndex(Video.VideoMetaData.DESCRIPTION)), c.getLong(c
					.getColumnIndex(Video.VideoMetaData.LENGTH)), c.getDouble(c
					.getColumnIndex(Video.VideoMetaData.SIZE)), c.getString(c
					.getColumnIndex(Video.VideoMetaData.RESOLUTION))));
		}
		c.close();

		return videosList;
	}

	public Video loadVideo(double id)
	{
		Cursor c = mDb.query(Video.VideoMetaData.TABLE_NAME, Video.VideoMetaData.COLUMNS,
				Video.VideoMetaData.ID + "=" + id, null, null, null, null);
		Video video = null;
		if (c.moveToNext())
		{
			video = new Video(c.getDouble(c.getColumnIndex(Video.VideoMetaData.ID)), c
					.getDouble(c.getColumnIndex(Video.VideoMetaData.PLACE_ID)), c.getString(c
					.getColumnIndex(Video.VideoMetaData.FILENAME)), c.getString(c
					.getColumnIndex(Video.VideoMetaData.PATH)), c.getString(c
					.getColumnIndex(Video.VideoMetaData.THUMB_FILENAME)), c.getString(c
					.getColumnIndex(Video.VideoMetaData.THUMB_PATH)), Utils.convertDateToIntArray(c
					.getString(c.getColumnIndex(Video.VideoMetaData.DATE))), c.getLong(c
					.getColumnIndex(Video.VideoMetaData.SHOT_TS)), c.getDouble(c
					.getColumnIndex(Video.VideoMetaData.LAT)), c.getDouble(c
					.getColumnIndex(Video.VideoMetaData.LON)), c.getDouble(c
					.getColumnIndex(Video.VideoMetaData.ALTITUDE)), c.getDouble(c
					.getColumnIndex(Video.VideoMetaData.ACCURACY)), c.getString(c
					.getColumnIndex(Video.VideoMetaData.DESCRIPTION)), c.getLong(c
					.getColumnIndex(Video.VideoMetaData.LENGTH)), c.getDouble(c
					.getColumnIndex(Video.VideoMetaData.SIZE)), c.getString(c
					.getColumnIndex(Video.VideoMetaData.RESOLUTION)));
		}
		c.close();

		return video;
	}

	public boolean deleteVideo(Video video)
	{
		File file = new File(video.getVideoPath());
		boolean success = false;
		if (file.exists())
		{
			success = file.delete();
		}
		// Same outcome rule as deletePicture: the row goes whenever the id matches, and true also
		// needs the file to have been deleted.
		if (mDb.delete(Video.VideoMetaData.TABLE_NAME, Video.VideoMetaData.ID + "=" + video.mId,
				null) == 1
				&& success)
			return true;
		else
			return false;
	}

	public double createAudioRec(double placeId, String filename, String path, int[] date,
			long shotTs, double lat, double lon, double altitude, double acc, String descr)
	{
		// Audio rows have no thumbnail columns. Otherwise they carry the same position and
		// description fields as pictures.
		AudioRec audioRec = new AudioRec(placeId, filename, path, date, shotTs, lat, lon, altitude, acc,
				descr);
		return mDb.insert(AudioRec.AudioRecMetaData.TABLE_NAME, null, audioRec
				.getAudioRecValues());
	}

	public int deleteAudioRec(double audioRecId)
	{
		// Removes only the row. Unlike deletePicture and deleteVideo, the recording file stays on
		// disk.
		return mDb.delete(AudioRec.AudioRecMetaData.TABLE_NAME, AudioRec.AudioRecMetaData.ID
				+ "=" + audioRecId, null);
	}

	public List<AudioRec> loadAudioRecList(double placeId)
	{
		List<AudioRec> list = new ArrayList<AudioRec>();

		// Returns all recordings of a place in scan order, or an empty list.
		Cursor c = mDb.query(AudioRec.AudioRecMetaData.TABLE_NAME, AudioRec.AudioRecMetaData.COLUMNS,
				AudioRec.AudioRecMetaData.PLACE_ID + "=" + placeId, null, null, null, null);

		while (c.moveToNext())
		{
			list.add(new AudioRec(c.getDouble(c.getColumnIndex(AudioRec.AudioRecMetaData.ID)), c
					.getDouble(c.getColumnIndex(AudioRec.AudioRecMetaData.PLACE_ID)), c
					.getString(c.getColumnIndex(AudioRec.AudioRecMetaData.FILENAME)), c
					.getString(c.getColumnIndex(AudioRec.AudioRecMetaData.PATH)), Utils
					.convertDateToIntArray(c.getString(c
							.getColumnIndex(AudioRec.AudioRecMetaData.DATE))), c.getLong(c
					.getColumnIndex(AudioRec.AudioRecMetaData.SHOT_TS)), c.getDouble(c
					.getColumnIndex(AudioRec.AudioRecMetaData.LAT)), c.getDouble(c
					.getColumnIndex(AudioRec.AudioRecMetaData.LON)), c.getDouble(c
					.getColumnIndex(AudioRec.AudioRecMetaData.ALTITUDE)), c.getDouble(c
					.getColumnIndex(AudioRec.AudioRecMetaData.ACCURACY)), c.getString(c
					.getColumnIndex(AudioRec.AudioRecMetaData.DESCRIPTION))));
		}
		c.close();

		return list;
	}

	public AudioRec loadAudioRec(double id)
	{
		Cursor c = mDb.query(AudioRec.AudioRecMetaData.TABLE_NAME, AudioRec.AudioRecMetaData.COLUMNS,
				AudioRec.AudioRecMetaData.ID + "=" + id, null, null, null, null);
		AudioRec audioRec = null;
		if (c.moveToNext())
		{
			// Returns the recording with that id, or null when none matches.
			audioRec = new AudioRec(c.getDouble(c.getColumnIndex(AudioRec.AudioRecMetaData.ID)), c
					.getDouble(c.getColumnIndex(AudioRec.AudioRecMetaData.PLACE_ID)), c
					.getString(c.getColumnIndex(AudioRec.AudioRecMetaData.FILENAME)), c
					.getString(c.getColumnIndex(AudioRec.AudioRecMetaData.PATH)), Utils
					.convertDateToIntArray(c.getString(c
							.getColumnIndex(AudioRec.AudioRecMetaData.DATE))), c.getLong(c
					.getColumnIndex(AudioRec.AudioRecMetaData.SHOT_TS)), c.getDouble(c
					.getColumnIndex(AudioRec.AudioRecMetaData.LAT)), c.getDouble(c
					.getColumnIndex(AudioRec.AudioRecMetaData.LON)), c.getDouble(c
					.getColumnIndex(AudioRec.AudioRecMetaData.ALTITUDE)), c.getDouble(c
					.getColumnIndex(AudioRec.AudioRecMetaData.ACCURACY)), c.getString(c
					.getColumnIndex(AudioRec.AudioRecMetaData.DESCRIPTION)));
		}
		c.close();

		return audioRec;
	}

	public double createNote(double dayId, double placeId, int[] date, String content, long creationTs, int blogPostID, String blogPostTitle)
	{
		// creationTs comes from the caller, and the blog post id and title are stored with the
		// note. Returns the new row id, or -1.0 on failure.
		Note note = new Note(dayId, placeId, date, content, creationTs, blogPostID, blogPostTitle);
		return mDb.insert(Note.NoteMetaData.TABLE_NAME, null, note.getNoteValues());
	}

	public int updateNote(double id, String content)
	{
		ContentValues values = new ContentValues();
		// Only the content column changes; the blog post id, the title and the creation timestamp
		// keep their values.
		values.put(Note.NoteMetaData.CONTENT, content);

		return mDb.update(Note.NoteMetaData.TABLE_NAME, values, Note.NoteMetaData.ID + "=" + id,
				null);
	}

	public int updateNoteWithBlogPostID(double id, String content, int blogPostID, String blogPostTitle)
	{
		ContentValues values = new ContentValues();
		// Content and both blog post fields are replaced together in one update.
		values.put(Note.NoteMetaData.CONTENT, content);
		values.put(Note.NoteMetaData.BLOG_POST_ID, blogPostID);
		values.put(Note.NoteMetaData.BLOG_POST_TITLE, blogPostTitle);

		return mDb.update(Note.NoteMetaData.TABLE_NAME, values, Note.NoteMetaData.ID + "=" + id,
				null);
	}

	/**
	 * Cancella una specifica nota dal day
	 * 
	 * @param noteId
	 */
	public int deleteNote(double noteId)
	{
		// Returns the number of rows removed, 0 for an unknown id.
		return mDb.delete(Note.NoteMetaData.TABLE_NAME, Note.NoteMetaData.ID + "=" + noteId, null);
	}

	/**
	 * Riceve in input un dayId e torna un'oggetto Note
	 * 
	 * @param dayId
	 */
	public Note loadNoteByDay(double dayId)
	{
		// Only the first note matching the day id is returned; if several match, which one comes
		// first depends on SQLite's scan order. Returns null when none match.
		Cursor c = mDb.query(Note.NoteMetaData.TABLE_NAME, Note.NoteMetaData.COLUMNS,
				Note.NoteMetaData.DAY_ID + "=" + dayId, null, null, null, null);
		Note note = null;

		if (c.moveToNext())
			note = new Note(c.getDouble(c.getColumnIndex(Note.NoteMetaData.ID)), c
					.getDouble(c.getColumnIndex(Note.NoteMetaData.DAY_ID)), c.getDouble(c
					.getColumnIndex(Note.NoteMetaData.PLACE_ID)), Utils.convertDateToIntArray(c
					.getString(c.getColumnIndex(Note.NoteMetaData.DATE))), c
					.getString(c.getColumnIndex(Note.NoteMetaData.CONTENT)), c.getLong(c
					.getColumnIndex(Note.NoteMetaData.CREATION_TS)),
					c.getInt(c.getColumnIndex(Note.NoteMetaData.BLOG_POST_ID)), 
					c.getString(c.getColumnIndex(Note.NoteMetaData.BLOG_POST_TITLE))
					);

		c.close();
		return note;
	}

	/**
	 * Riceve in input placeId e torna un'oggetto Note
	 * 
	 * @param placeId
	 */
	public Note loadNoteByPlace(double placeId)
	{
		// Same rule keyed on the place id: first match or null.
		Cursor c = mDb.query(Note.NoteMetaData.TABLE_NAME, Note.NoteMetaData.COLUMNS,
				Note.NoteMetaData.PLACE_ID + "=" + placeId, null, null, null, null);
		Note note = null;

		if (c.moveToNext())
			note = new Note(c.getDouble(c.getColumnIndex(Note.NoteMetaData.ID)), c
					.getDouble(c.getColumnIndex(Note.NoteMetaData.DAY_ID)), c.getDouble(c
					.getColumnIndex(Note.NoteMetaData.PLACE_ID)), Utils.convertDateToIntArray(c
					.getString(c.getColumnIndex(Note.NoteMetaData.DATE))), c
					.getString(c.getColumnIndex(Note.NoteMetaData.CONTENT)), c.getLong(c
					.getColumnIndex(Note.NoteMetaData.CREATION_TS)),
					c.getInt(c.getColumnIndex(Note.NoteMetaData.BLOG_POST_ID)), 
					c.getString(c.getColumnIndex(Note.NoteMetaData.BLOG_POST_TITLE))
					);
		c.close();
		return note;
	}

	/**
	 * Metodi di utilità
	 */

	public int saveGpsLocationsBuffer(GpsLocation[] locations)
	{
		// error marks a caught failure, and savedNum counts only rows actually inserted.
		boolean error = false;
		int savedNum = 0;
		// insert mode
		String insert = "insert into "
				+ GpsLocation.GpsLocationMetaData.TABLE_NAME
				+ " ("
				+ GpsLocation.GpsLocationMetaData.TRAVEL_ID + ", "
				+ GpsLocation.GpsLocationMetaData.DATE + ", "
				+ GpsLocation.GpsLocationMetaData.GPS_PROVIDER + ", "
				+ GpsLocation.GpsLocationMetaData.LAT + ", "
				+ GpsLocation.GpsLocationMetaData.LON + ", "
				+ GpsLocation.GpsLocationMetaData.ACCURACY + ", "
				+ GpsLocation.GpsLocationMetaData.ALTITUDE + ", "
				+ GpsLocation.GpsLocationMetaData.SPEED + ", "
				+ GpsLocation.GpsLocationMetaData.TIMESTAMP + ", "
				+ GpsLocation.GpsLocationMetaData.SATS_NUM + ", "
				+ GpsLocation.GpsLocationMetaData.ADDRESS_LINE0 + ", "
				+ GpsLocation.GpsLocationMetaData.ADDRESS_LINE1 + ") values "
				+ "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		try
		{

			// Synchronous writes are turned off for the batch so SQLite skips disk syncs while
			// inserting. The finally block sets them back to NORMAL whatever happens.
			mDb.execSQL("PRAGMA synchronous=OFF");
			// One transaction covers the whole buffer. Either every non-null location is
			// committed, or, on a caught error, setTransactionSuccessful is skipped and
			// endTransaction rolls everything back.
			mDb.beginTransaction();
			// inserisce il tutto tramite un unico statement compilato
			SQLiteStatement st = mDb.compileStatement(insert);
			for (int i = 0; i < locations.length; i++)
			{
				GpsLocation gpsLoc = locations[i];
				// Null slots are skipped without counting, so a buffer of 5 with 1 null returns 4.
				if (gpsLoc == null)
					continue;
				st.bindDouble(1, gpsLoc.mTravelId);
				// The date goes through convertDateIntoDbString, the same conversion the dated
				// loadTrack variants use in their filter, so stored and queried date strings
				// match.
				st.bindString(2, Utils.convertDateIntoDbString(gpsLoc.mDate));
				st.bindString(3, gpsLoc.getProvider());
				st.bindDouble(4, gpsLoc.getLatitude());
				st.bindDouble(5, gpsLoc.getLongitude());
				st.bindDouble(6, gpsLoc.getAccuracy());
				st.bindDouble(7, gpsLoc.getAltitude());
				st.bindDouble(8, gpsLoc.getSpeed());
				st.bindLong(9, gpsLoc.getTime());
				// The satellite count is bound as text; the loaders read it back with getInt.
				st.bindString(10, String.valueOf(gpsLoc.mSatsNum));
				st.bindString(11, gpsLoc.mAddressLine0);
				st.bindString(12, gpsLoc.mAddressLine1);

				// The compiled statement is reused: each executeInsert uses the values just bound
				// for this location, which replace the previous location's values.
				st.executeInsert();
				savedNum++;
			}
			mDb.setTransactionSuccessful();
		}
		catch (ConcurrentModificationException e)
		{
			error = true;
			e.printStackTrace();
		}
		catch (SQLException e)
		{
			error = true;
			e.printStackTrace();
		}
		finally
		{
			mDb.endTransaction();
			mDb.execSQL("PRAGMA synchronous=NORMAL");
		}

		// -1 signals a rolled-back batch; otherwise the number of inserted rows is returned.
		return error ? -1 : savedNum;
	}

	public GpsLocation[] loadFullTrack(double travelId, int subsample)
	{
		// Selects all stored points of the travel in SQLite's scan order, with no date filter.
		Cursor c = mDb.query(GpsLocation.GpsLocationMetaData.TABLE_NAME,
				GpsLocation.GpsLocationMetaData.COLUMNS,
				GpsLocation.GpsLocationMetaData.TRAVEL_ID + "=" + travelId, null, null, null, null);

		// An empty result yields null rather than an empty array, so callers must check for null.
		// An array can still come back empty when every sampled row is a network fix.
		if (c == null || c.getCount() == 0)
		{
			if (c != null)
				c.close();
			return null;
		}
		else
		{
			GpsLocation[] track;

			List<GpsLocation> gpsLocationsList = new ArrayList<GpsLocation>();

			int i = 0; /**
			 * prende 1 punto ogni subsample
			 */
			Location location;
			while (c.moveToNext())
			{
				// subsample must be at least 1, because 0 makes the modulo throw
				// ArithmeticException. The index counts every row, network ones included: with
				// subsample 3 and eight rows, rows 0, 3 and 6 are considered, and any of them
				// whose provider is network is then dropped.
				if (i % subsample == 0)
				{
					// saveGpsLocationsBuffer writes the provider with bindString, which refuses
					// null, so rows stored through it always have a provider for this equals call.
					if (!c
							.getString(
									c.getColumnIndex(GpsLocation.GpsLocationMetaData.GPS_PROVIDER))
							.equals("network"))
					{ // filtra solo i dati
						// satellitari
						location = new Location(c.getString(c
								.getColumnIndex(GpsLocation.GpsLocationMetaData.GPS_PROVIDER)));
						location.setLatitude(c.getDouble(c
								.getColumnIndex(GpsLocation.GpsLocationMetaData.LAT)));
						location.setLongitude(c.getDouble(c
								.getColumnIndex(GpsLocation.GpsLocationMetaData.LON)));
						// Accuracy and speed are read as doubles and narrowed to float because
						// Location takes floats for them.
						location.setAccuracy((float) c.getDouble(c
								.getColumnIndex(GpsLocation.GpsLocationMetaData.ACCURACY)));
						location.setAltitude(c.getDouble(c
								.getColumnIndex(GpsLocation.GpsLocationMetaData.ALTITUDE)));
						location.setSpeed((float) c.getDouble(c
								.getColumnIndex(GpsLocation.GpsLocationMetaData.SPEED)));
						location.setTime(c.getLong(c
								.getColumnIndex(GpsLocation.GpsLocationMetaData.TIMESTAMP)));

						// The GpsLocation wraps the rebuilt Location together with id, travel id,
						// date, satellite count and address lines.
						gpsLocationsList
								.add(new GpsLocation(c.getDouble(c
										.getColumnIndex(GpsLocation.GpsLocationMetaData.ID)), c
										.getDouble(c
												.getColumnIndex(GpsLocation.GpsLocationMetaData.TRAVEL_ID)),
										Utils.convertDateToIntArray(c.getString(c
												.getColumnIndex(GpsLocation.GpsLocationMetaData.DATE))),
										location, c.getInt(c
												.getColumnIndex(GpsLocation.GpsLocationMetaData.SATS_NUM)),
										c
												.getString(c
														.getColumnIndex(GpsLocation.GpsLocationMetaData.ADDRESS_LINE0)),
										c
												.getString(c
														.getColumnIndex(GpsLocation.GpsLocationMetaData.ADDRESS_LINE1))));
					}
				}
				i++;
			}

			// The kept points are copied into an array of exactly their count.
			track = gpsLocationsList.toArray(new GpsLocation[gpsLocationsList.size()]);
			c.close();
			return track;
		}
	}

	public GpsLocation[] loadTrack(double travelId, int[] date, int subsample)
	{
		// Narrows the points to one date by matching the stored date string, built by the same
		// conversion used on insert.
		Cursor c = mDb.query(GpsLocation.GpsLocationMetaData.TABLE_NAME,
				GpsLocation.GpsLocationMetaData.COLUMNS,
				GpsLocation.GpsLocationMetaData.TRAVEL_ID + "=" + travelId
						+ " and " + GpsLocation.GpsLocationMetaData.DATE + "='"
						+ Utils.convertDateIntoDbString(date) + "'", null, null, null, null);

		if (c == null || c.getCount() == 0)
		{
			if (c != null)
				c.close();
			return null;
		}
		else
		{
			GpsLocation[] track;

			List<GpsLocation> gpsLocationsList = new ArrayList<GpsLocation>();

			/**
			 * prende 1 punto ogni subsample
			 */
			int i = 0;
			Location location;
			while (c.moveToNext())
			{
				// Same sampling and provider filter as loadFullTrack, restricted to that date.
				if (i % subsample == 0)
				{
					if (!c
							.getString(
									c.getColumnIndex(GpsLocation.GpsLocationMetaData.GPS_PROVIDER))
							.equals("network"))
					{ // filtra solo i dati
						// satellitari
						location = new Location(c.getString(c
								.getColumnIndex(GpsLocation.GpsLocationMetaData.GPS_PROVIDER)));
						location.setLatitude(c.getDouble(c
								.getColumnIndex(GpsLocation.GpsLocationMetaData.LAT)));
						location.setLongitude(c.getDouble(c
								.getColumnIndex(GpsLocation.GpsLocationMetaData.LON)));
						location.setAccuracy((float) c.getDouble(c
								.getColumnIndex(GpsLocation.GpsLocationMetaData.ACCURACY)));
						location.setAltitude(c.getDouble(c
								.getColumnIndex(GpsLocation.GpsLocationMetaData.ALTITUDE)));
						location.setSpeed((float) c.getDouble(c
								.getColumnIndex(GpsLocation.GpsLocationMetaData.SPEED)));
						location.setTime(c.getLong(c
								.getColumnIndex(GpsLocation.GpsLocationMetaData.TIMESTAMP)));

						gpsLocationsList
								.add(new GpsLocation(c.getDouble(c
										.getColumnIndex(GpsLocation.GpsLocationMetaData.ID)), c
										.getDouble(c
												.getColumnIndex(GpsLocation.GpsLocationMetaData.TRAVEL_ID)),
										Utils.convertDateToIntArray(c.getString(c
												.getColumnIndex(GpsLocation.GpsLocationMetaData.DATE))),
										location, c.getInt(c
												.getColumnIndex(GpsLocation.GpsLocationMetaData.SATS_NUM)),
										c
												.getString(c
														.getColumnIndex(GpsLocation.GpsLocationMetaData.ADDRESS_LINE0)),
										c
												.getString(c
														.getColumnIndex(GpsLocation.GpsLocationMetaData.ADDRESS_LINE1))));
					}
				}
				i++;
			}

			track = gpsLocationsList.toArray(new GpsLocation[gpsLocationsList.size()]);
			c.close();
			return track;
		}
	}

	/**
	 * Legge una porzione della traccia gps di un giorno
	 * 
	 * @param travelId
	 * @param date
	 * @param subsample
	 * @param baseLimit
	 * @param offset
	 */
	public GpsLocation[] loadTrack(double travelId, int[] date, int subsample, int baseLimit,
			int offset)
	{
		// The limit string is built as baseLimit, offset, and SQLite reads LIMIT a, b as skip a
		// rows and then return at most b. So baseLimit 100 and offset 50 skip 100 points and
		// return up to 50.
		Cursor c = mDb.query(GpsLocation.GpsLocationMetaData.TABLE_NAME,
				GpsLocation.GpsLocationMetaData.COLUMNS,
				GpsLocation.GpsLocationMetaData.TRAVEL_ID + "=" + travelId
						+ " and " + GpsLocation.GpsLocationMetaData.DATE + "='"
						+ Utils.convertDateIntoDbString(date) + "'", null, null, null, null,
				String.valueOf(baseLimit) + ", " + String.valueOf(offset));

		if (c == null || c.getCount() == 0)
		{
			if (c != null)
				c.close();
			return null;
		}
		else
		{
			GpsLocation[] track;

			List<GpsLocation> gpsLocationsList = new ArrayList<GpsLocation>();

			/**
			 * prende 1 punto ogni subsample
			 */
			int i = 0;
			Location location;
			while (c.moveToNext())
			{
				// The sampling index restarts at 0 for each page, so which points are kept depends
				// on where the page starts.
				if (i % subsample == 0)
				{
					if (!c
							.getString(
									c.getColumnIndex(GpsLocation.GpsLocationMetaData.GPS_PROVIDER))
							.equals("network"))
					{ // filtra solo i dati
						// satellitari
						location = new Location(c.getString(c
								.getColumnIndex(GpsLocation.GpsLocationMetaData.GPS_PROVIDER)));
						location.setLatitude(c.getDouble(c
								.getColumnIndex(GpsLocation.GpsLocationMetaData.LAT)));
						location.setLongitude(c.getDouble(c
								.getColumnIndex(GpsLocation.GpsLocationMetaData.LON)));
						location.setAccuracy((float) c.getDouble(c
								.getColumnIndex(GpsLocation.GpsLocationMetaData.ACCURACY)));
						location.setAltitude(c.getDouble(c
								.getColumnIndex(GpsLocation.GpsLocationMetaData.ALTITUDE)));
						location.setSpeed((float) c.getDouble(c
								.getColumnIndex(GpsLocation.GpsLocationMetaData.SPEED)));
						location.setTime(c.getLong(c
								.getColumnIndex(GpsLocation.GpsLocationMetaData.TIMESTAMP)));

						gpsLocationsList
								.add(new GpsLocation(c.getDouble(c
										.getColumnIndex(GpsLocation.GpsLocationMetaData.ID)), c
										.getDouble(c
												.getColumnIndex(GpsLocation.GpsLocationMetaData.TRAVEL_ID)),
										Utils.convertDateToIntArray(c.getString(c
												.getColumnIndex(GpsLocation.GpsLocationMetaData.DATE))),
										location, c.getInt(c
												.getColumnIndex(GpsLocation.GpsLocationMetaData.SATS_NUM)),
										c
												.getString(c
														.getColumnIndex(GpsLocation.GpsLocationMetaData.ADDRESS_LINE0)),
										c
												.getString(c
														.getColumnIndex(GpsLocation.GpsLocationMetaData.ADDRESS_LINE1))));
					}
				}
				i++;
			}

			track = gpsLocationsList.toArray(new GpsLocation[gpsLocationsList.size()]);
			c.close();
			return track;
		}
	}

	public GpsLocation[] loadTrack(double travelId, int baseLimit, int offset)
	{
		// Uses the same two-number limit as the paged date variant: the first number is rows to
		// skip, the second the maximum returned. There is no date filter and no subsampling here.
		Cursor c = mDb.query(GpsLocation.GpsLocationMetaData.TABLE_NAME,
				GpsLocation.GpsLocationMetaData.COLUMNS,
				GpsLocation.GpsLocationMetaData.TRAVEL_ID + "=" + travelId, null, null, null, null,
				String.valueOf(baseLimit) + ", " + String.valueOf(offset));

		if (c == null || c.getCount() == 0)
		{
			if (c != null)
				c.close();
			return null;
		}
		else
		{
			GpsLocation[] track;

			List<GpsLocation> gpsLocationsList = new ArrayList<GpsLocation>();

			Location location;
			while (c.moveToNext())
			{
				// Network fixes are still dropped, so a page can return fewer points than
				// requested, or an empty array.
				if (!c.getString(c.getColumnIndex(GpsLocation.GpsLocationMetaData.GPS_PROVIDER))
						.equals("network"))
				{ // filtra solo i dati
					// satellitari
					location = new Location(c.getString(c
							.getColumnIndex(GpsLocation.GpsLocationMetaData.GPS_PROVIDER)));
					location.setLatitude(c.getDouble(c
							.getColumnIndex(GpsLocation.GpsLocationMetaData.LAT)));
					location.setLongitude(c.getDouble(c
							.getColumnIndex(GpsLocation.GpsLocationMetaData.LON)));
					location
							.setAccuracy((float) c.getDouble(c
									.getColumnIndex(GpsLocation.GpsLocationMetaData.ACCURACY)));
					location.setAltitude(c.getDouble(c
							.getColumnIndex(GpsLocation.GpsLocationMetaData.ALTITUDE)));
					location.setSpeed((float) c.getDouble(c
							.getColumnIndex(GpsLocation.GpsLocationMetaData.SPEED)));
					location.setTime(c.getLong(c
							.getColumnIndex(GpsLocation.GpsLocationMetaData.TIMESTAMP)));

					gpsLocationsList.add(new GpsLocation(c.getDouble(c
							.getColumnIndex(GpsLocation.GpsLocationMetaData.ID)), c.getDouble(c
							.getColumnIndex(GpsLocation.GpsLocationMetaData.TRAVEL_ID)), Utils
							.convertDateToIntArray(c.getString(c
									.getColumnIndex(GpsLocation.GpsLocationMetaData.DATE))),
							location, c.getInt(c
									.getColumnIndex(GpsLocation.GpsLocationMetaData.SATS_NUM)), c
									.getString(c
											.getColumnIndex(GpsLocation.GpsLocationMetaData.ADDRESS_LINE0)), c
									.getString(c
											.getColumnIndex(GpsLocation.GpsLocationMetaData.ADDRESS_LINE1))));
				}
			}

			track = gpsLocationsList.toArray(new GpsLocation[gpsLocationsList.size()]);
			c.close();
			return track;
		}
	}

	public int getTrackLength(double travelId)
	{
		// Counts every stored point of the travel by reading only the id column. Network fixes are
		// included, so the count can exceed what the loaders return.
		Cursor c = mDb.query(GpsLocation.GpsLocationMetaData.TABLE_NAME,
				new String[] { GpsLocation.GpsLocationMetaData.ID },
				GpsLocation.GpsLocationMetaData.TRAVEL_ID + "=" + travelId, null, null, null, null);
		int count = (c == null ? 0 : c.getCount());
		if (c != null)
			c.close();
		return count;
	}

	/**
	 * Metodi CRUD per la tabella dei POI (presi da wikipedia in formato
	 * articolo, da flickr in formato foto o da google places (places id)
	 * 
	 */

	/**
	 * Salva un POI
	 * 
	 * @param poi
	 */

	public double savePOI(POI poi)
	{
		// Returns the row id of the new POI, or -1.0 on failure.
		return mDb.insert(POI.POIMetaData.TABLE_NAME, null, poi.getPOIValues());
	}

	public List<POI> loadPOIs(double travelId)
	{
		List<POI> poiList = new ArrayList<POI>();

		// POIs of the travel are returned newest first by creation time.
		Cursor c = mDb.query(POI.POIMetaData.TABLE_NAME, POI.POIMetaData.COLUMNS,
				POI.POIMetaData.TRAVEL_ID + "=" + travelId, null, null, null,
				POI.POIMetaData.CREATION_TS + " DESC");

		while (c.moveToNext())
		{
			// The constructor takes the core columns, and the rest are copied onto public fields
			// afterwards. loadPOIs is the only loader here that fills all of those fields.
			POI poi = new POI(c.getDouble(c.getColumnIndex(POI.POIMetaData.ID)), c.getDouble(c
					.getColumnIndex(POI.POIMetaData.TRAVEL_ID)), c.getInt(c
					.getColumnIndex(POI.POIMetaData.TYPE)), c.getLong(c
					.getColumnIndex(POI.POIMetaData.CREATION_TS)), c.getString(c
					.getColumnIndex(POI.POIMetaData.TRAVEL_NAME)), c.getString(c
					.getColumnIndex(POI.POIMetaData.TITLE)), c.getDouble(c
					.getColumnIndex(POI.POIMetaData.LAT)), c.getDouble(c
					.getColumnIndex(POI.POIMetaData.LON)));

			poi.mDescription = c.getString(c.getColumnIndex(POI.POIMetaData.DESCRIPTION));
			poi.mWikiUrl = c.getString(c.getColumnIndex(POI.POIMetaData.WIKI_URL));
			poi.mImageUrl = c.getString(c.getColumnIndex(POI.POIMetaData.IMAGE_URL));
			poi.mThumbUrl = c.getString(c.getColumnIndex(POI.POIMetaData.THUMB_URL));
			poi.mImageName = c.getString(c.getColumnIndex(POI.POIMetaData.IMAGE_NAME));
			poi.mThumbName = c.getString(c.getColumnIndex(POI.POIMetaData.THUMB_NAME));
			poi.mAltitude = c.getDouble(c.getColumnIndex(POI.POIMetaData.ALTITUDE));
			poi.mAddress = c.getString(c.getColumnIndex(POI.POIMetaData.ADDRESS_LINE0));
			poi.mLocality = c.getString(c.getColumnIndex(POI.POIMetaData.ADDRESS_LINE1));
			poi.mRating = c.getString(c.getColumnIndex(POI.POIMetaData.RATING));
			poiList.add(poi);
		}
		c.close();

		return poiList;
	}
	
	public int getPOIsCount()
	{
		// Counts POIs across every travel, reading only their ids.
		Cursor c = mDb.query(POI.POIMetaData.TABLE_NAME, new String[] {POI.POIMetaData.ID}, 
				null, null, null, null, null);
		
		int count = c.getCount();
		c.close();
		return count;
	}

	public POI isWikiPOIsaved(String wikiUrl)
	{
		// Matches the wiki URL as a bound parameter; String.valueOf turns a null argument into the
		// text null, so null searches for that literal. When several rows match, the loop leaves
		// the last one, and null means no match.
		Cursor c = mDb.query(POI.POIMetaData.TABLE_NAME, POI.POIMetaData.COLUMNS,
				POI.POIMetaData.WIKI_URL + "=?", new String[] { String.valueOf(wikiUrl) }, null, null, null);

		POI poi = null;

		while (c.moveToNext())
		{
			poi = new POI(c.getDouble(c.getColumnIndex(POI.POIMetaData.ID)), c
					.getDouble(c.getColumnIndex(POI.POIMetaData.TRAVEL_ID)), c.getInt(c
					.getColumnIndex(POI.POIMetaData.TYPE)), c.getLong(c
					.getColumnIndex(POI.POIMetaData.CREATION_TS)),
					c.getString(c.getColumnIndex(POI.POIMetaData.TRAVEL_NAME)), c.getString(c
							.getColumnIndex(POI.POIMetaData.TITLE)), c.getDouble(c
							.getColumnIndex(POI.POIMetaData.LAT)), c.getDouble(c
							.getColumnIndex(POI.POIMetaData.LON)));

			// Beyond the constructor, only the wiki URL, altitude and address fields are read.
			// Description, image fields and rating are not read.
			poi.mWikiUrl = c.getString(c.getColumnIndex(POI.POIMetaData.WIKI_URL));
			poi.mAltitude = c.getDouble(c.getColumnIndex(POI.POIMetaData.ALTITUDE));
			poi.mAddress = c.getString(c.getColumnIndex(POI.POIMetaData.ADDRESS_LINE0));
			poi.mLocality = c.getString(c.getColumnIndex(POI.POIMetaData.ADDRESS_LINE1));
		}
		c.close();

		return poi;
	}

	public POI isFlickrPOIsaved(String highUrl)
	{
		// Looks up by IMAGE_URL, the same column isGplacesPOIsaved uses for a photo reference, so
		// either method can match a row saved for the other.
		Cursor c = mDb.query(POI.POIMetaData.TABLE_NAME, POI.POIMetaData.COLUMNS,
				POI.POIMetaData.IMAGE_URL + "=?", new String[] { String.valueOf(highUrl) }, null, null, null);

		POI poi = null;

		while (c.moveToNext())
		{
			poi = new POI(c.getDouble(c.getColumnIndex(POI.POIMetaData.ID)), c
					.getDouble(c.getColumnIndex(POI.POIMetaData.TRAVEL_ID)), c.getInt(c
					.getColumnIndex(POI.POIMetaData.TYPE)), c.getLong(c
					.getColumnIndex(POI.POIMetaData.CREATION_TS)),
					c.getString(c.getColumnIndex(POI.POIMetaData.TRAVEL_NAME)), c.getString(c
							.getColumnIndex(POI.POIMetaData.TITLE)), c.getDouble(c
							.getColumnIndex(POI.POIMetaData.LAT)), c.getDouble(c
							.getColumnIndex(POI.POIMetaData.LON)));

			poi.mDescription = c.getString(c.getColumnIndex(POI.POIMetaData.DESCRIPTION));
			poi.mImageUrl = c.getString(c.getColumnIndex(POI.POIMetaData.IMAGE_URL));
			poi.mThumbUrl = c.getString(c.getColumnIndex(POI.POIMetaData.THUMB_URL));
			poi.mImageName = c.getString(c.getColumnIndex(POI.POIMetaData.IMAGE_NAME));
			poi.mThumbName = c.getString(c.getColumnIndex(POI.POIMetaData.THUMB_NAME));
			poi.mAltitude = c.getDouble(c.getColumnIndex(POI.POIMetaData.ALTITUDE));
			poi.mAddress = c.getString(c.getColumnIndex(POI.POIMetaData.ADDRESS_LINE0));
			poi.mLocality = c.getString(c.getColumnIndex(POI.POIMetaData.ADDRESS_LINE1));
		}
		c.close();

		return poi;
	}

	public POI isGplacesPOIsaved(String photoRef)
	{
		Cursor c = mDb.query(POI.POIMetaData.TABLE_NAME, POI.POIMetaData.COLUMNS,
				POI.POIMetaData.IMAGE_URL + "=?", new String[] { String.valueOf(photoRef) }, null, null, null);

		POI poi = null;

		while (c.moveToNext())
		{
			// Fills the same fields as isFlickrPOIsaved plus rating. The last matching row wins,
			// and null means none.
			poi = new POI(c.getDouble(c.getColumnIndex(POI.POIMetaData.ID)), c
					.getDouble(c.getColumnIndex(POI.POIMetaData.TRAVEL_ID)), c.getInt(c
					.getColumnIndex(POI.POIMetaData.TYPE)), c.getLong(c
					.getColumnIndex(POI.POIMetaData.CREATION_TS)),
					c.getString(c.getColumnIndex(POI.POIMetaData.TRAVEL_NAME)), c.getString(c
							.getColumnIndex(POI.POIMetaData.TITLE)), c.getDouble(c
							.getColumnIndex(POI.POIMetaData.LAT)), c.getDouble(c
							.getColumnIndex(POI.POIMetaData.LON)));

			poi.mDescription = c.getString(c.getColumnIndex(POI.POIMetaData.DESCRIPTION));
			poi.mImageUrl = c.getString(c.getColumnIndex(POI.POIMetaData.IMAGE_URL));
			poi.mThumbUrl = c.getString(c.getColumnIndex(POI.POIMetaData.THUMB_URL));
			poi.mImageName = c.getString(c.getColumnIndex(POI.POIMetaData.IMAGE_NAME));
			poi.mThumbName = c.getString(c.getColumnIndex(POI.POIMetaData.THUMB_NAME));
			poi.mAltitude = c.getDouble(c.getColumnIndex(POI.POIMetaData.ALTITUDE));
			poi.mAddress = c.getString(c.getColumnIndex(POI.POIMetaData.ADDRESS_LINE0));
			poi.mLocality = c.getString(c.getColumnIndex(POI.POIMetaData.ADDRESS_LINE1));
			poi.mRating = c.getString(c.getColumnIndex(POI.POIMetaData.RATING));
		}
		c.close();

		return poi;
	}

	public POI loadUserPOI(double id)
	{
		// Reads description, image name, altitude, address fields and rating, but none of the URL
		// columns. Returns null when no row has the id.
		Cursor c = mDb.query(POI.POIMetaData.TABLE_NAME, POI.POIMetaData.COLUMNS, POI.POIMetaData.ID
				+ "=" + id, null, null, null, null);

		POI poi = null;
		while (c.moveToNext())
		{
			poi = new POI(c.getDouble(c.getColumnIndex(POI.POIMetaData.ID)), c
					.getDouble(c.getColumnIndex(POI.POIMetaData.TRAVEL_ID)), c.getInt(c
					.getColumnIndex(POI.POIMetaData.TYPE)), c.getLong(c
					.getColumnIndex(POI.POIMetaData.CREATION_TS)),
					c.getString(c.getColumnIndex(POI.POIMetaData.TRAVEL_NAME)), c.getString(c
							.getColumnIndex(POI.POIMetaData.TITLE)), c.getDouble(c
							.getColumnIndex(POI.POIMetaData.LAT)), c.getDouble(c
							.getColumnIndex(POI.POIMetaData.LON)));

			poi.mDescription = c.getString(c.getColumnIndex(POI.POIMetaData.DESCRIPTION));
			poi.mImageName = c.getString(c.getColumnIndex(POI.POIMetaData.IMAGE_NAME));
			poi.mAltitude = c.getDouble(c.getColumnIndex(POI.POIMetaData.ALTITUDE));
			poi.mAddress = c.getString(c.getColumnIndex(POI.POIMetaData.ADDRESS_LINE0));
			poi.mLocality = c.getString(c.getColumnIndex(POI.POIMetaData.ADDRESS_LINE1));
			poi.mRating = c.getString(c.getColumnIndex(POI.POIMetaData.RATING));
		}
		c.close();

		return poi;
	}

	public void deletePOI(double id)
	{
		// The row is read first so the image and thumbnail names are known before it is deleted.
		Cursor c = mDb.query(POI.POIMetaData.TABLE_NAME, POI.POIMetaData.COLUMNS, POI.POIMetaData.ID
				+ "=" + id, null, null, null, null);

		while (c.moveToNext())
		{
			String imageName = c.getString(c.getColumnIndex(POI.POIMetaData.IMAGE_NAME));
			String thumbName = c.getString(c.getColumnIndex(POI.POIMetaData.THUMB_NAME));

			if (imageName != null)
			{
				// Files are looked up in the folder returned by Utils.getPOIDir, and the boolean
				// result of delete is ignored.
				File imageFile = new File(Utils.getPOIDir(), imageName);
				if (imageFile.exists())
				{
					imageFile.delete();
				}
			}

			// per i POI di tipo 4 viene cancellata solo l'immagine,
			// non il thumbnail
			if (c.getInt(c.getColumnIndex(POI.POIMetaData.TYPE)) != 4)
			{

				if (thumbName != null)
				{
					File thumbFile = new File(Utils.getPOIDir(), thumbName);
					if (thumbFile.exists())
					{
						thumbFile.delete();
					}
				}
			}
		}
		c.close();

		// The row is deleted whether or not the files existed or were removed.
		mDb.delete(POI.POIMetaData.TABLE_NAME,
				POI.POIMetaData.ID + "=" + id, null);
	}

	public int updatePOIAddress(double poiId, String address, String locality)
	{
		ContentValues values = new ContentValues();
		values.put(POI.POIMetaData.ADDRESS_LINE0, address);
		values.put(POI.POIMetaData.ADDRESS_LINE1, locality);

		// ADDRESS_LINE0 takes the address and ADDRESS_LINE1 the locality, the same pairing
		// loadPOIs uses to fill mAddress and mLocality.
		return mDb.update(POI.POIMetaData.TABLE_NAME, values, POI.POIMetaData.ID + "=" + poiId,
				null);
	}

	public int updatePOIAltitude(double poiId, int altitude)
	{
		ContentValues values = new ContentValues();
		// Altitude is written as an integer value, while the loaders read the column back with
		// getDouble.
		values.put(POI.POIMetaData.ALTITUDE, Integer.valueOf(altitude));

		return mDb.update(POI.POIMetaData.TABLE_NAME, values, POI.POIMetaData.ID + "=" + poiId,
				null);
	}

	/**
	 * Metodi di utilita' della tabella dei tipi google places
	 * 
	 */

	public boolean[] getSelectedTypes()
	{
		// Flags come back in table order, which must line up with
		// Constants.GooglePlacesTypes.types; the seeding in onCreate inserts rows in that array's
		// order.
		Cursor c = mDb.query("selected_gplaces_types", new String[] { "selected" },
				null, null, null, null, null);

		int size;
		if ((size = c.getCount()) > 0)
		{
			boolean[] selectedTypes = new boolean[size];
			int i = 0;

			while (c.moveToNext())
			{
				// Selection is stored as the text true or false, and any other value reads as not
				// selected.
				if (c.getString(c.getColumnIndex("selected")).equals(
						"true"))
					selectedTypes[i] = true;
				else
					selectedTypes[i] = false;

				i++;
			}
			c.close();
			return selectedTypes;
		}

		else
		{
			c.close();
			// An empty table falls back to the default selection flags from the constants.
			return Constants.GooglePlacesTypes.initSelectedTypes;
		}
	}

	public void setSelectedTypes(boolean[] types)
	{
		// Index i in types is matched to the type name at index i of the constants array, so a
		// longer types array throws ArrayIndexOutOfBoundsException. An update whose name matches
		// no row changes nothing.
		for (int i = 0; i < types.length; i++)
		{
			String typeName = Constants.GooglePlacesTypes.types[i];
			String typeVal = "false";

			if (types[i])
				typeVal = "true";

			ContentValues typeValue = new ContentValues();
			typeValue.put("selected", typeVal);

			// The type name is placed in the WHERE clause between single quotes, and it always
			// comes from the constant list.
			mDb.update("selected_gplaces_types", typeValue,
					"type='" + typeName + "'", null);

		}
	}

	public List<String> getTypesList()
	{
		List<String> typesList = new ArrayList<String>();

		Cursor c = mDb.query("selected_gplaces_types", new String[] { "type" }, null,
				null, null, null, null);

		while (c.moveToNext())
		{
			// Names are returned in table order, the same order getSelectedTypes uses for its
			// flags.
			typesList.add(c.getString(c.getColumnIndex("type")));
		}
		c.close();

		return typesList;
	}

	/**
	 * Ritorna true se c'e' almeno un tipo selezionato
	 */
	public boolean isAtLeastOneTypeSelected()
	{
		Cursor c = mDb.query("selected_gplaces_types", new String[] { "selected" },
				null, null, null, null, null);

		boolean found = false;
		// The loop stops at the first row that reads true. An empty table returns false.
		while (c.moveToNext() && !found)
		{
			if (c.getString(c.getColumnIndex("selected")).equals("true"))
			{
				found = true;
			}
		}
		c.close();

		return found;
	}

	/**
	 * Metodi di utilita' per i Day
	 * 
	 */

	public int deleteDay(double dayId)
	{

		// Deletes only the day row. Places and their folders are handled separately, for example
		// by deletePlacesByDayId in updateTravelDays.
		return mDb.delete(Day.DayMetaData.TABLE_NAME, Day.DayMetaData.ID + "=" + dayId, null);
	}

	/**
	 * Aggiorna un viaggio esistente aggiungendo i giorni adatti ad ospitare il
	 * nuovo periodo per il viaggio e eliminando quelli non piu' necessari.
	 * 
	 * @param travelName
	 * @param travelId
	 * @param firstDate
	 * @param lastDate
	 */
	public void updateTravelDays(String travelName, double travelId, Calendar firstDate, Calendar lastDate)
	{
		// prendi la lista dei vecchi giorni del viaggio
		List<Day> oldDaysList = loadDays(travelId);

		// A travel with no stored days is left untouched, because the method only reshapes days
		// that already exist.
		if (oldDaysList != null && oldDaysList.size() != 0)
		{
			// ricava il primo e ultimo giorno del viaggio attuale
			Day startDay = oldDaysList.get(0);
			// The first and last list elements are taken as start and end, which relies on
			// loadDays returning days in date order.
			Day endDay = oldDaysList.get(oldDaysList.size() - 1);

			// determina la data del primo giorno e dell'ultimo giorno del
			// viaggio esistente
			Calendar dayStartDate = Calendar.getInstance(), dayLastDate = Calendar.getInstance();
			// Stored dates are day, month, year, while Calendar.set takes year, month, day, so the
			// indices are reversed here.
			dayStartDate.set(startDay.mDate[2], startDay.mDate[1], startDay.mDate[0]);
			dayLastDate.set(endDay.mDate[2], endDay.mDate[1], endDay.mDate[0]);

			int i;
			// Case 1 runs when the new start is strictly earlier. after compares full instants,
			// including the time of day left by Calendar.getInstance, and the equalTwoCalendars
			// test excludes dates that helper treats as the same day.
			List<Day> newDaysList;

			/**
			 * Caso 1 - il nuovo viaggio inizia prima del vecchio
			 */
			if (dayStartDate.after(firstDate) && !Utils.equalTwoCalendars(dayStartDate, firstDate))
			{
				// allora il nuovo viaggio ha la data piu' vecchia rispetto al
				// viaggio esistente -> aggiungi dei giorni in testa
				Log.d("DbManager", "updateTravelDays()--> 1 - il nuovo viaggio inizia prima del vecchio ");

				// calcola il numero di giorni che vanno in testa
				int numberOfDaysToAdd = Utils.daysBetween(firstDate, dayStartDate);
				// If daysBetween returns n, the loop below creates n days, running from firstDate
				// through firstDate plus n minus 1.
				Log.d("DbManager", "updateTravelDays()--> numero di giorni da aggiungere: "
						+ numberOfDaysToAdd);

				// crea una lista apposita di giorni (per ora vuota)
				newDaysList = new ArrayList<Day>();
				// clona il firstDate per aumentare solo il clone
				Calendar clonedFirstDate = (Calendar) firstDate.clone();

				// creati nuovi giorni da aggiungere
				for (i = 0; i < numberOfDaysToAdd; i++)
				{
					// The first new day uses firstDate itself, and later ones add one day each.
					// Working on the clone keeps the caller's firstDate unchanged for the
					// comparisons in case 3.
					if (i > 0) // aumenta solo a partire dal secondo giro
						// nell'aggiunta della data
						clonedFirstDate.add(Calendar.DAY_OF_MONTH, 1);

					// The array is built as day, month, year with Calendar's zero-based month, the
					// layout every stored date uses here.
					int[] dayDate = new int[] { clonedFirstDate.get(Calendar.DAY_OF_MONTH),
							clonedFirstDate.get(Calendar.MONTH),
							clonedFirstDate.get(Calendar.YEAR) };
					final Day newDay = new Day(travelId, dayDate, System
							.currentTimeMillis(), 0);

					newDaysList.add(newDay);

					Log.d("DbManager",
							"updateTravelDays()--> creato nuovo giorno con data "
									+ Utils.getFormattedDate(dayDate, mContext, true)
									+ " e aggiunto alla lista newDays");
				}

				// aggiungi i vecchi giorni del travel nella lista newDays
				for (i = 0; i < oldDaysList.size(); i++)
				{
					// Old days are appended after the new ones and reinserted below, so row ids
					// increase in date order and loadDays keeps returning days in date order.
					newDaysList.add(oldDaysList.get(i));
					Log.d("DbManager",
							"updateTravelDays()--> old travel day aggiunto a newTravelDays");
				}

				// This only empties the in-memory list. The old rows are deleted one by one in the
				// next loop.
				oldDaysList.clear(); // azzera i vecchi giorni

				// aggiorno il db con i nuovi giorni

				for (i = 0; i < newDaysList.size(); i++)
				{
					Day day = newDaysList.get(i);
					// Every day in the merged list gets a new row, new days and old days alike.
					double newDayId = mDb.insert(Day.DayMetaData.TABLE_NAME, null, day.getDayValues());
					Log.d("DbManager", "updateTravelDays()--> salvato su db newTravelDayId= "
							+ newDayId);
					// se il giorno esisteva gia', sposta i luoghi sul nuovo id
					// e cancella il vecchio giorno
					if (day.mId > 0)
					{
						Log.d("DbManager", "updateTravelDays()--> aggiornati i luoghi sostituendo il vecchio day id "
								+ day.mId + " con il nuovo " + newDayId);
						// aggiornamento place table
						ContentValues dayValue = new ContentValues();
						// For an existing day, places and notes are repointed to the new id before
						// the old row is deleted, so none refers to a missing day in between. GPS
						// points are matched by travel id and date, not by day id, so they need no
						// change.
						dayValue.put(Place.PlaceMetaData.DAY_ID, Double.valueOf(newDayId));
						mDb.update(Place.PlaceMetaData.TABLE_NAME, dayValue,
								Place.PlaceMetaData.DAY_ID + "=" + day.mId, null);
						ContentValues noteDayValue = new ContentValues();
						noteDayValue.put(Note.NoteMetaData.DAY_ID, Double.valueOf(newDayId));
						mDb.update(Note.NoteMetaData.TABLE_NAME, noteDayValue,
								Note.NoteMetaData.DAY_ID + "=?", new String[] { String.valueOf(day.mId) });
						// elimina il day
						deleteDay(day.mId);
						Log.d("DbManager",
								"updateTravelDays()--> eliminato dal db il giorno con id "
										+ day.mId);
					}
				}

			}

			// Reloaded because case 1 may have replaced every day id. dayLastDate, computed
			// earlier, is still valid because no dates were changed.
			oldDaysList = loadDays(travelId);

			/**
			 * Caso 2 - il nuovo viaggio finisce dopo il vecchio
			 */
			if (dayLastDate.before(lastDate) && !Utils.equalTwoCalendars(dayLastDate, lastDate))
			{
				Log.d("DbManager", "updateTravelDays()--> 2 - il nuovo viaggio finisce dopo il vecchio");
				// If daysBetween returns n, the new days start on the day after the old last day
				// and continue for n days.
				int numberOfDaysToAdd = Utils.daysBetween(dayLastDate, lastDate);
				Log.d("DbManager", "updateTravelDays()--> numero di giorni da aggiungere: "
						+ numberOfDaysToAdd);

				// crea una lista apposita di giorni (per ora vuota)
				newDaysList = new ArrayList<Day>();

				// aggiungi i vecchi giorni del travel nella lista newTravelDays
				for (i = 0; i < oldDaysList.size(); i++)
					newDaysList.add(oldDaysList.get(i));

				// crea un clone da dayLastDate che poi andro' ad aumentare
				Calendar clonedLastDate = (Calendar) dayLastDate.clone();

				// creati nuovi giorni in coda da aggiungere
				for (i = 0; i < numberOfDaysToAdd; i++)
				{
					// Incremented before use, unlike in case 1, because the old last day already
					// exists.
					clonedLastDate.add(Calendar.DAY_OF_MONTH, 1);

					int[] dayDate = new int[] { clonedLastDate.get(Calendar.DAY_OF_MONTH),
							clonedLastDate.get(Calendar.MONTH),
							clonedLastDate.get(Calendar.YEAR) };
					Day newDay = new Day(travelId, dayDate, System
							.currentTimeMillis(), 0);

					newDaysList.add(newDay);

					Log.d("DbManager",
							"updateTravelDays()--> creato nuovo giorno con data "
									+ Utils.getFormattedDate(dayDate, mContext, true)
									+ " e aggiunto alla lista newDaysList");
				}

				Log.d("DbManager", "updateTravelDays()--> newTravelDays.size(): "
						+ newDaysList.size());

				// aggiorno il db con i nuovi giorni
				for (i = 0; i < newDaysList.size(); i++)
				{
					Day day = newDaysList.get(i);
					// As in case 1, old days are reinserted ahead of the appended ones, keeping
					// ids in date order, and each old day's places and notes move to its new id.
					double newDayId = mDb.insert(Day.DayMetaData.TABLE_NAME, null, day.getDayValues());
					Log.d("DbManager", "updateTravelDays()--> salvato su db giorno con id = "
							+ newDayId);

					// se il giorno esisteva gia', sposta i luoghi sul nuovo id
					// e cancella il vecchio giorno
					if (day.mId > 0)
					{
						// aggiornamento luoghi
						ContentValues dayValue = new ContentValues();
						dayValue.put(Place.PlaceMetaData.DAY_ID, Double.valueOf(newDayId));
						mDb.update(Place.PlaceMetaData.TABLE_NAME, dayValue, Place.PlaceMetaData.DAY_ID
								+ "=" + day.mId, null);
						ContentValues noteDayValue = new ContentValues();
						noteDayValue.put(Note.NoteMetaData.DAY_ID, Double.valueOf(newDayId));
						mDb.update(Note.NoteMetaData.TABLE_NAME, noteDayValue, Note.NoteMetaData.DAY_ID
								+ "=?", new String[] { String.valueOf(day.mId) });
						Log.d("DbManager",
								"updateTravelDays()--> aggiornati i luoghi sostituendo il vecchio travel day id "
										+ day.mId + " con il nuovo " + newDayId);
						// elimina il day segnato dal day.mId
						deleteDay(day.mId);
						Log.d("DbManager",
								"updateTravelDays()--> eliminato dal db il giorno con id "
										+ day.mId);
					}
				}
			}

			/**
			 * Caso 3 - elimina i giorni fuori dal nuovo periodo
			 */
			oldDaysList = loadDays(travelId);
			// Case 3 removes days strictly before firstDate or strictly after lastDate; a day
			// equal to either bound, as judged by equalTwoCalendars, is kept.
			for (i = 0; i < oldDaysList.size(); i++)
			{
				final int[] dayDate = oldDaysList.get(i).mDate;
				final Calendar dayCal = Calendar.getInstance();
				dayCal.set(dayDate[2], dayDate[1], dayDate[0]);

				// dayCal carries the current time of day, so after and before alone cannot settle
				// a day that falls on a boundary; the equalTwoCalendars tests cover that case.
				if (!dayCal.after(firstDate) && !Utils.equalTwoCalendars(firstDate, dayCal))
				{
					// elimina il day ed eventuali place contenuti
					deleteDay(oldDaysList.get(i).mId);
					// The day row goes first. deletePlacesByDayId still finds the places because
					// it queries the place table by day id, then removes their media rows and the
					// day folder.
					deletePlacesByDayId(travelName, oldDaysList.get(i).mId);
					Log.d("DbManager", "updateTravelDays()--> eliminato day con id= " + oldDaysList.get(i).mId);
				}
				else if (!dayCal.before(lastDate) && !Utils.equalTwoCalendars(lastDate, dayCal))
				{
					// elimina il day ed eventuali place contenuti
					deleteDay(oldDaysList.get(i).mId);
					deletePlacesByDayId(travelName, oldDaysList.get(i).mId);
					Log.d("DbManager", "updateTravelDays()--> eliminato day con id= " + oldDaysList.get(i).mId);
				}

			}
		}
	}

	public void updateTravelRecord(double travelId, int[] startDate, int[] endDate, String name,
			String descr)
	{
		// Only dates, name and description are written. Both timestamps and the day rows are left
		// as they are.
		ContentValues args = new ContentValues();
		args.put(Travel.TravelMetaData.START_DATE, Utils.convertDateIntoDbString(startDate));
		args.put(Travel.TravelMetaData.END_DATE, Utils.convertDateIntoDbString(endDate));
		args.put(Travel.TravelMetaData.NAME, name);
		args.put(Travel.TravelMetaData.DESCRIPTION, descr);

		mDb.update(Travel.TravelMetaData.TABLE_NAME, args, Travel.TravelMetaData.ID + "=" + travelId,
				null);
	}

	/**
	 * Metodi di utilita' per il PurchasedItem
	 * 
	 *
	 */
	
	/**
	 * Cerca e ritorna la riga con il productId passato come parametro
	 * @param productId
	 */
	public PurchasedItem getPurchasedItemByProductID(String productId)
	{
		// The product id is bound as a parameter, and the first match is returned. The stored flag
		// counts as purchased when greater than 0, and an unknown product gives null.
		Cursor c = mDb.query(PurchasedItem.PurchasedItemMetaData.TABLE_NAME, 
				PurchasedItem.PurchasedItemMetaData.COLUMNS, 
				PurchasedItem.PurchasedItemMetaData.PRODUCT_ID+"=?", 
				new String[] { String.valueOf(productId) }, null, null, null);
		
		PurchasedItem item = null;
		
		if (c.moveToNext())
		{
			item = new PurchasedItem(c.getDouble(
					c.getColumnIndex(PurchasedItem.PurchasedItemMetaData.ID)), 
					c.getString(c.getColumnIndex(PurchasedItem.PurchasedItemMetaData.PRODUCT_ID)), 
					c.getInt(c.getColumnIndex(PurchasedItem.PurchasedItemMetaData.PURCHASED))>0?true:false);
		}
		c.close();
		
		return item;
	}
	
	/**
	 * Ritorna true se l'item con l'id passato come parametro
	 * e' gia stato comprato
	 * 
	 * @param productId
	 */
	public boolean getPurchasedItemStatusByProductID(String productId)
	{
		Cursor c = mDb.query(PurchasedItem.PurchasedItemMetaData.TABLE_NAME, 
				PurchasedItem.PurchasedItemMetaData.COLUMNS, 
				PurchasedItem.PurchasedItemMetaData.PRODUCT_ID+"=?", 
				new String[] { String.valueOf(productId) }, null, null, null);
		
		boolean purchased = false;
		
		if (c.moveToNext())
		{
			// A product with no row reads as not purchased.
			purchased = (c.getInt(c.getColumnIndex(PurchasedItem.PurchasedItemMetaData.PURCHASED)) > 0);
		}
		c.close();
		
		return purchased;
	}
	
	/**
	 * Aggiorna lo stato dell'item passato come parametro
	 * con il productId specificato
	 * 
	 * @param productId
	 * @param status
	 */
	public boolean updatePurchasedItemStatus(String productId, boolean status)
	{
		ContentValues values = new ContentValues();
		// A Boolean in ContentValues is stored in SQLite as 1 or 0, which the getInt > 0 reads
		// turn back into true or false.
		values.put(PurchasedItem.PurchasedItemMetaData.PURCHASED, status);
		
		int result = mDb.update(PurchasedItem.PurchasedItemMetaData.TABLE_NAME, 
				values, 
				PurchasedItem.PurchasedItemMetaData.PRODUCT_ID+"=?", 
				new String[] { String.valueOf(productId) });
		
		// No row is created for an unknown product, so that case updates nothing and returns
		// false.
		return result > 0;
	}
	
	/**
	 * Ritorna una lista dei prodotti sia
	 * comprati che non comprati
	 */
	public List<PurchasedItem> getPurchasedItemsList()
	{
		Cursor c = mDb.query(PurchasedItem.PurchasedItemMetaData.TABLE_NAME, 
				PurchasedItem.PurchasedItemMetaData.COLUMNS,  
				null, null, null, null, null);
		
		List<PurchasedItem> list = new ArrayList<PurchasedItem>();
		
		while (c.moveToNext())
		{
			// Returns every seeded product, purchased or not, in table order.
			list.add(new PurchasedItem(c.getDouble(
					c.getColumnIndex(PurchasedItem.PurchasedItemMetaData.ID)), 
					c.getString(c.getColumnIndex(PurchasedItem.PurchasedItemMetaData.PRODUCT_ID)), 
					c.getInt(c.getColumnIndex(PurchasedItem.PurchasedItemMetaData.PURCHASED))>0?true:false));
		}
		c.close();
		
		return list;
	}

	/**
	 * Metodi di utilita' per la ghost track
	 * 
	 * @param locations
	 */
	
	public int saveGhosTrackLocations(List<GhostTrackLocation> locations)
	{
		// Follows the same batch pattern as saveGpsLocationsBuffer: synchronous writes off, one
		// transaction, one reused compiled statement, and -1 on a caught error with everything
		// rolled back.
		boolean error = false;
		int savedNum = 0;
		// insert mode
		String insert = "insert into "+GhostTrackLocation.GhostTrackLocationMetaData.TABLE_NAME+" ("
				+ GhostTrackLocation.GhostTrackLocationMetaData.TRAVEL_ID+", "
				+ GhostTrackLocation.GhostTrackLocationMetaData.NAME+", "
				+ GhostTrackLocation.GhostTrackLocationMetaData.LAT+", "
				+ GhostTrackLocation.GhostTrackLocationMetaData.LON+", "
				+ GpsLocation.GpsLocationMetaData.ALTITUDE+", "
				+ GhostTrackLocation.GhostTrackLocationMetaData.TYPE+") values (?, ?, ?, ?, ?, ?)";
		try
		{
			
			mDb.execSQL("PRAGMA synchronous=OFF");
			mDb.beginTransaction();
			// inserisce il tutto tramite un unico statement compilato
			SQLiteStatement st = mDb.compileStatement(insert);
			// The for-each iterator throws ConcurrentModificationException if the list is
			// structurally changed during the loop. That is caught and reported as -1.
			for (GhostTrackLocation loc: locations)
			{
				st.bindDouble(1, loc.mTravelId);
				st.bindString(2, loc.mName);
				st.bindDouble(3, loc.mLat);
				st.bindDouble(4, loc.mLon);
				st.bindDouble(5, loc.mAlt);
				// The type is bound as a double, and loadGhostTrackLocations reads it back with
				// getInt.
				st.bindDouble(6, loc.mType);
				
				st.executeInsert();
				savedNum++;
			}
			mDb.setTransactionSuccessful();
		}
		catch (ConcurrentModificationException e)
		{
			error = true;
			e.printStackTrace();
		}
		catch (SQLException e)
		{
			error = true;
			e.printStackTrace();
		}
		finally
		{
			mDb.endTransaction();
			mDb.execSQL("PRAGMA synchronous=NORMAL");
		}
		
		return error?-1:savedNum;
	}
	
	public List<GhostTrackLocation> loadGhostTrackLocations(double travelId, int type)
	{
		List<GhostTrackLocation> list = new ArrayList<GhostTrackLocation>();
		
		// Filters on both travel id and type, so each type forms its own set of points per travel.
		Cursor c = mDb.query(GhostTrackLocation.GhostTrackLocationMetaData.TABLE_NAME, 
				GhostTrackLocation.GhostTrackLocationMetaData.COLUMNS, 
				GhostTrackLocation.GhostTrackLocationMetaData.TRAVEL_ID+"="+travelId+" AND "+GhostTrackLocation.GhostTrackLocationMetaData.TYPE+"="+type, 
				null, null, null, null);
		
		while (c.moveToNext())
		{
			// The row id is not read. Each GhostTrackLocation is rebuilt from travel id, name,
			// coordinates, altitude and type.
			list.add(new GhostTrackLocation(c.getDouble(
					c.getColumnIndex(GhostTrackLocation.GhostTrackLocationMetaData.TRAVEL_ID)), 
					c.getString(c.getColumnIndex(GhostTrackLocation.GhostTrackLocationMetaData.NAME)), 
					c.getDouble(c.getColumnIndex(GhostTrackLocation.GhostTrackLocationMetaData.LAT)), 
					c.getDouble(c.getColumnIndex(GhostTrackLocation.GhostTrackLocationMetaData.LON)), 
					c.getDouble(c.getColumnIndex(GhostTrackLocation.GhostTrackLocationMetaData.ALTITUDE)), 
					c.getInt(c.getColumnIndex(GhostTrackLocation.GhostTrackLocationMetaData.TYPE))
					));
		}
		c.close();
		
		return list;
	}
	
	public int deleteGhosTrack(double travelId)
	{
		// Removes every ghost point of the travel, whatever its type, and returns the count.
		return mDb.delete(GhostTrackLocation.GhostTrackLocationMetaData.TABLE_NAME, 
				GhostTrackLocation.GhostTrackLocationMetaData.TRAVEL_ID+"="+travelId, 
				null);
	}
	
	public boolean hasTravelGhostTrack(double travelId)
	{
		// LIMIT 0,1 skips nothing and returns at most one row, which is enough to tell whether any
		// ghost point exists.
		Cursor c = mDb.query(GhostTrackLocation.GhostTrackLocationMetaData.TABLE_NAME, 
				GhostTrackLocation.GhostTrackLocationMetaData.COLUMNS, 
				GhostTrackLocation.GhostTrackLocationMetaData.TRAVEL_ID+"="+travelId, 
				null, 
				null, 
				null, 
				null, 
				"0,1");
		
		boolean hasGhostTrack = (c.getCount() > 0);
		c.close();
		return hasGhostTrack;
	}

	/**
	 * Classe interna per la gestione del database mediante SQLiteOpenHelper
	 * 
	 *
	 */
	private class DbHelper extends SQLiteOpenHelper
	{

		public DbHelper(Context ctx, String name, SQLiteDatabase.CursorFactory factory,
				int version)
		{
			// SQLiteOpenHelper compares this version with the one stored in the file to decide
			// between onCreate and onUpgrade.
			super(ctx, name, factory, version);
		}

		// Called when no database exists in disk and the helper class needs
		// to create a new one.
		@Override
		public void onCreate(SQLiteDatabase db)
		{
			Log.d("DbHelper", "onCreate()");
			db.execSQL(Travel.createTravelsTableSQL().toString());
			db.execSQL(Day.createDaysTableSQL().toString());
			db.execSQL(Place.createPlacesTableSQL().toString());
			db.execSQL(Picture.createPictureTableSQL().toString());
			db.execSQL(Video.createVideoTableSQL().toString());
			db.execSQL(AudioRec.createAudioRecTableSQL().toString());
			db.execSQL(Note.createNoteTableSQL().toString());
			db.execSQL(GpsLocation.createLocationsTableSQL().toString());
			db.execSQL(POI.createPOITableSQL().toString());
			// The selected-types table is created through GooglePlacesItem and filled by the loop
			// below.
			db.execSQL(GooglePlacesItem.createGPlacesSelTypesTableSQL().toString());
			db.execSQL(GhostTrackLocation.createGhostTrackLocationsTableSQL().toString());

			/**
			 * Creiamo e inizializziamo la tabella contentente i tipi
			 * google places selezionati
			 */
			for (int i = 0; i < Constants.GooglePlacesTypes.types.length; i++)
			{
				// Inserts one row per constant type, in array order, with the text true or false
				// taken from the default flags; getSelectedTypes depends on this order.
				ContentValues typeValue = new ContentValues();

				typeValue.put("type", Constants.GooglePlacesTypes.types[i]);

				String selected = "false";

				if (Constants.GooglePlacesTypes.initSelectedTypes[i])
					selected = "true";

				typeValue.put("selected", selected);

				db.insert("selected_gplaces_types", null, typeValue);
			}
			
			// creazione della tabella dei PurchasedItem
			db.execSQL(PurchasedItem.createPurchasedItemTableSQL().toString());
			// Three products are seeded as not purchased. updatePurchasedItemStatus only updates
			// existing rows, so a product not seeded here can never be marked purchased through
			// it.
			PurchasedItem removeAds = new PurchasedItem("remove_ads", false);
			PurchasedItem uploadToGoogleDrive = new PurchasedItem("drive_upload", false);
			PurchasedItem publishToWordpress = new PurchasedItem("wordpress_publish", false);

			db.insert(PurchasedItem.PurchasedItemMetaData.TABLE_NAME, null, removeAds.getContentValues());
			db.insert(PurchasedItem.PurchasedItemMetaData.TABLE_NAME, null, uploadToGoogleDrive.getContentValues());
			db.insert(PurchasedItem.PurchasedItemMetaData.TABLE_NAME, null, publishToWordpress.getContentValues());
		}

		// Called when there is a database version mismatch meaning that
		// the version of the database on disk needs to be upgraded to
		// the current version.
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			Log.d("DbHelper", "onUpgrade()--> newVersion: " + newVersion + " oldVersion: "
					+ oldVersion);

			// Every branch requires newVersion 13, the version the constructor passes. Versions
			// below 10 rerun the full creation and seeding on the existing file. The final branch
			// is reached only from version 12, since lower versions are caught earlier, and it
			// adds just the ghost-track table.
			if (newVersion == 13
					&& oldVersion < 10)
			{
				// The Toast uses the outer class's stored context.
				Toast.makeText(mContext, "newVers: " + newVersion + " oldVers: " + oldVersion,
						Toast.LENGTH_LONG).show();

				db.execSQL(Travel.createTravelsTableSQL().toString());
				db.execSQL(Day.createDaysTableSQL().toString());
				db.execSQL(Place.createPlacesTableSQL().toString());
				db.execSQL(Picture.createPictureTableSQL().toString());
				db.execSQL(Video.createVideoTableSQL().toString());
				db.execSQL(AudioRec.createAudioRecTableSQL().toString());
				db.execSQL(Note.createNoteTableSQL().toString());
				db.execSQL(GpsLocation.createLocationsTableSQL().toString());
				db.execSQL(POI.createPOITableSQL().toString());
				db.execSQL(GooglePlacesItem.createGPlacesSelTypesTableSQL().toString());
				db.execSQL(GhostTrackLocation.createGhostTrackLocationsTableSQL().toString());

				// Inizializza la tabella dei place types
				for (int i = 0; i < Constants.GooglePlacesTypes.types.length; i++)
				{
					ContentValues typeValue = new ContentValues();

					typeValue.put("type",
							Constants.GooglePlacesTypes.types[i]);

					String selected = "false";

					if (Constants.GooglePlacesTypes.initSelectedTypes[i])
						selected = "true";

					typeValue.put("selected", selected);

					db.insert("selected_gplaces_types", null, typeValue);
				}
				
				// creazione della tabella dei PurchasedItem
				db.execSQL(PurchasedItem.createPurchasedItemTableSQL().toString());
				PurchasedItem removeAds = new PurchasedItem("remove_ads", false);
				PurchasedItem uploadToGoogleDrive = new PurchasedItem("drive_upload", false);
				PurchasedItem publishToWordpress = new PurchasedItem("wordpress_publish", false);

				db.insert(PurchasedItem.PurchasedItemMetaData.TABLE_NAME, null, removeAds.getContentValues());
				db.insert(PurchasedItem.PurchasedItemMetaData.TABLE_NAME, null, uploadToGoogleDrive.getContentValues());
				db.insert(PurchasedItem.PurchasedItemMetaData.TABLE_NAME, null, publishToWordpress.getContentValues());
			}
			else if (newVersion == 13
					&& oldVersion == 10)
			{
				// aggiunge alla tabella delle note le colonne del blog post
				db.execSQL("ALTER TABLE " + Note.NoteMetaData.TABLE_NAME
						+ " ADD COLUMN " + Note.NoteMetaData.BLOG_POST_TITLE
						+ " TEXT DEFAULT ''");
				// Through their defaults, the two added columns give existing notes an empty blog
				// title and blog post id 0, the values loadNoteByDay and loadNoteByPlace then
				// read.
				db.execSQL("ALTER TABLE " + Note.NoteMetaData.TABLE_NAME
						+ " ADD COLUMN " + Note.NoteMetaData.BLOG_POST_ID
						+ " INTEGER DEFAULT 0");
				
				// crea la tabella per le ghost track della versione 13
				db.execSQL(GhostTrackLocation.createGhostTrackLocationsTableSQL().toString());
				
				// creazione della tabella dei PurchasedItem
				db.execSQL(PurchasedItem.createPurchasedItemTableSQL().toString());
				PurchasedItem removeAds = new PurchasedItem("remove_ads", false);
				PurchasedItem uploadToGoogleDrive = new PurchasedItem("drive_upload", false);
				PurchasedItem publishToWordpress = new PurchasedItem("wordpress_publish", false);

				db.insert(PurchasedItem.PurchasedItemMetaData.TABLE_NAME, null, removeAds.getContentValues());
				db.insert(PurchasedItem.PurchasedItemMetaData.TABLE_NAME, null, uploadToGoogleDrive.getContentValues());
				db.insert(PurchasedItem.PurchasedItemMetaData.TABLE_NAME, null, publishToWordpress.getContentValues());
			}
			else if (newVersion == 13
					&& oldVersion == 11)
			{
				// crea la tabella per le ghost track della versione 13
				db.execSQL(GhostTrackLocation.createGhostTrackLocationsTableSQL().toString());
				// Coming from version 11, only the ghost-track and purchased-item tables are
				// added, with the same three seeded products.
				Log.d("DbManager", "onUpgrade()--> creo tabella purchased items");
				// creazione della tabella dei PurchasedItem
				db.execSQL(PurchasedItem.createPurchasedItemTableSQL().toString());
				PurchasedItem removeAds = new PurchasedItem("remove_ads", false);
				PurchasedItem uploadToGoogleDrive = new PurchasedItem("drive_upload", false);
				PurchasedItem publishToWordpress = new PurchasedItem("wordpress_publish", false);

				db.insert(PurchasedItem.PurchasedItemMetaData.TABLE_NAME, null, removeAds.getContentValues());
				db.insert(PurchasedItem.PurchasedItemMetaData.TABLE_NAME, null, uploadToGoogleDrive.getContentValues());
				db.insert(PurchasedItem.PurchasedItemMetaData.TABLE_NAME, null, publishToWordpress.getContentValues());
			}
			else if (newVersion == 13
					&& newVersion > oldVersion)
			{
				// crea la tabella per le ghost track della versione 13
				db.execSQL(GhostTrackLocation.createGhostTrackLocationsTableSQL().toString());
			}

		}
	}
}
