/*
 * Holds a blog user name, password and blog URL, all set once by the constructor.
 */
package smart.travel.notes.model;

public class WordpressAccount {

	public String mUsername;
	public String mPassword;
	public String mBlogUrl;

	public WordpressAccount( String username, String password, String blogUrl )
	{
		mUsername = username;
		mPassword = password;
		mBlogUrl = blogUrl;
	}
}
