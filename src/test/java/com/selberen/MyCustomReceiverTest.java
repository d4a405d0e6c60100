/*
 * Robolectric tests that seed bank and account lists into "myConfigPrefs", build raw SMS PDUs and
 * broadcast them as the system's SMS_RECEIVED intent. They check the JSON saved under each
 * message's send time in epoch milliseconds, then advance the main looper's clock to collect
 * notifications posted later. Preferences must hold both lists before a message arrives, or the
 * message is ignored. One test opens MainActivity from a notification, and another calls
 * GetAmountFromText directly.
 */
package com.selberen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Delivers bank SMS to the receiver that the manifest declares, as the system does. */
@RunWith(RobolectricTestRunner.class)
public class MyCustomReceiverTest {
    private Application app;
    private SharedPreferences prefs;

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("myConfigPrefs", Context.MODE_PRIVATE);
    }

    private void saveBanksAndAccounts() {
        // commit() writes synchronously, so both lists are stored before the next broadcast. Their
        // entries use the same field names as BankNumber and AccountNumber.
        prefs.edit()
                .putString("numbers", "[{\"number\":\"9830002\",\"name\":\"Saman\"},{\"number\":\"300076\",\"name\":\"Mellat\"}]")
                .putString("accountNumber", "[{\"number\":\"0209876543\"},{\"number\":\"0101234567\"}]")
                .commit();
    }

    /** A GSM SMS-DELIVER PDU in UCS-2, sent 2026-12-18 10:{minute}:00 UTC. */
    private static byte[] pdu(String sender, String text, int minute) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An SMSC length of zero means the PDU begins straight at the deliver message's first
        // octet.
        out.write(0);
        out.write(4);
        // The address length counts digits, not bytes, so "9830002" gives 7.
        out.write(sender.length());
        out.write(0x81);
        // Digits are packed two per byte, low digit first. An odd count is padded with F, so
        // "9830002" is written as 89 03 00 F2.
        String digits = sender.length() % 2 == 0 ? sender : sender + "F";
        for (int i = 0; i < digits.length(); i += 2)
            out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        out.write(0);
        // Data coding 8 selects UCS-2, which is why the body is encoded as UTF-16BE.
        out.write(8);
        // The seven timestamp fields (year, month, day, hour, minute, second, zone) are written as
        // swapped semi-octets, so 26 becomes 0x62. A zero zone keeps the time in UTC.
        for (int value : new int[]{26, 12, 18, 10, minute, 0, 0})
            out.write((value % 10) << 4 | value / 10);
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // For UCS-2 the length counts octets, so it is body.length rather than the character
        // count.
        out.write(body.length);
        out.write(body, 0, body.length);
        return out.toByteArray();
    }

    private static String timestamp(int minute) {
        // Epoch milliseconds of the PDU's time, which is the key each saved transaction is
        // expected under.
        return String.valueOf(LocalDateTime.of(2026, 12, 18, 10, minute).toEpochSecond(ZoneOffset.UTC) * 1000);
    }

    private void deliver(byte[] pdu) {
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", new Object[]{pdu});
        app.sendBroadcast(intent);
        // Idling the main looper lets the broadcast reach the receiver before any assertion runs.
        ShadowLooper.idleMainLooper();
    }

    /** The notifications posted once {@code seconds} have passed on the main looper. */
    private List<Notification> notificationsAfter(int seconds) {
        // Advancing the paused clock runs the delayed posts that fall due. With zero seconds, only
        // those already due run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test public void bankSmsIsNotifiedAndSaved() {
        saveBanksAndAccounts();
        // The account reference 76543 is the tail of 0209876543, and 34567 is the tail of
        // 0101234567. The grouped amount 1,250,000 is expected to be stored as 1250000.
        deliver(pdu("9830002", "بانک سامان برداشت 1,250,000 از حساب 76543", 30));
        deliver(pdu("300076", "واریز 300,000 به حساب 34567", 31));

        assertEquals("{\"amount\":\"1250000\",\"accountNumber\":\"0209876543\",\"transactionAction\":false}",
                prefs.getString(timestamp(30), null));
        assertEquals("{\"amount\":\"300000\",\"accountNumber\":\"0101234567\",\"transactionAction\":true}",
                prefs.getString(timestamp(31), null));
        assertTrue("the receiver returns before it notifies", notificationsAfter(0).isEmpty());
        // Six seconds lets the delayed notification for each message run.
        List<Notification> notifications = notificationsAfter(6);
        assertEquals(2, notifications.size());
        for (Notification notification : notifications)
            assertEquals("New Transaction Received!", notification.extras.getString(Notification.EXTRA_TITLE));
        String texts = notifications.get(0).extras.getString(Notification.EXTRA_TEXT)
                + notifications.get(1).extras.getString(Notification.EXTRA_TEXT);
        // Notification order is not assumed, so both texts are joined before checking for each
        // bank name.
        assertTrue(texts, texts.contains("from Saman") && texts.contains("from Mellat"));
    }

    @Test public void otherSmsAreLeftAlone() {
        // This message arrives before any list is saved, so nothing should be stored.
        deliver(pdu("9830002", "برداشت 1,250,000 از حساب 76543", 30));
        saveBanksAndAccounts();
        // This sender is not among the saved bank numbers.
        deliver(pdu("5550001", "برداشت 1,250,000 از حساب 76543", 31));
        // The reference 99999 is not the tail of any saved account.
        deliver(pdu("9830002", "برداشت 1,250,000 از حساب 99999", 32));

        // Only the two seeded keys remain, so no transaction entry was added.
        assertEquals(2, prefs.getAll().size());
        assertTrue(notificationsAfter(6).isEmpty());
    }

    @Test public void tappingTheNotificationOpensTheApp() throws Exception {
        saveBanksAndAccounts();
        deliver(pdu("9830002", "برداشت 1,250,000 از حساب 76543", 30));

        notificationsAfter(6).get(0).contentIntent.send();
        // Sending the content intent records an activity start in the shadow application.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // setup() drives onCreate, which makes the RECEIVE_SMS request checked next.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        assertEquals(Manifest.permission.RECEIVE_SMS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test public void amountIsReadFromTheGroupedFigure() {
        MyCustomReceiver receiver = new MyCustomReceiver();
        assertEquals("1250000", receiver.GetAmountFromText("مبلغ 1,250,000 ریال"));
        assertEquals("12500", receiver.GetAmountFromText("12,500"));
        // A figure without comma grouping yields an empty string.
        assertEquals("", receiver.GetAmountFromText("مبلغ 500 ریال"));
    }
}
