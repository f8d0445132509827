// Stand-in for the app's web layer and the device's user (the README's start command). It starts
// MainActivity under Robolectric as the launcher does, then reads the file named by -Dcalls: JSON
// calls posted to the bridge's androidBridge, and the words for what the user or the device does.
package xyz.mivatix.hisab;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.provider.Telephony;

import com.android.internal.telephony.GsmAlphabet;
import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class WebLayer {
  final Application device = RuntimeEnvironment.getApplication();
  ActivityController<MainActivity> app;
  boolean inBack;
  /** The notification the system shows now. */
  Notification shown;

  @Test
  public void run() throws Exception {
    launch();
    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
      if (line.isBlank()) continue;
      System.out.println("> " + line);
      for (String out : line.startsWith("{") ? post(line) : act(line)) System.out.println("  " + out);
    }
  }

  /** Sets up the device, an SMS inbox and a fingerprint enrolled, and starts the app as the launcher does. */
  void launch() throws Exception {
    Robolectric.setupContentProvider(SmsInbox.class, "sms");
    ((ShadowBiometricManager) Shadow.extract(device.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
    start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
  }

  void start(Intent intent) throws Exception {
    app = Robolectric.buildActivity(MainActivity.class, intent).setup();
    settle();
  }

  Bridge bridge() {
    return app.get().getBridge();
  }

  /** Posts a call as the web layer does; returns what the WebView and the system show then. */
  List<String> post(String json) throws Exception {
    ((MessageHandler) shadowOf(bridge().getWebView()).getJavascriptInterface("androidBridge")).postMessage(json);
    return settle();
  }

  List<String> act(String line) throws Exception {
    String[] w = line.split(" ", 4);
    switch (w[0]) {
      case "allow":
        ShadowActivity.PermissionsRequest asked = shadowOf(app.get()).getLastRequestedPermission();
        // Grants every permission asked for and answers 0, PERMISSION_GRANTED, for each one,
        // whereas a real dialog lets the user deny some.
        int[] granted = new int[asked.requestedPermissions.length];
        shadowOf(device).grantPermissions(asked.requestedPermissions);
        app.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        break;
      case "finger":
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        break;
      case "cancel":
        ShadowBiometricPrompt.cancelCurrentSession();
        break;
      case "background":
        app.pause().stop();
        inBack = true;
        break;
      case "tap":
        shown.contentIntent.send();
        Intent open = shadowOf(device).getNextStartedActivity();
        if (app == null) {
          start(open);
          break;
        }
        app.newIntent(open);
        if (!inBack) break;
        // A tap on a running app in the background brings it to the front.
      case "front":
        app.restart().start().resume();
        inBack = false;
        break;
      case "close":
        if (!inBack) app.pause().stop();
        app.destroy();
        app = null;
        inBack = false;
        break;
      case "inbox":
        ContentValues row = new ContentValues();
        row.put("address", w[1]);
        row.put("date", Long.parseLong(w[2]));
        row.put("body", w[3]);
        device.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, row);
        break;
      case "sms":
        receive(w[1], line.split(" ", 3)[2]);
        break;
      default:
        throw new IllegalArgumentException(line);
    }
    return settle();
  }

  /** An SMS arrives: a SMS_RECEIVED broadcast of 3GPP SMS-DELIVER PDUs, UCS-2, 67 characters a part. */
  void receive(String from, String body) throws Exception {
    byte[] address = GsmAlphabet.stringToGsm7BitPacked(from);
    // Splits at 67 characters even for a single part, so a body of 68 to 70 characters arrives as
    // two parts here, while a phone sends up to 70 UCS-2 characters in one; for example, 70 gives
    // (70+66)/67 = 2.
    int parts = (body.length() + 66) / 67;
    Object[] pdus = new Object[parts];
    ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
    for (int i = 0; i < parts; i++) {
      ByteArrayOutputStream pdu = new ByteArrayOutputStream();
      pdu.write(new byte[] {0, (byte) (parts > 1 ? 0x44 : 0x04), (byte) ((address[0] * 7 + 3) / 4), (byte) 0xD0});
      pdu.write(address, 1, address.length - 1);
      pdu.write(new byte[] {0, 8});
      for (int v : new int[] {now.getYear() % 100, now.getMonthValue(), now.getDayOfMonth(),
          now.getHour(), now.getMinute(), now.getSecond(), 0}) {
        pdu.write(v % 10 << 4 | v / 10);
      }
      byte[] udh = parts > 1 ? new byte[] {5, 0, 3, 1, (byte) parts, (byte) (i + 1)} : new byte[0];
      byte[] text = body.substring(i * 67, Math.min(body.length(), i * 67 + 67)).getBytes(StandardCharsets.UTF_16BE);
      pdu.write(udh.length + text.length);
      pdu.write(udh);
      pdu.write(text);
      pdus[i] = pdu.toByteArray();
    }
    device.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
        .putExtra("pdus", pdus).putExtra("format", "3gpp"));
  }

  /** Lets the plugin thread and the main looper run out; returns what was shown meanwhile. */
  List<String> settle() throws Exception {
    for (int i = 0; i < 3; i++) {
      if (app != null) {
        CountDownLatch idle = new CountDownLatch(1);
        bridge().execute(idle::countDown);
        idle.await(10, TimeUnit.SECONDS);
      }
      shadowOf(Looper.getMainLooper()).idle();
    }
    List<String> out = new ArrayList<>(WebScripts.scripts);
    WebScripts.scripts.clear();
    Intent started = shadowOf(device).getNextStartedActivity();
    if (started != null) out.add("started: " + started.toUri(0));
    List<Notification> all = shadowOf(device.getSystemService(NotificationManager.class)).getAllNotifications();
    // Only the first notification is recorded, so any others posted at the same time go unseen,
    // unlike the status bar, which shows them all.
    Notification now = all.isEmpty() ? null : all.get(0);
    if (now != shown) {
      out.add(now == null ? "notification: none" : "notification: " + now.extras.getCharSequence(Notification.EXTRA_TITLE)
          + " | " + now.extras.getCharSequence(Notification.EXTRA_TEXT) + " | icon " + now.getSmallIcon().getResId());
    }
    shown = now;
    return out;
  }
}
