package notetable.hopto.org.notetable;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Clase auxiliar para controlar el menu del navigation view.
 *  Centralizara la gestion de eventos click sobre los items del menu y
 *  Rellenar informacion de perfil de usuario.
 */

public class NavigationController {

    /**
     * Abre la actividad EventsActivity mostrando todos los eventos
     * @param context
     * @return void
     * */
    public static void toEventsActivity(Context context) {
        // The flag-free intent relies on the caller passing an Activity context, which is what
        // menuItemController always receives.
        Intent i = new Intent(context, EventsActivity.class);
        context.startActivity(i);
    }

    /**
     * Abre la actividad principal.
     * @param context
     * @return void
     * */
    public static void toMainActivity(Context context) {
        // The main screen is the usuarioLogueado activity, which menuItemController also uses to
        // detect that the user is already home.
        Intent i = new Intent(context, usuarioLogueado.class);
        context.startActivity(i);

    }


    /**
     * Abre la actividad Notes
     * @param context
     * @return void
     * */
    public static void toNotesActivity(Context context) {
        Intent i = new Intent(context, NotesActivity.class);
        context.startActivity(i);
    }

    /**
     * Abre la actividad de ajustes
     *
     * @param context
     * @return void
     * */
    public static void toSettingsActivity(Context context) {
        Intent i = new Intent(context, SettingsActivity.class);
        context.startActivity(i);
    }


    /**
     * Abre la actividad de perfil de usuario
     *
     * @param context
     * @return void
     * */

    public static void toProfileActivity(Context context) {
        Intent i = new Intent(context, activity_perfil_usuario.class);
        context.startActivity(i);
    }



    /**
     * Rellena los datos de email y de nombre de usuario del header de nuestro navigation view.
     * @param current
     * @param navView
     * @param name
     * @param email
     */

    public static void setProfileData( Activity current, NavigationView navView, String name, String email ){

        // Obtenemos el layout de cabecera, seria el contenedor inflado previamente.
        View headerLayout = navView.inflateHeaderView(R.layout.navigationview_header);

        TextView userName = (TextView) headerLayout.findViewById(R.id.header_title);
        TextView userEmail = (TextView) headerLayout.findViewById(R.id.header_subtitle);

        // Rellenamos los datos en la caja estipulada para proporcionar diversas informacion del perfil del usuario
        userName.setText(name);
        userEmail.setText(email);
    }


    /**
     * Metodo controlador de los click realizados desde del menu de navegacion.
     * @param context
     * @param item
     * @return
     */


    public static boolean menuItemController(Context context, MenuItem item ) {

        //Obtenemos el id del item para compararlo.
        int id = item.getItemId();


        // Controlamos los click realizados en nuestro menu, navigation view.
        if (id == R.id.navigation_menu_home) {

            // Comprobamos que no estemos en la misma actividad.
            if ((context instanceof usuarioLogueado) == false) {
                // A new activity starts only when the current screen is of a different type, so
                // tapping the current section does not stack another copy.
                toMainActivity(context);
            }

        } else if (id == R.id.navigation_menu_activities) {

            if ((context instanceof EventsActivity) == false) {
                toEventsActivity(context);
            }

        } else if (id == R.id.navigation_menu_notes) {

            if ((context instanceof NotesActivity) == false) {
                toNotesActivity(context);
            }

        } else if (id == R.id.navigation_menu_profile_user) {

           if ((context instanceof activity_perfil_usuario) == false) {
               toProfileActivity(context);
           }

        } else if (id == R.id.navigation_menu_settings) {

            if ((context instanceof SettingsActivity) == false) {
                toSettingsActivity(context);
            }

        } else if (id == R.id.navigation_menu_logout){

            // Logout has no same-screen check and always launches the login screen.
            logout(context);
        }


        // The context must be an Activity whose layout holds a DrawerLayout with id drawerLayout,
        // otherwise the cast or closeDrawer fails.
        DrawerLayout drawer = (DrawerLayout) ((Activity) context).findViewById(R.id.drawerLayout);
        drawer.closeDrawer(GravityCompat.START);
        // True is returned for every item, unknown ids included, so the selection always counts as
        // handled and the drawer closes even when nothing was launched.
        return true;
    }





    public static void logout(Context context){


        Intent intent = new Intent(context, LoginActivity.class) ;


        Toast.makeText(context, R.string.LogoutSuccessfull, Toast.LENGTH_SHORT).show();

        // setFlags replaces any flags already on the intent rather than adding to them. The login
        // starts a task of its own, clearing the signed-in screens, so back does not return to them.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        context.startActivity(intent);


    }




}
