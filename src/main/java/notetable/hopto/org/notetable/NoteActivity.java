/*
 * NoteActivity edits or deletes one existing note on the server, starting from the Note passed in
 * the intent under "note". Save posts a modifyNote request. Delete posts deleteNote when the note
 * is active; otherwise it asks for confirmation and then posts deleteNoteDeleted. Each request
 * runs in its own AsyncTask inner class, which calls the matching private method off the UI
 * thread, shows a success or error toast through runOnUiThread, and then opens NotesActivity. All
 * three requests share the note field, the title and content views, and the user id and token read
 * from SharedPreferences. Each one is preceded by a connectivity check.
 */
package notetable.hopto.org.notetable;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class NoteActivity extends AppCompatActivity {

    private AutoCompleteTextView tittle;
    private EditText content;
    private Button saveNote, deleteNote;
    /**
     * Set once in onCreate. Every request sends its id_db, and its active string decides which
     * delete path runs.
     */
    private Note note;
    public static final String MyPREFERENCES = "MyPrefs";
    SharedPreferences sharedpreferences;
    /**
     * These are key names looked up in the MyPrefs file, not the values themselves. A missing key
     * reads back as an empty string in the request methods.
     */
    public static final String id_user = "idUserKey";
    public static final String tokenUser = "tokenUser";



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_note_all);


        // Opened here, before any listener can fire, because the request methods read the user id
        // and token from it.
        sharedpreferences = getSharedPreferences(MyPREFERENCES ,Context.MODE_PRIVATE);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getBaseContext().getResources().getString(R.string.modify_note));

        // The starting intent must carry a Note under "note", as NotesAdapter's click handler puts
        // it. Without it, note is null and the next line that uses it throws.
        note=(Note) getIntent().getSerializableExtra("note");


        tittle = (AutoCompleteTextView) findViewById(R.id.tittle);
        tittle.setText(note.getTittle());

        deleteNote = (Button) findViewById(R.id.deleteNote);
        if(note.getActive().contains("1")) {
            deleteNote.setVisibility(View.VISIBLE);
        }else{
            deleteNote.setVisibility(View.VISIBLE);
        }

        content = (EditText) findViewById(R.id.content);

        content.setText(note.getContent());


        saveNote = (Button) findViewById(R.id.saveNote);
        // The button label is replaced at runtime with the modify string, whatever text the layout
        // gives it.
        saveNote.setText(getBaseContext().getResources().getString(R.string.modify));

        deleteNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {



                    // This is a substring test, so an active value of "1" or "11" takes the plain
                    // delete path. Any value without a "1", such as "0", takes the confirmation
                    // dialog and the final-delete request.
                    if (note.getActive().contains("1")) {
                        // When there is no connection, finish() closes the screen without sending
                        // anything, and the on-screen edits are discarded.
                        if(!verificaConexion(NoteActivity.this)){
                            Toast.makeText(getBaseContext(), getResources().getString(R.string.check_internet_connection), Toast.LENGTH_SHORT).show();
                            finish();
                            return;
                        }
                        // The request runs in the background; its outcome is told by a toast, and
                        // NotesActivity opens once it has ended.
                        NoteActivity.Eliminar eliminar = new NoteActivity.Eliminar(NoteActivity.this);
                        // Eliminar is created fresh on each click, since an AsyncTask instance can
                        // be executed only once.
                        eliminar.execute();

                    }else{

                        // setCancelable(false) keeps back presses and outside taps from dismissing
                        // the dialog, so the user has to choose Yes or No.
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NoteActivity.this, R.style.AppCompatAlertDialogStyle)

                                .setMessage(getBaseContext().getResources().getString(R.string.question_delete_note_final))
                                .setTitle(getBaseContext().getResources().getString(R.string.importante))
                                .setCancelable(false)
                                .setPositiveButton(getBaseContext().getResources().getString(R.string.si), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Connectivity is checked at the moment Yes is pressed,
                                        // not when the dialog opened.
                                        if(!verificaConexion(NoteActivity.this)){
                                            Toast.makeText(getBaseContext(), getResources().getString(R.string.check_internet_connection), Toast.LENGTH_SHORT).show();
                                            finish();
                                            return;
                                        }
                                        EliminarEliminada eliminarEliminada = new EliminarEliminada(NoteActivity.this);
                                        eliminarEliminada.execute();


                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    // No only shows a toast. The dialog closes and the activity
                                    // stays open with the note unchanged.
                                    public void onClick(DialogInterface dialog, int id) {
                                        //  Action for 'NO' Button
                                        Toast.makeText(getApplicationContext(), getBaseContext().getResources().getString(R.string.operacion_cancelada), Toast.LENGTH_SHORT).show();
                                    }
                                });
                        alertDialogBuilder.show();
                    }
                }

        });


        saveNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saving follows the same pattern as deleting: check connectivity, finish on
                // failure, otherwise start a fresh Modificar.
                if(!verificaConexion(NoteActivity.this)){
                    Toast.makeText(getBaseContext(), getResources().getString(R.string.check_internet_connection), Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                NoteActivity.Modificar modificar = new NoteActivity.Modificar(NoteActivity.this);
                modificar.execute();
            }
        });

    }

    /**
     * Every entry of getAllNetworkInfo is checked, and any one being connected is enough. An empty
     * array gives false.
     */
    public static boolean verificaConexion(Context ctx) {
        boolean bConectado = false;
        ConnectivityManager connec = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No sólo wifi, también GPRS
        NetworkInfo[] redes = connec.getAllNetworkInfo();
        // The loop does not stop at the first connected entry. Once bConectado is true, later
        // entries cannot reset it.
        for (int i = 0; i < redes.length; i++) {
            // ¿Tenemos conexión? ponemos a true
            if (redes[i].getState() == NetworkInfo.State.CONNECTED) {
                bConectado = true;
            }
        }
        return bConectado;
    }

    /**
     * Called from Modificar.doInBackground. It posts tag, token, id_user, id_db, title, content
     * and active as a URL-encoded form, and returns true only when the JSON reply's "success"
     * reads as the string "1". For example, {"success":"1"} gives true, and {"success":"0"} gives
     * false.
     */
    private boolean modificar() throws ParseException {

        //create the HttpClient
        HttpClient httpclient = new DefaultHttpClient();
        //Post data to the URL here
        HttpPost httppost = new HttpPost("https://app-backend.example/index.php");
        //create a list to store HttpPost data
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
        // tag + datos formulario
        nameValuePairs.add(new BasicNameValuePair("tag", "modifyNote"));


        // The stored id and token are sent exactly as read, so an absent key sends an empty value.
        String idUser = sharedpreferences.getString(id_user,"");
        String token = sharedpreferences.getString(tokenUser,"");



        nameValuePairs.add(new BasicNameValuePair("token",token));
        nameValuePairs.add(new BasicNameValuePair("id_user",idUser));
        nameValuePairs.add(new BasicNameValuePair("id_db",String.valueOf(note.getId_db())));

        // Title and content are read from the views when the request runs, so they hold whatever
        // the user had typed at that point.
        nameValuePairs.add(new BasicNameValuePair("tittle",tittle.getText().toString()));
        nameValuePairs.add(new BasicNameValuePair("content",content.getText().toString()));

        if(note.getActive().contains("0")){
            nameValuePairs.add(new BasicNameValuePair("active","1"));
        }else{
            nameValuePairs.add(new BasicNameValuePair("active","1"));
        }

        try {
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs);
            System.out.println(entity.toString());
            // Url Encoding the POST parameters
            httppost.setEntity(entity);

            // Making HTTP Request
            HttpResponse response = httpclient.execute(httppost);
            // read the response
            String json = EntityUtils.toString(response.getEntity());

            JSONObject jObj = new JSONObject(json);
            // A reply without a "success" key makes getString throw JSONException, which the catch
            // below turns into a false result.
            String res = jObj.getString("success");
            return res.equals("1");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // This runs on every path, including the successful return above, so the client's
            // connections are released each time.
            httpclient.getConnectionManager().shutdown();
        }

        // This line is reached only after one of the catches, because each successful path has
        // already returned.
        httppost.abort();

        return false;
    }

    /**
     * Same request flow as modificar, but with tag deleteNote and only the four pairs tag, token,
     * id_user and id_db. Called by Eliminar for a note whose active string contains "1".
     */
    private boolean eliminar() throws ParseException {

        //create the HttpClient
        HttpClient httpclient = new DefaultHttpClient();
        //Post data to the URL here
        HttpPost httppost = new HttpPost("https://app-backend.example/index.php");
        //create a list to store HttpPost data
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
        // tag + datos formulario
        nameValuePairs.add(new BasicNameValuePair("tag", "deleteNote"));


        String idUser = sharedpreferences.getString(id_user,"");
        String token = sharedpreferences.getString(tokenUser,"");



        nameValuePairs.add(new BasicNameValuePair("token",token));
        nameValuePairs.add(new BasicNameValuePair("id_user",idUser));
        nameValuePairs.add(new BasicNameValuePair("id_db",String.valueOf(note.getId_db())));


        try {
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs);
            System.out.println(entity.toString());
            // Url Encoding the POST parameters
            httppost.setEntity(entity);

            // Making HTTP Request
            HttpResponse response = httpclient.execute(httppost);
            // read the response
            String json = EntityUtils.toString(response.getEntity());

            JSONObject jObj = new JSONObject(json);
            String res = jObj.getString("success");
            return res.equals("1");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }catch (JSONException e) {
            e.printStackTrace();
        } finally {
            httpclient.getConnectionManager().shutdown();
        }

        httppost.abort();

        return false;
    }

    /**
     * Same four-pair form as eliminar, but with tag deleteNoteDeleted. Called by EliminarEliminada
     * after the user confirms removing a note whose active string lacks "1".
     */
    private boolean eliminarEliminada() throws ParseException {

        //create the HttpClient
        HttpClient httpclient = new DefaultHttpClient();
        //Post data to the URL here
        HttpPost httppost = new HttpPost("https://app-backend.example/index.php");
        //create a list to store HttpPost data
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
        // tag + datos formulario
        nameValuePairs.add(new BasicNameValuePair("tag", "deleteNoteDeleted"));


        String idUser = sharedpreferences.getString(id_user,"");
        String token = sharedpreferences.getString(tokenUser,"");



        nameValuePairs.add(new BasicNameValuePair("token",token));
        nameValuePairs.add(new BasicNameValuePair("id_user",idUser));
        nameValuePairs.add(new BasicNameValuePair("id_db",String.valueOf(note.getId_db())));


        try {
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs);
            System.out.println(entity.toString());
            // Url Encoding the POST parameters
            httppost.setEntity(entity);

            // Making HTTP Request
            HttpResponse response = httpclient.execute(httppost);
            // read the response
            String json = EntityUtils.toString(response.getEntity());

            JSONObject jObj = new JSONObject(json);
            String res = jObj.getString("success");
            return res.equals("1");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }catch (JSONException e) {
            e.printStackTrace();
        } finally {
            httpclient.getConnectionManager().shutdown();
        }

        httppost.abort();

        return false;
    }

    /**
     * Background wrapper around modificar(). The String parameters and result are unused:
     * execute() is called with no arguments and doInBackground always returns null. The Activity
     * is kept so that the toasts can be posted to its UI thread.
     */
    public class Modificar extends AsyncTask<String, String, String> {

        private Activity context;

        Modificar(Activity context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... strings) {
            boolean result = false;

            try {
                result = modificar();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // The two tests are complementary, so exactly one toast is posted for each request.
            if (result) {
                // Actualziamos el cliente gui mostrando un mensaje rápido
                context.runOnUiThread(new Runnable() {
                    public void run() {
                        // Los toast nos muestra un mensaje por pantalla a modo de información.
                        Toast.makeText(context, getBaseContext().getResources().getString(R.string.modify_sucessfull_note), Toast.LENGTH_LONG).show();
                    }
                });
            }

            if (result == false) {
                // mostramos un mensaje de error
                context.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(context, getBaseContext().getResources().getString(R.string.modify_error_note), Toast.LENGTH_LONG).show();
                    }
                });
            }
            return null;
        }

        /**
         * onPostExecute runs on the UI thread after doInBackground, whatever the result was, so
         * NotesActivity opens after a failed request as well.
         */
        @Override
        protected void onPostExecute(String s) {
            // The list opens once the server has the change, so it shows it.
            Intent i = new Intent(getApplicationContext(), NotesActivity.class);
            // This is the outer activity's startActivity. NoteActivity is not finished here, so it
            // stays on the back stack beneath the list.
            startActivity(i);
        }
    }

    /**
     * Same structure as Modificar, but it calls eliminar() and uses the delete success and error
     * strings. Created only from the delete click when the note is active.
     */
    public class Eliminar extends AsyncTask<String, String, String> {

        private Activity context;

        Eliminar(Activity context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... strings) {
            boolean result = false;

            try {
                result = eliminar();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (result) {
                // Actualziamos el cliente gui mostrando un mensaje rápido
                context.runOnUiThread(new Runnable() {
                    public void run() {
                        // Los toast nos muestra un mensaje por pantalla a modo de información.
                        Toast.makeText(context, getBaseContext().getResources().getString(R.string.delete_sucessfull_note), Toast.LENGTH_LONG).show();
                    }
                });
            }

            if (result == false) {
                // mostramos un mensaje de error
                context.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(context, getBaseContext().getResources().getString(R.string.error_delete_note), Toast.LENGTH_LONG).show();
                    }
                });
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // The list opens once the server has the change, so it shows it.
            Intent i = new Intent(getApplicationContext(), NotesActivity.class);
            startActivity(i);
        }
    }

    /**
     * Same structure as Eliminar, and it reuses Eliminar's success and error strings, but it calls
     * eliminarEliminada(). It is started only from the Yes button of the confirmation dialog.
     */
    public class EliminarEliminada extends AsyncTask<String, String, String> {

        private Activity context;

        EliminarEliminada(Activity context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... strings) {
            boolean result = false;

            try {
                result = eliminarEliminada();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (result) {
                // Actualziamos el cliente gui mostrando un mensaje rápido
                context.runOnUiThread(new Runnable() {
                    public void run() {
                        // Los toast nos muestra un mensaje por pantalla a modo de información.
                        Toast.makeText(context, getBaseContext().getResources().getString(R.string.delete_sucessfull_note), Toast.LENGTH_LONG).show();
                    }
                });
            }

            if (result == false) {
                // mostramos un mensaje de error
                context.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(context, getBaseContext().getResources().getString(R.string.error_delete_note), Toast.LENGTH_LONG).show();
                    }
                });
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // The list opens once the server has the change, so it shows it.
            Intent i = new Intent(getApplicationContext(), NotesActivity.class);
            startActivity(i);
        }
    }

}
