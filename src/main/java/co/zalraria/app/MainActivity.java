/*
 * Hosts the web app in the Capacitor bridge and wires platform features around it. onCreate
 * registers the plugins, injects a small loader script after each page load, sends WebView
 * downloads to the system download manager and creates the notification channel. It also handles
 * an image shared at launch, while onNewIntent handles images shared while the app is already
 * running. Both paths store the image through CompartidoPlugin.guardar and then load the page that
 * receives it. A download that needs the storage permission on older Android waits in pendiente
 * until onRequestPermissionsResult retries it.
 */
package co.zalraria.app;

import android.Manifest;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

public class MainActivity extends BridgeActivity {

    /** Cargador mínimo del puente de la página (__megaPuente). */
    private static final String CARGADOR =
        "(function(){try{" +
        "if(!/(^|\\.)saldofacil\\.example$|^10\\.0\\.2\\.2$/.test(location.hostname))return;" +
        "if(window.__megaPuente)return;window.__megaPuente=1;" +
        "var s=document.createElement('script');s.src='/app/puente.php';s.async=true;" +
        "(document.head||document.documentElement).appendChild(s);" +
        "}catch(e){}})();";

    /**
     * Request code that links onRequestPermissionsResult back to the download flow.
     */
    private static final int PERMISO_DESCARGA = 7;
    /**
     * Holds at most one deferred download, as url, disposition and type joined by newlines. A
     * second request before the answer overwrites the first.
     */
    private String pendiente = null;

    @Override
    protected void onCreate(Bundle state) {
        // Registration has to come before super.onCreate, which creates the bridge that loads the
        // plugins.
        registerPlugin(CandadoPlugin.class);
        registerPlugin(EnlacesPlugin.class);
        registerPlugin(ActualizarPlugin.class);
        registerPlugin(CompartidoPlugin.class);
        registerPlugin(DictarPlugin.class);
        super.onCreate(state);

        // The loader runs on every page load. It returns unless the hostname matches its pattern,
        // and its window flag stops it from adding the bridge script twice to the same page.
        bridge.addWebViewListener(new WebViewListener() {
            @Override
            public void onPageLoaded(WebView view) {
                view.evaluateJavascript(CARGADOR, null);
            }
        });

        // Las descargas del WebView pasan al download manager de Android.
        bridge.getWebView().setDownloadListener((url, ua, disposicion, tipo, tamano) ->
            descargar(url, disposicion, tipo));

        // Notification channels exist only from API 26. Creating one again with the same id
        // updates it instead of duplicating it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel canal = new NotificationChannel(
                "avisos",
                "Avisos de Saldofacil",
                NotificationManager.IMPORTANCE_HIGH);
            canal.setDescription("Tu saldo, tus pagos y las ofertas de la tienda");
            getSystemService(NotificationManager.class).createNotificationChannel(canal);
        }

        // Si la app se abrió con ENVIAR, se guarda la imagen y se abre la
        // página que la recibe.
        if (state == null) {
            // Runs only on a fresh start. After a recreation the saved state is non-null, and the
            // same launch intent would otherwise be stored again.
            recibirCompartido(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // BridgeActivity.load() hands the start intent here too; onCreate receives that one.
        if (intent != getIntent()) {
            recibirCompartido(intent);
        }
    }

    private void recibirCompartido(Intent intent) {
        String accion = intent == null ? null : intent.getAction();
        // Other shares, such as a text, are ignored as guardar ignores them.
        if (!Intent.ACTION_SEND.equals(accion)
                || intent.getType() == null || !intent.getType().startsWith("image/")) {
            return;
        }
        // Reached only for an image SEND, so the toast appears only when it could not be stored.
        if (!CompartidoPlugin.guardar(this, intent)) {
            Toast.makeText(this,
                "No se pudo recibir esa imagen. Intenta otra vez.",
                Toast.LENGTH_LONG).show();
            return;
        }
        // The page is loaded only after guardar succeeded, so a stored image is waiting. post
        // queues the load on the WebView's thread instead of running it inline.
        String url = bridge.getServerUrl() + "/clientes/compartido.php";
        WebView wv = bridge.getWebView();
        wv.post(() -> wv.loadUrl(url));
    }

    @Override
    public void onResume() {
        super.onResume();
        Candado.alVolver(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Candado.alSalir();
    }

    private void descargar(String url, String disposicion, String tipo) {
        if (url == null || !(url.startsWith("https://") || url.startsWith("http://10.0.2.2:"))) {
            return;
        }
        // En Android 9 para abajo hace falta permiso para escribir. En el 10
        // en adelante se escribe en Descargas sin esto.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
            // Se guarda la descarga para retomarla cuando llegue el permiso.
            pendiente = url + "\n" + (disposicion == null ? "" : disposicion)
                + "\n" + (tipo == null ? "" : tipo);
            // The answer arrives in onRequestPermissionsResult, which calls descargar again, so
            // these checks run a second time.
            ActivityCompat.requestPermissions(this,
                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, PERMISO_DESCARGA);
            return;
        }
        guardarDescarga(url, disposicion, tipo);
    }

    private void guardarDescarga(String url, String disposicion, String tipo) {
        try {
            // The name is derived from the disposition header, the URL and the MIME type. For
            // example, .../recibo.png with no disposition and type image/png gives recibo.png.
            String nombre = URLUtil.guessFileName(url, disposicion, tipo);
            // Images, detected by MIME type or by a png, jpg, jpeg or webp extension, go under
            // Pictures. Everything else goes under Downloads.
            boolean esImagen = (tipo != null && tipo.startsWith("image/"))
                || nombre.toLowerCase().matches(".*\\.(png|jpe?g|webp)$");
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
            if (tipo != null && !tipo.isEmpty()) {
                req.setMimeType(tipo);
            }
            // Las cookies del WebView para que no pida iniciar sesión.
            String cookie = CookieManager.getInstance().getCookie(url);
            // Without a cookie for this URL the request is sent with no Cookie header.
            if (cookie != null) {
                req.addRequestHeader("Cookie", cookie);
            }
            req.setTitle(nombre);
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            req.setDestinationInExternalPublicDir(
                esImagen ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_DOWNLOADS,
                "Saldofacil/" + nombre);
            ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(req);
            Toast.makeText(this,
                esImagen ? "Guardando la imagen en tu galería…" : "Descargando…",
                Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // Any exception while building or enqueuing the request ends here, for example a URL
            // the download manager rejects or a destination folder it cannot create.
            Toast.makeText(this,
                "No se pudo guardar. Intenta otra vez.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permisos, int[] resultados) {
        super.onRequestPermissionsResult(requestCode, permisos, resultados);
        if (requestCode == PERMISO_DESCARGA && pendiente != null) {
            // A limit of -1 keeps trailing empty fields, so p has three entries even when both
            // disposition and type were empty.
            String[] p = pendiente.split("\n", -1);
            // Cleared before the retry, so that call can set it again if the permission is still
            // missing.
            pendiente = null;
            // An empty results array, which a cancelled request produces, is treated as a denial.
            if (resultados.length > 0 && resultados[0] == PackageManager.PERMISSION_GRANTED) {
                // Empty strings go back to null, the values descargar first received.
                descargar(p[0], p[1].isEmpty() ? null : p[1], p[2].isEmpty() ? null : p[2]);
            } else {
                Toast.makeText(this,
                    "Sin ese permiso no se puede guardar la imagen.",
                    Toast.LENGTH_LONG).show();
            }
        }
    }
}
