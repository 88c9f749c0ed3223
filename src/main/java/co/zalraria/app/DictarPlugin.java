/*
 * Exposes the phone's speech-recognition dialog to the page. disponible reports whether any
 * activity can handle the recognition intent. escuchar launches that intent, and alDictar resolves
 * the same call once the dialog closes. Both checking and launching build the intent through
 * intento, so the check matches what is started. Each call hears one phrase and returns at most
 * one transcription.
 */
package co.zalraria.app;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;

/**
 * Voz a texto usando el dictado que ya está en el celular (Google).
 *
 * Se usa el dictado por diálogo: cada dictado se abre, se oye una
 * frase, y se cierra.
 */
@CapacitorPlugin(name = "Dictar")
public class DictarPlugin extends Plugin {

    /**
     * Asks for free-form Spanish (Colombia) recognition with EXTRA_MAX_RESULTS of 1, which is why
     * alDictar reads only index 0. The suggestion becomes the prompt shown in the dialog.
     */
    private Intent intento(String sugerencia) {
        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "es-CO");
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "es-CO");
        i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        i.putExtra(RecognizerIntent.EXTRA_PROMPT, sugerencia);
        return i;
    }

    /**
     * Any installed recognizer that answers the action counts, not one fixed package. The empty
     * prompt does not affect resolution.
     */
    private boolean hay() {
        return intento("").resolveActivity(getContext().getPackageManager()) != null;
    }

    /**
     * Dice si el celular tiene un servicio de dictado.
     */
    @PluginMethod
    public void disponible(PluginCall call) {
        JSObject r = new JSObject();
        r.put("disponible", hay());
        call.resolve(r);
    }

    @PluginMethod
    public void escuchar(PluginCall call) {
        // Rejecting with a code lets the page tell a missing service apart from a cancelled
        // dictation, and avoids starting an activity nothing can handle.
        if (!hay()) {
            call.reject("Este celular no tiene el dictado de Google.", "SIN_DICTADO");
            return;
        }
        // The page may pass aviso as the prompt. The string "alDictar" must match the callback
        // method's name.
        startActivityForResult(call, intento(call.getString("aviso", "Habla ahora")), "alDictar");
    }

    @ActivityCallback
    private void alDictar(PluginCall call, ActivityResult resultado) {
        // With no saved call there is nothing to resolve.
        if (call == null) {
            return;
        }
        JSObject r = new JSObject();
        Intent data = resultado.getData();
        // A cancel, a non-OK code or missing data still resolves rather than rejects, with empty
        // text and cancelado true.
        if (resultado.getResultCode() != Activity.RESULT_OK || data == null) {
            r.put("texto", "");
            r.put("cancelado", true);
            call.resolve(r);
            return;
        }
        ArrayList<String> oido = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        // A null or empty result list still counts as not cancelled and yields empty text.
        r.put("texto", oido != null && !oido.isEmpty() ? oido.get(0) : "");
        r.put("cancelado", false);
        call.resolve(r);
    }
}
