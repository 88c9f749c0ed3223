package co.zalraria.app;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Guarda una imagen que llegó por ENVIAR y se la entrega a la página.
 *
 * Se usa una sola vez y caduca.
 */
@CapacitorPlugin(name = "Compartido")
public class CompartidoPlugin extends Plugin {

    /** Una imagen sin usar dura este rato y después desaparece. */
    private static final long VIGENCIA_MS = 30 * 60 * 1000L;
    /** Tamaño máximo de la imagen recibida. */
    private static final long MAXIMO = 15 * 1024 * 1024;

    /**
     * The single slot for a received image; each new share overwrites it.
     */
    private static File archivo(Context c) {
        return new File(c.getCacheDir(), "compartido.img");
    }

    private static SharedPreferences datos(Context c) {
        return c.getSharedPreferences("compartido", Context.MODE_PRIVATE);
    }

    /** Solo content:// de un proveedor de otra app; nunca archivos propios. */
    private static boolean deOtraApp(Context c, Uri uri) {
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return false;
        }
        String autoridad = uri.getAuthority();
        if (autoridad == null) {
            return false;
        }
        // Only the text after the last '@' is resolved, so an authority like "x@p" is checked as
        // "p", the same provider the resolver opens.
        autoridad = autoridad.substring(autoridad.lastIndexOf('@') + 1);
        ProviderInfo p = c.getPackageManager().resolveContentProvider(autoridad, 0);
        // Rejects this app's own providers and any authority that resolves to no provider.
        return p != null && !c.getPackageName().equals(p.packageName);
    }

    /**
     * Recibe el intento si es SEND con una imagen. Otros SEND -por ejemplo
     * un texto- no tienen nada que ver y se ignoran.
     *
     * @return true si quedó una imagen esperando
     */
    static boolean guardar(Context c, Intent intent) {
        if (intent == null || !Intent.ACTION_SEND.equals(intent.getAction())) {
            return false;
        }
        String tipo = intent.getType();
        if (tipo == null || !tipo.startsWith("image/")) {
            return false;
        }

        Uri origen = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (origen == null && intent.getClipData() != null
                && intent.getClipData().getItemCount() > 0) {
            origen = intent.getClipData().getItemAt(0).getUri();
        }
        if (origen == null || !deOtraApp(c, origen)) {
            return false;
        }

        File destino = archivo(c);
        // Opening the output truncates any earlier image, so at most one image is ever waiting.
        try (InputStream entrada = c.getContentResolver().openInputStream(origen);
             OutputStream salida = new FileOutputStream(destino)) {
            if (entrada == null) {
                return false;
            }
            byte[] buffer = new byte[65536];
            long total = 0;
            int leido;
            while ((leido = entrada.read(buffer)) > 0) {
                total += leido;
                // Checked before writing, so the file never exceeds 15 MiB (15,728,640 bytes). The
                // exception lands in the catch, which removes the partial file.
                if (total > MAXIMO) {
                    // Demasiado grande: se descarta entero.
                    throw new IllegalStateException("muy grande");
                }
                salida.write(buffer, 0, leido);
            }
        } catch (Exception e) {
            destino.delete();
            return false;
        }

        String texto = intent.getStringExtra(Intent.EXTRA_TEXT);
        // Metadata is written only after the file is complete. "hora" starts the 30-minute window.
        datos(c).edit()
                .putString("tipo", tipo)
                .putString("texto", texto == null ? "" : texto)
                .putLong("hora", System.currentTimeMillis())
                .apply();
        return true;
    }

    private static boolean vigente(Context c) {
        File f = archivo(c);
        if (!f.exists()) {
            return false;
        }
        // A missing "hora" reads as 0, so a file without metadata counts as expired and is
        // removed. 30 minutes is 1,800,000 ms.
        if (System.currentTimeMillis() - datos(c).getLong("hora", 0) > VIGENCIA_MS) {
            f.delete();
            datos(c).edit().clear().apply();
            return false;
        }
        return true;
    }

    /** ¿La página tiene una imagen esperando? */
    @PluginMethod
    public void hay(PluginCall call) {
        JSObject r = new JSObject();
        r.put("hay", vigente(getContext()));
        call.resolve(r);
    }

    /**
     * Se la lleva y la borra. La imagen va en base64.
     */
    @PluginMethod
    public void tomar(PluginCall call) {
        Context c = getContext();
        JSObject r = new JSObject();
        if (!vigente(c)) {
            r.put("hay", false);
            call.resolve(r);
            return;
        }
        File f = archivo(c);
        try (InputStream entrada = new FileInputStream(f);
             ByteArrayOutputStream salida = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[65536];
            int leido;
            while ((leido = entrada.read(buffer)) > 0) {
                salida.write(buffer, 0, leido);
            }
            r.put("hay", true);
            // Base64 adds a third: a 15 MiB image becomes about 20 MiB of text. NO_WRAP keeps it
            // on one line.
            r.put("datos", Base64.encodeToString(salida.toByteArray(), Base64.NO_WRAP));
            // Falls back to image/jpeg when no type was stored.
            r.put("tipo", datos(c).getString("tipo", "image/jpeg"));
            r.put("texto", datos(c).getString("texto", ""));
        } catch (Exception e) {
            r.put("hay", false);
        }
        // Se usa una sola vez: sea que haya salido bien o no.
        f.delete();
        datos(c).edit().clear().apply();
        call.resolve(r);
    }
}
