/*
 * Checks SMS detection end to end: tests post SmsReader calls through the bridge, deliver
 * SMS_RECEIVED broadcasts built by WebLayer.receive, and read either the event script or the
 * notification that settle last recorded. Which of the two a message yields depends on whether the
 * app is in front, in the background or closed. Each test therefore sets that state with web.act
 * before the SMS arrives.
 */
package xyz.mivatix.hisab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 9 to 11: SMS_RECEIVED through the receiver the manifest registers, and the notification tap. */
@RunWith(RobolectricTestRunner.class)
public class DetectionTest {
  final WebLayer web = new WebLayer();

  @Before
  public void start() throws Exception {
    web.launch();
  }

  String sms(String method, String options) throws Exception {
    return PluginsTest.call(web, "SmsReader", method, options);
  }

  /** Detection on, the app in the background; an SMS arrives; returns the title shown, or null. */
  String inBackground(String options, String from, String body) throws Exception {
    sms("setEnabled", options);
    // Enters the background only once, so repeated calls in one test don't pause and stop the
    // activity a second time.
    if (!web.inBack) web.act("background");
    web.receive(from, body);
    web.settle();
    // Null means settle found no notification, as in the filtered cases.
    return web.shown == null ? null : web.shown.extras.getString(Notification.EXTRA_TITLE);
  }

  String text() {
    return web.shown.extras.getString(Notification.EXTRA_TEXT);
  }

  @Test
  public void liveSmsJoinsItsPartsIntoAnEventForTheRunningApp() throws Exception {
    sms("setEnabled", "{\"enabled\":true}");
    sms("addListener", "{\"eventName\":\"sms\"}");
    String body = "You have received Tk 1,500.00 from 01811000000. Ref 7XK2. Balance Tk 4,210.75. Thanks.";
    web.receive("bKash", body);
    // Joins the scripts evaluated during settle so one contains check can find the event; its date
    // value is left unchecked.
    String event = String.join("", web.settle());
    assertTrue(event.contains("\"data\":{\"address\":\"bKash\",\"body\":\"" + body + "\",\"date\":"));
    // With the app in front, the SMS becomes an event rather than a notification.
    assertNull(web.shown);
  }

  @Test
  public void backgroundTransactionIsNotifiedWithARunningCount() throws Exception {
    assertEquals("New transaction to review", inBackground("{\"enabled\":true}", "bKash", "Cash Out Tk 2,000.00 ok"));
    assertEquals("bKash · Tk 2,000.00 · Tap to say what it was for", text());
    assertEquals(R.drawable.ic_stat_hisab, web.shown.getSmallIcon().getResId());
    web.receive("bKash", "Received Tk.500");
    web.settle();
    assertEquals("2 new transactions to review", web.shown.extras.getString(Notification.EXTRA_TITLE));
    sms("clearNotification", "{}");
    // clearNotification resets the count, so the title is singular again; inBack is still true, so
    // no second background step runs.
    assertEquals("New transaction to review", inBackground("{\"enabled\":true}", "bKash", "Received BDT 5"));
  }

  @Test
  public void amountComesFromAPrefixOrASuffixInBengali() throws Exception {
    String bn = "{\"enabled\":true,\"lang\":\"bn\"}";
    assertEquals("নতুন লেনদেন যাচাই করুন", inBackground(bn, "DBBL", "Debited ৳১,২০০.৫০ at shop"));
    assertTrue(text().startsWith("DBBL · ৳১,২০০.৫০ · "));
    inBackground(bn, "DBBL", "Purchase of ২,০০০ টাকা at shop");
    // An amount given as a suffix in টাকা is shown with the ৳ prefix instead.
    assertTrue(text().startsWith("DBBL · ৳২,০০০ · "));
  }

  @Test
  public void offListOtpAndDisabledPostNothing() throws Exception {
    assertNull(inBackground("{\"enabled\":true}", "Friend", "Send me Tk 300"));
    assertNull(inBackground("{\"enabled\":true,\"senders\":\"DBBL\"}", "bKash", "Received Tk 300"));
    assertNull(inBackground("{\"enabled\":true}", "Nagad", "Your OTP is 4829 for Tk 500"));
    assertNull(inBackground("{\"enabled\":false}", "bKash", "Received Tk 300"));
  }

  @Test
  public void sendersAreMatchedWholeOrByTheBuiltInPattern() {
    // An empty list falls back to the built-in pattern, which accepts My-BKASH-Acc.
    assertTrue(SmsReceiver.senderAllowed("", "My-BKASH-Acc"));
    assertFalse(SmsReceiver.senderAllowed(" \n", "Friend"));
    // Entries are trimmed and compared without case, but must equal the whole sender, so DBBL1
    // does not match DBBL.
    assertTrue(SmsReceiver.senderAllowed("Friend\n dbbl \n", " DBBL "));
    assertFalse(SmsReceiver.senderAllowed("DBBL", "DBBL1"));
  }

  @Test
  public void tapOnARunningAppOpensReviewOnceAndSendsTheEvent() throws Exception {
    inBackground("{\"enabled\":true}", "bKash", "Received Tk 500");
    web.act("tap");
    // takeOpenRequest hands out the review request once; the second call finds it already
    // consumed.
    assertTrue(sms("takeOpenRequest", "{}").contains("{\"review\":true}"));
    assertTrue(sms("takeOpenRequest", "{}").contains("{\"review\":false}"));
    assertTrue(sms("addListener", "{\"eventName\":\"openReview\"}").contains("\"methodName\":\"addListener\",\"success\":true"));
  }

  @Test
  public void tapOnAClosedAppStartsItWithTheReviewRequest() throws Exception {
    sms("setEnabled", "{\"enabled\":true}");
    web.act("close");
    web.receive("bKash", "Received Tk 500");
    web.settle();
    // After close, web.app is null, so the tap starts a new activity with the notification's
    // intent.
    web.act("tap");
    assertTrue(sms("takeOpenRequest", "{}").contains("{\"review\":true}"));
    assertTrue(sms("takeOpenRequest", "{}").contains("{\"review\":false}"));
  }
}
