package co.zalraria.app;

import android.app.Activity;
import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * La página lee y cambia el candado. Recibe la respuesta del bloqueo del
 * celular que abre Candado.
 */
@CapacitorPlugin(name = "Candado", requestCodes = { Candado.REVISION })
public class CandadoPlugin extends Plugin {

    @PluginMethod
    public void estado(PluginCall call) {
        JSObject r = new JSObject();
        r.put("activo", Candado.activo(getContext()));
        r.put("disponible", Candado.disponible(getContext()));
        call.resolve(r);
    }

    @PluginMethod
    public void activar(PluginCall call) {
        boolean activo = call.getBoolean("activo", false);
        // Without a screen lock there is nothing to ask for, so nothing is stored.
        if (activo && !Candado.disponible(getContext())) {
            call.reject("Este celular no tiene bloqueo de pantalla.", "SIN_BLOQUEO");
            return;
        }
        Candado.datos(getContext()).edit().putBoolean("activo", activo).apply();
        JSObject r = new JSObject();
        r.put("activo", activo);
        call.resolve(r);
    }

    @Override
    protected void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleOnActivityResult(requestCode, resultCode, data);
        Candado.revisado();
        // Anything but unlocking closes the app, so nothing stays on screen.
        if (resultCode != Activity.RESULT_OK) {
            getActivity().finish();
        }
    }
}
