/*
 * Robolectric tests for the number screens: notes, comments, "tell about", lookup recording and
 * the raw Request callbacks. Each test starts with setUp, which sets the device and builds a fresh
 * MainActivity. Screens are reached through search, which runs InfoSearchManager and captures the
 * intent it starts, and then open, which builds the activity that intent names. Dialogs are
 * answered through the latest AlertDialog, and toasts are awaited by comparing ShadowToast's
 * running count. Several tests switch LookupServer availability, so the expected failure toasts
 * and callbacks depend on that switch.
 */
package com.galbetix.whocall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galbetix.whocall.activity.MainActivity;
import com.galbetix.whocall.activity.NoResultActivity;
import com.galbetix.whocall.activity.ResultActivity;
import com.galbetix.whocall.activity.TellAboutActivity;
import com.galbetix.whocall.connection.CommentCallback;
import com.galbetix.whocall.connection.Request;
import com.galbetix.whocall.connection.RequestPostCallback;
import com.galbetix.whocall.database.DataBaseHelper;
import com.galbetix.whocall.database.NotesManager;
import com.galbetix.whocall.dto.Comment;
import com.galbetix.whocall.dto.NotesDBEntity;
import com.galbetix.whocall.util.InfoSearchManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lookupservice.LookupServer;

/**
 * Notes, comments and "tell about" on the screens InfoSearchManager opens for a number. Each test
 * has numbers of its own: the lookup service keeps asks and posts for the whole run.
 */
@RunWith(RobolectricTestRunner.class)
public class NumberScreenTest extends AppHost {

    /**
     * Context for InfoSearchManager and the source of string resources where the screen under test
     * varies.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        AppHost.setUpDevice("ru");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.waitForStartUp();
    }

    /** The intent InfoSearchManager starts for the number. */
    private Intent search(String number) throws Exception {
        // The lookup runs asynchronously, so the test polls until a started activity appears.
        new InfoSearchManager(main).searchInfo(number);
        AppHost.waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        // get consumes the intent that peek only looked at, so the next search waits for a new
        // one.
        return shadowOf(main).getNextStartedActivity();
    }

    @SuppressWarnings("unchecked")
    private static Activity open(Intent intent) throws Exception {
        // The class named in the intent's component is loaded by name, so one helper opens
        // whichever screen the search chose; setup runs the activity through to resumed.
        return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(
                intent.getComponent().getClassName()), intent).setup().get();
    }

    private static EditText dialogInput() {
        // Assumes the latest dialog's custom view is a single EditText.
        return (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    }

    /** Types into the latest dialog's field (unless null) and taps its button. */
    private static void answer(String text, int button) {
        if (text != null) {
            dialogInput().setText(text);
        }
        // Idling afterwards lets work posted by the button's handler finish before the caller
        // asserts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Finds the view with the given id inside the parent's i-th row, not in the whole screen.
     */
    private static String text(ViewGroup parent, int i, int id) {
        return ((TextView) parent.getChildAt(i).findViewById(id)).getText().toString();
    }

    /** Waits for a toast after the given count and returns its text. */
    private static String toastAfter(int shown) throws Exception {
        // Strictly greater than the earlier count, so a toast shown before the action cannot
        // satisfy the wait.
        AppHost.waitUntil(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void notesOnBothScreens() throws Exception {
        // A note stored under one spelling of the number shows on the screen of the other.
        checkNotes(open(search("+7 900 555-05-01")), "79005550501");
        checkNotes(open(search("79123456789")), "+7 912 345-67-89");
    }

    private void checkNotes(Activity a, String otherSpelling) throws Exception {
        ViewGroup notes = a.findViewById(R.id.noteContainer);
        // An empty container means the number has no notes yet, so the note added below is the
        // only prior one.
        assertEquals(0, notes.getChildCount());
        NotesDBEntity old = new NotesDBEntity();
        old.setPhone(otherSpelling);
        old.setNote("Old note");
        old.setDate("01/01 00:00");
        // Stored straight through NotesManager under the other spelling, bypassing the screen.
        NotesManager.addNote(old);

        a.findViewById(R.id.add_note_rl).performClick();
        answer("Gate code 42", AlertDialog.BUTTON_POSITIVE);
        a.findViewById(R.id.add_note_rl).performClick();
        // A positive answer with empty text adds nothing: the count stays at 2, the old note plus
        // "Gate code 42".
        answer("", AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, notes.getChildCount());
        assertEquals("Old note", text(notes, 0, R.id.item_note_tv));
        assertEquals("Gate code 42", text(notes, 1, R.id.item_note_tv));
        // The new note's date has the form two digits, slash, two digits, space, hh:mm, as in
        // "05/02 10:00".
        assertTrue(text(notes, 1, R.id.item_date_tv).matches("\\d\\d/\\d\\d \\d\\d:\\d\\d"));

        notes.getChildAt(0).performClick();
        // The neutral button drops the typed edit: the text stays "Old note".
        answer("Lost edit", AlertDialog.BUTTON_NEUTRAL);
        assertEquals("Old note", text(notes, 0, R.id.item_note_tv));
        notes.getChildAt(1).performClick();
        // The negative button deletes the tapped note; null skips typing because the text does not
        // matter.
        answer(null, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, notes.getChildCount());
        notes.getChildAt(0).performClick();
        // The edit dialog opens pre-filled with the note's current text.
        assertEquals("Old note", dialogInput().getText().toString());
        answer("New note", AlertDialog.BUTTON_POSITIVE);
        assertEquals("New note", text(notes, 0, R.id.item_note_tv));
        // Saving replaces both the text and the date.
        assertNotEquals("01/01 00:00", text(notes, 0, R.id.item_date_tv));
        // One row under the other spelling shows the edit updated the stored note rather than
        // adding another.
        assertEquals(1, NotesManager.readNotes(otherSpelling).size());

        View addRow = a.findViewById(R.id.add_note_rl);
        // The hide checkbox sets the notes and the add row to GONE; a second click makes both
        // VISIBLE again.
        a.findViewById(R.id.hide_note_chk).performClick();
        assertEquals(View.GONE, notes.getVisibility());
        assertEquals(View.GONE, addRow.getVisibility());
        a.findViewById(R.id.hide_note_chk).performClick();
        assertEquals(View.VISIBLE, notes.getVisibility());
        assertEquals(View.VISIBLE, addRow.getVisibility());
    }

    private static int comments(Activity a) {
        ListView list = a.findViewById(R.id.resultList);
        // Header rows are subtracted, so the count covers comment rows only.
        return list.getCount() - list.getHeaderViewsCount();
    }

    /** Sends a comment and returns the toast it brings. */
    private static String comment(Activity a, String user, String text) throws Exception {
        // The count is taken before sending, so the toast awaited is the one this send produces.
        int shown = ShadowToast.shownToastCount();
        ((EditText) a.findViewById(R.id.userNameInput)).setText(user);
        ((EditText) a.findViewById(R.id.commentInput)).setText(text);
        a.findViewById(R.id.sendComment).performClick();
        return toastAfter(shown);
    }

    @Test
    public void commentsOnBothScreens() throws Exception {
        Intent noResult = search("+7 900 555-05-02");
        // A second ask of an unknown number has data: ResultActivity opens.
        Intent result = search("79005550502");
        Activity a = open(noResult);
        assertEquals(0, comments(a));
        // The service replacement rejects "abc" with wrongComment and accepts "Silent".
        assertEquals(a.getString(R.string.wrongComment), comment(a, "Anna", "abc"));
        assertEquals(a.getString(R.string.comment_success), comment(a, "Anna", "Silent"));

        final Activity r = open(result);
        // Comments load asynchronously after the screen opens, so the test polls until the list
        // has one.
        AppHost.waitUntil(() -> comments(r) > 0);
        ListView list = r.findViewById(R.id.resultList);
        // The first row past the headers is the first comment; a null convertView makes the
        // adapter build a fresh row.
        ViewGroup row = (ViewGroup) list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertEquals("Anna", ((TextView) row.findViewById(R.id.commentUserName)).getText().toString());
        assertEquals("Silent", ((TextView) row.findViewById(R.id.commentText)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.commentDate)).getText().length() > 0);
        assertEquals(r.getString(R.string.wrongComment), comment(r, "Boris", "xyz"));
        assertEquals(r.getString(R.string.comment_success), comment(r, "Boris", "Sells windows"));

        final Activity again = open(noResult);
        // Reopening the first screen shows 2 comments: Anna's and Boris's, sent from different
        // spellings of the same number.
        AppHost.waitUntil(() -> comments(again) > 1);
        assertEquals(2, comments(again));

        // With the service unavailable, opening either screen toasts server_error; main supplies
        // the string because the two screens differ.
        LookupServer.setAvailable(false);
        for (Intent screen : new Intent[]{noResult, result}) {
            int shown = ShadowToast.shownToastCount();
            open(screen);
            assertEquals(main.getString(R.string.server_error), toastAfter(shown));
        }
    }

    @Test
    public void tellAboutPostsTheName() throws Exception {
        Activity a = open(search("+7 900 555-05-03"));
        a.findViewById(R.id.shareButton).performClick();
        // The share button starts TellAboutActivity for this number.
        Intent tell = shadowOf(a).getNextStartedActivity();
        assertEquals(TellAboutActivity.class.getName(), tell.getComponent().getClassName());
        Activity t = open(tell);
        View send = t.findViewById(R.id.tellSendButton);
        int shown = ShadowToast.shownToastCount();
        send.performClick();
        // Sending with an empty name toasts tell_name_empty and posts nothing.
        assertEquals(t.getString(R.string.tell_name_empty), toastAfter(shown));
        ((EditText) t.findViewById(R.id.tellNameInput)).setText(" Pizza Napoli ");
        LookupServer.setAvailable(false);
        send.performClick();
        // Each expected toast is one past the previous, shown + 1 then shown + 2. On server
        // failure the screen stays open for another try; on success it finishes.
        assertEquals(t.getString(R.string.server_error), toastAfter(shown + 1));
        assertFalse(t.isFinishing());
        LookupServer.setAvailable(true);
        send.performClick();
        assertEquals(t.getString(R.string.tell_success), toastAfter(shown + 2));
        assertTrue(t.isFinishing());

        Intent found = search("79005550503");
        assertEquals(ResultActivity.class.getName(), found.getComponent().getClassName());
        // The name is sent trimmed: " Pizza Napoli " comes back as "Pizza Napoli" in the result
        // intent's name extra.
        assertEquals("Pizza Napoli", found.getStringExtra("name"));
    }

    @Test
    public void lookedUpNumberIsRecordedOnce() throws Exception {
        // Pausing and resuming the no-result screen, then searching the same digits again, still
        // leaves one record.
        Robolectric.buildActivity(NoResultActivity.class, search("+7 900 555-05-04")).setup().pause().resume();
        open(search("79005550504"));
        open(search("+7 912 345-67-89"));
        // Ordered by id, so the list follows insertion order.
        Cursor c = DataBaseHelper.getInstance().openDatabase().query("phoneNumbers",
                new String[]{"phone"}, null, null, null, null, "id");
        List<String> phones = new ArrayList<>();
        while (c.moveToNext()) {
            phones.add(c.getString(0));
        }
        c.close();
        DataBaseHelper.getInstance().closeDatabase();
        // "+7 912 345-67-89" is stored as its digits 79123456789, and 79005550504 appears once
        // despite two searches.
        assertEquals("[79005550504, 79123456789]", phones.toString());
    }

    @Test
    public void notesKeyOnDigitsInDateOrder() {
        // Two spellings of one number with out-of-order dates, plus a number that differs only in
        // its last digit.
        String[][] rows = {{"+7 912 345-67-89", "Later", "05/02 10:00"},
                {"79123456789", "Earlier", "03/01 09:00"}, {"79123456780", "Other", "01/01 00:00"}};
        for (String[] row : rows) {
            NotesDBEntity note = new NotesDBEntity();
            note.setPhone(row[0]);
            note.setNote(row[1]);
            note.setDate(row[2]);
            NotesManager.addNote(note);
        }
        // A third spelling matches both notes for 79123456789 and excludes 79123456780. "Earlier"
        // (03/01 09:00) comes before "Later" (05/02 10:00) even though it was added second.
        List<NotesDBEntity> read = NotesManager.readNotes("7 (912) 345 67 89");
        assertEquals(2, read.size());
        assertEquals("Earlier", read.get(0).getNote());
        assertEquals("Later", read.get(1).getNote());
    }

    @Test
    public void requestReportsFoundNotFoundAndErrors() throws Exception {
        final List<String> got = new ArrayList<>();
        CommentCallback comments = new CommentCallback() {
            public void onFound(List<Comment> list) {
                // Assumes onFound never receives an empty list.
                got.add("found " + list.size() + " " + list.get(0).getComment());
            }

            public void onNotFound() {
                got.add("not found");
            }

            public void onError() {
                got.add("error");
            }
        };
        RequestPostCallback post = new RequestPostCallback() {
            public void onSuccess() {
                got.add("posted");
            }

            public void onFailure() {
                got.add("post failed");
            }
        };
        Map<String, String> params = new HashMap<>();
        params.put("phone", "+7 900 555-05-06");
        params.put("user_name", "Anna");
        params.put("comment", "Spam call");
        // Each call is awaited before the next, so the callbacks land in a fixed order. The
        // sequence runs: post with a phone succeeds; a query with another spelling finds "Spam
        // call"; an unused number is not found; a post without a phone fails; then, with the
        // service down, a query gives error and a post fails.
        Request.postInfo(params, post);
        waitFor(got, 1);
        Request.getCommentsByNumber("7 900 555 05 06", comments);
        waitFor(got, 2);
        Request.getCommentsByNumber("79005550507", comments);
        waitFor(got, 3);
        params.remove("phone");
        Request.postInfo(params, post);
        waitFor(got, 4);
        LookupServer.setAvailable(false);
        Request.getCommentsByNumber("79005550506", comments);
        waitFor(got, 5);
        params.put("phone", "79005550506");
        Request.postInfo(params, post);
        waitFor(got, 6);
        assertEquals("[posted, found 1 Spam call, not found, post failed, error, post failed]",
                got.toString());
    }

    /**
     * Polls until at least size callbacks have been recorded.
     */
    private static void waitFor(final List<String> got, final int size) throws Exception {
        AppHost.waitUntil(() -> got.size() >= size);
    }
}
