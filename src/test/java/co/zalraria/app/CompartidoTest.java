/*
 * Robolectric tests of receiving a shared image. compartida registers a provider for a package and
 * authority, or none, and a byte stream for its URI, then builds an ACTION_SEND intent. The tests
 * pass that intent in at launch, through onNewIntent, or straight to CompartidoPlugin.guardar.
 * They check which page loads afterwards, the single error toast, the limits on source and size,
 * the one-time hand-over through hay and tomar, and expiry of the stored image.
 */
package co.zalraria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.util.Base64;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;

public class CompartidoTest extends Prueba {

    /**
     * The page the WebView must load after an image is received, compared with the WebView's last
     * loaded URL.
     */
    private static final String PAGINA = "https://saldofacil.example/clientes/compartido.php";

    /** An image in another app's (or this app's) content provider. */
    private static Intent compartida(String paquete, String autoridad, byte[] datos) {
        Context app = RuntimeEnvironment.getApplication();
        // A null package leaves the authority with no provider behind it, which the tests use as
        // an unknown source.
        if (paquete != null) {
            ProviderInfo p = shadowOf(app.getPackageManager())
                .addProviderIfNotPresent(new ComponentName(paquete, paquete + ".Fotos"));
            p.authority = autoridad;
            shadowOf(app.getPackageManager()).addOrUpdateProvider(p);
        }
        Uri uri = Uri.parse("content://" + autoridad + "/1");
        // Each open of the URI gets a fresh stream over the same bytes.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(datos));
        return new Intent(Intent.ACTION_SEND).setType("image/png")
            .putExtra(Intent.EXTRA_STREAM, uri).putExtra(Intent.EXTRA_TEXT, "mira");
    }

    @Test
    public void recibeLaImagenAlArrancarYAbreLaPagina() {
        iniciar(compartida("com.galeria", "com.galeria.fotos", new byte[] { 1, 2, 3 }));
        assertEquals(PAGINA, shadowOf(bridge.getWebView()).getLastLoadedUrl());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void porOnNewIntentRecibeAvisaUnaVezSiFallaEIgnoraOtros() {
        iniciar(compartida(null, "nadie.fotos", new byte[] { 1 }));
        // An authority that no provider declares is refused and reported with exactly one toast.
        assertEquals("No se pudo recibir esa imagen. Intenta otra vez.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        control.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://otro.example")));
        esperar();
        // An ACTION_VIEW intent is not a share, so no new toast appears and the WebView stays on
        // the server URL.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("https://saldofacil.example", shadowOf(bridge.getWebView()).getLastLoadedUrl());
        control.newIntent(compartida("com.galeria", "com.galeria.fotos", new byte[] { 1 }));
        esperar();
        assertEquals(PAGINA, shadowOf(bridge.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void rechazaProveedorPropioODesconocidoYMasDe15MiB() {
        iniciar(null);
        int maximo = 15 * 1024 * 1024;
        // Content from this app's own package is refused, and so is an authority that no package
        // declares.
        assertFalse(CompartidoPlugin.guardar(act, compartida("co.zalraria.app", "co.zalraria.app.fotos", new byte[1])));
        assertFalse(CompartidoPlugin.guardar(act, compartida(null, "nadie.fotos", new byte[1])));
        // The size limit is inclusive: exactly 15 MiB (15,728,640 bytes) is accepted below, one
        // byte more is refused, and no refused attempt leaves compartido.img in the cache.
        assertFalse(CompartidoPlugin.guardar(act, compartida("com.galeria", "com.galeria.fotos", new byte[maximo + 1])));
        assertFalse(act.getCacheDir().toPath().resolve("compartido.img").toFile().exists());
        assertTrue(CompartidoPlugin.guardar(act, compartida("com.galeria", "com.galeria.fotos", new byte[maximo])));
    }

    @Test
    public void tomarLaEntregaUnaSolaVez() throws Exception {
        iniciar(compartida("com.galeria", "com.galeria.fotos", new byte[] { 1, 2, 3 }));
        assertTrue(llamar("Compartido", "hay", null).getBoolean("hay"));
        llamar("Compartido", "tomar", null);
        // tomar resolves the bytes as Base64 with no line breaks, together with the MIME type and
        // the shared text.
        assertEquals(Base64.encodeToString(new byte[] { 1, 2, 3 }, Base64.NO_WRAP), respuesta.getString("datos"));
        assertEquals("image/png", respuesta.getString("tipo"));
        assertEquals("mira", respuesta.getString("texto"));
        // A second tomar finds nothing, so each image is handed over only once.
        assertFalse(llamar("Compartido", "tomar", null).getBoolean("hay"));
        assertFalse(llamar("Compartido", "hay", null).getBoolean("hay"));
    }

    @Test
    public void caducaALos30Minutos() throws Exception {
        iniciar(compartida("com.galeria", "com.galeria.fotos", new byte[] { 1 }));
        // The image's time moves back, as the clock cannot move forward here.
        SharedPreferences datos = act.getSharedPreferences("compartido", Context.MODE_PRIVATE);
        // An image 29 minutes old is still inside the 30-minute window. At 31 minutes it has
        // expired, and that hay call also deletes the cached file.
        datos.edit().putLong("hora", System.currentTimeMillis() - 29 * 60_000).commit();
        assertTrue(llamar("Compartido", "hay", null).getBoolean("hay"));
        datos.edit().putLong("hora", System.currentTimeMillis() - 31 * 60_000).commit();
        assertFalse(llamar("Compartido", "hay", null).getBoolean("hay"));
        assertFalse(act.getCacheDir().toPath().resolve("compartido.img").toFile().exists());
    }
}
