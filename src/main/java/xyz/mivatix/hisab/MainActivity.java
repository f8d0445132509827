/*
 * Hosts the web app and registers the SMS and app-lock plugins before super.onCreate builds the
 * bridge.
 */
package xyz.mivatix.hisab;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(SmsReaderPlugin.class);
    registerPlugin(AppLockPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
