/*
 * Test helpers drive the Capacitor bridge the way the page's JavaScript would. start builds
 * MainActivity, post hands a JSON message to the bridge's JavaScript interface, and reply polls
 * the WebView's last evaluated script for the matching answer. call is post followed by reply, and
 * await is the polling loop that reply and the tests share. The run test reads method and options
 * pairs from a system property and prints each reply.
 */
package tech.ralrolia.terminal;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.Callable;

/**
 * Stands in for the app's web page, which is not in this project: starts MainActivity as the
 * launcher does, under Robolectric, and posts KavixCall calls to the bridge's "androidBridge"
 * interface as Capacitor's JavaScript does. Run by name, with the calls as method/options pairs:
 * mvn test -Dtest=WebPage -Dcalls='getStatus {}'
 */
@RunWith(RobolectricTestRunner.class)
public class WebPage {
    /**
     * Rises with each post and is only ever incremented, so every call in the run gets a distinct
     * id to match its reply.
     */
    private static int callbackId;

    /** Starts MainActivity as the launcher does. */
    static ActivityController<MainActivity> start() {
        // Robolectric has no WebView provider; Capacitor's Bridge checks its version.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup takes the activity through create, start and resume, as a launch would.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Posts one call and returns the reply that the page's Capacitor.fromNative receives. */
    static JSONObject call(MainActivity a, String method, String options) throws Exception {
        return reply(a, post(a, method, options));
    }

    /** Posts one call as the page's JavaScript does and returns its callback id. */
    static String post(MainActivity a, String method, String options) throws Exception {
        String id = String.valueOf(++callbackId);
        JSONObject message = new JSONObject().put("type", "message").put("callbackId", id)
            .put("pluginId", "KavixCall").put("methodName", method).put("options", new JSONObject(options));
        ((MessageHandler) shadowOf(a.getBridge().getWebView()).getJavascriptInterface("androidBridge"))
            .postMessage(message.toString());
        return id;
    }

    /** Waits for the reply to the call with this id. */
    static JSONObject reply(MainActivity a, String id) throws Exception {
        return await(() -> {
            String js = shadowOf(a.getBridge().getWebView()).getLastEvaluatedJavascript();
            // Only a script carrying this id is taken, and the JSON between its first '{' and last
            // '}' is parsed as the reply object.
            return js != null && js.contains("\"callbackId\":\"" + id + "\"")
                ? new JSONObject(js.substring(js.indexOf('{'), js.lastIndexOf('}') + 1)) : null;
        });
    }

    /** Runs the main looper until found gives a value: calls run on Capacitor's plugin thread. */
    static <T> T await(Callable<T> found) throws Exception {
        // Up to 500 rounds with 10 ms sleeps, about five seconds, before giving up.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = found.call();
            if (value != null) return value;
            Thread.sleep(10);
        }
        throw new AssertionError("nothing came");
    }

    @Test
    public void run() throws Exception {
        MainActivity a = start().get();
        // Values are read in pairs: a bare word such as getStatus reads as a string, then comes
        // its options object.
        JSONTokener calls = new JSONTokener(System.getProperty("calls", "getStatus {}").trim());
        while (calls.more()) {
            String method = calls.nextValue().toString();
            System.out.println(method + " -> " + call(a, method, calls.nextValue().toString()));
        }
    }
}
