/*
 * Provides the settings screen: the activity sets up a toolbar with an up arrow and places
 * SettingsFragment into its settings container, and the fragment wires each preference row to its
 * action. Email and password changes are checked locally first, then sent as a form-encoded POST
 * carrying the stored user id and token. That POST runs on a background AsyncTask, whose JSON
 * reply is handled back on the UI thread. The user id and token come from the private "MyPrefs"
 * file, which the activity and fragment open under the same name, and the email flow writes the
 * new address back there on success. A reply of "-1" sends the user to LoginActivity and closes
 * this screen, while the link and version rows show fixed values from Constants.
 */
package notetable.hopto.org.notetable;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

/**
 * Hosts the preference fragment and gives it a toolbar; the settings logic itself lives in the
 * nested fragment.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * Name of the private preferences file and the keys for the email, session token and user id;
     * the fragment declares its own copies with the same values, so both sides must be kept equal
     * to read one file.
     */
    public static final String MyPREFERENCES = "MyPrefs";
    public static final String emailString = "emailKey";
    public static final String tokenUser = "tokenUser";
    public static final String id_user = "idUserKey";
    /**
     * Set in onCreate; the fragment opens its own handle to the same file, since a static nested
     * class cannot reach this instance field.
     */
    SharedPreferences sharedpreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Shows the up arrow in the toolbar that was just made the action bar; the title is then
        // taken from the string resource rather than the manifest label.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); //Iconos superior

        // Display the fragment as the main content
        getSupportActionBar().setTitle(getBaseContext().getResources().getString(R.string.ajustes));
        // Replace rather than add, so when onCreate runs again after a configuration change the
        // restored fragment in the container is swapped out instead of a second one being stacked
        // on top.
        getFragmentManager().beginTransaction()
                .replace(R.id.settings, new SettingsFragment())
                .commit();
    }

    /**
     * Only defers to the default behaviour, which finishes this activity.
     */
    @Override
    public void onBackPressed(){ //Accion al pulsar el boton atras
        super.onBackPressed();
    }

    /**
     * Loads the preference rows from XML and attaches a listener to each interactive row; static
     * so the framework can recreate it without an outer activity instance.
     */
    public static class SettingsFragment extends PreferenceFragment {

        /**
         * Reassigned on every click of the password row, so the button handler and the request
         * callback always reach the dialog and view of the most recent click.
         */
        private AlertDialog changePasswordAlert;
        private View changePasswordView;
        /**
         * Hold the last values typed; newEmail is read again in the async callback to store and
         * display the address that was sent.
         */
        private String newEmail, newPassword1, newPassword2;
        private int clicksPressed = 0;
        SharedPreferences sharedpreferences;

        /**
         * Same values as the activity's constants; inside the fragment these names resolve to
         * these copies.
         */
        public static final String MyPREFERENCES = "MyPrefs";
        public static final String emailString = "emailKey";
        public static final String tokenUser = "tokenUser";
        public static final String id_user = "idUserKey";

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Load the preferences from an XML resource
            addPreferencesFromResource(R.xml.settings);

            // Opened after the XML is loaded; both listeners read the user id and token from it at
            // the moment of each request, so a newer login is picked up without reopening this
            // screen.
            sharedpreferences = getActivity().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);

            // The key must match a preference in R.xml.settings, since findPreference returns null
            // for an unknown key and the call on it would throw.
            findPreference("change_email").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference, Object newValue) {
                    newEmail = String.valueOf(newValue).trim();
                    boolean validEmail;

                    String mailPattern = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1," +
                            "3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$";

                    Pattern pattern = Pattern.compile(mailPattern);
                    Matcher matcher = pattern.matcher(newEmail);

                    // matches() must cover the whole string, in line with the ^ and $ anchors, so
                    // trailing text after a valid address fails.
                    if (matcher.matches()) //Comprueba si es valido o no
                        validEmail = true;
                    else
                        validEmail = false;

                    if (validEmail) {
                        Toast.makeText(getActivity().getApplication().getApplicationContext(), "Procesando cambio de email", Toast.LENGTH_LONG).show();
                        // A fresh client per request, because the finally block in doInBackground
                        // shuts its connection manager down after one use.
                        final HttpClient httpclient = new DefaultHttpClient();
                        final HttpPost httppost = new HttpPost("https://notetable.example/index.php");


                        // Add your data
                        List<NameValuePair> params = new ArrayList<NameValuePair>(2);
                        params.add(new BasicNameValuePair("tag", "changeEmail"));
                        // If no id or token was stored, empty strings are sent for them and the
                        // server decides the outcome from its reply.
                        String idUser = sharedpreferences.getString(id_user, "");
                        String token = sharedpreferences.getString(tokenUser, "");
                        params.add(new BasicNameValuePair("token", token)); //Al mandarlo se pone en el post
                        params.add(new BasicNameValuePair("id_user", idUser));
                        params.add(new BasicNameValuePair("newEmail", newEmail));


                        try {

                            // URL-encodes the pairs into the POST body, e.g.
                            // tag=changeEmail&token=...&id_user=...&newEmail=user%40mail.co.
                            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params);
                            System.out.println(entity.toString());
                            httppost.setEntity(entity);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        //La peticion se hace en segundo plano; el cambio se confirma al llegar la respuesta
                        new AsyncTask<Void, Void, String>() {
                            // Runs off the UI thread and returns the raw response body, or null
                            // when the request throws, which onPostExecute treats as a failed
                            // change.
                            @Override
                            protected String doInBackground(Void... voids) {
                                try {
                                    //Si el SDK es mayor de 8 permite la red en este hilo, el de fondo
                                    if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.FROYO) {
                                        // Loosens StrictMode for this worker thread only; the
                                        // check limits it to SDK levels above 8, where StrictMode
                                        // exists.
                                        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                                                .permitAll().build();
                                        StrictMode.setThreadPolicy(policy);
                                    }

                                    HttpResponse response = httpclient.execute(httppost);
                                    // The body is fully read into a String before the finally
                                    // block runs, so shutting down the connection manager does not
                                    // cut off the read.
                                    return EntityUtils.toString(response.getEntity());
                                } catch (ClientProtocolException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } finally {
                                    // Runs after both a returned body and a caught exception,
                                    // closing this one-use client either way.
                                    httpclient.getConnectionManager().shutdown();
                                }
                                return null;
                            }

                            // Runs on the UI thread, so dialogs, toasts and preference updates can
                            // be made directly here.
                            @Override
                            protected void onPostExecute(String json_string) {
                                // If the fragment was detached while the request was in flight,
                                // getActivity() would be null, so the reply is dropped.
                                if (!isAdded()) {
                                    return;
                                }
                                // A null body means the request threw in doInBackground; the same
                                // error message as a rejected change is shown.
                                if (json_string == null) {
                                    new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                                            .setTitle(getString(R.string.app_name))
                                            .setMessage(getActivity().getBaseContext().getResources().getString(R.string.error_change_email))
                                            .setPositiveButton("Ok", null)
                                            .show();
                                    return;
                                }
                                try {
                                    JSONObject json = new JSONObject(json_string);

                                    // Only the success values "0", "1" and "-1" are acted on; any
                                    // other value shows nothing, and a reply with no success field
                                    // throws JSONException and reaches the error dialog below.
                                    if (json.getString("success").equals("0")) { //Error al cambiar el email

                                        new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                                                .setTitle(getString(R.string.app_name))
                                                .setMessage(getActivity().getBaseContext().getResources().getString(R.string.error_change_email))
                                                .setPositiveButton("Ok", null)
                                                .show();
                                    } else if (json.getString("success").equals("1")) {

                                        new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                                                .setTitle(getString(R.string.app_name))
                                                .setMessage(getActivity().getBaseContext().getResources().getString(R.string.sucess_change_email))
                                                .setPositiveButton("Ok", null)
                                                .show();

                                        // Stored only after the server accepts the change, with
                                        // commit writing synchronously; the preference row's text
                                        // is then set by hand because the listener returned false
                                        // and the framework did not apply the typed value.
                                        SharedPreferences.Editor editor = sharedpreferences.edit();
                                        editor.putString(emailString, newEmail);
                                        editor.commit();
                                        ((EditTextPreference) preference).setText(newEmail);
                                    }
                                    else if(json.getString("success").equals("-1")){
                                        // The server reports the session is no longer valid: the
                                        // login screen is opened and this settings activity
                                        // finished, so back does not return here with a dead
                                        // token.
                                        Toast.makeText(getActivity(), getActivity().getBaseContext().getResources().getString(R.string.sesion_expirada), Toast.LENGTH_SHORT).show();
                                        Intent login = new Intent(getActivity(), LoginActivity.class);
                                        startActivity(login);
                                        getActivity().finish();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    // A body that is not JSON, or lacks the success field, is
                                    // treated like a rejected change.
                                    new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                                            .setTitle(getString(R.string.app_name))
                                            .setMessage(getActivity().getBaseContext().getResources().getString(R.string.error_change_email))
                                            .setPositiveButton("Ok", null)
                                            .show();
                                }
                            }
                        }.execute();
                    } else { //Si no es valido comprobamos si es que esta vacio
                        // An input that fails the pattern is split into two messages: empty after
                        // trimming, or present but malformed.
                        if (newEmail.length() == 0) {
                            new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                                    .setTitle(getString(R.string.app_name))
                                    .setMessage(getActivity().getResources().getString(R.string.field_empty))
                                    .setPositiveButton("Ok", null)
                                    .show();
                        } else { //E-mail no tiene formato
                            new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                                    .setTitle(getString(R.string.app_name))
                                    .setMessage(getActivity().getResources().getString(R.string.error_invalid_email))
                                    .setPositiveButton("Ok", null)
                                    .show();
                        }
                    }
                    // Always false, so the framework never saves the typed value itself; the email
                    // changes only in onPostExecute after the server confirms, and a failed or
                    // pending change leaves the old email shown.
                    return false;
                }
            });


            Preference changePassword = findPreference("change_password");
            changePassword.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    // Inflated fresh on each click so each dialog starts with empty fields, and
                    // kept in a field so the button handler reads the fields of this dialog.
                    changePasswordView = inflater.inflate(R.layout.change_password, null);

                    // The positive button gets a null listener here and is rewired once shown, so
                    // tapping Ok runs the checks without the default auto-dismiss; the dialog
                    // closes only on a confirmed change or through Cancel.
                    changePasswordAlert = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                            .setTitle(getString(R.string.ChangePasswordTitle))
                            .setView(changePasswordView)
                            .setPositiveButton("Ok", null)
                            .setNegativeButton(getActivity().getResources().getString(R.string.cancelar), null)
                            .create();
                    //set listener after the firstdialog is created
                    changePasswordAlert.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(final DialogInterface dialog) {
                            // The dialog's buttons exist only once it is shown, which is why the
                            // Ok handler is attached in onShow rather than at build time.
                            Button b = changePasswordAlert.getButton(AlertDialog.BUTTON_POSITIVE);
                            b.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    EditText newPwd1 = (EditText) changePasswordView.findViewById(R.id.new_password_1);
                                    EditText newPwd2 = (EditText) changePasswordView.findViewById(R.id.new_password_2);

                                    // Not trimmed, so spaces count toward the length and must
                                    // match exactly in both fields.
                                    newPassword1 = newPwd1.getText().toString();
                                    newPassword2 = newPwd2.getText().toString();
                                    // Checks run in order empty, length, match, and each failure
                                    // sets an error on the first field only: "" with "abcde" gives
                                    // error_field_pass, "abcd" with "abcd" gives
                                    // error_invalid_password, "abcde" with "abcdf" gives
                                    // error_same_pass.
                                    if (newPassword1.length() > 0 && newPassword2.length() > 0) {
                                        if (newPassword1.length() >= 5 && newPassword2.length() >= 5) { //Comprobar tamaño del password
                                            if (newPassword1.equals(newPassword2)) { //Deben ser iguales
                                                // Clears any error left from an earlier attempt
                                                // before the request goes out.
                                                newPwd1.setError(null);

                                                // Same one-use client and fixed endpoint as the
                                                // email change, since this client is also shut down
                                                // in its finally block.
                                                final HttpClient httpclient = new DefaultHttpClient();
                                                final HttpPost httppost = new HttpPost("https://notetable.example/index.php");


                                                // Add your data
                                                List<NameValuePair> params = new ArrayList<NameValuePair>(2);
                                                params.add(new BasicNameValuePair("tag", "changePassword"));
                                                String idUser = sharedpreferences.getString(id_user, "");
                                                String token = sharedpreferences.getString(tokenUser, "");
                                                params.add(new BasicNameValuePair("token", token)); //Al mandarlo se pone en el post
                                                params.add(new BasicNameValuePair("id_user", idUser));
                                                // Only the first field is sent, as both are known to
                                                // be equal at this point.
                                                params.add(new BasicNameValuePair("newPassword", newPassword1));


                                                try {

                                                    // Encodes tag=changePassword with the token, user id
                                                    // and new password into the POST body.
                                                    UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params);
                                                    System.out.println(entity.toString());
                                                    httppost.setEntity(entity);
                                                } catch (UnsupportedEncodingException e) {
                                                    e.printStackTrace();
                                                }
                                                //La peticion se hace en segundo plano y la respuesta se muestra en el hilo de la UI
                                                new AsyncTask<Void, Void, String>() {
                                                    // Same request pattern as the email change: the raw
                                                    // body on success, null on any caught exception.
                                                    @Override
                                                    protected String doInBackground(Void... voids) {
                                                        try {
                                                            //Si el SDK es mayor de 8 permite la red en este hilo, el de fondo
                                                            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.FROYO) {
                                                                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                                                                        .permitAll().build();
                                                                StrictMode.setThreadPolicy(policy);
                                                            }

                                                            HttpResponse response = httpclient.execute(httppost);
                                                            return EntityUtils.toString(response.getEntity());
                                                        } catch (ClientProtocolException e) {
                                                            e.printStackTrace();
                                                        } catch (IOException e) {
                                                            e.printStackTrace();
                                                        } finally {
                                                            httpclient.getConnectionManager().shutdown();
                                                        }
                                                        return null;
                                                    }

                                                    @Override
                                                    protected void onPostExecute(String json_string) {
                                                        // Guards against a detached fragment before any
                                                        // dialog is built with getActivity().
                                                        if (!isAdded()) {
                                                            return;
                                                        }
                                                        // A failed request leaves the password dialog open
                                                        // beneath the error, so the user can retry without
                                                        // retyping.
                                                        if (json_string == null) {
                                                            new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                                                                    .setTitle(getString(R.string.app_name))
                                                                    .setMessage(getActivity().getResources().getString(R.string.update_pass_error))
                                                                    .setPositiveButton("Ok", null)
                                                                    .show();
                                                            return;
                                                        }
                                                        try {
                                                            JSONObject json = new JSONObject(json_string);

                                                            // As with the email reply, only "0", "1" and "-1"
                                                            // are handled, and a missing success field falls
                                                            // through to the JSONException dialog.
                                                            if (json.getString("success").equals("0")) { //Error al cambiar el password
                                                                new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                                                                        .setTitle(getString(R.string.app_name))
                                                                        .setMessage(getActivity().getResources().getString(R.string.update_pass_error))
                                                                        .setPositiveButton("Ok", null)
                                                                        .show();

                                                            } else if (json.getString("success").equals("1")) {

                                                                new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                                                                        .setTitle(getString(R.string.app_name))
                                                                        .setMessage(getActivity().getResources().getString(R.string.update_pass_sucessfull))
                                                                        .setPositiveButton("Ok", null)
                                                                        .show();
                                                                // Only a confirmed change closes the password
                                                                // dialog; the success message is shown as a separate
                                                                // dialog, so it stays visible.
                                                                changePasswordAlert.dismiss();
                                                            }
                                                            else if(json.getString("success").equals("-1")){
                                                                // Same session-expired path as the email flow: login
                                                                // is opened and this activity finished.
                                                                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.sesion_expirada), Toast.LENGTH_SHORT).show();
                                                                Intent login = new Intent(getActivity(), LoginActivity.class);
                                                                startActivity(login);
                                                                getActivity().finish();
                                                            }
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                            // A malformed reply shows the update error and keeps
                                                            // the dialog open for another attempt.
                                                            new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                                                                    .setTitle(getString(R.string.app_name))
                                                                    .setMessage(getActivity().getResources().getString(R.string.update_pass_error))
                                                                    .setPositiveButton("Ok", null)
                                                                    .show();
                                                        }
                                                    }
                                                }.execute();

                                            } else { //Password no coinciden
                                                newPwd1.setError(getActivity().getBaseContext().getResources().getString(R.string.error_same_pass));
                                            }
                                        } else {  //Password muy cortos
                                            newPwd1.setError(getActivity().getBaseContext().getResources().getString(R.string.error_invalid_password));
                                        }
                                    } else {  //Password vacios
                                        newPwd1.setError(getActivity().getBaseContext().getResources().getString(R.string.error_field_pass));
                                    }

                                }
                            });
                        }
                    });
                    // Showing the dialog triggers onShow, which attaches the Ok handler.
                    changePasswordAlert.show();

                    // True marks the click as handled, so no further default handling runs for
                    // this row.
                    return true;
                }
            });

            //Pulsar en la URL de la aplicacion abre su pagina en Play Store.
            Preference url = findPreference("notetable_url");
            url.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    // ACTION_VIEW with the browsable category lets any app that opens web links
                    // handle the address from Constants; startActivity throws
                    // ActivityNotFoundException if no app can.
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setData(Uri.parse(Constants.NOTE_TABLE_DOWNLOAD_URL));
                    startActivity(intent);
                    return true;
                }
            });



            //Muestra la versión de la aplicacion
            Preference version = findPreference("notetable_version");
            // The version row only displays the version text from Constants as its summary and has
            // no click action.
            version.setSummary(Constants.APP_VERSION);
        }
    }
}
