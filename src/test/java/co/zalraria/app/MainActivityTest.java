/*
 * Robolectric tests of the main activity. They cover its startup (five plugins, the server URL,
 * the notification channel) and the loader script evaluated when a page finishes. They also cover
 * the WebView download listener, the DownloadManager requests it makes, the permission round trip
 * on older Android, and whether R's ids match the packaged resource table. The helpers fetch the
 * download listener and fetch the nth request after checking the total count.
 */
package co.zalraria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;

public class MainActivityTest extends Prueba {

    @Test
    public void arrancaConLosCincoPlugins() {
        iniciar(null);
        String[] nombres = { "Candado", "Enlaces", "Actualizar", "Compartido", "Dictar" };
        for (String p : nombres) {
            assertNotNull(p, bridge.getPlugin(p));
        }
        assertEquals("https://saldofacil.example", bridge.getServerUrl());
        assertNotNull(act.getSystemService(NotificationManager.class).getNotificationChannel("avisos"));
        // This only prints to the test log and asserts nothing.
        System.out.println("URL: " + shadowOf(bridge.getWebView()).getLastLoadedUrl()
            + "\nPlugins: " + String.join(", ", nombres));
    }

    /** The phone's WebView, a host: under Robolectric it never reports a finished page. */
    @Implements(WebView.class)
    public static class WebViewCargada extends ShadowWebView {
        @Implementation
        protected int getProgress() {
            // A progress of 100 makes the page count as fully loaded when onPageFinished is called
            // directly.
            return 100;
        }
    }

    @Test
    @Config(shadows = WebViewCargada.class)
    public void cargadorSoloEnSaldofacilYUnaVez() throws Exception {
        iniciar(null);
        bridge.getWebViewClient().onPageFinished(bridge.getWebView(), "https://saldofacil.example/");
        // The script evaluated after the finished page is taken as a string and run outside
        // Android.
        String js = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
        // The page's script runs in node, twice per host, with a document that counts added scripts.
        String pagina = "let n,r=[];global.document={createElement:()=>({}),"
            + "head:{appendChild:s=>{if(s.src=='/app/puente.php')n++}}};"
            + "for(const h of ['saldofacil.example','www.saldofacil.example','10.0.2.2',"
            + "'saldofacil.example.com','otro.com']){n=0;global.location={hostname:h};"
            + "global.window={};eval(js);eval(js);r.push(n)}console.log(r.join())";
        // node must be on the PATH. The script is embedded as a JSON-quoted literal in the -e
        // program, and each host gets a fresh window, so running the script twice tests its
        // once-only guard.
        Process node = new ProcessBuilder("node", "-e", "const js=" + JSONObject.quote(js) + ";" + pagina)
            .redirectErrorStream(true).start();
        assertEquals("1,1,1,0,0", new String(node.getInputStream().readAllBytes()).trim());
    }

    private DownloadListener descargas() {
        return shadowOf(bridge.getWebView()).getDownloadListener();
    }

    private ShadowDownloadManager.ShadowRequest pedida(int n) {
        ShadowDownloadManager dm = shadowOf(act.getSystemService(DownloadManager.class));
        // Checking the count first makes a missing or extra request fail here instead of reading
        // the wrong one.
        assertEquals(n + 1, dm.getRequestCount());
        return shadowOf(dm.getRequest(n));
    }

    @Test
    public void descargaVaAlDownloadManagerConCookies() {
        iniciar(null);
        String url = "https://saldofacil.example/recibos/mayo.pdf";
        // The cookie set for this URL must appear in the request headers, so the download carries
        // the page's session.
        CookieManager.getInstance().setCookie(url, "sesion=abc");
        descargas().onDownloadStart(url, "ua", null, "application/pdf", 10);
        ShadowDownloadManager.ShadowRequest r = pedida(0);
        assertEquals(url, r.getUri().toString());
        assertTrue(r.getDestination().getPath().endsWith("/Download/Saldofacil/mayo.pdf"));
        assertTrue(r.getRequestHeaders().toString().contains("sesion=abc"));
        assertEquals("Descargando…", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void descargasFiltranUrlYSeparanImagenes() {
        iniciar(null);
        descargas().onDownloadStart("http://saldofacil.example/a.pdf", "ua", null, null, 1);
        descargas().onDownloadStart("blob:https://saldofacil.example/1", "ua", null, null, 1);
        // The plain http page URL and the blob: URL add no request, so this address is request 0
        // and goes under Pictures because of its .jpg name.
        descargas().onDownloadStart("http://10.0.2.2:8080/foto.jpg", "ua", null, null, 1);
        assertTrue(pedida(0).getDestination().getPath().endsWith("/Pictures/Saldofacil/foto.jpg"));
        // A URL with no extension goes to Pictures because of its image MIME type.
        descargas().onDownloadStart("https://saldofacil.example/qr", "ua", null, "image/png", 1);
        assertTrue(pedida(1).getDestination().getPath().contains("/Pictures/Saldofacil/"));
        assertEquals("Guardando la imagen en tu galería…", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void debajoDeAndroid10PidePermisoYRetomaLaDescarga() {
        iniciar(null);
        int sdk = Build.VERSION.SDK_INT;
        // SDK 28 forces the branch that asks for WRITE_EXTERNAL_STORAGE. The finally block
        // restores the real value for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            String[] permiso = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
            descargas().onDownloadStart("https://saldofacil.example/a.pdf", "ua", null, null, 1);
            assertEquals(7, shadowOf(act).getLastRequestedPermission().requestCode);
            shadowOf(act.getApplication()).grantPermissions(permiso[0]);
            // A granted result for request code 7 resumes the pending download.
            act.onRequestPermissionsResult(7, permiso, new int[] { PackageManager.PERMISSION_GRANTED });
            assertTrue(pedida(0).getDestination().getPath().endsWith("/Download/Saldofacil/a.pdf"));

            shadowOf(act.getApplication()).denyPermissions(permiso[0]);
            descargas().onDownloadStart("https://saldofacil.example/b.pdf", "ua", null, null, 1);
            // A denial shows the toast and adds no request, so pedida(0) still finds exactly one.
            act.onRequestPermissionsResult(7, permiso, new int[] { PackageManager.PERMISSION_DENIED });
            assertEquals("Sin ese permiso no se puede guardar la imagen.", ShadowToast.getTextOfLatestToast());
            pedida(0);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void idsDeRJavaSonLosDeLaTabla() throws Exception {
        iniciar(null);
        int vistos = 0;
        for (Class<?> tipo : R.class.getDeclaredClasses()) {
            for (Field f : tipo.getDeclaredFields()) {
                // Style names use dots in the resource table but underscores as field names, so
                // the name is converted before the lookup. Fields with no matching resource return
                // 0 and are skipped.
                String nombre = tipo.getSimpleName().equals("style") ? f.getName().replace('_', '.') : f.getName();
                int id = act.getResources().getIdentifier(nombre, tipo.getSimpleName(), act.getPackageName());
                if (id != 0) {
                    assertEquals(nombre, f.getInt(null), id);
                    vistos++;
                }
            }
        }
        // Exactly five fields match resources, so this check cannot pass with none compared.
        assertEquals(5, vistos);
    }
}
