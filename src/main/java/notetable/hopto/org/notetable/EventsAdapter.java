/*
 * Feeds event rows to a RecyclerView. onCreateViewHolder inflates the interior_note row and sets
 * its click listener once. onBindViewHolder hands the event at a position to the holder, which
 * keeps it, so a tap sends whichever event was bound last. Each row is marked finished or pending
 * by comparing the event's end time with the current time.
 */
package notetable.hopto.org.notetable;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Adaptador que enlaza el RecyclerView con la lista de eventos, con el patron view holder
 * como NotesAdapter. Pulsar un evento abre EventActivity con el evento en el extra "event".
 */
public class EventsAdapter extends RecyclerView.Adapter<EventsAdapter.EventsViewHolder> {

    /**
     * Held as passed in, not copied. Null is allowed and counts as an empty list in getItemCount.
     */
    private ArrayList<Event> events;

    public EventsAdapter(ArrayList<Event> events) { this.events = events; }

    @Override
    public EventsViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.interior_note, viewGroup, false);
        return new EventsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(EventsViewHolder viewHolder, int pos) {
        viewHolder.bindEvent(events.get(pos));
    }

    @Override
    public int getItemCount() {
        return events == null ? 0 : events.size();
    }

    public static class EventsViewHolder extends RecyclerView.ViewHolder {
        /**
         * Replaced on every bind because holders are recycled across positions. The click listener
         * reads it only at tap time.
         */
        private Event event;
        private TextView eventTittle;
        private TextView eventStart;
        private TextView eventDescription;
        private TextView eventStatus;

        public EventsViewHolder(View itemView) {
            super(itemView);
            eventTittle = (TextView) itemView.findViewById(R.id.list_activity_title);
            eventStart = (TextView) itemView.findViewById(R.id.list_activity_date);
            eventDescription = (TextView) itemView.findViewById(R.id.list_activity_description);
            eventStatus = (TextView) itemView.findViewById(R.id.list_event_status);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(v.getContext(), EventActivity.class);
                    // EventActivity receives the bound event under the key "event".
                    intent.putExtra("event", event);
                    v.getContext().startActivity(intent);
                }
            });
        }

        public void bindEvent(Event event) {
            this.event = event;
            SimpleDateFormat df2 = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault());
            eventTittle.setText(event.getTittle());
            eventStart.setText(df2.format(event.getTimeStart()));
            eventDescription.setText(event.getDescription());

            // Only the end time decides the status. For example, an event ending at 11:00 shows
            // pending at 10:59 and finished at 11:01, even if its start is long past.
            if (event.getEnds_at().before(new Date())) {
                eventStatus.setText(R.string.finalizado);
                eventStatus.setTextColor(itemView.getResources().getColor(R.color.finished_event));
            } else {
                eventStatus.setText(R.string.pendiente);
                eventStatus.setTextColor(itemView.getResources().getColor(R.color.in_progress_event));
            }
        }
    }
}
