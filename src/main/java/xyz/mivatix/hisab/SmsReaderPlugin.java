package xyz.mivatix.hisab;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

/** Reads SMS inbox messages on demand; live incoming SMS is pushed by SmsReceiver. */
@CapacitorPlugin(
  name = "SmsReader",
  permissions = {
    @Permission(
      alias = "sms",
      strings = {Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS}
    )
  }
)
public class SmsReaderPlugin extends Plugin {

  // SmsReceiver reads enabled, lang, senders and the waiting count from this same file.
  static final String PREFS = "hisab_sms";

  /** The running instance, so the receiver can hand it live messages. */
  private static SmsReaderPlugin instance;
  /** Whether the app is visible right now — decides whether the receiver posts a notification. */
  private static boolean inFront = false;
  /** A review request that arrived before the web layer was listening
   * (e.g. a notification tap while the app was closed). Held here and handed
   * to the JS on the next takeOpenRequest call. */
  private boolean openReview = false;

  @Override
  public void load() {
    // Static, so the broadcast receiver can reach the live bridge through deliver.
    instance = this;
    inFront = true;
    // A cold start from the notification carries the deep link on the intent.
    Intent startIntent = (getActivity() != null) ? getActivity().getIntent() : null;
    if (startIntent != null && "review".equals(startIntent.getStringExtra("hisab_open"))) {
      openReview = true;
    }
  }

  @Override
  protected void handleOnNewIntent(Intent intent) {
    // A notification tap while the app is already running.
    if (intent != null && "review".equals(intent.getStringExtra("hisab_open"))) {
      openReview = true;
      // openReview stays set, so a page that misses this event still gets the request from
      // takeOpenRequest. The true argument keeps the event until a listener takes it.
      notifyListeners("openReview", new JSObject(), true);
    }
  }

  @PluginMethod
  public void takeOpenRequest(PluginCall call) {
    JSObject out = new JSObject();
    // Read and clear, so each request is reported once.
    out.put("review", openReview);
    openReview = false;
    call.resolve(out);
  }

  @PluginMethod
  public void clearNotification(PluginCall call) {
    SmsReceiver.clearNotification(getContext());
    call.resolve();
  }

  @Override
  protected void handleOnResume() {
    inFront = true;
  }

  @Override
  protected void handleOnPause() {
    inFront = false;
  }

  @Override
  protected void handleOnDestroy() {
    // Clear only if it still points here, so a newer instance stays registered.
    if (instance == this) instance = null;
    inFront = false;
  }

  static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /** Read inbox SMS newer than `since` (epoch ms), newest first. */
  @PluginMethod
  public void list(PluginCall call) {
    if (getPermissionState("sms") != PermissionState.GRANTED) {
      call.reject("SMS permission not granted", "NO_PERMISSION");
      return;
    }
    // A since of 0 reads the whole inbox.
    long since = call.getLong("since", 0L);
    int limit = call.getInt("limit", 500);

    JSArray messages = new JSArray();
    Cursor cursor = null;
    try {
      ContentResolver resolver = getContext().getContentResolver();
      Uri inbox = Uri.parse("content://sms/inbox");
      String[] projection = new String[] {"_id", "address", "body", "date"};
      // Strictly later, so passing the newest date already seen skips that message.
      String selection = "date > ?";
      String[] args = new String[] {String.valueOf(since)};
      cursor = resolver.query(inbox, projection, selection, args, "date DESC");

      if (cursor != null) {
        int count = 0;
        // With a limit of 0, an empty list is returned.
        while (cursor.moveToNext() && count < limit) {
          JSObject msg = new JSObject();
          msg.put("id", cursor.getString(0));
          msg.put("address", cursor.getString(1));
          msg.put("body", cursor.getString(2));
          msg.put("date", cursor.getLong(3));
          messages.put(msg);
          count++;
        }
      }
      JSObject ret = new JSObject();
      ret.put("messages", messages);
      call.resolve(ret);
    } catch (Exception e) {
      call.reject("Could not read SMS: " + e.getMessage(), "READ_FAILED", e);
    } finally {
      // The cursor is closed on success and on failure.
      if (cursor != null) cursor.close();
    }
  }

  /** Turn background detection on/off and store the senders/language it needs. */
  @PluginMethod
  public void setEnabled(PluginCall call) {
    // senders is one address per line, matched whole by SmsReceiver.senderAllowed. An empty string
    // means the built-in allowlist.
    prefs(getContext()).edit()
        .putBoolean("enabled", call.getBoolean("enabled", false))
        .putString("lang", call.getString("lang", "en"))
        .putString("senders", call.getString("senders", ""))
        .apply();
    // Changing these settings resets the waiting count and dismisses the notification.
    SmsReceiver.clearNotification(getContext());
    call.resolve();
  }

  /** Open this app's settings screen. */
  @PluginMethod
  public void openSettings(PluginCall call) {
    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.fromParts("package", getContext().getPackageName(), null));
    // Needed when starting an activity from a context that may not be an activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    getContext().startActivity(intent);
    call.resolve();
  }

  /**
   * Forward an incoming SMS to the running app. Returns whether the app is
   * in front; the receiver surfaces an alert only when it isn't.
   */
  static boolean deliver(String address, String body, long date) {
    SmsReaderPlugin p = instance;
    // With no running plugin, false makes the receiver fall back to its own notification.
    if (p == null) return false;
    JSObject msg = new JSObject();
    msg.put("address", address);
    msg.put("body", body);
    msg.put("date", date);
    // Not retained. A live SMS with no JS listener is not replayed later.
    p.notifyListeners("sms", msg, false);
    return inFront;
  }
}
