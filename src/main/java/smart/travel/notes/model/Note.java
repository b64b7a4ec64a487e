/*
 * Holds one note tied to a day and a place and maps it to a row of the notes table. The
 * constructors fill the public fields, and getNoteValues turns them into ContentValues using the
 * NoteMetaData column names. createNoteTableSQL builds the matching CREATE TABLE statement, so a
 * rename in NoteMetaData changes both the row and the schema.
 */
package smart.travel.notes.model;

import android.content.ContentValues;

import smart.travel.notes.utils.Utils;

/**
 * This class is used to store Notes in order to be persistent on a DB.
 */
public class Note {
	
	/**
	 * Row id. It stays 0.0 with the constructor that lacks _id and is never put into the row
	 * values, so the AUTOINCREMENT key provides it.
	 */
	public double mId;
	public double mDayId;
	public double mPlaceId;
	public int[] mDate;
	public String mContent;
	public long mCreationTs;
	public int mBlogPostID;
	public String mBlogPostTitle;
	
	public Note(double mDayId, double mPlaceId, int[] mDate, String mContent, long mCreationTs, int mBlogPostID, String mBlogPostTitle) {
		this.mDayId = mDayId;
		this.mPlaceId = mPlaceId;
		this.mDate = mDate;
		this.mContent = mContent;
		this.mCreationTs = mCreationTs;
		this.mBlogPostID = mBlogPostID;
		this.mBlogPostTitle = mBlogPostTitle;
	}
	
	/**
	 * Same as the other constructor plus the row id, for a note whose id is already known.
	 */
	public Note(double _id, double mDayId, double mPlaceId, int[] mDate, String mContent, long mCreationTs, int mBlogPostID, String mBlogPostTitle) {
		this.mId = _id;
		this.mDayId = mDayId;
		this.mPlaceId = mPlaceId;
		this.mDate = mDate;
		this.mContent = mContent;
		this.mCreationTs = mCreationTs;
		this.mBlogPostID = mBlogPostID;
		this.mBlogPostTitle = mBlogPostTitle;
	}
	
	/**
	 * @return ContentValues object based on this object fields.
	 */
	public ContentValues getNoteValues() {
		ContentValues values = new ContentValues();
		// Day and place ids are both declared NOT NULL in the table; as primitive doubles they are
		// always present in the values.
		values.put(NoteMetaData.DAY_ID, mDayId);
		values.put(NoteMetaData.PLACE_ID, mPlaceId);
		// The int array date is stored only in the text form produced by
		// Utils.convertDateIntoDbString.
		values.put(NoteMetaData.DATE, Utils.convertDateIntoDbString(mDate));
		values.put(NoteMetaData.CONTENT, mContent);
		// The long creation timestamp goes into a column declared TEXT, so SQLite stores it as
		// text, for example 42000 as '42000'.
		values.put(NoteMetaData.CREATION_TS, mCreationTs);
		values.put(NoteMetaData.BLOG_POST_ID, mBlogPostID);
		values.put(NoteMetaData.BLOG_POST_TITLE, mBlogPostTitle);
		return values;
	}
	
	/**
	 * Metadata class holding the table and column names.
	 */
	public static class NoteMetaData {
		
		public static String TABLE_NAME = "notes";
		public static String ID = "_id";
		public static String DAY_ID = "day_id";
		public static String PLACE_ID = "place_id";
		public static String DATE = "date";
		public static String CONTENT = "content";
		public static String CREATION_TS = "creation_ts";
		public static String BLOG_POST_ID = "blog_post_id";
		public static String BLOG_POST_TITLE = "blog_post_title";

		/**
		 * Lists every column, including ID, which getNoteValues does not write.
		 */
		public static String[] COLUMNS = {
			ID, DAY_ID, PLACE_ID, DATE, CONTENT, CREATION_TS, BLOG_POST_ID, BLOG_POST_TITLE
		};
	}
	
	/**
	 * @return StringBuilder containing the SQL statement to create the notes table. 
	 */
	public static StringBuilder createNoteTableSQL() {
		StringBuilder query = new StringBuilder();
		query.append("CREATE TABLE \"" + NoteMetaData.TABLE_NAME + "\" (");
	    // Field IDs.
	    query.append("\t    \"" + NoteMetaData.ID + "\" INTEGER PRIMARY KEY AUTOINCREMENT,");
	    // Fragments end in a comma followed by spaces or tabs that SQL ignores. Only the last
	    // column line has no comma, which keeps the statement valid when columns are added above
	    // it.
	    query.append("\t    \"" + NoteMetaData.DAY_ID + "\" DOUBLE NOT NULL,");
	    query.append("\t    \"" + NoteMetaData.PLACE_ID + "\" DOUBLE NOT NULL,");
	    query.append("\t    \"" + NoteMetaData.DATE + "\" TEXT,");
	    query.append("\t    \"" + NoteMetaData.CONTENT + "\" TEXT, ");
	    query.append("\t    \"" + NoteMetaData.CREATION_TS + "\" TEXT, ");
	    query.append("        \"" + NoteMetaData.BLOG_POST_ID + "\" INTEGER, ");
	    query.append("        \"" + NoteMetaData.BLOG_POST_TITLE + "\" TEXT ");
	    query.append(")");
	    return query;
	}
}
