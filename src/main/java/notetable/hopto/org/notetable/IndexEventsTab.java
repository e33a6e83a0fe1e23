/*
 * Shows one event's details in a tab. onCreateView takes the Event from the fragment's arguments,
 * so whoever creates the fragment must put it there under "event". Each text field gets a
 * localized label followed by its value.
 */
package notetable.hopto.org.notetable;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Pestaña de detalles: muestra el evento recibido en los argumentos bajo "event".
 */
public class IndexEventsTab extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.index_events_tab, container, false);
        Event event = (Event) getArguments().getSerializable("event");
        // Day-month-year with a 24-hour time, the same pattern as EventsAdapter's rows. In the
        // email line below, the yes string appears only when getSend_email() is exactly "1"; any
        // other value shows No.
        SimpleDateFormat df2 = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault());

        ((TextView) view.findViewById(R.id.event_description)).setText(event.getDescription());
        ((TextView) view.findViewById(R.id.event_start)).setText(getString(R.string.comienzo_main) + df2.format(event.getTimeStart()));
        ((TextView) view.findViewById(R.id.event_end)).setText(getString(R.string.fin) + df2.format(event.getEnds_at()));
        ((TextView) view.findViewById(R.id.event_place)).setText(getString(R.string.lugar) + event.getPlace());
        ((TextView) view.findViewById(R.id.event_send_email)).setText(getString(R.string.aviso_email)
                + (event.getSend_email().equals("1") ? getString(R.string.si) : "No"));
        return view;
    }
}
