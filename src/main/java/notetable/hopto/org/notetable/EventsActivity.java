/*
 * Fills the tabbed screen that TabsActivity builds with two event lists, adding AllEventsTab
 * before FinishedEventsTab, so the order of these calls is the page order.
 */
package notetable.hopto.org.notetable;

import notetable.hopto.org.notetable.activities.AllEventsTab;
import notetable.hopto.org.notetable.activities.FinishedEventsTab;

/**
 * Eventos del usuario en dos pestañas: todos y finalizados.
 */
public class EventsActivity extends TabsActivity {

    @Override
    protected void addTabs(TabAdapter adapter) {
        adapter.addFragment(new AllEventsTab(), getResources().getString(R.string.eventos_todos));
        adapter.addFragment(new FinishedEventsTab(), getResources().getString(R.string.eventos_finalizados));
    }
}
