package notetable.hopto.org.notetable;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

/**
 * Pantalla con barra y pestañas sobre un ViewPager, como EventActivity; el titulo es el de la
 * actividad en el manifiesto.
 */
public abstract class TabsActivity extends AppCompatActivity {

    /** Añade al adaptador los fragmentos de las pestañas con sus titulos. */
    protected abstract void addTabs(TabAdapter adapter);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TabAdapter adapter = new TabAdapter(getSupportFragmentManager());
        addTabs(adapter);
        ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(adapter);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);
    }
}
