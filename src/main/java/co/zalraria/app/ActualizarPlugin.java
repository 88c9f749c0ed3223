/*
 * Two methods the page can call. version reads this package's PackageInfo and resolves its version
 * name and its version code as a long, and rejects with a message if the lookup throws. tienda
 * passes the store opening to EnlacesPlugin.tienda.
 */
package co.zalraria.app;

import android.content.pm.PackageInfo;

import androidx.core.content.pm.PackageInfoCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * La versión instalada y la página de la app en la tienda para actualizarla.
 */
@CapacitorPlugin(name = "Actualizar")
public class ActualizarPlugin extends Plugin {

    @PluginMethod
    public void version(PluginCall call) {
        try {
            PackageInfo p = getContext().getPackageManager()
                .getPackageInfo(getContext().getPackageName(), 0);
            JSObject r = new JSObject();
            r.put("version", p.versionName);
            r.put("codigo", PackageInfoCompat.getLongVersionCode(p));
            call.resolve(r);
        } catch (Exception e) {
            call.reject("No se pudo leer la versión.");
        }
    }

    @PluginMethod
    public void tienda(PluginCall call) {
        // The boolean from EnlacesPlugin.tienda is the only signal here, and false becomes the
        // SIN_TIENDA code the page can test for.
        if (EnlacesPlugin.tienda(getActivity(), getContext().getPackageName())) {
            call.resolve();
        } else {
            call.reject("No hay tienda para abrir.", "SIN_TIENDA");
        }
    }
}
