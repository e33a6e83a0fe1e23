/*
 * Signs a user in against the server. The button calls login(), which builds a form-encoded POST
 * on the main thread, runs it on an AsyncTask's background thread and handles the JSON answer back
 * on the UI thread. On success it stores the user's id, token, name, surname and email in the
 * MyPREFERENCES file under usuarioLogueado's keys. It then opens usuarioLogueado and finishes
 * itself; otherwise it shows a toast and stays.
 */
package notetable.hopto.org.notetable;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inicio de sesion: envia email y contraseña al servidor y guarda en las preferencias los datos
 * del usuario que leen las demas pantallas.
 */
public class LoginActivity extends AppCompatActivity {

    private AutoCompleteTextView email;
    private EditText password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        email = (AutoCompleteTextView) findViewById(R.id.email);
        password = (EditText) findViewById(R.id.password);
        Button signIn = (Button) findViewById(R.id.email_sign_in_button);
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    /**
     * Reads the fields at click time. The email is trimmed, but the password is sent exactly as
     * typed, so surrounding spaces count.
     */
    private void login() {
        // Each attempt builds its own client because doInBackground shuts down its connection
        // manager once the single request ends.
        final HttpClient httpclient = new DefaultHttpClient();
        final HttpPost httppost = new HttpPost("https://notetable.example/index.php");
        List<NameValuePair> params = new ArrayList<NameValuePair>(3);
        params.add(new BasicNameValuePair("tag", "login"));
        params.add(new BasicNameValuePair("email", email.getText().toString().trim()));
        params.add(new BasicNameValuePair("password", password.getText().toString()));
        try {
            httppost.setEntity(new UrlEncodedFormEntity(params));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // La peticion se hace en segundo plano y la respuesta se atiende en el hilo de la UI
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                try {
                    // Any IOException becomes null, which onPostExecute turns into the connection
                    // toast. A response with an error status still returns its body here.
                    return EntityUtils.toString(httpclient.execute(httppost).getEntity());
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                } finally {
                    // Runs on success and on failure, so the connection is released before
                    // onPostExecute handles the answer.
                    httpclient.getConnectionManager().shutdown();
                }
            }

            @Override
            protected void onPostExecute(String answer) {
                if (answer == null) {
                    Toast.makeText(LoginActivity.this, getResources().getString(R.string.check_internet_connection), Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    JSONObject json = new JSONObject(answer);
                    // Only the value "1" counts as success; any other value shows the login error
                    // toast and leaves the preferences untouched.
                    if (json.getString("success").equals("1")) {
                        // Las claves que lee la pantalla principal, como las demas.
                        SharedPreferences.Editor editor = getSharedPreferences(usuarioLogueado.MyPREFERENCES, MODE_PRIVATE).edit();
                        editor.putString(usuarioLogueado.id_user, json.getString("id_user"));
                        editor.putString(usuarioLogueado.tokenUser, json.getString("token"));
                        editor.putString(usuarioLogueado.name_user, json.getString("name"));
                        editor.putString(usuarioLogueado.surname_user, json.getString("surname"));
                        editor.putString(usuarioLogueado.emailString, json.getString("email"));
                        // commit() writes synchronously, so the values are stored before the next
                        // screen starts and reads them.
                        editor.commit();
                        startActivity(new Intent(LoginActivity.this, usuarioLogueado.class));
                        // Removes the login screen so back from the main screen does not return to
                        // it.
                        finish();
                    } else {
                        Toast.makeText(LoginActivity.this, getResources().getString(R.string.login_error), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }.execute();
    }
}
