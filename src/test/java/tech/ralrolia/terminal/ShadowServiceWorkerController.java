/*
 * Replaces ServiceWorkerController.getInstance during tests so that Capacitor's Bridge setup gets
 * a controller without a real WebView behind it.
 */
package tech.ralrolia.terminal;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Test glue: Robolectric has no WebView provider, so Capacitor's Bridge gets a do-nothing controller. */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
        // Returns a new do-nothing controller on each call: its settings are null and any client
        // handed to it is ignored.
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };
    }
}
