/*
 * Robolectric tests of publishing a place's note from NoteEditor to a WordPress blog, served by a
 * local XML-RPC stub that starts before each test and stops after it. noteEditor builds a travel,
 * a place on its first day and the place's note editor, with Host.prepare deciding whether
 * publishing counts as paid. publish works the publish menu item, filling the login dialog and
 * then the post title dialog, and settles so the request has finished. Outcomes are checked
 * through toasts, the stored Note, the saved account and, for updates, by reading the post back
 * from the stub with the Wordpress client.
 */
package smart.travel.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;



import net.jalbevex.wordpress.Wordpress;
import net.jalbevex.wordpress.stub.WordpressXmlRpcServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import smart.travel.notes.model.DbManager;
import smart.travel.notes.model.Day;
import smart.travel.notes.model.Note;
import smart.travel.notes.utils.Constants;
import smart.travel.notes.utils.Utils;
import smart.trial.activities.Host;
import smart.trial.activities.R;
import smart.trial.activities.Start;

@RunWith(RobolectricTestRunner.class)
public class WordpressTest {

    /**
     * JUnit creates a new test instance per test, so each test gets its own stub server accepting
     * one username and password.
     */
    private WordpressXmlRpcServer mBlog = new WordpressXmlRpcServer("alice", "secret");
    private String mBlogUrl;

    @Before
    public void startBlog() throws Exception {
        // The value start returns is used as the port of the blog URL.
        mBlogUrl = "http://127.0.0.1:" + mBlog.start(0);
    }

    @After
    public void stopBlog() {
        mBlog.stop();
    }

    @Test
    public void publishOffersThePurchaseWhileUnpaid() {
        NoteEditor editor = noteEditor(false);
        ((EditText) editor.findViewById(R.id.editor)).setText("Colosseum");
        // Without the paid state, the publish menu item shows the purchase offer; accepting it
        // ends in this setup with the operation error toast.
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.publishWordpress));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(editor.getString(R.string.generic_purchase_message), shadowOf(offer).getMessage().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertEquals(editor.getString(R.string.operation_error_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void publishesTheNoteThenUpdatesThePost() throws Exception {
        NoteEditor editor = noteEditor(true);
        ((EditText) editor.findViewById(R.id.editor)).setText("Colosseum");
        // The first publish needs both the login and the post title; it stores the note text, the
        // post title and the blog URL of the account.
        publish(editor, "alice", "secret", mBlogUrl, "Rome");
        assertEquals(editor.getString(R.string.wordpress_post_published_successfully), ShadowToast.getTextOfLatestToast());
        Note note = DbManager.getInstance(editor).loadNoteByPlace(editor.getIntent().getDoubleExtra("place_id", -1));
        assertEquals("Colosseum", note.mContent);
        assertEquals("Rome", note.mBlogPostTitle);
        assertEquals(mBlogUrl, Utils.getWordpressAccount(editor).mBlogUrl);

        ((EditText) editor.findViewById(R.id.editor)).setText("Colosseum at dawn");
        // The second publish types nothing and expects no title dialog: the saved account fills
        // the login, and a note that already has a post is updated rather than posted again.
        publish(editor, null, null, null, null);
        assertEquals(editor.getString(R.string.wordpress_post_updated_successfully), ShadowToast.getTextOfLatestToast());
        // The client reaches the stub at the blog URL plus /xmlrpc.php; the post keeps its title
        // and its body starts with the new text followed by a blank line.
        Wordpress blog = new Wordpress("alice", "secret", mBlogUrl + "/xmlrpc.php");
        assertEquals("Rome", blog.getPost(note.mBlogPostID).getTitle());
        assertTrue(blog.getPost(note.mBlogPostID).getDescription().startsWith("Colosseum at dawn\n\n"));
    }

    @Test
    public void publishingAnEditedNoteStoresThePublishedText() {
        NoteEditor editor = noteEditor(true);
        EditText text = (EditText) editor.findViewById(R.id.editor);
        text.setText("Colosseum");
        // The note is saved with the first text, then edited; publishing must store the edited
        // text that was published.
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.saveNote));
        text.setText("Colosseum at dawn");
        publish(editor, "alice", "secret", mBlogUrl, "Rome");
        assertEquals("Colosseum at dawn", DbManager.getInstance(editor).loadNoteByPlace(editor.getIntent().getDoubleExtra("place_id", -1)).mContent);
    }

    @Test
    public void wrongPasswordAndUnreachableBlogShowTheirMessages() {
        NoteEditor editor = noteEditor(true);
        ((EditText) editor.findViewById(R.id.editor)).setText("Colosseum");
        // A wrong password gives the publishing error, while port 1 on the loopback address, where
        // the connection is expected to fail, gives the network error.
        publish(editor, "alice", "wrong", mBlogUrl, "Rome");
        assertEquals(editor.getString(R.string.wordpress_publishing_error), ShadowToast.getTextOfLatestToast());
        publish(editor, "alice", "secret", "http://127.0.0.1:1", "Rome");
        assertEquals(editor.getString(R.string.wordpress_serialization_or_network_problems_error), ShadowToast.getTextOfLatestToast());
    }

    /**
     * A null username leaves the login dialog as the app filled it; a null title means no title
     * dialog is expected, so the latest dialog is not touched after OK.
     */
    private void publish(Activity editor, String username, String password, String blogUrl, String title) {
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.publishWordpress));
        Dialog login = ShadowDialog.getLatestDialog();
        if (username != null) {
            ((EditText) login.findViewById(R.id.usernameEt)).setText(username);
            ((EditText) login.findViewById(R.id.passwordEt)).setText(password);
            ((EditText) login.findViewById(R.id.blogUrlEt)).setText(blogUrl);
        }
        login.findViewById(R.id.okBtn).performClick();
        if (title != null) {
            Dialog titleDialog = ShadowDialog.getLatestDialog();
            ((EditText) titleDialog.findViewById(R.id.postTitleEt)).setText(title);
            titleDialog.findViewById(R.id.okBtn).performClick();
        }
        Host.settle();
    }

    /** From Start: a new travel, a place on its first day, the place's note (with Google Play reporting the publishing paid or not). */
    private static NoteEditor noteEditor(boolean paid) {
        TravelControlPanel panel = Host.newTravel("Rome");
        if (paid) {
            // The paid preparation is followed by building and settling a Start activity before
            // the editor opens.
            Host.prepare(Host.paid(Constants.WORDPRESS_PUBLISH));
            Robolectric.buildActivity(Start.class).setup();
            Host.settle();
        }
        DbManager db = panel.getDbManager();
        double travelId = panel.getIntent().getDoubleExtra("travel_id", -1);
        Day day = db.loadDays(travelId).get(0);
        // The place is created on the travel's first day; the editor gets only its place_id, by
        // which the note is later loaded.
        double placeId = db.createPlace(day.mId, travelId, "Colosseum", day.mDate, "Rome", "gps", 41.89, 12.49, 5, 20, "", "");
        // opened as PlaceView's note button does
        return Robolectric.buildActivity(NoteEditor.class, new Intent(panel, NoteEditor.class).putExtra("place_id", placeId)).setup().get();
    }
}
