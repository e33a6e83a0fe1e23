/*
 * Fragment listing the signed-in user's finished events, built the same way as the tab for all
 * events but with a different request tag and empty message. onCreateView inflates the shared
 * recycler layout, shows the spinner and starts getEvents. getEvents sends the stored token and
 * user id in a form POST from an AsyncTask, then on the UI thread reads the reply's success field.
 * It either shows the no-finished-events message, sends the user to login when the session has
 * expired, or builds Event objects for EventsAdapter. showProgressBar, showContent and
 * showEmptyContent keep exactly one of the three panels visible.
 */
package notetable.hopto.org.notetable.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import notetable.hopto.org.notetable.DividerItemDecoration;
import notetable.hopto.org.notetable.Event;
import notetable.hopto.org.notetable.EventsAdapter;
import notetable.hopto.org.notetable.LoginActivity;
import notetable.hopto.org.notetable.R;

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

public class FinishedEventsTab extends Fragment {

    /**
     * Looked up in onCreateView; the three visibility helpers rely on these being non-null.
     */
    private RecyclerView recyclerView;
    private View emptyContent, content;
    private ProgressBar progressBar;

    //essential shared preferences
    SharedPreferences sharedpreferences;
    /**
     * Must name the same preference file and keys the token and id were saved under; otherwise
     * getString falls back to empty strings.
     */
    public static final String MyPREFERENCES = "MyPrefs";
    public static final String tokenUser = "tokenUser";
    public static final String id_user = "idUserKey";


    /**
     * Rebuilt from scratch whenever a reply contains events, so it never mixes rows from two
     * responses.
     */
    private ArrayList<Event> eventsList = new ArrayList<>();

    /**
     * Kept public and argument-free because the framework re-creates fragments through this
     * constructor.
     */
    public FinishedEventsTab() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) { // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.recyclerview, container, false);
        // Assigned before showProgressBar is called, which touches all three panels.
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        content = view.findViewById(R.id.content);
        emptyContent = view.findViewById(R.id.no_content_layout);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        // Spinner visible until the reply decides between list and empty message.
        showProgressBar();
        getEvents(view);

        return view;
    }

    /**
     * Sends the request tagged for finished events and renders whatever comes back; view is the
     * root used to find the list and empty-state views once the reply arrives.
     */
    public void getEvents(final View view){
        //get user_id from shared preferences
        final HttpClient httpclient = new DefaultHttpClient();
        final HttpPost httppost = new HttpPost("https://server.example/index.php");


        List<NameValuePair> params = new ArrayList<NameValuePair>(2);
        // Empty strings stand in for absent keys and are posted as they are.
        sharedpreferences = getContext().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);

        params.add(new BasicNameValuePair("tag", "getFinishedEventsUser"));
        String idUser = sharedpreferences.getString(id_user,"");
        String token = sharedpreferences.getString(tokenUser,"");
        params.add(new BasicNameValuePair("token", token));
        params.add(new BasicNameValuePair("id_user", idUser));
        UrlEncodedFormEntity entity;
        try {
            // Encodes tag, token and id_user into the form body.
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
                        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                                .permitAll().build();
                        StrictMode.setThreadPolicy(policy);
                    }

                    // The response body is read as text regardless of status; anything that is not
                    // JSON fails at the JSONObject parse and is reported as a connection problem.
                    HttpResponse response = httpclient.execute(httppost);
                    return EntityUtils.toString(response.getEntity());
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // A fresh client is made for each call and released here after its single
                    // request, on success or failure.
                    httpclient.getConnectionManager().shutdown();
                }
                // Only reached after an exception was caught; the null result means no reply.
                return null;
            }

            @Override
            protected void onPostExecute(String json_string) {
                // If the fragment was detached while waiting, resources and the activity are
                // unavailable, so the reply is ignored.
                if (!isAdded()) {
                    return;
                }
                if (json_string == null) {
                    showEmptyContent(getResources().getString(R.string.check_internet_connection), null, view);
                    return;
                }
                try {
                    JSONObject json1 = new JSONObject(json_string);
                    // "null" success means no finished events, "-1" an expired session, and any
                    // other value a list to display.
                    if (json1.getString("success").equals("null")){
                        showEmptyContent(getActivity().getBaseContext().getResources().getString(R.string.no_events_finalized), null, view);
                    }else if (json1.getString("success").equals("-1")){

                        Toast.makeText(getActivity(),  getActivity().getBaseContext().getResources().getString(R.string.sesion_expirada), Toast.LENGTH_SHORT).show();
                        // The activity is finished after starting login, so back does not lead to
                        // the expired screen.
                        Intent login = new Intent(getActivity(), LoginActivity.class);
                        startActivity(login);
                        getActivity().finish();
                    }
                    else{
                        json_string = json_string.replace("\"[", "[");
                        json_string = json_string.replace("]\"", "]");

                        // Works whether events is sent as an array or as a string holding one,
                        // since getString returns the JSON text in both cases.
                        String resultado = json1.getString("events");
                        JSONArray ja = new JSONArray(resultado);
                        int n = ja.length();

                        eventsList = new ArrayList<>();

                        // Rows need id_user, id_db, tittle, description, place, send_email and
                        // three dates in yyyy-MM-dd HH:mm:ss form.
                        for (int i = 0; i<n; i++){
                            try {
                                JSONObject row = (JSONObject) ja.get(i);
                                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                eventsList.add(new Event(
                                        Long.parseLong(row.get("id_user").toString()),
                                        Long.parseLong(row.get("id_db").toString()),
                                        row.get("tittle").toString(),
                                        row.get("description").toString(),
                                        format.parse(row.get("created_at").toString()),
                                        format.parse(row.get("start_at").toString()),
                                        format.parse(row.get("ends_at").toString()),
                                        row.get("place").toString(),
                                        row.get("send_email").toString()
                                ));
                            } catch (JSONException e) {
                                // A row with a missing key or a bad date is skipped and the
                                // remaining rows are still read.
                                e.printStackTrace();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }

                        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.FROYO) {
                            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                                    .permitAll().build();
                            StrictMode.setThreadPolicy(policy);
                        }

                        // With zero rows the adapter is empty and the list panel shows nothing,
                        // rather than the empty-state text.
                        EventsAdapter adapter = new EventsAdapter(eventsList);

                        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
                        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

                        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
                        recyclerView.setLayoutManager(layoutManager);
                        recyclerView.setHasFixedSize(true);
                        recyclerView.setAdapter(adapter);
                        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
                        recyclerView.setItemAnimator(new DefaultItemAnimator());

                        adapter.notifyDataSetChanged();

                        // Switches panels only after the adapter holds the parsed rows.
                        showContent();

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Invalid JSON or a missing success or events key is shown to the user as a
                    // connection problem.
                    showEmptyContent(getResources().getString(R.string.check_internet_connection), null, view);
                }
            }
        }.execute();

    }

    /**
     * Hides the list and empty panels while the request is in flight.
     */
    private void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
        content.setVisibility(View.GONE);
        emptyContent.setVisibility(View.GONE);
    }

    private void showContent() {
        progressBar.setVisibility(View.GONE);
        content.setVisibility(View.VISIBLE);
        emptyContent.setVisibility(View.GONE);
    }


    /**
     * Fills the empty panel's title and subtitle, looked up in the given root; the null subtitle
     * every caller here passes leaves the subtitle line blank.
     */
    private void showEmptyContent(String title, String subtitle, View view) {
        TextView emptyTitle = (TextView) view.findViewById(R.id.no_content_title);
        TextView emptySubtitle = (TextView) view.findViewById(R.id.no_content_subtitle);

        progressBar.setVisibility(View.GONE);
        content.setVisibility(View.GONE);
        emptyContent.setVisibility(View.VISIBLE);

        emptyTitle.setText(title);
        emptySubtitle.setText(subtitle);
    }
}
