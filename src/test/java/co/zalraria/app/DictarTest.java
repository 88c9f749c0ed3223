/*
 * Robolectric tests of the Dictar plugin. conDictado registers an app that resolves the
 * speech-recognition intent. responder takes the intent started for a result, checks that it asks
 * for the es-CO language, and returns the given answer. The tests assert that availability follows
 * that registration, the first recognized phrase is returned, a missing recognizer rejects with
 * SIN_DICTADO, and cancelling resolves with cancelado set and empty text.
 */
package co.zalraria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class DictarTest extends Prueba {

    /** The phone's speech recognizer, a host. */
    private void conDictado() {
        instalada(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), "com.google.android.googlequicksearchbox");
    }

    private void responder(int resultado, Intent datos) {
        Intent pedido = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals("es-CO", pedido.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        shadowOf(act).receiveResult(pedido, resultado, datos);
        // The answer reaches the plugin through the main looper, so the looper must go idle before
        // respuesta holds it.
        esperar();
    }

    @Test
    public void escuchaYDevuelveLaPrimeraFrase() throws Exception {
        iniciar(null);
        conDictado();
        assertTrue(llamar("Dictar", "disponible", null).getBoolean("disponible"));
        llamar("Dictar", "escuchar", null);
        responder(Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
            new ArrayList<>(List.of("pagar la luz", "pagar la ruz"))));
        assertEquals("pagar la luz", respuesta.getString("texto"));
        assertFalse(respuesta.getBoolean("cancelado"));
    }

    @Test
    public void sinDictadoRechazaYCanceladoResuelve() throws Exception {
        iniciar(null);
        assertFalse(llamar("Dictar", "disponible", null).getBoolean("disponible"));
        assertEquals("SIN_DICTADO", llamar("Dictar", "escuchar", null).getString("code"));
        conDictado();
        llamar("Dictar", "escuchar", null);
        responder(Activity.RESULT_CANCELED, null);
        assertTrue(respuesta.getBoolean("cancelado"));
        // A cancelled call still resolves rather than rejects, with an empty text.
        assertEquals("", respuesta.getString("texto"));
    }
}
