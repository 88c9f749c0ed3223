package co.zalraria.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Enlaces intent:// y market:// : se abren fuera del WebView.
 */
@CapacitorPlugin(name = "Enlaces")
public class EnlacesPlugin extends Plugin {

    /**
     * Returning null leaves the load to Capacitor's default. True means this plugin handled it and
     * the WebView does not load it.
     */
    @Override
    public Boolean shouldOverrideLoad(Uri url) {
        String esquema = url.getScheme();
        if (esquema == null) {
            return null;
        }
        if (esquema.equals("intent")) {
            abrirIntent(url.toString());
            return true;
        }
        if (esquema.equals("market")) {
            abrir(getActivity(), url);
            return true;
        }
        return null;
    }

    private void abrirIntent(String enlace) {
        Intent i;
        try {
            // An unparsable link is dropped, yet still counts as handled, so the WebView never
            // loads it.
            i = Intent.parseUri(enlace, Intent.URI_INTENT_SCHEME);
        } catch (Exception e) {
            return;
        }

        // Sin componente ni selector: el enlace no escoge la actividad.
        i.setComponent(null);
        i.setSelector(null);

        String paquete = i.getPackage();
        Uri datos = i.getData();
        // Con paquete y sin host se abre la app del paquete, o la tienda
        // si no se puede.
        boolean sinHost = datos == null || datos.getHost() == null || datos.getHost().isEmpty();

        // For example, a link with package=x and no data opens app x, or x's store page.
        if (paquete != null && sinHost) {
            PackageManager pm = getContext().getPackageManager();
            Intent lanzar = pm.getLaunchIntentForPackage(paquete);
            if (lanzar != null) {
                try {
                    getActivity().startActivity(lanzar);
                    return;
                } catch (ActivityNotFoundException ignorado) {
                    // se cae a la tienda
                }
            }
            tienda(getActivity(), paquete);
            return;
        }

        // Only activities that accept links from a browser can receive it.
        i.addCategory(Intent.CATEGORY_BROWSABLE);
        try {
            getActivity().startActivity(i);
        } catch (ActivityNotFoundException e) {
            // Without a package there is no store page to fall back to, so nothing opens.
            if (paquete != null) {
                tienda(getActivity(), paquete);
            }
        }
    }

    /** The store app's page, or the web one when no store app opens; also used by Actualizar. */
    static boolean tienda(Activity actividad, String paquete) {
        return abrir(actividad, Uri.parse("market://details?id=" + paquete))
            || abrir(actividad, Uri.parse("https://play.google.com/store/apps/details?id=" + paquete));
    }

    private static boolean abrir(Activity actividad, Uri enlace) {
        try {
            actividad.startActivity(new Intent(Intent.ACTION_VIEW, enlace));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
