/*
 * Route tab. It reads the event's place from the MyPrefs preferences once, when the view is made,
 * shows it, and wires three buttons. Each button starts a maps navigation intent to that place
 * with its own travel mode letter. The place is captured at creation, so a later change to the
 * stored value is seen only when the view is rebuilt.
 */
package notetable.hopto.org.notetable.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import notetable.hopto.org.notetable.R;

/**
 * Pestaña "Ruta": con el modo de viaje elegido abre la navegacion de la aplicacion de mapas
 * hasta el lugar del evento, que EventActivity guarda en las preferencias.
 */
public class NavigationModeSelectionMaps extends Fragment {

    public static final String MyPREFERENCES = "MyPrefs";
    /**
     * The place is read under this key; an unset key gives an empty place.
     */
    public static final String direction = "directionKey";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.navigation_mode_selection_maps, container, false);
        final String place = getContext().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE)
                .getString(direction, "");
        ((TextView) view.findViewById(R.id.route_place)).setText(getString(R.string.lugar) + place);

        setMode(view, R.id.route_driving, place, "d");
        setMode(view, R.id.route_walking, place, "w");
        setMode(view, R.id.route_bicycling, place, "b");
        return view;
    }

    private void setMode(View view, int buttonId, final String place, final String mode) {
        view.findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("google.navigation:q=" + Uri.encode(place) + "&mode=" + mode));
                intent.setPackage("com.google.android.apps.maps");
                startActivity(intent);
            }
        });
    }
}
