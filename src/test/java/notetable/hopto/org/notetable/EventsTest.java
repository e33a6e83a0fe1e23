/*
 * Drives the events screens end to end against StandInServer's seed data. Tests log in, open
 * EventsActivity, read rows through the adapters, tap into EventActivity and move its pager to the
 * route or weather page. Helpers chain these steps, so each test starts from a fresh login.
 * whileServerWaits checks that opening the events screen and the weather page does not block the
 * main thread on the server.
 */
package notetable.hopto.org.notetable;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import notetable.hopto.org.notetable.activities.AllEventsTab;
import notetable.hopto.org.notetable.activities.FinishedEventsTab;
import notetable.stubs.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The events' tabs, an event's details, its route and its weather. */
public class EventsTest extends AppTest {

    /**
     * Logs in first so the preferences hold a session, then opens the screen and waits for its
     * background loads.
     */
    private static EventsActivity openEvents() throws Exception {
        logIn("ana@notetable.example", "ana12345");
        return open(new Intent(RuntimeEnvironment.getApplication(), EventsActivity.class));
    }

    /** Taps the row and opens the event that it sends. */
    private static EventActivity tap(View row) throws Exception {
        row.performClick();
        // Opens the intent that the click started, so the "event" extra reaches EventActivity as
        // it would in the app.
        return open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /**
     * The lines of the weather tab of the event in that row of all events, opened without waiting
     * for the services, with them down if so asked.
     */
    private static ListView weather(int position, boolean servicesDown) throws Exception {
        EventActivity event = tap(row(list(openEvents(), AllEventsTab.class), position));
        // Stopped only after the event has opened, so its details still load and only the weather
        // request meets the down server.
        if (servicesDown) {
            StandInServer.stop();
        }
        whileServerWaits(() -> {
            ((ViewPager) event.findViewById(R.id.view_pager)).setCurrentItem(2);
            // Page 2 is the weather page. Idling runs the work that the page change posts, inside
            // the step that must not wait on the server.
            ShadowLooper.idleMainLooper();
            return null;
        });
        return event.findViewById(R.id.listview_forecast);
    }

    @Test
    public void tabsListAllAndFinishedEvents() throws Exception {
        logIn("ana@notetable.example", "ana12345");
        EventsActivity events = openWhileServerWaits(new Intent(RuntimeEnvironment.getApplication(), EventsActivity.class));

        RecyclerView all = list(events, AllEventsTab.class);
        // Row 0 has already ended and row 2 is still to come, which covers both status colors.
        assertEquals(8, all.getAdapter().getItemCount());
        View past = row(all, 0);
        assertEquals("Boda de Pablo", text(past, R.id.list_activity_title));
        assertEquals("Ceremonia y banquete", text(past, R.id.list_activity_description));
        assertEquals("Finalizado", text(past, R.id.list_event_status));
        assertEquals(events.getResources().getColor(R.color.finished_event),
                ((TextView) past.findViewById(R.id.list_event_status)).getCurrentTextColor());
        View coming = row(all, 2);
        assertEquals("Reunión de equipo", text(coming, R.id.list_activity_title));
        // Checks only the HH:mm part of EventsAdapter's pattern; the date part is not pinned.
        assertTrue(text(coming, R.id.list_activity_date).endsWith(" 10:00"));
        assertEquals("Pendiente", text(coming, R.id.list_event_status));
        assertEquals(events.getResources().getColor(R.color.in_progress_event),
                ((TextView) coming.findViewById(R.id.list_event_status)).getCurrentTextColor());

        RecyclerView finished = list(events, FinishedEventsTab.class);
        // The finished tab lists two of the eight events.
        assertEquals(2, finished.getAdapter().getItemCount());
        assertEquals("Curso de inglés", text(row(finished, 1), R.id.list_activity_title));
    }

    @Test
    public void tabsSayWhenTheServerCantBeReached() throws Exception {
        logIn("ana@notetable.example", "ana12345");
        StandInServer.stop();
        EventsActivity events = open(new Intent(RuntimeEnvironment.getApplication(), EventsActivity.class));
        for (Class<? extends Fragment> tab : Arrays.asList(AllEventsTab.class, FinishedEventsTab.class)) {
            // The list's grandparent is the tab's root view, which holds the progress bar and the
            // empty message next to the list.
            View view = (View) list(events, tab).getParent().getParent();
            assertEquals(View.GONE, view.findViewById(R.id.progress_bar).getVisibility());
            assertEquals("Comprueba tu conexión a internet", text(view, R.id.no_content_title));
        }
    }

    @Test
    public void tappingAnEventShowsItsDetails() throws Exception {
        EventActivity event = tap(row(list(openEvents(), AllEventsTab.class), 2));

        assertEquals("Reunión de equipo", event.getSupportActionBar().getTitle().toString());
        View details = event.getWindow().getDecorView();
        assertEquals("Revisión mensual del proyecto", text(details, R.id.event_description));
        // Matches IndexEventsTab's label plus dd-MM-yyyy HH:mm and leaves the date digits free.
        assertTrue(text(details, R.id.event_start).matches("Comienzo: \\d\\d-\\d\\d-\\d{4} 10:00"));
        assertTrue(text(details, R.id.event_end).matches("Fin: \\d\\d-\\d\\d-\\d{4} 11:00"));
        assertEquals("Lugar: Madrid", text(details, R.id.event_place));
        assertEquals("Aviso por email: Sí", text(details, R.id.event_send_email));
    }

    @Test
    public void routeTabStartsNavigationToThePlaceWithTheChosenMode() throws Exception {
        EventActivity event = tap(row(list(openEvents(), AllEventsTab.class), 3));
        ((ViewPager) event.findViewById(R.id.view_pager)).setCurrentItem(1);
        ShadowLooper.idleMainLooper();

        event.findViewById(R.id.route_walking).performClick();
        Intent maps = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // Walking gives mode w, and a plain place name passes through Uri.encode unchanged.
        assertEquals("google.navigation:q=Barcelona&mode=w", maps.getDataString());
        assertEquals("com.google.android.apps.maps", maps.getPackage());
    }

    @Test
    public void weatherTabShowsSevenDaysFromToday() throws Exception {
        ListView days = weather(2, false);

        // Seven days: the first is labelled today and the second tomorrow. Each day has a
        // temperature line whose minimum is below its maximum, and a humidity line in whole
        // percent.
        assertEquals(7, days.getAdapter().getCount());
        assertTrue(((String) days.getAdapter().getItem(0)).startsWith("Hoy - "));
        assertTrue(((String) days.getAdapter().getItem(1)).startsWith("Mañana - "));
        for (int i = 0; i < 7; i++) {
            String[] lines = ((String) days.getAdapter().getItem(i)).split("\n");
            Matcher temps = Pattern.compile("Temperatura - Min: (-?[\\d.]+)ºC - Max: (-?[\\d.]+)ºC").matcher(lines[1]);
            assertTrue(lines[1], temps.matches() && Double.parseDouble(temps.group(1)) < Double.parseDouble(temps.group(2)));
            assertTrue(lines[2].matches("Humedad: \\d+%"));
        }
    }

    @Test
    public void unknownPlaceOrServicesDownShowNoForecast() throws Exception {
        // The geocoder finds no "Atlantis".
        assertNull(weather(0, false).getAdapter());
        // Row 2's place does have a forecast in the previous test, so here only the stopped
        // services explain the missing adapter.
        assertNull(weather(2, true).getAdapter());
    }
}
