package co.zalraria.app;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Candado de la app: al volver a ella se pide el bloqueo de pantalla del
 * celular (PIN, patrón, huella).
 */
public final class Candado {

    /** Request code of the phone's check; CandadoPlugin receives its result. */
    static final int REVISION = 8;

    /** True at process start and after each time the app left the screen. */
    private static boolean fuera = true;
    /** True while the phone's check is open. */
    private static boolean revisando = false;

    private Candado() {}

    static SharedPreferences datos(Context c) {
        return c.getSharedPreferences("candado", Context.MODE_PRIVATE);
    }

    static boolean activo(Context c) {
        return datos(c).getBoolean("activo", false);
    }

    /** ¿El celular tiene bloqueo de pantalla? */
    static boolean disponible(Context c) {
        KeyguardManager km = c.getSystemService(KeyguardManager.class);
        return km != null && km.isDeviceSecure();
    }

    /** Llamado desde onStop. */
    public static void alSalir() {
        // Leaving the screen for our own check is not leaving the app.
        if (!revisando) {
            fuera = true;
        }
    }

    /** Llamado desde onResume: si la app vuelve, pide el bloqueo. */
    public static void alVolver(Activity a) {
        if (!fuera || revisando) {
            return;
        }
        fuera = false;
        if (!activo(a) || !disponible(a)) {
            return;
        }
        Intent i = a.getSystemService(KeyguardManager.class).createConfirmDeviceCredentialIntent(
            a.getString(R.string.app_name), "Desbloquea para entrar");
        if (i != null) {
            revisando = true;
            a.startActivityForResult(i, REVISION);
        }
    }

    /** The check answered; CandadoPlugin decides what follows. */
    static void revisado() {
        revisando = false;
    }
}
