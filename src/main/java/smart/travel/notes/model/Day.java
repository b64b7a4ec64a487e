/*
 * Models one dated day of a travel and maps it to the "days" table. getDayValues builds the row to
 * write, and createDaysTableSQL builds the table from the same DayMetaData names.
 */
package smart.travel.notes.model;

import android.content.ContentValues;

import java.io.Serializable;

import smart.travel.notes.utils.Utils;

/**
 * giorno associato a un viaggio
 *
 */
public class Day implements Serializable {
	public double mId;
	public double mTravelId;
	public int[] mDate;
	public long mCreationTs;
	public long mLastChangeTs;

	/**
	 * Used for a day not yet saved: mId stays 0.0 until the database supplies a key.
	 */
	public Day(double travelId, int[] date, long creationTs, long lastChangeTs) {
		this.mTravelId = travelId;
		this.mDate = date;
		this.mCreationTs = creationTs;
		this.mLastChangeTs = lastChangeTs;
	}

	public Day(double id, double travelId, int[] date, long creationTs, long lastChangeTs) {
		this.mId = id;
		this.mTravelId = travelId;
		this.mDate = date;
		this.mCreationTs = creationTs;
		this.mLastChangeTs = lastChangeTs;
	}

	/**
	 * restituisce i valori correnti
	 */
	public ContentValues getDayValues() {
		// _id is omitted so AUTOINCREMENT assigns it on insert. Both timestamps become decimal
		// strings for their TEXT columns; for example, a creationTs of 1500 is written as the text
		// "1500". The date goes through Utils into its TEXT form.
		ContentValues dayValues = new ContentValues();
		dayValues.put(DayMetaData.TRAVEL_ID, mTravelId);
		dayValues.put(DayMetaData.DATE, Utils.convertDateIntoDbString(mDate));
		dayValues.put(DayMetaData.CREATION_TS, String.valueOf(mCreationTs));
		dayValues.put(DayMetaData.LAST_CHANGE_TS, String.valueOf(mLastChangeTs));
		return dayValues;
	}

	/**
	 * restituisce la query sql che crea la table "days"
	 */
	public static StringBuilder createDaysTableSQL() {
		StringBuilder createTravelsTable = new StringBuilder();
		// intestazione tabella
		createTravelsTable.append("CREATE TABLE " + "\"" + DayMetaData.TABLE_NAME + "\" (");
		// campi tabella
		createTravelsTable.append("\t    \"" + DayMetaData.ID + "\" INTEGER PRIMARY KEY AUTOINCREMENT,");
		// travel_id is DOUBLE NOT NULL to match the double mTravelId. Rows built by getDayValues
		// always carry it, so they satisfy the constraint.
		createTravelsTable.append("\t    \"" + DayMetaData.TRAVEL_ID + "\" DOUBLE NOT NULL,");
		createTravelsTable.append("\t    \"" + DayMetaData.DATE + "\" TEXT,"); // data del giorno
		createTravelsTable.append("\t    \"" + DayMetaData.CREATION_TS + "\" TEXT,"); // data di creazione
		createTravelsTable.append("\t    \"" + DayMetaData.LAST_CHANGE_TS + "\" TEXT"); // data ultima modifica
		createTravelsTable.append(")");
		return createTravelsTable;
	}

	/**
	 * classe che contiene le colonne di Day
	 */
	public static class DayMetaData {
		public static String TABLE_NAME = "days";
		public static String ID = "_id";
		public static String TRAVEL_ID = "travel_id";
		public static String DATE = "date";
		public static String CREATION_TS = "creation_ts";
		public static String LAST_CHANGE_TS = "last_change_ts";
		/**
		 * Column order used for queries; cursor indexes read with this projection follow this
		 * array.
		 */
		public static String[] COLUMNS = {
			ID, TRAVEL_ID, DATE, CREATION_TS, LAST_CHANGE_TS
		};
	}
}
