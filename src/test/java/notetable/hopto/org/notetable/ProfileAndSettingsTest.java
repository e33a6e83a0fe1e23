/*
 * Robolectric tests of the profile screen and the settings screen, run against the server while
 * logged in as a seeded user. The profile tests read the fields the server returns, save changes
 * and follow the screen as it restarts itself. They also cut the network, either by editing
 * Robolectric's table of network infos or by stopping the server. The settings tests reach each
 * preference through the PreferenceFragment: the email change calls the preference's change
 * listener directly, while the password change fills in and confirms its dialog. Each refused
 * input is checked against the message shown and against what is stored or what login then
 * accepts.
 */
package notetable.hopto.org.notetable;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import notetable.stubs.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The profile, and the settings with their refusals. */
public class ProfileAndSettingsTest extends AppTest {

    /**
     * Opens the profile for whoever is already logged in. It does not log in itself, so callers do
     * that first.
     */
    private static activity_perfil_usuario openProfile() throws Exception {
        return open(new Intent(RuntimeEnvironment.getApplication(), activity_perfil_usuario.class));
    }

    private static String field(activity_perfil_usuario profile, int id) {
        return ((TextView) profile.findViewById(id)).getText().toString();
    }

    /**
     * Logs in as luis, whose stored email the tests change and then check in the "MyPrefs" shared
     * preferences.
     */
    private static PreferenceFragment openSettings() throws Exception {
        logIn("luis@notetable.example", "luis12345");
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        // Runs the pending main-thread work so the fragment is in place before it is looked up by
        // R.id.settings.
        ShadowLooper.idleMainLooper();
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settings);
    }

    /** Types the email into the preference, as its dialog hands it on, and returns the message shown. */
    private static String changeEmail(PreferenceFragment settings, String email) throws Exception {
        Preference preference = settings.findPreference("change_email");
        // The preference never takes the email by itself: the app stores it once the server confirms it.
        assertFalse(whileServerWaits(() -> preference.getOnPreferenceChangeListener().onPreferenceChange(preference, email)));
        // The app answers with a dialog, and that dialog's message is returned.
        return latestMessage();
    }

    private static String latestMessage() {
        // Shows any dialog still queued on the main thread, so the latest dialog is the one the
        // app just answered with.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only dialogs that have a plain message view fit here; without an android.R.id.message
        // view, this line throws a NullPointerException.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Fills the change-password dialog, presses Ok, and returns the error shown by its first field. */
    private static CharSequence changePassword(PreferenceFragment settings, String password1, String password2) throws Exception {
        Preference preference = settings.findPreference("change_password");
        // The click listener builds and shows the dialog with the two password fields.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText first = dialog.findViewById(R.id.new_password_1);
        first.setText(password1);
        ((EditText) dialog.findViewById(R.id.new_password_2)).setText(password2);
        // Ok sends the change to the server when both fields pass the checks, which is why the
        // click is wrapped in the wait for the server.
        whileServerWaits(() -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        // Null when the fields were accepted; otherwise it holds the validation message. A server
        // answer shows as a dialog message instead, which latestMessage reads.
        return first.getError();
    }

    @Test
    public void profileShowsAndSavesTheUsersData() throws Exception {
        logIn("ana@notetable.example", "ana12345");
        activity_perfil_usuario profile = openWhileServerWaits(new Intent(RuntimeEnvironment.getApplication(), activity_perfil_usuario.class));
        // These values come from the server's getDataUser answer for ana.
        assertEquals("Ana", field(profile, R.id.name));
        assertEquals("García", field(profile, R.id.surname));
        assertEquals("Calle Mayor 1, Madrid", field(profile, R.id.address));
        assertEquals("600111222", field(profile, R.id.phone));

        profile.findViewById(R.id.button_saveChanges).performClick();
        // Nothing was edited, so the screen refuses at once. The toast is already there when the
        // click returns, with no server call to wait for.
        assertEquals("No has cambiado ningún dato", ShadowToast.getTextOfLatestToast());

        // Clears that toast so the check after saving reads the toast from the save.
        ShadowToast.reset();
        ((TextView) profile.findViewById(R.id.name)).setText("Ana María");
        ((TextView) profile.findViewById(R.id.phone)).setText("699000111");
        profile.findViewById(R.id.button_saveChanges).performClick();
        // Nothing starts until the server has answered.
        assertNull(shadowOf(profile).getNextStartedActivity());
        assertEquals("Datos modificados correctamente", awaitToast());
        // Saved, the screen opens once anew in its place.
        assertEquals(activity_perfil_usuario.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        // Exactly one activity was started: a second read finds none.
        assertNull(shadowOf(profile).getNextStartedActivity());
        assertTrue(profile.isFinishing());

        activity_perfil_usuario again = openProfile();
        assertEquals("Ana María", field(again, R.id.name));
        assertEquals("699000111", field(again, R.id.phone));
        // The main screen's drawer header joins name and surname, so the edited name shows as "Ana
        // María García".
        usuarioLogueado main = open(new Intent(again, usuarioLogueado.class));
        NavigationView drawer = main.findViewById(R.id.navigationView);
        assertEquals("Ana María García", ((TextView) drawer.findViewById(R.id.header_title)).getText().toString());
    }

    @Test
    public void profileCopesWithOneNetworkNoNetworkAndNoServer() throws Exception {
        logIn("ana@notetable.example", "ana12345");
        // What getAllNetworkInfo reports: at first a mobile and a wifi network, here a connected wifi alone.
        Map<Integer, NetworkInfo> networks = ReflectionHelpers.getStaticField(ShadowConnectivityManager.class, "networkTypeToNetworkInfo");
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Leaves the wifi as the only network, so the profile has to load with a single connected
        // network.
        networks.clear();
        networks.put(ConnectivityManager.TYPE_WIFI, wifi);
        activity_perfil_usuario profile = openProfile();
        // The data loads over that wifi alone.
        assertEquals("Ana", field(profile, R.id.name));

        // Offline, saving and opening stop at the warning, with no call to the server.
        networks.clear();
        ((TextView) profile.findViewById(R.id.name)).setText("Ana María");
        profile.findViewById(R.id.button_saveChanges).performClick();
        assertEquals("Comprueba tu conexión a internet", awaitToast());
        // Once it has warned about the missing connection, the profile closes itself.
        assertTrue(profile.isFinishing());
        activity_perfil_usuario offline = openProfile();
        // Opened with no network, the screen closes at once without loading, so its fields stay
        // empty.
        assertTrue(offline.isFinishing());
        assertEquals("", field(offline, R.id.name));

        // Online, with the server down, the screen opens and warns.
        networks.put(ConnectivityManager.TYPE_WIFI, wifi);
        // Stopping the server makes its calls fail while the wifi is still reported as connected.
        StandInServer.stop();
        ShadowToast.reset();
        assertEquals("", field(openProfile(), R.id.name));
        assertEquals("Comprueba tu conexión a internet", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsChangeEmailAndPasswordOpenTheStoreAndShowTheVersion() throws Exception {
        PreferenceFragment settings = openSettings();

        // The server accepts the new address, since no other user has it.
        assertEquals("Email cambiado correctamente", changeEmail(settings, "luis.perez@notetable.example"));
        assertEquals("luis.perez@notetable.example", RuntimeEnvironment.getApplication()
                .getSharedPreferences("MyPrefs", 0).getString("emailKey", ""));

        // Null: both fields hold the same six-character password, which passes every check.
        assertNull(changePassword(settings, "nueva1", "nueva1"));
        assertEquals("Contraseña cambiada correctamente", latestMessage());
        assertEquals(usuarioLogueado.class.getName(),
                logIn("luis.perez@notetable.example", "nueva1").getComponent().getClassName());

        Preference store = settings.findPreference("notetable_url");
        // The store preference opens a view intent on the download address.
        store.getOnPreferenceClickListener().onPreferenceClick(store);
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(Constants.NOTE_TABLE_DOWNLOAD_URL, page.getDataString());

        assertEquals(Constants.APP_VERSION, settings.findPreference("notetable_version").getSummary().toString());
    }

    /**
     * Each bad email is refused with its own message, and emailKey keeps the old address
     * throughout.
     */
    @Test
    public void settingsRefuseBadEmails() throws Exception {
        PreferenceFragment settings = openSettings();
        // Two spaces count as empty, so blank input is caught before the format check.
        assertEquals("El campo está vacío", changeEmail(settings, "  "));
        // An address without a dot in its domain fails the format check, so the server is never
        // asked.
        assertEquals("El email no tiene un formato válido", changeEmail(settings, "luis@notetable"));
        // The format is valid, but the server refuses an address that another user already has
        // (compared ignoring case), and the app shows its failure message.
        assertEquals("No se ha podido cambiar el email", changeEmail(settings, "ana@notetable.example"));
        assertEquals("luis@notetable.example", RuntimeEnvironment.getApplication()
                .getSharedPreferences("MyPrefs", 0).getString("emailKey", ""));
    }

    @Test
    public void settingsSayWhenTheServerCantBeReached() throws Exception {
        PreferenceFragment settings = openSettings();
        // With the server stopped, each change fails just as it does when the server refuses it.
        StandInServer.stop();
        // Same message as for a duplicate address.
        assertEquals("No se ha podido cambiar el email", changeEmail(settings, "luis.perez@notetable.example"));
        assertEquals("luis@notetable.example", RuntimeEnvironment.getApplication()
                .getSharedPreferences("MyPrefs", 0).getString("emailKey", ""));
        // The returned field error is not checked; the failure shows in the dialog's message
        // instead.
        changePassword(settings, "nueva1", "nueva1");
        assertEquals("No se ha podido cambiar la contraseña", latestMessage());
    }

    @Test
    public void settingsRefuseBadPasswords() throws Exception {
        PreferenceFragment settings = openSettings();
        // An empty first field is caught before any length check.
        assertEquals("Rellena las dos contraseñas", changePassword(settings, "", "nueva1").toString());
        // "abcd" has 4 characters, one short of the minimum of 5. The two fields match, so only
        // the length is wrong.
        assertEquals("La contraseña debe tener al menos 5 caracteres", changePassword(settings, "abcd", "abcd").toString());
        // Both passwords are long enough, so only the mismatch is left to refuse.
        assertEquals("Las contraseñas no coinciden", changePassword(settings, "nueva1", "nueva2").toString());
        // logIn gives null when the password is refused, which shows that none of the three
        // attempts changed it.
        assertNull(logIn("luis@notetable.example", "nueva1"));
    }
}
