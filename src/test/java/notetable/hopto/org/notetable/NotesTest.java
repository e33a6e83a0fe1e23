/*
 * Robolectric tests of the notes screens. Each test logs in as a user whose notes the server
 * seeds, opens NotesActivity and reads its ActiveNotes and EraseNotes tabs. Some tests then tap a
 * row to open that note in NoteActivity. Saving or deleting there goes to the server, so the test
 * waits for the confirming toast and only then expects NotesActivity to be started again. The
 * outcome is checked by opening a fresh NotesActivity, whose lists then show the server's updated
 * data.
 */
package notetable.hopto.org.notetable;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The notes' tabs, editing a note, deleting it, and deleting it for good. */
public class NotesTest extends AppTest {

    /**
     * Logs in first. The same screen lists six active notes for ana and none for eva, so what it
     * shows depends on who is logged in.
     */
    private static NotesActivity openNotes(String email, String password) throws Exception {
        logIn(email, password);
        return open(new Intent(RuntimeEnvironment.getApplication(), NotesActivity.class));
    }

    /** Taps the row and opens the note that it sends. */
    private static NoteActivity tap(View row) throws Exception {
        // The click's intent is taken from the application's record of started activities and
        // opened, so the returned NoteActivity gets whatever the row put in that intent.
        row.performClick();
        return open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /**
     * Checks both tabs for ana: six active and two deleted notes, and the title, date and coloured
     * status label of each tab's first row.
     */
    @Test
    public void tabsListActiveAndDeletedNotes() throws Exception {
        logIn("ana@notetable.example", "ana12345");
        NotesActivity notes = openWhileServerWaits(new Intent(RuntimeEnvironment.getApplication(), NotesActivity.class));

        // The server lists active notes by created_at, newest first, so row 0 is the most recently
        // created active note.
        RecyclerView active = list(notes, ActiveNotes.class);
        assertEquals(6, active.getAdapter().getItemCount());
        View first = row(active, 0);
        assertEquals("Lista de la compra", text(first, R.id.list_activity_title));
        assertEquals("Leche, pan y huevos", text(first, R.id.list_activity_description));
        // The expected date is built from today because the server turns the seed's relative dates
        // into dates counted from the day it loads them. java.sql.Date.valueOf turns the LocalDate
        // into a Date for SimpleDateFormat. A note created yesterday at 09:00 is shown as
        // yesterday in dd-MM-yyyy followed by " 09:00".
        assertEquals(new SimpleDateFormat("dd-MM-yyyy").format(java.sql.Date.valueOf(LocalDate.now().minusDays(1))) + " 09:00",
                text(first, R.id.list_activity_date));
        TextView status = first.findViewById(R.id.list_event_status);
        assertEquals("Activa", status.getText().toString());
        // Active notes take the in_progress_event colour; deleted ones, checked below, take
        // finished_event.
        assertEquals(notes.getResources().getColor(R.color.in_progress_event), status.getCurrentTextColor());

        RecyclerView deleted = list(notes, EraseNotes.class);
        // The server sorts the deleted tab by deleted_at, newest first.
        assertEquals(2, deleted.getAdapter().getItemCount());
        View old = row(deleted, 0);
        assertEquals("Ideas antiguas", text(old, R.id.list_activity_title));
        assertEquals(new SimpleDateFormat("dd-MM-yyyy").format(java.sql.Date.valueOf(LocalDate.now().minusDays(10))) + " 09:30",
                text(old, R.id.list_activity_date));
        status = old.findViewById(R.id.list_event_status);
        assertEquals("Eliminada", status.getText().toString());
        assertEquals(notes.getResources().getColor(R.color.finished_event), status.getCurrentTextColor());
    }

    /**
     * eva has no notes, so the server answers the active-notes call with success "null" and the
     * tab shows its empty state instead of the list.
     */
    @Test
    public void emptyListsSayThereAreNoNotes() throws Exception {
        NotesActivity notes = openNotes("eva@notetable.example", "eva12345");
        // Two levels above the RecyclerView is the tab's view, which holds both the
        // no_content_layout and the content views.
        View tab = (View) list(notes, ActiveNotes.class).getParent().getParent();
        assertEquals(View.VISIBLE, tab.findViewById(R.id.no_content_layout).getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.content).getVisibility());
        assertEquals("No tienes notas activas", text(tab, R.id.no_content_title));
    }

    @Test
    public void savingANoteSendsTheEditedTitleAndContent() throws Exception {
        NoteActivity note = tap(row(list(openNotes("ana@notetable.example", "ana12345"), ActiveNotes.class), 0));
        assertEquals("Lista de la compra", ((TextView) note.findViewById(R.id.tittle)).getText().toString());
        ((TextView) note.findViewById(R.id.tittle)).setText("Compra del sábado");
        ((TextView) note.findViewById(R.id.content)).setText("Fruta y verdura");

        note.findViewById(R.id.saveNote).performClick();
        // The list opens once the note is saved, not before.
        assertNull(shadowOf(note).getNextStartedActivity());
        assertEquals("Nota modificada correctamente", awaitToast());
        assertEquals(NotesActivity.class.getName(), shadowOf(note).getNextStartedActivity().getComponent().getClassName());

        // The edit leaves created_at untouched on the server, so the edited note stays first in
        // the newest-first active list.
        View first = row(list(open(new Intent(note, NotesActivity.class)), ActiveNotes.class), 0);
        assertEquals("Compra del sábado", text(first, R.id.list_activity_title));
        assertEquals("Fruta y verdura", text(first, R.id.list_activity_description));
    }

    @Test
    public void deletingAnActiveNoteMovesItToTheDeletedTab() throws Exception {
        NoteActivity note = tap(row(list(openNotes("ana@notetable.example", "ana12345"), ActiveNotes.class), 0));
        // Deleting an active note asks for no confirmation: the server is called at once and, as
        // with saving, the list opens only after its answer.
        note.findViewById(R.id.deleteNote).performClick();
        assertNull(shadowOf(note).getNextStartedActivity());
        assertEquals("Nota eliminada correctamente", awaitToast());
        assertEquals(NotesActivity.class.getName(), shadowOf(note).getNextStartedActivity().getComponent().getClassName());

        NotesActivity notes = open(new Intent(note, NotesActivity.class));
        // One of the six active notes has left the tab: 6 − 1 = 5.
        assertEquals(5, list(notes, ActiveNotes.class).getAdapter().getItemCount());
        View moved = row(list(notes, EraseNotes.class), 0);
        assertEquals("Lista de la compra", text(moved, R.id.list_activity_title));
        // deleteNote stamps deleted_at with the server's current time, and the tab is sorted
        // newest first, so the moved note comes above the two seeded deleted notes. Only the first
        // 13 characters, "dd-MM-yyyy HH", are compared, so the minutes may differ between the
        // deletion and this check.
        assertEquals(new SimpleDateFormat("dd-MM-yyyy HH").format(new Date()),
                text(moved, R.id.list_activity_date).substring(0, 13));
    }

    /**
     * A note already in the deleted tab is removed for good only after a confirmation dialog.
     * Cancelling leaves it in place; confirming removes it from the server.
     */
    @Test
    public void deletingADeletedNoteAsksFirst() throws Exception {
        NoteActivity note = tap(row(list(openNotes("ana@notetable.example", "ana12345"), EraseNotes.class), 0));

        note.findViewById(R.id.deleteNote).performClick();
        // Runs the pending main-thread work so the confirmation dialog is showing before it is
        // read.
        ShadowLooper.idleMainLooper();
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Operación cancelada", ShadowToast.getTextOfLatestToast());
        // Still two deleted notes after cancelling, so nothing was removed.
        assertEquals(2, list(open(new Intent(note, NotesActivity.class)), EraseNotes.class).getAdapter().getItemCount());

        // Clears the recorded toasts so the toast read next comes from the confirmed deletion, not
        // from the earlier cancel.
        ShadowToast.reset();
        note.findViewById(R.id.deleteNote).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Nota eliminada correctamente", awaitToast());

        RecyclerView deleted = list(open(new Intent(note, NotesActivity.class)), EraseNotes.class);
        // deleteNoteDeleted removes the note from the server's memory, so two deleted notes become
        // one, and the one left is not "Ideas antiguas", the row that was tapped.
        assertEquals(1, deleted.getAdapter().getItemCount());
        assertTrue(!text(row(deleted, 0), R.id.list_activity_title).equals("Ideas antiguas"));
    }
}
