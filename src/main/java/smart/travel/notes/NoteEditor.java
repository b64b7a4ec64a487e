/*
 * Edits one travel note, tied either to a place or to a day, loading it from DbManager in onCreate
 * and writing it back through the save action, the delete dialog or the WordPress tasks. Text
 * edits set mNoteIsChanged and change which save and publish menu items are enabled; successful
 * saves, deletes and publishes clear that flag again. Publishing depends on a purchase flag read
 * from the database. Without the flag, the activity binds the in-app billing service, requests a
 * buy intent and records the purchase in onActivityResult. With it, a login dialog leads either to
 * a title dialog and PublishOnWordpressTask, or, for notes that already hold a post ID, to
 * UpdatePostOnWordpressTask; both tasks report failures through a three-flag error array.
 */
package smart.travel.notes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdView;

import java.net.MalformedURLException;
import java.util.List;

import net.jalbevex.wordpress.Page;
import net.jalbevex.wordpress.Wordpress;

import org.json.JSONException;
import org.json.JSONObject;

import redstone.xmlrpc.XmlRpcException;
import redstone.xmlrpc.XmlRpcFault;

import smart.travel.notes.model.DbManager;
import smart.travel.notes.model.Note;
import smart.travel.notes.model.Place;
import smart.travel.notes.model.WordpressAccount;
import smart.travel.notes.utils.Utils;
import smart.trial.activities.R;

public class NoteEditor extends ActionBarActivity {

	/**
	 * Values for mMode: the note belongs to a day's diary or to a single place.
	 */
	private final int DAY_DIARY = 0;
	private final int PLACE_NOTE = 1;

	// note editor
	private EditText mEditor;

	/**
	 * Counter label under the editor; the text watcher rewrites it as the mWrittenTextMsg prefix,
	 * a space and the current length, for example prefix plus " 42".
	 */
	private TextView mWrittenCharsTv;
	private String mWrittenTextMsg;

	// working objects
	private Note mNote;
	private int mMode;
	/**
	 * Both IDs come from intent extras read as doubles, and -1 means the extra was absent; any
	 * place ID other than -1 selects place mode.
	 */
	private double mPlaceId;
	private double mDayId;
	private Place mPlace;
	/**
	 * Date taken from the loaded place or day in onCreate; it is passed to createNote whenever a
	 * new note row is written.
	 */
	private int[] mNoteDate;

	// db manager
	private DbManager mDbManager;

	// wordpress progress dialog
	private ProgressDialog mIndetProgressDialog;

	// background
	private LinearLayout mBackground;
	/**
	 * Decoded in setBackground on each resume and recycled in unloadBackground on each stop, so
	 * the bitmap exists only between those two callbacks.
	 */
	private Bitmap mBackgroundBitmap;
	private Drawable mBackgroundDrawable;

	/**
	 * Set by every edit of the editor text; onBackPressed asks for confirmation while it is true,
	 * and successful save, delete, publish or update clear it.
	 */
	private boolean mNoteIsChanged;

	private MenuItem mSaveItem;
	private MenuItem mDeleteItem;
	private MenuItem mWordpressItem;

	// ad view
	private AdView mAdView;

	/**
	 * Read from the database in onCreate and set in onActivityResult; decides whether the publish
	 * action opens the login dialog or the purchase dialog.
	 */
	private boolean mPurchasedWordpressPublish;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.note_editor_layout);

		// getting backgorund layout
		mBackground = (LinearLayout) findViewById(R.id.backgroundLayout);

		// init db manager
		mDbManager = DbManager.getInstance(this);
		// The database must be open before the load calls that follow.
		mDbManager.openDb();

		// getting extra day's and place's id
		mDayId = getIntent().getDoubleExtra("day_id", -1);
		mPlaceId = getIntent().getDoubleExtra("place_id", -1);

		// Place mode loads the note by place and takes its date from the place; otherwise the note
		// and date come from the day record.
		if (mPlaceId != -1) {
			mMode = PLACE_NOTE;

			mNote = mDbManager.loadNoteByPlace(mPlaceId);
			mPlace = mDbManager.loadPlace(mPlaceId);
			mNoteDate = mPlace.mDate;
		} else {
			mMode = DAY_DIARY;
			mNote = mDbManager.loadNoteByDay(mDayId);
			mNoteDate = mDbManager.loadDay(mDayId).mDate;
		}

		// Assigns mEditor and the counter views, so it has to run before the note text is set and
		// before the watcher is attached.
		getWidgetRefs();

		// The loaded text is set before addTextChangedListener, so loading a note does not mark it
		// as changed or touch the menu items.
		if (mNote != null) {
			if (mNote.mContent != null) {
				mEditor.setText(mNote.mContent);

				// The menu may not exist yet at this point, hence the null checks;
				// onCreateOptionsMenu applies the same content rule once the items are found.
				if (mWordpressItem != null)
					mWordpressItem.setEnabled(true);
			}
		} else {
			if (mWordpressItem != null)
				mWordpressItem.setEnabled(false);
		}

		mNoteIsChanged = false;

		// Every later edit updates the counter, toggles the menu items and marks the note changed.
		mEditor.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				mWrittenCharsTv
						.setText(mWrittenTextMsg + " " + s.length() + "");
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Save and publish are enabled only for non-empty text; clearing all text, for
				// example, disables both.
				if (mSaveItem != null)
					mSaveItem.setEnabled(s.length() > 0);
				if (mWordpressItem != null)
					mWordpressItem.setEnabled(s.length() > 0 ? true : false);

				mNoteIsChanged = true;
			}
		});

		// The ad view is created only when remove_ads is not recorded as purchased; onResume,
		// onPause and onDestroy skip it when it stays null.
		boolean purchasedRemoveAds = mDbManager
				.getPurchasedItemStatusByProductID("remove_ads");
		if (!purchasedRemoveAds)
			mAdView = Utils.createAdView(this);

		mPurchasedWordpressPublish = mDbManager
				.getPurchasedItemStatusByProductID("wordpress_publish");
		// Billing is bound only while the WordPress feature is unpaid, so mInAppBillingService
		// stays null for buyers.
		if (!mPurchasedWordpressPublish)
			bindInAppBillingService();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Rebuilt on each resume because onStop recycles the previous bitmap.
		setBackground();

		if (mAdView != null)
			mAdView.resume();
	}

	protected void onPause() {
		super.onPause();
		
		if (mAdView != null)
			mAdView.pause();
	};

	public void onStop() {
		super.onStop();

		unloadBackground();
	}

	@Override
	public void onDestroy() {
		if (mAdView != null)
			mAdView.destroy();
		// Unbinds only after onServiceConnected has delivered a service; if binding never
		// connected, no unbind is attempted.
		if (mInAppBillingService != null)
			unbindService(mServiceConn);

		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the buy flow started in purchaseWordpressPublishItem uses this request code.
		if (requestCode == PURCHASE_ITEM_INTENT) {
			data.getIntExtra("RESPONSE_CODE", 0);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			data.getStringExtra("INAPP_DATA_SIGNATURE");

			// Each getString, getLong and getInt throws JSONException when its field is missing,
			// so the purchase is stored only when every listed field, purchaseToken included, is
			// present.
			if (resultCode == RESULT_OK) {
				try {
					JSONObject jo = new JSONObject(purchaseData);
					String sku = jo.getString("orderId");
					String packageName = jo.getString("packageName");
					String productId = jo.getString("productId");
					long purchaseTime = jo.getLong("purchaseTime");
					int purchaseState = jo.getInt("purchaseState");
					String developerPayload = jo
							.getString("developerPayload");
					// required field; the token itself is kept out of the log
					jo.getString("purchaseToken");

					// The stored flag makes later onCreate calls skip billing, and the field makes
					// the next publish tap open the login dialog directly.
					mDbManager.updatePurchasedItemStatus(
							"wordpress_publish", true);
					mPurchasedWordpressPublish = true;

					Log.d("NoteEditor",
							"onActivityResult()--> orderId: " + sku
									+ " packageName: " + packageName
									+ " productId: " + productId
									+ " purchaseTime: " + purchaseTime
									+ " purchaseState: " + purchaseState
									+ " developerPayload: " + developerPayload);
				} catch (JSONException e) {
					Log.d("NoteEditor",
							"onActivityResult()--> Failed to parse purchase data.");
					e.printStackTrace();
				}
			} else if (resultCode == RESULT_CANCELED) {
				Toast.makeText(
						getApplicationContext(),
						getResources().getString(
								R.string.operation_canceled_toast),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void getWidgetRefs() {
		// setting title
		setTitle(getResources().getString(R.string.note_label));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// note editor
		mEditor = (EditText) findViewById(R.id.editor);
		// The typeface is loaded from the assets folder on each call, which happens once per
		// onCreate.
		Typeface font = Typeface.createFromAsset(getAssets(),
				"mgopencosmeticaregular.ttf");
		mEditor.setTypeface(font);

		// The cursor stays hidden until the editor gains focus; the listener then shows or hides
		// it to match the focus.
		mEditor.clearFocus();
		mEditor.setCursorVisible(false);
		mEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				mEditor.setCursorVisible(hasFocus);
			}
		});

		// written text
		mWrittenCharsTv = (TextView) findViewById(R.id.writtenCharsTv);
		mWrittenTextMsg = getResources().getString(
				R.string.typed_text_length_label);
		// Shows the editor's length at the moment this runs, as the initial counter value.
		mWrittenCharsTv.setText(mWrittenTextMsg + " "
				+ mEditor.getText().length() + "");
	}

	@Override
	public void onBackPressed() {
		// With unsaved edits the user must choose between discarding and staying; otherwise the
		// activity closes at once.
		if (mNoteIsChanged) {
			confirmCloseDialog();
		} else {
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.note_editor_actionbar_menu, menu);

		// save action
		mSaveItem = menu.findItem(R.id.saveNote);

		// delete action
		mDeleteItem = menu.findItem(R.id.deleteNote);

		// Save starts disabled; the text watcher enables it after the first edit that leaves text
		// in the editor.
		mSaveItem.setEnabled(false);

		// Delete is offered only when a stored note exists.
		if (mNote != null) {
			mDeleteItem.setEnabled(true);
		} else {
			mDeleteItem.setEnabled(false);
		}

		mWordpressItem = menu.findItem(R.id.publishWordpress);
		// Publish needs a stored note that has content, matching the rule in onCreate.
		if (mNote != null && mNote.mContent != null) {
			mWordpressItem.setEnabled(true);
		} else {
			mWordpressItem.setEnabled(false);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The up button closes without the unsaved-changes check that onBackPressed performs.
			finish();

			return true;
		case R.id.help:
			Intent helpIntent = new Intent(this, AppGuideWebView.class);
			helpIntent
					.putExtra("url",
							getResources().getString(
									R.string.help_note_editor_url));
			startActivity(helpIntent);

			return true;
		case R.id.saveNote:
			// A stored note is updated by its ID; an updateNote result above 0 counts as success.
			if (mNote != null) {
				// updating existent note
				double id = mDbManager.updateNote(mNote.mId, mEditor
						.getText().toString());

				if (id > 0) {
					if (mSaveItem != null)
						mSaveItem.setEnabled(false);

					mNoteIsChanged = false;
					
					// giving feedback
					Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.updated_note_label),
							Toast.LENGTH_SHORT).show();
				} else {
					// error
					Toast.makeText(
							getApplicationContext(),
							getResources().getString(
									R.string.error_saving_note_label),
							Toast.LENGTH_SHORT).show();
				}

			} else {
				// creating a new note

				long timestamp = System.currentTimeMillis();
				// A new row gets post ID 0 and an empty title, meaning it is not yet published; on
				// success the in-memory Note mirrors that row, so later saves take the update
				// branch and delete becomes available.
				double id = mDbManager.createNote(mDayId, mPlaceId,
						mNoteDate, mEditor.getText().toString(),
						timestamp, 0, "");

				if (id > 0) {
					// creating note
					mNote = new Note(id, mDayId, mPlaceId, mNoteDate,
							mEditor.getText().toString(), timestamp, 0, "");

					if (mSaveItem != null)
						mSaveItem.setEnabled(false);
					if (mDeleteItem != null)
						mDeleteItem.setEnabled(true);

					mNoteIsChanged = false;

					// giving feedback
					Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.saved_note_label),
							Toast.LENGTH_SHORT).show();
				} else {
					// error
					Toast.makeText(
							getApplicationContext(),
							getResources().getString(
									R.string.error_saving_note_label),
							Toast.LENGTH_SHORT).show();
				}
			}

			return true;
		case R.id.deleteNote:
			confirmDeleteDialog();

			return true;
		case R.id.publishWordpress:
			// The purchase flag is checked first and the network only on the paid path; a non-zero
			// stored post ID sends the login dialog down the update route instead of the new-post
			// route.
			if (mPurchasedWordpressPublish) {
				if (Utils.haveNetworkConnection(getApplicationContext())) {
					showWordpressLoginDialog(mNote != null
							&& mNote.mBlogPostID != 0);
				} else {
					Toast.makeText(
							getApplicationContext(),
							this.getResources().getString(
									R.string.alert_no_internet),
							Toast.LENGTH_SHORT).show();
				}
			} else if (!mPurchasedWordpressPublish) {
				// purchase
				purchaseWordpressPublishDialog();
			}

			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Dialog for displaying the ok/cancel confirmation for closing and
	 * discarding note.
	 */
	public void confirmCloseDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.app_name);

		alert.setMessage(getResources().getString(R.string.note_not_saved_label));

		// Not cancelable, so the user has to pick one of the two buttons.
		alert.setCancelable(false);

		alert.setIcon(R.drawable.ic_launcher);

		// ok button
		alert.setPositiveButton(getResources().getString(R.string.exit_without_save_label),
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Leaving here discards the edits; nothing is written to the database.
						dialog.dismiss();

						finish();
					}
				});

		// cancel button
		alert.setNegativeButton(getResources().getString(R.string.cancel),
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		// showing dialog
		alert.show();
	}

	/**
	 * Dialog for displaing the confirmation for deleting note.
	 */
	public void confirmDeleteDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.app_name);

		alert.setMessage(getResources()
				.getString(R.string.alert_delete_generic));

		alert.setCancelable(false);

		alert.setIcon(R.drawable.ic_launcher);

		// ok button
		alert.setPositiveButton(getResources().getString(R.string.ok),
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();

						if (mNote != null) {
							// On success, setText("") fires the text watcher, which disables save
							// and publish and sets mNoteIsChanged, so the flag is reset
							// afterwards; clearing mNote makes the next save create a new row.
							if (mDbManager.deleteNote(mNote.mId) > 0) {
								mEditor.setText("");
								mNoteIsChanged = false;
								mNote = null;

								if (mSaveItem != null)
									mSaveItem.setEnabled(false);

								if (mDeleteItem != null)
									mDeleteItem.setEnabled(false);

								if (mWordpressItem != null)
									mWordpressItem.setEnabled(false);

								Toast.makeText(
										getApplicationContext(),
										getResources().getString(
												R.string.note_deleted_label),
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				});

		// cancel button
		alert.setNegativeButton(getResources().getString(R.string.cancel),
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		// showing dialog
		alert.show();
	}

	/**
	 * Dialog for purchase wordpress publish
	 */
	public void purchaseWordpressPublishDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.app_name);

		alert.setMessage(getResources().getString(
				R.string.generic_purchase_message));

		alert.setCancelable(false);

		alert.setIcon(R.drawable.ic_launcher);

		// ok button
		alert.setPositiveButton(getResources().getString(R.string.ok),
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();

						// Starts the billing request; if the service is not bound, that task ends
						// with an error toast.
						purchaseWordpressPublishItem();
					}
				});

		// cancel button
		alert.setNegativeButton(getResources().getString(R.string.cancel),
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		// showing dialog
		alert.show();
	}

	/**
	 * Display a custom dialog to input username, password and blog url of
	 * wordpress account
	 */
	private void showWordpressLoginDialog(final boolean updateExistentNote) {
		// Collects WordPress credentials, then continues to either publishing a new post or
		// updating the existing one.
		final Dialog dialog = new Dialog(NoteEditor.this);
		dialog.setContentView(R.layout.dialog_wordpress_login);

		dialog.setTitle(R.string.wordpress_login_title);

		Button okBtn = (Button) dialog.findViewById(R.id.okBtn);
		Button cancelBtn = (Button) dialog.findViewById(R.id.cancelBtn);

		final EditText usernameEt = (EditText) dialog
				.findViewById(R.id.usernameEt);
		final EditText passwordEt = (EditText) dialog
				.findViewById(R.id.passwordEt);
		final EditText blogUrlEt = (EditText) dialog
				.findViewById(R.id.blogUrlEt);

		// retrieving stored wordpress account
		WordpressAccount account = Utils
				.getWordpressAccount(getApplicationContext());
		// A stored account fills the fields before the watchers are attached, so their tags stay
		// false until the user edits them; OK then saves the account only if at least one field
		// changed.
		if (account != null) {
			usernameEt.setText(account.mUsername);
			passwordEt.setText(account.mPassword);
			blogUrlEt.setText(account.mBlogUrl);

			usernameEt.setTag(false);
			passwordEt.setTag(false);
			blogUrlEt.setTag(false);
		}

		usernameEt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				usernameEt.setTag(true);
			}
		});

		passwordEt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				passwordEt.setTag(true);
			}
		});

		blogUrlEt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				blogUrlEt.setTag(true);
			}
		});

		okBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// All three fields must be non-empty; otherwise OK does nothing and the dialog
				// stays open.
				if (usernameEt.getText() != null
						&& usernameEt.getText().length() > 0
						&& passwordEt.getText() != null
						&& passwordEt.getText().length() > 0
						&& blogUrlEt.getText() != null
						&& blogUrlEt.getText().length() > 0) {
					if ((Boolean) usernameEt.getTag()
							|| (Boolean) passwordEt.getTag()
							|| (Boolean) blogUrlEt.getTag()) {
						Utils.setWordpressAccount(getApplicationContext(),
								usernameEt.getText().toString(), passwordEt
										.getText().toString(), blogUrlEt
										.getText().toString());
					}

					dialog.dismiss();

					// False leads to the title dialog and a new post; true reuses the note's
					// stored post ID and title and only sends the current editor text.
					if (!updateExistentNote) {
						/**
						 * try to publish this post on wordpress ask which title
						 * we wanna use
						 */
						showEnterPostTitleDialog();
					} else {
						/**
						 * try to update existent wordpress post
						 */
						if (mNote != null
								&& mEditor.getText().toString().length() > 0) {
							// The account is read again from Utils, so credentials saved a moment
							// earlier are the ones used.
							new UpdatePostOnWordpressTask(
									mNote.mBlogPostID,
									mNote.mBlogPostTitle, mEditor.getText()
											.toString())
									.execute(Utils
											.getWordpressAccount(getApplicationContext()));
						}
					}
				}
			}

		});

		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Showing dialog used to input post title for wordpress blog
	 */
	private void showEnterPostTitleDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_type_wordpress_title);

		dialog.setTitle(R.string.wordpress_post_title);

		final Button okBtn = (Button) dialog.findViewById(R.id.okBtn);
		Button cancelBtn = (Button) dialog.findViewById(R.id.cancelBtn);
		final EditText postTitleEt = (EditText) dialog
				.findViewById(R.id.postTitleEt);

		// After each edit, OK is enabled only while the title is non-empty.
		postTitleEt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				okBtn.setEnabled(s.length() > 0);
			}
		});

		okBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Title and editor text are captured as strings now, so edits made while the task
				// runs are not part of the post.
				dialog.dismiss();

				/**
				 * do publish on wordpress async operation
				 */
				new PublishOnWordpressTask(postTitleEt.getText().toString(),
						mEditor.getText().toString())
						.execute(Utils
								.getWordpressAccount(getApplicationContext()));
			}
		});

		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Whether we wanna publish as new wordpress post
	 */
	private void showAskIfPuslishAsNewPostDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.app_name);

		alert.setMessage(getResources().getString(
				R.string.wordpress_post_toupdate_not_exist));

		alert.setCancelable(false);

		alert.setIcon(R.drawable.ic_launcher);

		// ok button
		alert.setPositiveButton(getResources().getString(R.string.ok),
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Stores post ID 0 and an empty title together with the current editor
						// text, then reopens the login dialog in new-post mode so the flow
						// continues as a fresh publication.
						dialog.dismiss();

						// deleting wordpress post id
						mDbManager.updateNoteWithBlogPostID(mNote.mId,
								mEditor.getText().toString(), 0, "");

						showWordpressLoginDialog(false);
					}
				});

		// cancel button
		alert.setNegativeButton(getResources().getString(R.string.cancel),
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		// showing dialog
		alert.show();
	}

	/**
	 * Shows an indeterminate progress dialog with the given message
	 */
	private void createIndetProgressDialog(final String message) {
		// Skipped when a dialog is already showing; the creation is posted to the UI thread and
		// dropped if the activity is finishing.
		if (mIndetProgressDialog == null || !mIndetProgressDialog.isShowing()) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (!isFinishing()) {
						mIndetProgressDialog = ProgressDialog.show(
								NoteEditor.this, null, message, true, false);
						mIndetProgressDialog.show();
					}
				}
			});
		}
	}

	/**
	 * The field is cleared after dismissing, so the next createIndetProgressDialog call passes its
	 * check.
	 */
	private void closeIndetProgressDialog() {
		if (mIndetProgressDialog != null && mIndetProgressDialog.isShowing())
			mIndetProgressDialog.dismiss();

		mIndetProgressDialog = null;
	}

	/**
	 * Task used to publish post on wordpress blog
	 */
	private class PublishOnWordpressTask extends
			AsyncTask<WordpressAccount, Void, boolean[]> {

		/**
		 * Title and content are fixed at construction and become the post title and body.
		 */
		private String mTitle;
		private String mContent;
		/**
		 * Index 0 is set for a malformed URL, index 1 for an XML-RPC fault, and both for any other
		 * XML-RPC exception.
		 */
		private boolean[] mError;
		private int mPostID;
		private WordpressAccount mAccount;

		public PublishOnWordpressTask(String title, String content) {
			mTitle = title;
			mContent = content;
			mError = new boolean[3];
			mPostID = 0;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			createIndetProgressDialog(getResources().getString(
					R.string.wordpress_publishing_post_message));
		}

		@Override
		protected boolean[] doInBackground(WordpressAccount... params) {
			// Only the first account passed to execute is used.
			mAccount = params[0];
			try {
				// creating the client with these credentials
				Wordpress wp = new Wordpress(mAccount.mUsername,
						mAccount.mPassword, mAccount.mBlogUrl
								+ "/xmlrpc.php");

				// getting app's store url
				String url = "https://play.google.com/store/apps/details?id="
						+ getApplicationContext().getPackageName();

				// creating a new post
				Page post = new Page();
				// The body is the note text, a blank line, the footer string, a space and the
				// store page URL built from this app's package name.
				post.setTitle(mTitle);
				// adding notification to app store in description
				post.setDescription(mContent
						+ "\n\n"
						+ getResources().getString(
								R.string.wordpress_post_bottom_content)
						+ " " + url);

				// storing post id
				mPostID = Integer.valueOf(wp.newPost(post, true));

				Log.d("PublishOnWordpressTask",
						"doInBackground()--> post pubblicato con ID = "
								+ mPostID);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				mError[0] = true;
			} catch (XmlRpcFault e) {
				e.printStackTrace();
				mError[1] = true;
			} catch (XmlRpcException e) {
				e.printStackTrace();
				mError[0] = mError[1] = true;
			}

			return mError;
		}

		@Override
		protected void onPostExecute(boolean[] error) {
			super.onPostExecute(error);

			closeIndetProgressDialog();

			// Flag pairs map to messages: (true, false) blog URL error, (false, true) publishing
			// error, (true, true) serialization or network problem, and (false, false) success.
			if (error[0] && !error[1]) {
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.wordpress_blog_url_error),
						Toast.LENGTH_SHORT).show();
			} else if (!error[0] && error[1]) {
				Toast.makeText(
						getApplicationContext(),
						getResources().getString(
								R.string.wordpress_publishing_error),
						Toast.LENGTH_SHORT).show();
			} else if (error[0] && error[1]) {
				Toast.makeText(
						getApplicationContext(),
						getResources()
								.getString(
										R.string.wordpress_serialization_or_network_problems_error),
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(
						getApplicationContext(),
						getResources().getString(
								R.string.wordpress_post_published_successfully),
						Toast.LENGTH_SHORT).show();

				// store post id into db
				if (mPostID != 0) {
					// A stored note gets the published text, post ID and title; the in-memory post
					// ID and title change only after the database update succeeds.
					if (mNote != null) {
						// note is already saved on local db: it keeps the text just published
						mNote.mContent = mContent;
						long id = mDbManager.updateNoteWithBlogPostID(
								mNote.mId, mNote.mContent, mPostID,
								mTitle);

						if (id > 0) {
							if (mSaveItem != null)
								mSaveItem.setEnabled(false);

							if (mWordpressItem != null)
								mWordpressItem.setEnabled(false);

							mNoteIsChanged = false;

							// update note instance
							mNote.mBlogPostID = mPostID;
							mNote.mBlogPostTitle = mTitle;
						}
					} else {
						// note is not saved on local db
						long timestamp = System.currentTimeMillis();
						// An unsaved note is created directly with the editor text, the new post
						// ID and title, so the publication also counts as the first save.
						double id = mDbManager.createNote(mDayId, mPlaceId,
								mNoteDate, mEditor.getText().toString(),
								timestamp, mPostID, mTitle);

						if (id > 0) {
							// creating note
							mNote = new Note(id, mDayId, mPlaceId,
									mNoteDate, mEditor.getText()
											.toString(), timestamp, mPostID,
									mTitle);

							if (mSaveItem != null)
								mSaveItem.setEnabled(false);
							if (mDeleteItem != null)
								mDeleteItem.setEnabled(true);
							if (mWordpressItem != null)
								mWordpressItem.setEnabled(false);

							mNoteIsChanged = false;
						} else {
							// error
							Toast.makeText(
									getApplicationContext(),
									getResources().getString(
											R.string.error_saving_note_label),
									Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		}
	}

	/**
	 * Task used to update existent post on wordpress blog
	 */
	private class UpdatePostOnWordpressTask extends
			AsyncTask<WordpressAccount, Void, boolean[]> {

		private String mTitle;
		private String mContent;
		private boolean[] mError;
		private int mPostID;
		private WordpressAccount mAccount;

		/**
		 * Takes the note's stored post ID and title, so the user is not asked for a title again.
		 */
		public UpdatePostOnWordpressTask(int postID, String title,
				String content) {
			mTitle = title;
			mContent = content;
			mPostID = postID;
			mError = new boolean[3];
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			createIndetProgressDialog(getResources().getString(
					R.string.worpress_updating_post_message));
		}

		@Override
		protected boolean[] doInBackground(WordpressAccount... params) {
			mAccount = params[0];
			try {
				// creating the client with these credentials
				Wordpress wp = new Wordpress(mAccount.mUsername,
						mAccount.mPassword, mAccount.mBlogUrl
								+ "/xmlrpc.php");

				// getting app's store url
				String url = "https://play.google.com/store/apps/details?id="
						+ getApplicationContext().getPackageName();

				// update this post
				Page post = new Page();
				post.setTitle(mTitle);
				// adding notification to app store in description
				post.setDescription(mContent
						+ "\n\n"
						+ getResources().getString(
								R.string.wordpress_post_bottom_content)
						+ " " + url);

				Page publishedPost = null;
				// A fault from getPost is caught here and sets only index 2, marking the post as
				// missing rather than as a publishing error; editPost is then skipped.
				try {
					publishedPost = wp.getPost(mPostID);
				} catch (XmlRpcFault e) {
					e.printStackTrace();
					mError[2] = true;
				}

				if (publishedPost != null) {
					Log.d("UpdatePostOnWordpressTask", "doInBackground()--> post con ID = "
							+ mPostID + " trovato.");

					// editPost returning false is reported as a publishing error through index 1.
					boolean res = wp.editPost(mPostID, post, String.valueOf(true));
					mError[1] = !res;

					Log.d("UpdatePostOnWordpressTask",
							"doInBackground()--> successo operazione di aggiornamento: "
									+ res);
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
				mError[0] = true;
			} catch (XmlRpcFault e) {
				e.printStackTrace();
				mError[1] = true;
			} catch (XmlRpcException e) {
				e.printStackTrace();
				mError[0] = mError[1] = true;
			}

			return mError;
		}

		@Override
		protected void onPostExecute(boolean[] error) {
			super.onPostExecute(error);

			closeIndetProgressDialog();

			if (error[0] && !error[1]) {
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.wordpress_blog_url_error),
						Toast.LENGTH_SHORT).show();
			} else if (!error[0] && error[1]) {
				Toast.makeText(
						getApplicationContext(),
						getResources().getString(
								R.string.wordpress_publishing_error),
						Toast.LENGTH_SHORT).show();
			} else if (error[0] && error[1]) {
				Toast.makeText(
						getApplicationContext(),
						getResources()
								.getString(
										R.string.wordpress_serialization_or_network_problems_error),
						Toast.LENGTH_SHORT).show();
			} else if (!mError[2]) {
				Toast.makeText(
						getApplicationContext(),
						getResources().getString(
								R.string.wordpress_post_updated_successfully),
						Toast.LENGTH_SHORT).show();

				// store updated content into db
				if (mPostID != 0 && mNote != null) {
					// updating note content
					mNote.mContent = mEditor.getText().toString();

					if (mNote.mContent != null
							&& mNote.mContent.length() > 0) {
						long id = mDbManager.updateNoteWithBlogPostID(
								mNote.mId, mNote.mContent, mPostID,
								mTitle);

						if (id > 0) {
							if (mSaveItem != null)
								mSaveItem.setEnabled(false);

							if (mWordpressItem != null)
								mWordpressItem.setEnabled(false);

							mNoteIsChanged = false;
						}
					}
				}
			} else {
				// asking user if he wants a new creation
				showAskIfPuslishAsNewPostDialog();

			}
		}
	}

	/*
	 * In-App Billing
	 */

	private IInAppBillingService mInAppBillingService;
	/**
	 * Keeps the first binder it receives and clears it on disconnect; while it is null, the
	 * purchase task returns no bundle and shows an error.
	 */
	private ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.d("ServiceConnection",
					"onServiceDisconnected()");
			mInAppBillingService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d("ServiceConnection",
					"onServiceConnected()");
			if (mInAppBillingService == null) {
				mInAppBillingService = IInAppBillingService.Stub
						.asInterface(service);
			}
		}
	};

	/**
	 * Matched in onActivityResult to recognise the buy flow's result.
	 */
	private final int PURCHASE_ITEM_INTENT = 1001;

	/**
	 * Binds the in-app billing service if Google Play provides it on the
	 * device
	 */
	private void bindInAppBillingService() {
		// The explicit package limits the intent to the store's billing service; if no service
		// resolves, nothing is bound and purchases stay unavailable.
		Intent serviceIntent = new Intent(
				"com.android.vending.billing.InAppBillingService.BIND");

		serviceIntent.setPackage("com.android.vending");

		List<ResolveInfo> list = getPackageManager().queryIntentServices(
				serviceIntent, 0);

		if (list != null && !list.isEmpty()) {
			Log.d("NoteEditor",
					"bindInAppBillingService()--> effettuo il binding del servizio di in-app billing");
			bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		} else {
			Log.d("NoteEditor",
					"bindInAppBillingService()--> GOOGLE PLAY NON E' INSTALLATO SUL DEVICE!");
		}
	}

	/**
	 * Consumes the purchased wordpress publish item
	 */
	private void consumeLastPurchasedItem() {
		// Does nothing if billing is not bound; the remote call runs on a new thread with API
		// version 3 and a token of "inapp:", the package name and ":wordpress_publish", and a
		// response of 0 is logged as consumed.
		if (mInAppBillingService != null) {
			Thread thread = new Thread(new Runnable() {
				public void run() {
					String token = "inapp:" + getPackageName()
							+ ":wordpress_publish";
					try {
						Log.d("Thread", "run()--> Running");
						int response = mInAppBillingService.consumePurchase(3,
								getPackageName(), token);
						if (response == 0) {
							Log.d("Thread", "run()--> Consumed");
						} else {
							Log.d("Thread", "run()--> No" + response);
						}
					} catch (RemoteException e) {
						Log.d("Thread", "run()--> " + e);
					}
				}
			});
			thread.start();
		}
	}

	/**
	 * In-app billing
	 */
	private void purchaseWordpressPublishItem() {
		// Fetches the buy intent off the UI thread using API version 3, item type "inapp" and no
		// developer payload.
		AsyncTask<Void, Void, Bundle> asyncTask = new AsyncTask<Void, Void, Bundle>() {

			@Override
			protected Bundle doInBackground(Void... params) {
				Log.d("AsyncTask", "doInBackground()");

				Bundle buyIntentBundle = null;

				// billing service not bound (yet)
				if (mInAppBillingService == null)
					return null;

				try {
					buyIntentBundle = mInAppBillingService.getBuyIntent(3,
							getPackageName(),
							"smart.trial.activities.permanent.wordpress_publish",
							"inapp", null);
				} catch (RemoteException e) {
					e.printStackTrace();
				}

				return buyIntentBundle;
			}

			@Override
			protected void onPostExecute(Bundle buyIntentBundle) {
				super.onPostExecute(buyIntentBundle);

				// Null means the service was not bound or the remote call threw, and both cases
				// get the same error toast.
				if (buyIntentBundle == null) {
					Toast.makeText(
							getApplicationContext(),
							getResources().getString(R.string.operation_error_toast),
							Toast.LENGTH_LONG).show();

					return;
				}

				try {
					// Code 0 launches the purchase screen and returns through onActivityResult;
					// the other codes map to toasts, while 6 and unknown codes are only logged.
					switch (buyIntentBundle.getInt("RESPONSE_CODE")) {
					case 0:
						Log.d("AsyncTask",
								"onPostExecute()--> BILLING_RESPONSE_RESULT_OK");

						PendingIntent pendingIntent = buyIntentBundle
								.getParcelable("BUY_INTENT");
						// The three zeros are the fill-in intent flag mask, flag values and extra
						// flags of startIntentSenderForResult.
						startIntentSenderForResult(pendingIntent
								.getIntentSender(), PURCHASE_ITEM_INTENT,
								new Intent(), Integer.valueOf(0),
								Integer.valueOf(0), Integer.valueOf(0));
						break;
					case 1:
						Log.d("AsyncTask",
								"onPostExecute()--> BILLING_RESPONSE_RESULT_OK");

						Toast.makeText(
								getApplicationContext(),
								getResources().getString(
										R.string.operation_canceled_toast),
								Toast.LENGTH_LONG).show();
						break;
					case 2:
						Log.d("AsyncTask",
								"onPostExecute()--> BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE");

						Toast.makeText(
								getApplicationContext(),
								getResources().getString(
										R.string.alert_no_internet),
								Toast.LENGTH_LONG).show();
						break;
					case 3:
						Log.d("AsyncTask",
								"onPostExecute()--> BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE");

						Toast.makeText(
								getApplicationContext(),
								getResources().getString(R.string.operation_error_toast),
								Toast.LENGTH_LONG).show();
						break;
					case 4:
						Log.d("AsyncTask",
								"onPostExecute()--> BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE");

						Toast.makeText(
								getApplicationContext(),
								getResources().getString(
										R.string.alert_no_internet),
								Toast.LENGTH_LONG).show();
						break;
					case 5:
						Log.d("AsyncTask",
								"onPostExecute()--> BILLING_RESPONSE_RESULT_DEVELOPER_ERROR");

						Toast.makeText(
								getApplicationContext(),
								getResources().getString(R.string.operation_error_toast),
								Toast.LENGTH_LONG).show();
						break;
					case 6:
						Log.d("AsyncTask",
								"onPostExecute()--> BILLING_RESPONSE_RESULT_ERROR");
						break;
					case 7:
						Log.d("AsyncTask",
								"onPostExecute()--> BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED");

						Toast.makeText(
								getApplicationContext(),
								getResources().getString(R.string.product_already_owned_alert),
								Toast.LENGTH_LONG).show();
						break;
					case 8:
						Log.d("AsyncTask",
								"onPostExecute()--> BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED");

						Toast.makeText(
								getApplicationContext(),
								getResources().getString(
										R.string.product_cannot_be_consumed_alert),
								Toast.LENGTH_LONG).show();
						break;
					default:
						break;
					}
				} catch (IntentSender.SendIntentException e) {
					e.printStackTrace();
				}
			}
		};

		asyncTask.execute();
	}

	private void setBackground() {
		int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		int screenHeight = getWindowManager().getDefaultDisplay().getHeight();

		Log.d("NoteEditor", "setBackground()--> " + "screen width: " + screenWidth
				+ ", height: " + screenHeight);

		// The screen width picks the asset: below 480 the 320 variant, 480 to 719 the 480 variant,
		// 720 and up the 720 variant; a 600-pixel screen, for example, gets the 480 one.
		if (screenWidth < 480) {
			mBackgroundBitmap = Utils.decodeRawResource(getResources(), R.drawable.background_note_editor_320);
		} else if (screenWidth < 720) {
			mBackgroundBitmap = Utils.decodeRawResource(getResources(), R.drawable.background_note_editor_480);
		} else {
			mBackgroundBitmap = Utils.decodeRawResource(getResources(), R.drawable.background_note_editor_720);
		}
		mBackgroundDrawable = new BitmapDrawable(getResources(),
				mBackgroundBitmap);
		mBackground.setBackgroundDrawable(mBackgroundDrawable);
	}

	private void unloadBackground() {
		// The view drops the drawable before the bitmap is recycled, so it never holds a recycled
		// bitmap.
		if (mBackground != null)
			mBackground.setBackgroundDrawable(null);
		if (mBackgroundBitmap != null)
			mBackgroundBitmap.recycle();

		mBackgroundDrawable = null;
	}
}
