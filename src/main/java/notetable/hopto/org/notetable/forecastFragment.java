/*
 * Shows a seven-day weather forecast for the address saved under directionKey in shared
 * preferences. onCreateView builds day labels starting from today, then one background task
 * geocodes the address to latitude and longitude, requests the daily forecast for those
 * coordinates, and onPostExecute turns the seven entries into text lines shown in a ListView.
 * Network errors, an empty geocoding result or unexpected JSON leave the list without an adapter
 * instead of raising an error.
 */
package notetable.hopto.org.notetable;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class forecastFragment extends Fragment{

    private ArrayAdapter<String> mForecastAdapter;
    /**
     * Caches the forecast body for this fragment instance; once non-null, a later onCreateView
     * reuses it without a new weather request.
     */
    private String json_string=null;
    Context context;
    private Double latitud;
    private Double longitud;
    /**
     * Either empty or exactly [latitude, longitude], as getLatLng builds it.
     */
    private ArrayList coordinates;
    SharedPreferences sharedpreferences;

    private String direction_gps="";


    /**
     * One label per forecast day, indexed the same way as the forecast list.
     */
    private String days_of_weeks[];

    public static final String MyPREFERENCES = "MyPrefs";
    public static final String direction = "directionKey";

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_main_forecast, container, false);

        context = rootView.getContext();
        sharedpreferences = context.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        direction_gps = sharedpreferences.getString(direction, "");
        Calendar c = Calendar.getInstance();
        // DAY_OF_WEEK is one of SUNDAY..SATURDAY, so exactly one branch below runs. Each builds
        // seven labels: index 0 today, index 1 tomorrow, then weekday names continuing from the
        // day after tomorrow; on a Thursday that gives today, tomorrow, Saturday, Sunday, Monday,
        // Tuesday, Wednesday.
        int day = c.get(Calendar.DAY_OF_WEEK);
        if(day==Calendar.MONDAY){
            days_of_weeks = new String[]{
                    getActivity().getResources().getString(R.string.hoy),
                    getActivity().getResources().getString(R.string.mañana),
                    getActivity().getResources().getString(R.string.miercoles),
                    getActivity().getResources().getString(R.string.jueves),
                    getActivity().getResources().getString(R.string.viernes),
                    getActivity().getResources().getString(R.string.sabado),
                    getActivity().getResources().getString(R.string.domingo)
            };
        }
        if(day==Calendar.TUESDAY){
            days_of_weeks = new String[]{
                    getActivity().getResources().getString(R.string.hoy),
                    getActivity().getResources().getString(R.string.mañana),
                    getActivity().getResources().getString(R.string.jueves),
                    getActivity().getResources().getString(R.string.viernes),
                    getActivity().getResources().getString(R.string.sabado),
                    getActivity().getResources().getString(R.string.domingo),
                    getActivity().getResources().getString(R.string.lunes)
            };
        }
        if(day==Calendar.WEDNESDAY){
            days_of_weeks = new String[]{
                    getActivity().getResources().getString(R.string.hoy),
                    getActivity().getResources().getString(R.string.mañana),
                    getActivity().getResources().getString(R.string.viernes),
                    getActivity().getResources().getString(R.string.sabado),
                    getActivity().getResources().getString(R.string.domingo),
                    getActivity().getResources().getString(R.string.lunes),
                    getActivity().getResources().getString(R.string.martes)
            };
        }
        if(day==Calendar.THURSDAY){
            days_of_weeks = new String[]{
                    getActivity().getResources().getString(R.string.hoy),
                    getActivity().getResources().getString(R.string.mañana),
                    getActivity().getResources().getString(R.string.sabado),
                    getActivity().getResources().getString(R.string.domingo),
                    getActivity().getResources().getString(R.string.lunes),
                    getActivity().getResources().getString(R.string.martes),
                    getActivity().getResources().getString(R.string.miercoles)
            };
        }
        if(day==Calendar.FRIDAY){
            days_of_weeks = new String[]{
                    getActivity().getResources().getString(R.string.hoy),
                    getActivity().getResources().getString(R.string.mañana),
                    getActivity().getResources().getString(R.string.domingo),
                    getActivity().getResources().getString(R.string.lunes),
                    getActivity().getResources().getString(R.string.martes),
                    getActivity().getResources().getString(R.string.miercoles),
                    getActivity().getResources().getString(R.string.jueves)
            };
        }
        if(day==Calendar.SATURDAY){
            days_of_weeks = new String[]{
                    getActivity().getResources().getString(R.string.hoy),
                    getActivity().getResources().getString(R.string.mañana),
                    getActivity().getResources().getString(R.string.lunes),
                    getActivity().getResources().getString(R.string.martes),
                    getActivity().getResources().getString(R.string.miercoles),
                    getActivity().getResources().getString(R.string.jueves),
                    getActivity().getResources().getString(R.string.viernes)
            };
        }
        if(day==Calendar.SUNDAY){
            days_of_weeks = new String[]{
                    getActivity().getResources().getString(R.string.hoy),
                    getActivity().getResources().getString(R.string.mañana),
                    getActivity().getResources().getString(R.string.martes),
                    getActivity().getResources().getString(R.string.miercoles),
                    getActivity().getResources().getString(R.string.jueves),
                    getActivity().getResources().getString(R.string.viernes),
                    getActivity().getResources().getString(R.string.sabado)
            };
        }
        //Las peticiones se hacen en segundo plano y la prevision se muestra en el hilo de la UI
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                // Geocoding runs on every call, even when a cached forecast makes the weather
                // request unnecessary.
                coordinates = getLatLng(getLocationFromGoogle(direction_gps));
                if(json_string==null){
                    json_string = getWeather(rootView);
                }
                return json_string;
            }

            @Override
            protected void onPostExecute(String json_string) {
                // If the fragment was detached while the task ran, getActivity() would be null
                // below; a null body means the geocoding or weather step failed.
                if (!isAdded() || json_string == null) {
                    return;
                }
                ArrayList<String> forecastArray = new ArrayList<>();
                JSONObject weatherObject;
                JSONObject forecastJson;
                JSONObject dailyForecast;
                JSONArray forecastJsonArray;
                JSONObject tempObject;

                try {
                    forecastJson = new JSONObject(json_string);
                    forecastJsonArray = forecastJson.getJSONArray("list");
                    // The fixed count of 7 matches cnt=7 in the request and the seven labels; a
                    // list with fewer entries throws JSONException, which is caught before an
                    // adapter is set.
                    for (int i = 0; i < 7; i++) {
                        dailyForecast = forecastJsonArray.getJSONObject(i);
                        tempObject = dailyForecast.getJSONObject("temp");
                        weatherObject = dailyForecast.getJSONArray("weather").getJSONObject(0);
                        int humedad = dailyForecast.getInt("humidity");
                        double minTemp = tempObject.getDouble("min");
                        double maxTemp = tempObject.getDouble("max");
                        String weather = weatherObject.getString("description");
                        // The first letter of the description is upper-cased, so "light rain"
                        // becomes "Light rain"; a day reads as label - description, then the
                        // temperature line with min and max in ºC, then humidity in percent.
                        forecastArray.add(days_of_weeks[i] + " - " + weather.substring(0,1).toUpperCase() + weather.substring(1) + "\n" +
                                getActivity().getResources().getString(R.string.temperatura) + " - Min: " + String.valueOf(minTemp) + "ºC - Max: " + String.valueOf(maxTemp) + "ºC\n" +
                                getActivity().getResources().getString(R.string.humedad) + " " + String.valueOf(humedad) + "%");
                    }
                    // A new adapter is built from the finished list and attached only after all
                    // seven lines were parsed.
                    mForecastAdapter = new ArrayAdapter<String>(getActivity(),
                            R.layout.list_item_forecast,
                            R.id.list_item_forecast_textview,
                            forecastArray);

                    ListView listView = (ListView) rootView.findViewById(R.id.listview_forecast);
                    listView.setAdapter(mForecastAdapter);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }.execute();

        return rootView;
    }

    /**
     * Needs getLatLng to have run first. Because coordinates holds zero or two entries, index 1
     * exists whenever the list is non-empty. Returns the response body, or null when there are no
     * coordinates or the request throws; the finally block shuts the client down on every path,
     * including the return.
     */
    private String getWeather (View rootView){
        if(coordinates.size()>0) {
            latitud=(Double) coordinates.get(0);
            longitud=(Double) coordinates.get(1);
            HttpClient httpclient = new DefaultHttpClient();
            try {
                // The device language code, for example "es", is sent as lang so descriptions come
                // back in that language; units=metric gives Celsius, matching the ºC in the
                // displayed lines.
                String language = Locale.getDefault().getLanguage();
                String peticion="http://api.openweathermap.org/data/2.5/forecast/daily?lat=" + latitud + "&lon=" + longitud +"&cnt=7&appid=YOUR_OPENWEATHERMAP_APP_ID&lang=" + language + "&units=metric";
                HttpGet httpGet = new HttpGet(peticion);
                HttpResponse response = httpclient.execute(httpGet);
                String result = EntityUtils.toString(response.getEntity());
                return result;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                httpclient.getConnectionManager().shutdown();
            }
        }
        return null;
    }

    /*
    * Obtener ubicacion del usuario a partir de su nombre*/
    public JSONObject getLocationFromGoogle(String placesName) {

        // Form-encodes the address, so "Calle Mayor 5" becomes "Calle+Mayor+5"; the fallback
        // replaces only spaces.
        try {
            placesName=URLEncoder.encode(placesName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            placesName=placesName.replace(" ", "+");
        }

        HttpGet httpGet = new HttpGet("http://maps.google.com/maps/api/geocode/json?address=" + placesName +"&ka&sensor=false");
        HttpClient client = new DefaultHttpClient();
        HttpResponse response;
        String resultado=null;

        // Network errors are swallowed here, leaving resultado null.
        try {
            response = client.execute(httpGet);
            resultado = EntityUtils.toString(response.getEntity());

        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        } finally {
            client.getConnectionManager().shutdown();
        }

        // With no response or an unparseable one, an empty object is returned; getLatLng then
        // finds no "results" key and returns an empty list.
        JSONObject jsonObject = new JSONObject();

        try {
            if (resultado != null) {
                jsonObject = new JSONObject(resultado);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /*
    * Metodo encargado de obtener la latitud y longitud proporcionada en un objeto JSON
    * */
    public ArrayList getLatLng(JSONObject jsonObject) {
        // Reads results[0].geometry.location. Both values are read before either is added, so a
        // missing key or an empty results array throws before any add and the list ends with zero
        // entries, otherwise two: latitude at index 0, longitude at index 1.
        ArrayList<Double> coordenadas = new ArrayList<>();
        Double lat;
        Double lon;

        lon=0.0;
        lat=0.0;

        try {

            lon = ((JSONArray)jsonObject.get("results")).getJSONObject(0)
                    .getJSONObject("geometry").getJSONObject("location")
                    .getDouble("lng");

            lat = ((JSONArray)jsonObject.get("results")).getJSONObject(0)
                    .getJSONObject("geometry").getJSONObject("location")
                    .getDouble("lat");

            coordenadas.add(lat);
            coordenadas.add(lon);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return coordenadas;
    }
}
