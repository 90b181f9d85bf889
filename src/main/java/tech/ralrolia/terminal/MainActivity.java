/*
 * Hosts the web app, registers the call plugin and hands each launch intent to it.
 */
package tech.ralrolia.terminal;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(KavixCallPlugin.class);
        super.onCreate(savedInstanceState);
        KavixCallPlugin.fromIntent(this, getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // fromIntent runs before super, so pending is set before plugins see the intent.
        KavixCallPlugin.fromIntent(this, intent);
        super.onNewIntent(intent);
    }
}
