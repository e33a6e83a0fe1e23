package notetable.hopto.org.notetable;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import notetable.hopto.org.notetable.activities.AllEventsTab;
import notetable.hopto.org.notetable.activities.FinishedEventsTab;

/**
 * Eventos del usuario en dos pestañas: todos y finalizados.
 */
public class EventsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.eventos));

        TabAdapter adapter = new TabAdapter(getSupportFragmentManager());
        adapter.addFragment(new AllEventsTab(), getResources().getString(R.string.eventos_todos));
        adapter.addFragment(new FinishedEventsTab(), getResources().getString(R.string.eventos_finalizados));
        ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(adapter);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);
    }
}
