/*
 * Filters incoming SMS in the background and keeps one summarizing notification up to date.
 * onReceive joins the message parts and offers the text to the running plugin through deliver.
 * Only when deliver returns false does it apply the stored settings, in order: the enabled flag,
 * the sender check, the non-transaction filter and then an amount match. Each match bumps a
 * persisted waiting counter that the title shows, and clearNotification resets that counter and
 * removes the notification under the same fixed id.
 */
package xyz.mivatix.hisab;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Background SMS detection.
 *
 * Hears the system's incoming-SMS broadcast, hands each message to the running
 * app, and, when the app isn't in front, posts an on-device notification for
 * anything from an allowed sender that looks like a transaction.
 */
public class SmsReceiver extends BroadcastReceiver {

  private static final String CHANNEL = "hisab_found";
  /**
   * A single fixed id means each new alert replaces the previous one instead of stacking, and the
   * count in the title carries the total.
   */
  private static final int NOTE_ID = 4201;

  // Looks like money: "BDT 340", "Tk.500", "৳1,200.50", "500 tk", "2,000 টাকা".
  private static final Pattern MONEY = Pattern.compile(
    "(?i)(?:tk\\.?|bdt|৳|usd)\\s*:?\\s*([0-9০-৯][0-9০-৯,]*(?:\\.[0-9০-৯]{1,2})?)"
    + "|([0-9০-৯][0-9০-৯,]*(?:\\.[0-9০-৯]{1,2})?)\\s*(?:tk|টাকা)"
  );

  // Not a transaction: one-time codes, offers, verification.
  private static final Pattern NOT_TXN = Pattern.compile(
    "(?i)\\b(otp|verification|password|pin|offer|cashback)\\b|code\\s*(is|:)|কোড|ওটিপি"
  );

  // The built-in allowlist used when the user hasn't chosen senders: a bank or an MFS.
  private static final Pattern MONEY_SENDER = Pattern.compile(
    "(?i)bkash|nagad|16216|rocket|upay|bank|dbbl|ebl|ucb|brac|city|prime|islami|"
    + "sonali|janata|pubali|mtb|cellfin|tap"
  );

  @Override
  public void onReceive(Context context, Intent intent) {
    // Any broadcast other than an incoming SMS is ignored.
    if (!Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) return;

    SmsMessage[] msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent);
    if (msgs == null || msgs.length == 0) return;

    // A long SMS arrives as several parts, which are joined in order; the sender and time come
    // from the first part, and null parts or bodies are skipped.
    StringBuilder body = new StringBuilder();
    String address = msgs[0].getDisplayOriginatingAddress();
    long date = msgs[0].getTimestampMillis();
    for (SmsMessage m : msgs) {
      if (m != null && m.getMessageBody() != null) body.append(m.getMessageBody());
    }
    String text = body.toString();

    // Hand the message to the running app; when it's in front, it deals with it itself.
    if (SmsReaderPlugin.deliver(address, text, date)) return;

    // Reached only when no plugin instance exists or the app is in the background. The enabled
    // flag, lang and senders are the values stored by setEnabled.
    SharedPreferences p = SmsReaderPlugin.prefs(context);
    if (!p.getBoolean("enabled", false)) return;
    if (address == null || !senderAllowed(p.getString("senders", ""), address)) return;
    // Rejection runs before the amount match, so "Your OTP is 4821, do not share. Tk 0 fee" is
    // dropped even though it contains an amount.
    if (NOT_TXN.matcher(text).find()) return;

    Matcher amount = MONEY.matcher(text);
    if (!amount.find()) return;

    // Exactly one branch of MONEY captures. "Paid BDT 1,200.50" fills group 1 with "1,200.50", and
    // "Received 500 tk" fills group 2 with "500".
    String shown = amount.group(1) != null ? amount.group(1) : amount.group(2);
    boolean bn = "bn".equals(p.getString("lang", "en"));
    // The counter is persisted before posting, so two matches while the app is away give count 2
    // and a plural title. Only clearNotification sets it back to 0.
    int count = p.getInt("waiting", 0) + 1;
    p.edit().putInt("waiting", count).apply();
    show(context, bn, count, address, shown);
  }

  static boolean senderAllowed(String senders, String address) {
    String from = address.trim();
    // When no senders are set, the built-in pattern matches any substring, case-insensitively. For
    // example, "CityBankLtd" passes.
    if (senders == null || senders.trim().isEmpty()) {
      return MONEY_SENDER.matcher(from).find();
    }
    // A user list is newline-separated and needs a whole, case-insensitive match after trimming.
    // With "Nagad\nABC", the address " NAGAD " passes but "NagadPay" does not.
    for (String s : senders.split("\n")) {
      if (s.trim().equalsIgnoreCase(from)) return true;
    }
    return false;
  }

  private static void show(
    Context context, boolean bn, int count, String sender, String amount
  ) {
    NotificationManager nm =
      (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Channels exist only from API 26. The channel is created only when it is missing, so its name
    // and description keep the language in effect at first creation.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null
      && nm.getNotificationChannel(CHANNEL) == null) {
      NotificationChannel ch = new NotificationChannel(
        CHANNEL, bn ? "নতুন লেনদেন" : "New transactions", NotificationManager.IMPORTANCE_DEFAULT
      );
      ch.setDescription(
        bn ? "\u09ac\u09cd\u09af\u09be\u0982\u0995 \u09ac\u09be MFS-\u098f\u09b0 SMS-\u098f \u09b2\u09c7\u09a8\u09a6\u09c7\u09a8 \u09aa\u09be\u0993\u09af\u09bc\u09be \u0997\u09c7\u09b2\u09c7"
          : "When a bank or mobile-banking SMS has a transaction"
      );
      nm.createNotificationChannel(ch);
    }

    // Deep-link straight to the review screen; it carries no message content.
    Intent open = new Intent(context, MainActivity.class);
    open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    // SmsReaderPlugin's load and handleOnNewIntent look for this "review" extra to open the review
    // screen.
    open.putExtra("hisab_open", "review");
    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across posts.
    // FLAG_IMMUTABLE states the mutability that newer Android versions require.
    PendingIntent pi = PendingIntent.getActivity(
      context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );

    String title = count > 1
      ? (bn ? count + "\u099f\u09bf \u09a8\u09a4\u09c1\u09a8 \u09b2\u09c7\u09a8\u09a6\u09c7\u09a8 \u09af\u09be\u099a\u09be\u0987\u09af\u09bc\u09c7\u09b0 \u0985\u09aa\u09c7\u0995\u09cd\u09b7\u09be\u09af\u09bc"
          : count + " new transactions to review")
      : (bn ? "নতুন লেনদেন যাচাই করুন" : "New transaction to review");
    String body = bn
      ? (sender + " · ৳" + amount + " · কিসের জন্য ছিল জানাতে ট্যাপ করুন")
      : (sender + " · Tk " + amount + " · Tap to say what it was for");

    NotificationCompat.Builder b = new NotificationCompat.Builder(context, CHANNEL)
      .setSmallIcon(R.drawable.ic_stat_hisab)
      .setColor(0xFF0B6E4F)
      .setContentTitle(title)
      .setContentText(body)
      .setAutoCancel(true)
      .setContentIntent(pi)
      .setPriority(NotificationCompat.PRIORITY_DEFAULT);

    try {
      // Posting can throw SecurityException when notification permission is missing; the alert is
      // then skipped, but the counter has already been raised.
      NotificationManagerCompat.from(context).notify(NOTE_ID, b.build());
    } catch (SecurityException ignored) {
      // POST_NOTIFICATIONS not granted.
    }
  }

  /** Reset the waiting counter and dismiss the notification. */
  static void clearNotification(Context context) {
    // Resetting the counter here keeps the next alert's count starting from 1 after the user has
    // seen the review screen.
    SmsReaderPlugin.prefs(context).edit().putInt("waiting", 0).apply();
    NotificationManagerCompat.from(context).cancel(NOTE_ID);
  }
}
