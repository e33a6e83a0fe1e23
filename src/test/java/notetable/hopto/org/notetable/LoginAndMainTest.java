/*
 * Checks login and the main screen against StandInServer. A correct login fills the MyPrefs file
 * with the keys LoginActivity writes and yields an intent for usuarioLogueado; a wrong one leaves
 * the token empty and starts nothing. The main screen tests open that intent, read the event and
 * note summaries and the drawer header, and walk every drawer item. They also replace the stored
 * token to see the session expire.
 */
package notetable.hopto.org.notetable;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.design.widget.NavigationView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Logging in, the main screen and its drawer, and the expired session. */
public class LoginAndMainTest extends AppTest {

    /**
     * Opens the file LoginActivity writes by its literal name, so the asserts below also pin that
     * name and its keys.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
    }

    @Test
    public void loginStoresTheUserAndOpensTheMainScreen() throws Exception {
        Intent next = logIn("ana@notetable.example", "ana12345");

        assertEquals(usuarioLogueado.class.getName(), next.getComponent().getClassName());
        // Keys are checked as literal strings, so each must match the constant that LoginActivity
        // writes under.
        assertEquals("1", prefs().getString("idUserKey", ""));
        assertEquals("Ana", prefs().getString("nameUser", ""));
        assertEquals("García", prefs().getString("surnameUser", ""));
        assertEquals("ana@notetable.example", prefs().getString("emailKey", ""));
        // Only the token's length is fixed, since its value comes from the server.
        assertEquals(36, prefs().getString("tokenUser", "").length());
    }

    @Test
    public void wrongPasswordIsToldAndTheScreenStays() throws Exception {
        // logIn returns null here because a failed login starts no activity.
        assertNull(logIn("ana@notetable.example", "wrong"));
        assertEquals("Email o contraseña incorrectos", ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs().getString("tokenUser", ""));
    }

    @Test
    public void mainScreenShowsNextFiveEventsAndNotesAndOpensThem() throws Exception {
        usuarioLogueado main = openWhileServerWaits(logIn("ana@notetable.example", "ana12345"));

        String events = ((TextView) main.findViewById(R.id.text_newEvents)).getText().toString();
        String notes = ((TextView) main.findViewById(R.id.Nota1)).getText().toString();
        // Summaries are separated by blank lines, so five pieces mean five entries. The titles
        // checked as absent show that the screen lists only a subset.
        assertEquals(5, events.split("\n\n").length);
        assertTrue(events.startsWith("Reunión de equipo\n        Comienzo: "));
        assertTrue(!events.contains("Visita al museo") && !events.contains("Curso de inglés"));
        assertEquals(5, notes.split("\n\n").length);
        assertTrue(notes.startsWith("Lista de la compra\n        Creada: "));
        assertTrue(!notes.contains("Viaje") && !notes.contains("Ideas antiguas"));

        NavigationView drawer = main.findViewById(R.id.navigationView);
        // The drawer header joins the stored name and surname with one space.
        assertEquals("Ana García", ((TextView) drawer.findViewById(R.id.header_title)).getText().toString());
        assertEquals("ana@notetable.example", ((TextView) drawer.findViewById(R.id.header_subtitle)).getText().toString());

        main.findViewById(R.id.button_openNotes).performClick();
        assertEquals(NotesActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.button_openEvents).performClick();
        assertEquals(EventsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void drawerItemsOpenTheirScreensAndLogoutGoesToLogin() throws Exception {
        usuarioLogueado main = open(logIn("ana@notetable.example", "ana12345"));
        NavigationView drawer = main.findViewById(R.id.navigationView);
        int[] items = {R.id.navigation_menu_activities, R.id.navigation_menu_notes, R.id.navigation_menu_profile_user,
                R.id.navigation_menu_settings, R.id.navigation_menu_logout};
        Class<?>[] screens = {EventsActivity.class, NotesActivity.class, activity_perfil_usuario.class,
                SettingsActivity.class, LoginActivity.class};
        Intent started = null;
        for (int i = 0; i < items.length; i++) {
            // Each item must return true, and its intent is taken from the queue before the next
            // item so each intent pairs with its expected screen.
            assertTrue(main.onNavigationItemSelected(drawer.getMenu().findItem(items[i])));
            started = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
        // Shown by the logout item, the last one in the loop.
        assertEquals("Sesión cerrada correctamente", ShadowToast.getTextOfLatestToast());
        // The login clears the signed-in screens: back does not return to them.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Home from the main screen stays there.
        main.onNavigationItemSelected(drawer.getMenu().findItem(R.id.navigation_menu_home));
        // Home starts nothing because the main screen is already showing.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void expiredSessionSendsTheUserToLogin() throws Exception {
        logIn("ana@notetable.example", "ana12345");
        // Overwrites the token after a real login, so the server rejects it when the main screen
        // loads.
        prefs().edit().putString("tokenUser", "expired").commit();

        usuarioLogueado main = open(new Intent(RuntimeEnvironment.getApplication(), usuarioLogueado.class));

        // The main screen itself starts LoginActivity once its load meets the rejected token.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Tu sesión ha caducado, vuelve a iniciar sesión", ShadowToast.getTextOfLatestToast());
    }
}
