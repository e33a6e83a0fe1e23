/*
 * Lets a signed-in user view and edit their profile (name, surname, phone, address) through a
 * remote form endpoint. onCreate checks connectivity, then UpdateTask posts a getDataUser request
 * with the user id and token from shared preferences, fills the four fields and records their
 * values as the baseline for change detection. Saving, by the button or by Enter/Done on the
 * address field, sends a modifyDataUser request through Insertar only when some field differs from
 * that baseline. A success value of "1" stores name and surname locally and reopens this screen,
 * while "-1" in either response sends the user to LoginActivity.
 */
package notetable.hopto.org.notetable;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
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
import org.json.JSONException;
import org.json.JSONObject;

public class activity_perfil_usuario extends AppCompatActivity{

    private Button saveChanges;
    /**
     * Keys into the MyPrefs store: id_user and tokenUser supply the credentials of both requests,
     * and name_user and surname_user are rewritten after a successful save.
     */
    public static final String MyPREFERENCES = "MyPrefs";
    public static final String id_user = "idUserKey";
    public static final String name_user = "nameUser";
    public static final String surname_user = "surnameUser";
    public static final String emailString = "emailKey";
    public static final String tokenUser = "tokenUser";

    SharedPreferences sharedpreferences;
    /**
     * Holds the last getDataUser response body, or null when that request threw, which
     * onPostExecute uses as its failure signal.
     */
    private String json_string="";
    private AutoCompleteTextView name, surname, address, phone;

    boolean existUser=false;
    /**
     * Baseline for change detection; these stay empty until UpdateTask finishes, so a save before
     * loading compares the fields against empty strings.
     */
    private String initName="",initSurname="",initAddress="",initPhone="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.perfil_usuario_content);

        sharedpreferences = getSharedPreferences(MyPREFERENCES, MODE_PRIVATE);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getBaseContext().getResources().getString(R.string.profileUser));

        name = (AutoCompleteTextView) findViewById(R.id.name);
        surname = (AutoCompleteTextView) findViewById(R.id.surname);
        phone = (AutoCompleteTextView) findViewById(R.id.phone);
        address = (AutoCompleteTextView) findViewById(R.id.address);
        saveChanges = (Button) findViewById(R.id.button_saveChanges);


        // Without a connection the screen closes at once, and the return skips the listener setup
        // below.
        if(!verificaConexion(this))
        {
            Toast.makeText(getBaseContext(),
                    getResources().getString(R.string.check_internet_connection),
                    Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        //Los datos llegan en segundo plano y UpdateTask los muestra al terminar
        new UpdateTask(this).execute();

        /*
        * Detectar si ha pulsado enter en el ultimo campo para guardar los cambios*/
        address.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // event is null for soft-keyboard actions, so either a hardware Enter key or the
                // Done action triggers the save.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    // Same change test as the save button: one differing field is enough to send
                    // all four.
                    if(!name.getText().toString().equals(initName) || !surname.getText().toString().equals(initSurname) || !phone.getText().toString().equals(initPhone) || !address.getText().toString().equals(initAddress)){
                        new Insertar(activity_perfil_usuario.this).execute();
                        handled = true;
                    }
                }
                // Returning false when nothing changed leaves the action to the view's default
                // handling.
                return handled;
            }
        });

        saveChanges.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked again at click time, because it may have dropped since
                // onCreate; losing it closes the screen.
                if(!verificaConexion(activity_perfil_usuario.this))
                {
                    Toast.makeText(getBaseContext(),
                            getResources().getString(R.string.check_internet_connection),
                            Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }

                // All four fields still match what was loaded, so no request is sent.
                if(name.getText().toString().equals(initName) && surname.getText().toString().equals(initSurname) && phone.getText().toString().equals(initPhone) && address.getText().toString().equals(initAddress)){

                    Toast.makeText(activity_perfil_usuario.this, getResources().getString(R.string.no_data_changes), Toast.LENGTH_LONG).show();

                }else {
                    new Insertar(activity_perfil_usuario.this).execute();
                }
            }
        });
    }

    /**
     * Returns true if any network reported by getAllNetworkInfo is CONNECTED; the loop does not
     * stop early, and an empty array gives false.
     */
    public static boolean verificaConexion(Context ctx) {
        boolean bConectado = false;
        ConnectivityManager connec = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo[] redes = connec.getAllNetworkInfo();
        for (int i = 0; i < redes.length; i++) {
            if (redes[i].getState() == NetworkInfo.State.CONNECTED) {
                bConectado = true;
            }
        }
        return bConectado;
    }

    public String getJson_string() {
        return json_string;
    }

    public void setJson_string(String json_string) {
        this.json_string = json_string;
    }

    /**
     * Fetches the profile off the UI thread and, in onPostExecute, fills the fields and records
     * the baseline.
     */
    private class UpdateTask extends AsyncTask<String, String, String> {

        private Activity context;

        public UpdateTask(Activity context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... urls) {
            try {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost("https://notetable.example/index.php");
                List<NameValuePair> params = new ArrayList<NameValuePair>(2);
                params.add(new BasicNameValuePair("tag", "getDataUser"));

                // Missing preferences give empty strings, which are still sent.
                String idUser = sharedpreferences.getString(id_user, "");
                String token = sharedpreferences.getString(tokenUser, "");
                params.add(new BasicNameValuePair("id_user", idUser));
                params.add(new BasicNameValuePair("token", token));
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params);
                httppost.setEntity(entity);
                HttpResponse response = httpclient.execute(httppost);

                // The raw body is returned unparsed; parsing happens on the UI thread in
                // onPostExecute.
                String result = EntityUtils.toString(response.getEntity());
                return result;

            } catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            } catch (ClientProtocolException e)
            {
                e.printStackTrace();
            } catch (IOException e)
            {
                e.printStackTrace();
            }

            // Reached only after an exception; null makes onPostExecute show the connection toast.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Stored in the field so the getter sees the same value.
            setJson_string(result);
            if (getJson_string() == null) {
                Toast.makeText(getBaseContext(), getResources().getString(R.string.check_internet_connection), Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                JSONObject json = new JSONObject(getJson_string());
                // "-1" means the session expired: the login screen opens and this one finishes. A
                // missing "success" key throws JSONException, which is caught below.
                if(json.getString("success").equals("-1"))
                {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.sesion_expirada),Toast.LENGTH_SHORT).show();
                    Intent loginActivity = new Intent(getApplicationContext(),LoginActivity.class);
                    startActivity(loginActivity);
                    finish();
                }
                else {
                    name.setText(json.getString("name"));
                    surname.setText(json.getString("surname"));
                    address.setText(json.getString("address"));
                    phone.setText(json.getString("phone"));
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            // The baseline is taken from the fields after they are set, and also after session
            // expiry or a JSON error, so it always matches what the fields show.
            initName=name.getText().toString();
            initSurname=surname.getText().toString();
            initAddress=address.getText().toString();
            initPhone=phone.getText().toString();
        }
    }

    /**
     * Runs on Insertar's background thread and sends the current text of all four fields with the
     * stored id and token. Returns true only when the server answers success "1"; every other
     * answer or exception gives false.
     */
    private boolean insertar()
    {

        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost("https://notetable.example/index.php");
        List<NameValuePair> params = new ArrayList<NameValuePair>(4);
        params.add(new BasicNameValuePair("tag", "modifyDataUser"));
        String idUser = sharedpreferences.getString(id_user, "");
        String token = sharedpreferences.getString(tokenUser, "");
        params.add(new BasicNameValuePair("token", token));
        params.add(new BasicNameValuePair("id_user", idUser));
        params.add(new BasicNameValuePair("name", name.getText().toString()));
        params.add(new BasicNameValuePair("surname", surname.getText().toString()));
        params.add(new BasicNameValuePair("phone", phone.getText().toString()));
        params.add(new BasicNameValuePair("address", address.getText().toString()));
        try
        {
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params);
            System.out.println(entity.toString());
            httppost.setEntity(entity);

            HttpResponse result = httpclient.execute(httppost);

            String json_string = EntityUtils.toString(result.getEntity());
            JSONObject json = new JSONObject(json_string);
            if(json.getString("success").equals("1"))
            {
                // Only name and surname are cached in preferences; phone and address live only on
                // the server. commit writes synchronously, which is acceptable off the UI thread.
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putString(name_user, name.getText().toString());
                editor.putString(surname_user, surname.getText().toString());
                editor.commit();
                return true;
            }
            else
            if(json.getString("success").equals("-1"))
            {
                // Called from a background thread, so the toast must run on the UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.sesion_expirada),Toast.LENGTH_SHORT).show();
                    }
                });
                // On session expiry this still falls through to return false, so Insertar also
                // shows the failure toast after the expiry toast.
                Intent loginActivity = new Intent(getApplicationContext(),LoginActivity.class);
                startActivity(loginActivity);
                finish();
            }
            return false;
        }catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        } catch (ClientProtocolException e)
        {
            e.printStackTrace();
        } catch (IOException e)
        {
            e.printStackTrace();
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        // Reached only when an exception was caught; abort releases the request before false is
        // returned.
        httppost.abort();
        return false;
    }
    /**
     * Calls insertar off the UI thread and posts the outcome back through context.runOnUiThread,
     * since toasts and navigation need the UI thread.
     */
    class Insertar extends AsyncTask<String, String, String>
    {
        private Activity context;
        Insertar(Activity context) {
            this.context = context;
        }
        @Override
        protected String doInBackground(String... strings) {
            if (insertar()) {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Toast.makeText(context, getResources().getString(R.string.data_modify_sucessfull), Toast.LENGTH_LONG).show();
                        // Restarting this activity runs a fresh UpdateTask, so the fields and the
                        // baseline reload from the server after the save.
                        Intent perfil_usuario = new Intent(getApplicationContext(), activity_perfil_usuario.class);
                        startActivity(perfil_usuario);
                        finish();
                    }
                });
            } else {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Toast.makeText(context, getResources().getString(R.string.data_modify_fail), Toast.LENGTH_LONG).show();
                    }
                });
            }
            return null;
        }
    }
}
