/*
 * Base class for the Robolectric tests. iniciar sets a WebView package, builds and sets up
 * MainActivity with an optional intent, and keeps the controller, activity and Capacitor bridge in
 * fields the subclasses share. llamar invokes a plugin method as the page would and returns what
 * it resolved or rejected. esperar drains the main looper so queued work finishes before
 * assertions. iniciar must run first, since the other helpers read its fields.
 */
package co.zalraria.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as its host does and reaches the plugins through its bridge. */
@RunWith(RobolectricTestRunner.class)
public abstract class Prueba {

    ActivityController<MainActivity> control;
    MainActivity act;
    Bridge bridge;
    /** What the last plugin call resolved, or its rejection (with "code"). */
    JSObject respuesta;

    MainActivity iniciar(Intent intent) {
        // The phone's WebView is a host; Capacitor only reads its version.
        PackageInfo webview = new PackageInfo();
        webview.packageName = "com.google.android.webview";
        webview.versionName = "130.0.6723.0";
        ShadowWebView.setCurrentWebViewPackage(webview);
        // setup runs the whole create, start and resume sequence, so the bridge and plugins exist
        // once it returns.
        control = Robolectric.buildActivity(MainActivity.class, intent).setup();
        act = control.get();
        bridge = act.getBridge();
        esperar();
        return act;
    }

    static void esperar() {
        // This runs every task due on the main looper, and results posted by plugins arrive only
        // after it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An app on the phone (a host) that takes this intent. */
    void instalada(Intent intent, String paquete) {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = paquete;
        ri.activityInfo.name = paquete + ".Inicio";
        shadowOf(act.getPackageManager()).addResolveInfoForIntent(intent, ri);
    }

    JSObject llamar(String plugin, String metodo, JSObject datos) throws Exception {
        // respuesta is cleared first so that a call which sends no response returns null instead
        // of an earlier answer.
        respuesta = null;
        MessageHandler pagina = new MessageHandler(bridge, bridge.getWebView(), null) {
            @Override
            public void sendResponseMessage(PluginCall call, PluginResult ok, PluginResult error) {
                try {
                    // Whichever result was sent is parsed back into a JSObject, and an empty
                    // object is used when neither was sent.
                    respuesta = new JSObject(ok != null ? ok.toString() : error != null ? error.toString() : "{}");
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        };
        // The callback id is fixed because each call gets its own handler.
        PluginCall call = new PluginCall(pagina, plugin, "1", metodo, datos == null ? new JSObject() : datos);
        bridge.getPlugin(plugin).invoke(metodo, call);
        esperar();
        return respuesta;
    }
}
