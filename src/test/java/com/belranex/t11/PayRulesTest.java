package com.belranex.t11;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import com.a.a.MIDletActivity;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import server.PayServer;
import unnamed.DJMessageAdapter;
import unnamed.GameData;
import unnamed.Host;
import unnamed.M3MessageAdapter;

/** The rules of the SMS slots (X6M3Message) and of the HTTP flow (X6NetMessage), on the adapters the game uses. */
@RunWith(RobolectricTestRunner.class)
public class PayRulesTest {
    private static final String SMSC = "wireless.messaging.sms.smsc";
    private static final String[] LETTER = { "10661098", "A", "106698812", "B", "10660122036", "C", "10669516", "E", "10660122655", "F" };
    private Host host;

    @Before
    @After
    public void clean() {
        if (host != null) {
            host.stop();
        }
        MIDletActivity.instance = null;
        System.clearProperty(SMSC);
        System.clearProperty("xnet.host");
        System.clearProperty("pay.channel");
        SMSChargeProxy.paid = false;
        PayServer.paid = false;
        PayServer.stop();
    }

    private static M3MessageAdapter m3(String smsc) {
        if (smsc != null) {
            System.setProperty(SMSC, smsc);
        } else {
            System.clearProperty(SMSC);
        }
        if (MIDletActivity.instance == null) {
            MIDletActivity.instance = Robolectric.buildActivity(MIDletActivity.class).get(); // its files hold the record
        }
        M3MessageAdapter m = new M3MessageAdapter();
        GameData.messageBox = m;
        m.initialize();
        return m;
    }

    /** An SMS centre number with the given area and operator codes and digit. */
    private static String smsc(int area, int op, int digit) {
        return String.format("+86%d00%02d%d000", area, op, digit);
    }

    /** Loads a record (no balance, no buys) with the slot index, the date months/days before today, and every daily and monthly count. */
    private static void record(X6M3Message m, int slot, int monthsAgo, int daysAgo, int... counts) throws Exception {
        Calendar c = Calendar.getInstance();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeInt(0);
        o.writeInt(0);
        o.writeInt(slot);
        o.writeInt(c.get(Calendar.YEAR));
        o.writeInt(c.get(Calendar.MONTH) - monthsAgo);
        o.writeInt(c.get(Calendar.DAY_OF_MONTH) == 1 ? 1 + daysAgo : c.get(Calendar.DAY_OF_MONTH) - daysAgo);
        for (int i = 0; i < 12; i++) {
            o.writeInt(i < counts.length ? counts[i] : 0);
        }
        m.load(new DataInputStream(new ByteArrayInputStream(b.toByteArray())));
    }

    private static byte[] save(XMessage m) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        m.save(new DataOutputStream(b));
        return b.toByteArray();
    }

    /** The daily and monthly counts of slot s in m's record. */
    private static String counts(X6M3Message m, int s) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(save(m)));
        in.readInt();
        in.skipBytes(4 * in.readInt() + 16 + 8 * s);
        return in.readInt() + "/" + in.readInt();
    }

    /** The slots (by destination) of n paid sends. */
    private static String sends(X6M3Message m, int n) {
        SMSChargeProxy.paid = true;
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) {
            for (int k = 0; k < LETTER.length; k += 2) {
                s.append(LETTER[k].equals(m.getSmsNumber()) ? LETTER[k + 1] : "");
            }
            assertTrue(m.pay(2));
        }
        return s.toString();
    }

    /** Slot lists by SMS centre: none, area 138 by operator code (and digit for 89), other areas; rotating only for chargeable codes. */
    @Test
    public void slotsBySmsCentre() throws Exception {
        Object[][] cases = { { null, "CCC" }, { smsc(138, 34, 0), "ABCA" }, { smsc(138, 1, 0), "BCAB" }, { smsc(138, 20, 0), "AAA" },
                { smsc(138, 89, 8), "ABCA" }, { smsc(138, 89, 1), "ACA" }, { smsc(138, 99, 0), "CC" }, { smsc(138, 71, 0), "AA" },
                { smsc(138, 12, 0), "BCB" }, { smsc(139, 11, 0), "FF" }, { smsc(139, 34, 0), "EE" } };
        for (Object[] c : cases) {
            M3MessageAdapter m = m3((String) c[0]);
            record(m, 0, 0, 0);
            assertEquals(String.valueOf(c[0]), c[1], sends(m, ((String) c[1]).length()));
        }
    }

    /** Caps: rotation skips a full slot, a fixed slot falls back to the first; a new day clears the daily counts, a new month both; the record keeps them. */
    @Test
    public void capsRotationAndResets() throws Exception {
        M3MessageAdapter m = m3(smsc(138, 1, 0));
        record(m, 0, 0, 0, 0, 0, 15, 0);
        assertEquals("BCAC", sends(m, 4));
        m = m3(smsc(138, 20, 0));
        record(m, 1, 0, 0, 0, 0, 15, 0);
        assertEquals("BAA", sends(m, 3));
        m = m3(smsc(138, 34, 0));
        record(m, 0, 0, 0, 100, 100, 15, 30, 30, 40);
        assertEquals("AA", sends(m, 2));

        m = m3(null);
        record(m, 0, 0, 0, 0, 0, 0, 0, 7, 9);
        sends(m, 1);
        assertEquals("8/10", counts(m, 2));
        record(m, 0, 0, 1, 0, 0, 0, 0, 7, 9);
        m.onStart();
        assertEquals("0/9", counts(m, 2));
        record(m, 0, 1, 0, 0, 0, 0, 0, 7, 9);
        m.onStart();
        assertEquals("0/0", counts(m, 2));

        m = m3(smsc(138, 34, 0));
        record(m, 2, 0, 0, 1, 2, 3, 4, 5, 6);
        m.smsBalance = 2;
        m.saveRecord();
        M3MessageAdapter again = m3(smsc(138, 34, 0));
        assertEquals(2, again.smsBalance);
        assertEquals("3/4", counts(again, 1));
    }

    /** The pay text: messages to send and which one is next, the provider of the slot, or the balance that pays without a message. */
    @Test
    public void balanceText() {
        M3MessageAdapter m = m3(null);
        assertTrue(m.getPayDescription(2).matches("需支付2元，共需要发送1条.*发送第1条。\\|您将选择使用由晨光示例网络.*4000000003"));
        assertTrue(m.getPayDescription(6).contains("共需要发送2条"));
        m.smsBalance = 2;
        assertTrue(m.getPayDescription(6).contains("发送第2条"));
        assertTrue(m.getPayDescription(2).contains("余额为2元"));
    }

    // ---- the HTTP flow, with the game's screen and keys ----

    private DJMessageAdapter startDj() throws Exception {
        System.setProperty("xnet.host", "localhost:" + PayServer.start(0));
        System.setProperty("pay.channel", "DJ");
        host = new Host().start();
        Host.until(() -> GameData.messageBox instanceof DJMessageAdapter);
        Host.idle(1500);
        Host.endGame();
        return (DJMessageAdapter) GameData.messageBox;
    }

    private Bitmap screen() {
        Host.idle(200);
        return host.screen();
    }

    private static boolean alertUp(Thread t) {
        for (StackTraceElement s : t.getStackTrace()) {
            if (s.getMethodName().equals("showAlert")) {
                return true;
            }
        }
        return false;
    }

    /** Runs r on its own thread; an alert it shows is taken as a screen and closed with the accept key. */
    private Bitmap run(Runnable r) throws Exception {
        Thread t = new Thread(r);
        t.start();
        Bitmap shown = null;
        while (t.isAlive()) {
            Host.idle(50);
            if (alertUp(t)) {
                shown = screen();
                host.key("soft1", 0);
                Host.idle(300);
            }
        }
        return shown;
    }

    /** Pays id; asserts the result and the alert shown (null: none). */
    private void pay(X6NetMessage m, boolean paid, String alert) throws Exception {
        boolean[] r = new boolean[1];
        Bitmap shown = run(() -> r[0] = m.pay(11));
        assertEquals(paid, r[0]);
        if (alert == null) {
            assertNull(shown);
        } else {
            assertNotNull(shown);
            run(() -> m.showAlert(alert, new String[] { "确定", "" }, false, true));
            assertTrue(alert, screen().sameAs(shown));
        }
    }

    /** Download, notify, login and pay; session expiry; a changed user id; failure codes and network failures. */
    @Test
    public void netFlow() throws Exception {
        X6NetMessage dj = startDj();
        pay(dj, false, "代收充值失败");
        assertTrue(dj.downloaded);
        String uid = dj.userId;
        assertTrue(uid.matches("\\d+"));
        PayServer.paid = true;
        pay(dj, true, null);
        assertTrue(System.currentTimeMillis() - dj.loginTime < 5000);
        dj.prices[11] = 0;
        pay(dj, false, "输入数据非法");
        dj.prices[11] = 2;
        byte[] record = save(dj);

        System.setProperty("xnet.host", "localhost:" + PayServer.start(0));
        PayServer.paid = true;
        pay(dj, false, "无用户伪码ID");
        dj.loginTime -= X6NetMessage.SESSION_TIMEOUT_MS;
        pay(dj, true, null);
        assertNotEquals(uid, dj.userId);

        X6NetMessage restarted = new DJMessageAdapter();
        GameData.messageBox = restarted;
        restarted.initialize();
        restarted.load(new DataInputStream(new ByteArrayInputStream(record)));
        assertEquals(uid, restarted.userId);
        pay(restarted, true, null);
        assertEquals(dj.userId, restarted.userId);

        PayServer.stop();
        pay(dj, false, "网络问题，充值失败。");
        dj.loginTime -= X6NetMessage.SESSION_TIMEOUT_MS;
        pay(dj, false, "网络连接有问题，请检查网络。");
    }
}
