package notetable.hopto.org.notetable;

/**
 * Notas del usuario en dos pestañas: activas y eliminadas.
 */
public class NotesActivity extends TabsActivity {

    @Override
    protected void addTabs(TabAdapter adapter) {
        adapter.addFragment(new ActiveNotes(), getResources().getString(R.string.notas_activas));
        adapter.addFragment(new EraseNotes(), getResources().getString(R.string.notas_eliminadas));
    }
}
