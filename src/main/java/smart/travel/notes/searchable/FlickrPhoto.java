package smart.travel.notes.searchable;

import android.graphics.Bitmap;

import java.io.Serializable;

public class FlickrPhoto implements Serializable {

	public double mLat, mLon;
	public String mId, mOwner, mSecret, mServerId, mFarm;
	public String mThumbUrl, mHighUrl;
	public String mTitle;

	public Bitmap mThumb;

	public FlickrPhoto( String id, String owner, String secret, String serverId, String farm, String title )
	{
		mId = id;
		mOwner = owner;
		mSecret = secret;
		mServerId = serverId;
		mFarm = farm;
		mTitle = title;
		mThumbUrl = "http://farm"+mFarm+".staticflickr.com/"+mServerId+"/"+mId+"_"+mSecret+"_s.jpg";
		mHighUrl = "http://farm"+mFarm+".staticflickr.com/"+mServerId+"/"+mId+"_"+mSecret+"_b.jpg";
	}

}
