package co.zalraria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;

import org.junit.Test;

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
        System.out.println("URL: " + shadowOf(bridge.getWebView()).getLastLoadedUrl()
            + "\nPlugins: " + String.join(", ", nombres));
    }
}
