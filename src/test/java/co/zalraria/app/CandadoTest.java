/*
 * Robolectric tests of the app lock. conCandado turns the lock on through the Candado plugin on a
 * secure device, and salirYVolver takes the activity through a full stop and resume and returns
 * the credential check it started. responder delivers that check's answer. The tests assert that
 * unlocking keeps the activity, cancelling finishes it, and nothing is asked unless both the
 * setting and a screen lock exist.
 */
package co.zalraria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;

import com.getcapacitor.JSObject;

import org.junit.Test;

public class CandadoTest extends Prueba {

    /** Starts the app with the lock on and the phone's screen lock set. */
    private void conCandado() throws Exception {
        iniciar(null);
        shadowOf(act.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        // A rejection would carry no activo, so this also shows that activar accepted the screen
        // lock as set.
        assertTrue(llamar("Candado", "activar", new JSObject().put("activo", true)).getBoolean("activo"));
    }

    /** Leaves the screen and comes back; returns the check it opened, if any. */
    private Intent salirYVolver() {
        control.pause().stop().restart().resume();
        return shadowOf(act).getNextStartedActivity();
    }

    private void responder(Intent revision, int resultado) {
        // Stopping while the check is open leaves Candado's fuera as it was, because alSalir
        // ignores stops during revisando, so the result arrives on a stopped activity as it would
        // on a phone.
        control.pause().stop();
        shadowOf(act).receiveResult(revision, resultado, null);
        assertNull(salirYVolver());
    }

    @Test
    public void alVolverPideElBloqueoYDesbloquearDejaEntrar() throws Exception {
        conCandado();
        Intent revision = salirYVolver();
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, revision.getAction());
        responder(revision, Activity.RESULT_OK);
        assertFalse(act.isFinishing());
    }

    @Test
    public void cancelarCierraLaApp() throws Exception {
        conCandado();
        responder(salirYVolver(), Activity.RESULT_CANCELED);
        assertTrue(act.isFinishing());
    }

    @Test
    public void sinCandadoOSinBloqueoNoPideNada() throws Exception {
        iniciar(null);
        JSObject estado = llamar("Candado", "estado", null);
        assertFalse(estado.getBoolean("activo") || estado.getBoolean("disponible"));
        assertEquals("SIN_BLOQUEO", llamar("Candado", "activar", new JSObject().put("activo", true)).getString("code"));
        assertFalse(llamar("Candado", "estado", null).getBoolean("activo"));
        assertNull(salirYVolver());
        shadowOf(act.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        // Making the device secure afterwards is not enough, because activar rejected without
        // saving and the stored flag is still false.
        assertNull(salirYVolver());
    }
}
