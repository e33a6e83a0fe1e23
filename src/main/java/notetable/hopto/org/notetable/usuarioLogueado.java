/*
 * Home screen for a signed-in user: a toolbar, a navigation drawer showing the stored name and
 * email, buttons that open the events and notes screens, and two text boxes summarizing up to five
 * events and five notes. onCreate wires views and listeners, then calls getNotesAndEvents. That
 * method posts the stored id and token from an AsyncTask and, back on the UI thread, fills the
 * boxes, shows no-data messages, or returns to login when the server answers -1. Drawer setup and
 * item clicks are handed to NavigationController with this activity passed in.
 */
package notetable.hopto.org.notetable;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class usuarioLogueado extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    SharedPreferences sharedpreferences;
    private Toolbar toolbar;
    private NavigationView navigationView;
    private Button openNotes, openEvents;
    /**
     * Preference file and keys for the profile data, user id and token read on this screen; they
     * must match the names the values were stored under or reads return empty strings.
     */
    public static final String MyPREFERENCES = "MyPrefs";
    public static final String emailString = "emailKey";
    public static final String name_user = "nameUser";
    public static final String surname_user = "surnameUser";
    public static final String id_user = "idUserKey";
    public static final String tokenUser = "tokenUser";
    /**
     * Summary boxes filled by getNotesAndEvents once the reply arrives.
     */
    public TextView eventos,notas;
    /**
     * Built up entry by entry in onPostExecute; the empty start is what lets the first entry skip
     * the blank-line separator.
     */
    private String eventosString="";
    private String notasString="";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usuario_logueado);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        eventos = (TextView) findViewById(R.id.text_newEvents);
        notas = (TextView) findViewById(R.id.Nota1);
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getBaseContext().getResources().getString(R.string.agenda));
        // Missing name keys give empty parts, so with neither stored the name shown in the drawer
        // is a single space.
        sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);

        //Obtenemos los datos del usuario guardados en las preferencias
        String full_name = sharedpreferences.getString(name_user,"") + " " + sharedpreferences.getString(surname_user,"");
        String email = sharedpreferences.getString(emailString,"");

        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawerLayout);
        // Ties the toolbar's home button to the drawer; syncState sets the icon to match whether
        // the drawer is open.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.NavigationDrawerOpened, R.string.NavigationDrawerClosed);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        openNotes = (Button) findViewById(R.id.button_openNotes);
        openEvents = (Button) findViewById(R.id.button_openEvents);

        // Each button starts its screen on top of this one without finishing it, so back returns
        // here.
        openEvents.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = usuarioLogueado.this.getApplication().getBaseContext();
                Intent intent = new Intent(context, EventsActivity.class);
                startActivity(intent);
            }
        });

        openNotes.setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getApplicationContext();
                Intent intent = new Intent(context,NotesActivity.class);
                startActivity(intent);
            }
        }));


        //NAVIGATION DRAWER
        navigationView = (NavigationView) findViewById(R.id.navigationView);
        //asignamos los datos obtenidos al navigation
        NavigationController.setProfileData(this,navigationView,full_name,email);
        // Drawer clicks come back to this activity and are forwarded in onNavigationItemSelected.
        navigationView.setNavigationItemSelectedListener(this);
        //intentar rellenar los cuadros de eventos y notas
        getNotesAndEvents();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only with the drawer shut does it leave the activity.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawerLayout);
        if (drawer.isDrawerOpen(GravityCompat.START))
            drawer.closeDrawer(GravityCompat.START);
        else
            super.onBackPressed();
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // The boolean returned tells the navigation view whether to show the item as selected.
        return NavigationController.menuItemController(this,item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }
    //Obtención de los eventos y las notas
    public void getNotesAndEvents(){

        //get user_id from shared preferences
        final HttpClient httpclient = new DefaultHttpClient();
        // One request fetches both summaries under the getDataMainUser tag.
        final HttpPost httppost = new HttpPost("https://server.example/index.php");


        List<NameValuePair> params = new ArrayList<NameValuePair>(2);
        // Read through the application object, which opens the same MyPrefs file as the activity;
        // missing id or token are sent as empty strings.
        sharedpreferences = this.getApplication().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);

        params.add(new BasicNameValuePair("tag", "getDataMainUser"));

        String idUser = sharedpreferences.getString(id_user,"");
        String token = sharedpreferences.getString(tokenUser,"");
        params.add(new BasicNameValuePair("token", token));
        params.add(new BasicNameValuePair("id_user", idUser));
        UrlEncodedFormEntity entity;
        try {
            // Encodes tag, token and id_user as the form body.
            entity = new UrlEncodedFormEntity(params);
            httppost.setEntity(entity);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        //La peticion se hace en segundo plano y la respuesta se muestra en el hilo de la UI
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                try {
                    if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.FROYO) {
                        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                        StrictMode.setThreadPolicy(policy);
                    }
                    HttpResponse response = httpclient.execute(httppost);
                    // The body is returned as text for any status; a non-JSON body later lands in
                    // the JSONException handler.
                    return EntityUtils.toString(response.getEntity());
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // The client lives for this one request and is released here whether it
                    // succeeded or not.
                    httpclient.getConnectionManager().shutdown();
                }
                // null marks a failed request, which onPostExecute turns into a connection toast.
                return null;
            }

            @Override
            protected void onPostExecute(String json_string) {
                if (json_string == null) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.check_internet_connection), Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    JSONObject json1 = new JSONObject(json_string);
                    // success reading as "null" means nothing to show, "-1" means the token was
                    // refused, and any other value means the events and notes keys follow.
                    if (json1.getString("success").equals("null")) {
                        eventos.setText(getApplicationContext().getResources().getString(R.string.no_events_main));
                        notas.setText(getApplicationContext().getResources().getString(R.string.no_notes_main));
                    }else if (json1.getString("success").equals("-1")){

                        Toast.makeText(getApplicationContext(), getBaseContext().getResources().getString(R.string.sesion_expirada) , Toast.LENGTH_SHORT).show();
                        Intent login = new Intent(getApplicationContext(), LoginActivity.class);
                        startActivity(login);
                        // Finishing removes this screen, so back from the login screen does not
                        // return to it.
                        finish();
                    }
                    else{
                        json_string = json_string.replace("\"[", "[");
                        json_string = json_string.replace("]\"", "]");
                        String resultado = json1.getString("events");

                        // The server sends the text false instead of an array when there are no
                        // events.
                        if (resultado.contentEquals("false")) {
                            eventosString = getApplicationContext().getResources().getString(R.string.no_events_main);
                        } else {
                            JSONArray ja = new JSONArray(resultado);
                            int n = ja.length();
                            //limitar el mostrado a 5 eventos
                            if (n > 5){
                                // With 8 events n drops to 5 and only indexes 0 to 4 are shown;
                                // the array order decides which five.
                                n = 5;
                            }
                            for (int i = 0; i < n; i++) {
                                try {
                                    JSONObject row = (JSONObject) ja.get(i);
                                    // Entries are separated by a blank line; the first gets none
                                    // because the string starts empty.
                                    if (eventosString.length() > 0){ //si no es el primero anadimos un salto de linea
                                        eventosString = eventosString + "\n\n";
                                    }
                                    SimpleDateFormat formateador = new SimpleDateFormat("dd-MM-yyyy HH:mm");
                                    // The parse pattern stops at minutes, and
                                    // DateFormat.parse(String) ignores trailing text such as
                                    // seconds; output reorders the time to day-month-year
                                    // hour:minute.
                                    SimpleDateFormat parseador = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                                    // Each entry is the title, then an indented line with the
                                    // start label and formatted time.
                                    eventosString = eventosString + row.get("tittle").toString() + "\n        " + getApplicationContext().getResources().getString(R.string.comienzo_main) + formateador.format(parseador.parse(row.get("start_at").toString()));
                                } catch (JSONException e) {
                                    // A bad row is skipped but still uses one of the five index
                                    // slots, so fewer than five may appear.
                                    e.printStackTrace();
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        //Notas
                        resultado = json1.getString("notes");
                        // Notes follow the same rules: the text false means none, otherwise at
                        // most the first five rows.
                        if (resultado.contentEquals("false")) {
                            notasString = getApplicationContext().getResources().getString(R.string.no_notes_main);
                        } else {
                            JSONArray ja = new JSONArray(resultado);
                            int n = ja.length();
                            //limitar el mostrado a 5 notas
                            if (n > 5){
                                n = 5;
                            }
                            for (int i = 0; i < n; i++) {
                                try {
                                    JSONObject row = (JSONObject) ja.get(i);
                                    // Same blank-line separator as for events; the first note has
                                    // none because the string starts empty.
                                    if (notasString.length() > 0){ //si no es la primera anadimos un salto de linea
                                        notasString = notasString + "\n\n";
                                    }
                                    SimpleDateFormat formateador = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                                    SimpleDateFormat parseador = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    // Formatting with seconds and keeping substring(0,10) leaves
                                    // just the ten dd-MM-yyyy characters, so only the creation
                                    // date is shown.
                                    notasString = notasString + row.get("tittle").toString() + "\n        " + getApplicationContext().getResources().getString(R.string.date_creation_main) + formateador.format(parseador.parse(row.get("created_at").toString())).substring(0,10);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.FROYO) {
                            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                            StrictMode.setThreadPolicy(policy);
                        }
                        // Both boxes are set only after both lists are processed, so an exception
                        // from the notes key leaves both unchanged.
                        eventos.setText(eventosString);
                        notas.setText(notasString);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Unparseable JSON or a missing success, events or notes key ends here and is
                    // shown as a connection problem.
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.check_internet_connection), Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }
}
