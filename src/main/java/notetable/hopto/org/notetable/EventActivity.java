/*
 * Shows one event in a tabbed ViewPager with details, route and weather tabs. onCreate takes the
 * Event from the intent extras; without extras it shows a toast, opens EventsActivity and stops
 * before building any tab. setupViewPager hands the event to the details tab as an argument and
 * writes its place into shared preferences before adding the map and forecast fragments.
 * onSaveInstanceState and onRestoreInstanceState keep the event across recreation.
 */
package notetable.hopto.org.notetable;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.Toast;

import notetable.hopto.org.notetable.activities.NavigationModeSelectionMaps;

public class EventActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private NavigationView navigationView;
    /**
     * Set from the intent in onCreate and from the saved bundle after recreation; setupViewPager
     * reads it, so it must be set first.
     */
    private Event event;

    /*
     *Direccion de la preferencia
     */
    public static final String MyPREFERENCES = "MyPrefs";
    /**
     * Preference key that holds the event's place for the route tab.
     */
    public static final String direction ="directionKey";
    SharedPreferences sharedpreferences;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event);
        sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        /*
        * Barra de Navegacion
        * */
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);



        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The event must exist before setupViewPager runs, because that method reads its place
            // and passes it to the details tab.
            event = (Event) extras.getSerializable("event");
            getSupportActionBar().setTitle(event.getTittle());

        }else {
            Toast.makeText(getApplicationContext(),R.string.InvalidActivitySpecified,Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(this, EventsActivity.class);
            startActivity(intent);
            finish();
            return;
        }



        viewPager = (ViewPager) findViewById(R.id.view_pager);
        setupViewPager(viewPager);


        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);

        // Keeps the pager in step with taps on the tabs; unselect and reselect need no action.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saving the event lets onRestoreInstanceState recover it when the activity is recreated.
        bundle.putSerializable("event", event);
    }


    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        // A null bundle sends the user to NavigationModeSelectionMaps and finishes this activity.
        if (bundle != null) {
            event = (Event) bundle.getSerializable("event");
        } else {
            Toast.makeText(getApplicationContext(),R.string.InvalidActivitySpecified,Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(this, NavigationModeSelectionMaps.class);
            startActivity(intent);
            finish();
        }
    }

    private void setupViewPager(ViewPager viewPager) {
        // Fragments are added in display order, so the tab positions are details, route and
        // weather.
        TabAdapter adapter = new TabAdapter(getSupportFragmentManager());


        Bundle extras = new Bundle();
        extras.putSerializable("event", event);
        final IndexEventsTab detallesEvento = new IndexEventsTab();
        detallesEvento.setArguments(extras);

        // the route tab reads the event's place from the preferences
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(direction, event.getPlace());
        // commit writes synchronously, so the place is stored before the route fragment is created
        // and can read it.
        editor.commit();



        /*
        *Llamar a adaptadores
         */
        adapter.addFragment(detallesEvento, getResources().getString(R.string.DetailsEvent));

        final NavigationModeSelectionMaps mapa = new NavigationModeSelectionMaps();

        adapter.addFragment(mapa,  getBaseContext().getResources().getString(R.string.Ruta));

        // The long toast tells the user that weather data is being fetched while the forecast tab
        // loads.
        Toast.makeText(getApplication().getApplicationContext(), getApplicationContext().getResources().getString(R.string.consultando_meteorologia), Toast.LENGTH_LONG).show();
        final forecastFragment forecastFragment = new forecastFragment();



        adapter.addFragment(forecastFragment, getBaseContext().getResources().getString(R.string.Meteorologia));
        viewPager.setAdapter(adapter);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }



}
