/*
 * Keeps one product id together with a flag saying whether it was purchased, and maps it to a row
 * of the "purchased_item" table. The nested metadata class names the columns that both
 * getContentValues and createPurchasedItemTableSQL use.
 */
package smart.travel.notes.model;

import android.content.ContentValues;

public class PurchasedItem 
{
	//purchased item id 
	public double mId;
	//product id of the purchased item
	public String mProductId;
	//true if item was purchased
	public boolean mPurchased;

	
	
	/**
	 * Constructor for an item not yet stored; mId stays 0.0.
	 */
	public PurchasedItem(String productId, boolean purchased)
	{
		mProductId = productId;
		mPurchased = purchased;
	}
	
	public PurchasedItem(double id, String productId, boolean purchased)
	{
		mId = id;
		mProductId = productId;
		mPurchased = purchased;
	}

	
	/**
	 * Writes product id and flag only; _id is left for the AUTOINCREMENT column to assign.
	 */
	public ContentValues getContentValues()
	{
		ContentValues purchasedItemValues = new ContentValues();
    	purchasedItemValues.put(PurchasedItemMetaData.PRODUCT_ID, mProductId);
    	purchasedItemValues.put(PurchasedItemMetaData.PURCHASED, mPurchased);
		
		return purchasedItemValues;
	}
	
	public static class PurchasedItemMetaData 
    {
    	public static String TABLE_NAME 		 = "purchased_item";
    	//purchased item fields
    	public static String ID           		 = "_id";
    	public static String PRODUCT_ID          = "product_id";
    	public static String PURCHASED         	 = "purchased";
   	
    	public static String COLUMNS[]            = {ID, PRODUCT_ID, PURCHASED};
    }
	
	/**
	 * Returns the CREATE TABLE statement; the last column has no trailing comma.
	 */
	public static StringBuilder createPurchasedItemTableSQL()
    {
    	StringBuilder createPurchasedItemTable = new StringBuilder();
    	
    	createPurchasedItemTable.append("CREATE TABLE \"" + PurchasedItemMetaData.TABLE_NAME + "\" (");
    	createPurchasedItemTable.append("	    \"" + PurchasedItemMetaData.ID + "\" INTEGER PRIMARY KEY AUTOINCREMENT,");
    	createPurchasedItemTable.append("	    \"" + PurchasedItemMetaData.PRODUCT_ID + "\" TEXT,");
    	createPurchasedItemTable.append("	    \"" + PurchasedItemMetaData.PURCHASED + "\" TEXT");
    	createPurchasedItemTable.append(")");

    	return createPurchasedItemTable;
    }
}
