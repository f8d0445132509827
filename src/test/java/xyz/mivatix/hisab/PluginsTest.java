/*
 * Exercises each SmsReader and AppLock method by posting the JSON call the web layer would send to
 * the bridge's androidBridge interface. It then checks the scripts, started intents and
 * notification that WebLayer.settle collects. Device state the plugins read is arranged directly
 * through Robolectric shadows or SmsReaderPlugin.prefs before the call: permissions, biometric
 * availability, inbox rows and plugin preferences.
 */
package xyz.mivatix.hisab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.hardware.biometrics.BiometricManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

/** Jobs 1 to 8, through MainActivity's bridge and the calls the web layer posts. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
  final WebLayer web = new WebLayer();

  @Before
  public void start() throws Exception {
    web.launch();
  }

  /**
   * Shared with DetectionTest, it wraps the options in a bridge message with a fixed callbackId.
   * It returns every line settle collected, joined by newlines, so callers search it with
   * contains.
   */
  static String call(WebLayer web, String plugin, String method, String options) throws Exception {
    return String.join("\n", web.post("{\"callbackId\":\"7\",\"pluginId\":\"" + plugin + "\",\"methodName\":\""
        + method + "\",\"options\":" + options + "}"));
  }

  String sms(String method, String options) throws Exception {
    return call(web, "SmsReader", method, options);
  }

  @Test
  public void startLoadsBothPluginsAndTheLinkedResources() {
    assertTrue(web.bridge().getPlugin("SmsReader").getInstance() instanceof SmsReaderPlugin);
    assertTrue(web.bridge().getPlugin("AppLock").getInstance() instanceof AppLockPlugin);
    Resources res = web.device.getResources();
    assertEquals("ic_stat_hisab", res.getResourceEntryName(R.drawable.ic_stat_hisab));
    assertEquals("Hisab", res.getString(R.string.app_name));
  }

  @Test
  public void checkReportsAvailabilityWithTheRawCode() throws Exception {
    // 0 is BiometricManager.BIOMETRIC_SUCCESS; launch enrolls a fingerprint beforehand.
    assertTrue(call(web, "AppLock", "check", "{}").contains("{\"available\":true,\"code\":0}"));
    ((ShadowBiometricManager) Shadow.extract(web.device.getSystemService(BiometricManager.class)))
        .setCanAuthenticate(false);
    // 12 is BIOMETRIC_ERROR_NO_HARDWARE, reported as the raw code beside available false.
    assertTrue(call(web, "AppLock", "check", "{}").contains("{\"available\":false,\"code\":12}"));
  }

  @Test
  public void authenticateResolvesOkOnSuccessAndOkFalseOnCancel() throws Exception {
    call(web, "AppLock", "authenticate", "{\"title\":\"Unlock\",\"subtitle\":\"Hisab\"}");
    assertEquals("Unlock", ShadowBiometricPrompt.getCurrentPrompt().getTitle());
    assertEquals("Hisab", ShadowBiometricPrompt.getCurrentPrompt().getSubtitle());
    // The answer is read from what act settles once the prompt finishes, not from the output of
    // call.
    assertTrue(String.join("", web.act("finger")).contains("{\"ok\":true}"));
    call(web, "AppLock", "authenticate", "{}");
    // 5 is BiometricPrompt.BIOMETRIC_ERROR_CANCELED, passed along with the system's message.
    assertTrue(String.join("", web.act("cancel"))
        .contains("{\"ok\":false,\"code\":5,\"message\":\"Authentication canceled\"}"));
  }

  @Test
  public void smsPermissionIsAskedAndGranted() throws Exception {
    assertTrue(sms("checkPermissions", "{}").contains("{\"sms\":\"prompt\"}"));
    sms("requestPermissions", "{\"permissions\":[\"sms\"]}");
    assertTrue(String.join("", web.act("allow")).contains("{\"sms\":\"granted\"}"));
  }

  @Test
  public void listReadsTheInboxAfterSinceNewestFirstUpToLimit() throws Exception {
    // Before READ_SMS is granted, list rejects with this code rather than returning an empty list.
    assertTrue(sms("list", "{}").contains("\"code\":\"NO_PERMISSION\""));
    shadowOf(web.device).grantPermissions("android.permission.READ_SMS", "android.permission.RECEIVE_SMS");
    // Rows go in out of date order and get ids 1 to 3 by insertion, so the ordering must come from
    // the date.
    for (long date : new long[] {1765000000000L, 1765200000000L, 1765100000000L}) {
      web.act("inbox bKash " + date + " at " + date);
    }
    // Row 1 has a date equal to since and is left out, so since is exclusive; the newest date
    // comes first.
    assertTrue(sms("list", "{\"since\":1765000000000}").contains(
        "\"messages\":[{\"id\":\"2\",\"address\":\"bKash\",\"body\":\"at 1765200000000\",\"date\":1765200000000},"
        + "{\"id\":\"3\",\"address\":\"bKash\",\"body\":\"at 1765100000000\",\"date\":1765100000000}]"));
    // A limit of 1 keeps only the newest row, id 2.
    assertTrue(sms("list", "{\"since\":1700000000000,\"limit\":1}").contains("\"messages\":[{\"id\":\"2\""));
    // A limit of 0 yields no rows; it does not mean no limit.
    assertTrue(sms("list", "{\"limit\":0}").contains("\"messages\":[]"));
  }

  @Test
  public void setEnabledStoresSettingsAndClearsTheWaitingCount() throws Exception {
    SharedPreferences prefs = SmsReaderPlugin.prefs(web.device);
    prefs.edit().putInt("waiting", 3).apply();
    sms("setEnabled", "{\"enabled\":true,\"lang\":\"bn\",\"senders\":\"DBBL\"}");
    assertTrue(prefs.getBoolean("enabled", false));
    assertEquals("bn", prefs.getString("lang", null));
    assertEquals("DBBL", prefs.getString("senders", null));
    // The default of -1 tells a stored 0 apart from a missing key.
    assertEquals(0, prefs.getInt("waiting", -1));
  }

  @Test
  public void openSettingsShowsThisAppsDetails() throws Exception {
    assertTrue(sms("openSettings", "{}")
        .contains("started: package:xyz.mivatix.hisab#Intent;action=android.settings.APPLICATION_DETAILS_SETTINGS"));
  }

  @Test
  public void clearNotificationDismissesItAndResetsTheCount() throws Exception {
    sms("setEnabled", "{\"enabled\":true}");
    web.act("background");
    web.receive("bKash", "Received Tk 500");
    web.receive("bKash", "Received Tk 700");
    web.settle();
    assertEquals(2, SmsReaderPlugin.prefs(web.device).getInt("waiting", 0));
    // settle reports the notification disappearing as notification: none.
    assertTrue(sms("clearNotification", "{}").contains("notification: none"));
    assertNull(web.shown);
    assertEquals(0, SmsReaderPlugin.prefs(web.device).getInt("waiting", -1));
  }
}
