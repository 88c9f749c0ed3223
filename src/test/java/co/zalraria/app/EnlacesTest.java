/*
 * Robolectric tests of link handling and of the store opening that Actualizar shares with Enlaces.
 * navegar asks the bridge's WebViewClient whether a URL is taken out of the WebView, and abierta
 * reports the next started activity. The tests cover intent: links to installed and missing apps,
 * market: links, ordinary pages and tel:, the version read from the manifest, and the fallback
 * from the store to its web page.
 */
package co.zalraria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;

/** Enlaces and Actualizar, which opens the store as Enlaces does. */
public class EnlacesTest extends Prueba {

    private boolean navegar(String url) {
        return bridge.getWebViewClient().shouldOverrideUrlLoading(bridge.getWebView(), url);
    }

    private String abierta() {
        Intent i = shadowOf(act).getNextStartedActivity();
        // An explicit intent is reported by its package and an implicit one by its URI; null means
        // nothing was started.
        return i == null ? null : i.getComponent() != null ? i.getComponent().getPackageName() : i.getDataString();
    }

    @Test
    public void intentAbreLaAppInstaladaOSuPaginaEnLaTienda() {
        iniciar(null);
        instalada(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.banco"), "com.banco");
        assertTrue(navegar("intent://#Intent;package=com.banco;end"));
        assertEquals("com.banco", abierta());
        assertTrue(navegar("intent://#Intent;package=com.otro;end"));
        // For an app that is not installed, the store page is built from the package named in the
        // intent: link.
        assertEquals("market://details?id=com.otro", abierta());
    }

    @Test
    public void marketVaALaTiendaYLoDemasQuedaEnElWebView() {
        iniciar(null);
        assertTrue(navegar("market://details?id=com.banco"));
        assertEquals("market://details?id=com.banco", abierta());
        assertFalse(navegar("https://saldofacil.example/pagos"));
        // A null from shouldOverrideLoad leaves tel: to the bridge, and nothing is started.
        assertNull(bridge.getPlugin("Enlaces").getInstance().shouldOverrideLoad(Uri.parse("tel:123")));
        assertNull(abierta());
    }

    @Test
    public void actualizarDaLaVersionDelManifiesto() throws Exception {
        iniciar(null);
        assertEquals("1.0", llamar("Actualizar", "version", null).getString("version"));
        assertEquals(1, (int) respuesta.getInteger("codigo"));
    }

    @Test
    public void actualizarAbreLaTiendaOSuPaginaWeb() throws Exception {
        iniciar(null);
        llamar("Actualizar", "tienda", null);
        assertEquals("market://details?id=co.zalraria.app", abierta());
        // As on a phone, startActivity throws when nothing takes the link.
        shadowOf(act.getApplication()).checkActivities(true);
        assertEquals("SIN_TIENDA", llamar("Actualizar", "tienda", null).getString("code"));
        String web = "https://play.google.com/store/apps/details?id=co.zalraria.app";
        instalada(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), "com.navegador");
        assertFalse(llamar("Actualizar", "tienda", null).has("code"));
        assertEquals(web, abierta());
    }
}
