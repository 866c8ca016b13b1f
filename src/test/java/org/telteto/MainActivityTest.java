package org.telteto;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.wifi.*;
import android.widget.TextView;
import java.net.*;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.function.Supplier;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.telteto.Activity.*;
import org.torvalio.telteto.R;
import stubs.WifiModule;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static {
        // Runs once per class load. The module loops forever, so it must run off the test thread.
        Executors.newSingleThreadExecutor().submit(() -> {
            WifiModule.main(new String[]{"M150_V240"});
            return null;
        });
    }

    private final List<ActivityController<?>> started = new ArrayList<>();
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(info).setSSID("home");
        shadowOf(getApplication().getSystemService(WifiManager.class)).setConnectionInfo(info);
        main = start(MainActivity.class, new Intent());
    }

    @After
    public void destroyAll() {
        started.forEach(ActivityController::destroy);
        started.clear();
    }

    private <T extends Activity> T start(Class<T> cls, Intent i) {
        ActivityController<T> c = Robolectric.buildActivity(cls, i).setup();
        started.add(c);
        return c.get();
    }

    private static <T> T await(Supplier<T> value) throws InterruptedException {
        T v;
        // Polls up to 200 times at 25 ms, about five seconds, idling the main looper each round so
        // NetUtil's posted callbacks and timers run. Gives null on timeout.
        for (int i = 0; (v = value.get()) == null && i < 200; i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idle();
        }
        return v;
    }

    private static Intent next(Class<?> expected) throws InterruptedException {
        // getNextStartedActivity removes the intent it returns, so each call checks the next
        // launch.
        Intent i = await(shadowOf(getApplication())::getNextStartedActivity);
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return i;
    }

    private static String logged(String tag, String text) {
        // Returns the first message logged under tag that contains text, or null.
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).filter(m -> m.contains(text)).findAny().orElse(null);
    }

    private static HttpURLConnection request(String file, String method) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8910/" + file).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Connection", "close");
        return c;
    }

    @Test
    public void start() throws Exception {
        assertEquals("Wi-Fi module upgrade", main.getSupportActionBar().getTitle());
        // Starting MainActivity must fill these with the bundled V241 file names.
        assertEquals("M150_V241.bin", MyApplication.Module_Version_Normal);
        assertEquals("MAWS_V241.bin", MyApplication.Module_Version_AWS);
        main.findViewById(R.id.btn_fast_upgrade).performClick();
        assertEquals(1, next(RobotResetActivity.class).getIntExtra("resetType", 0));
        main.findViewById(R.id.btn_ap_upgrade).performClick();
        assertEquals(2, next(RobotResetActivity.class).getIntExtra("resetType", 0));
    }

    @Test
    public void resetFindsOldModuleThatFetchesItsFirmwareFromTheServer() throws Exception {
        String[] versions = {"M150_V240", "MAWS_V240"}, ways = {"SmartLink", "SoftAP"};
        for (int t = 0; t < 2; t++) {
            // Round 0 uses SmartLink (type 1) with the normal image, and round 1 uses SoftAP (type
            // 2) with the AWS image. Each round has a V240 module, so an upgrade is due.
            String f = t == 0 ? MyApplication.Module_Version_Normal : MyApplication.Module_Version_AWS;
            WifiModule.version = versions[t];
            RobotResetActivity r = start(RobotResetActivity.class, new Intent().putExtra("resetType", t + 1));
            r.findViewById(R.id.btn_next).performClick();
            // The click's broadcast reaches WifiModule, and its version reply makes
            // RobotResetActivity request UpgradingActivity with the module's address.
            UpgradingActivity a = start(UpgradingActivity.class, next(UpgradingActivity.class));
            assertEquals("connected Wi-Fi: home", ((TextView) a.findViewById(R.id.tv_connect_wifi)).getText().toString());
            assertEquals("way: " + ways[t], ((TextView) a.findViewById(R.id.tv_upgrade_idea)).getText().toString());
            next(UpgradeSuccActivity.class);
            // The module fetches the URL it was sent and answers ok only when the byte count
            // matches Content-Length, which must lead to the success screen.
            assertNotNull(logged("UpgradingActivity", "upgrade:http://127.0.0.1:8910/" + f + "\n"));
            byte[] want = a.getAssets().open("proscenic_international/" + f).readAllBytes();
            assertArrayEquals(want, request(f, "GET").getInputStream().readAllBytes());
            assertEquals(want.length, request(f, "HEAD").getContentLength());
            assertEquals(404, request("none.bin", "GET").getResponseCode());
            assertEquals(404, request("none.bin", "HEAD").getResponseCode());
            // Clears this round's screens before the next round starts its own.
            destroyAll();
        }
    }

    @Test
    public void failsAfterTwoMinutesWithoutOkAndSkipsBadOrNewVersions() throws Exception {
        // M150_V241 equals the bundled version and the other two are malformed, so none may
        // trigger an upgrade command.
        for (String version : new String[]{"M150_V241", "MXYZ", "M1"}) {
            destroyAll();
            WifiModule.version = version;
            UpgradingActivity a = start(UpgradingActivity.class, new Intent().putExtra("type", 2).putExtra("mTargetIP", "127.0.0.1"));
            assertNotNull(await(() -> logged("127.0.0.1", "version:" + version + ",")));
            assertNull(logged("UpgradingActivity", "upgrade:"));
            // A failure report alone must not open the failure screen.
            a.onRecv("127.0.0.1", "upgrade:fail".getBytes());
            shadowOf(getMainLooper()).idle();
            assertNull(shadowOf(a).peekNextStartedActivity());
        }
        // Advances virtual time by two minutes with no ok received. Only the last
        // UpgradingActivity is still alive, and it must then request the failure screen.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(2));
        start(UpgradeFailedActivity.class, next(UpgradeFailedActivity.class)).findViewById(R.id.btn_retry).performClick();
        // Retry must keep type 2 from the failed upgrade.
        assertEquals(2, next(RobotResetActivity.class).getIntExtra("resetType", 0));
        // MainActivity itself must have launched nothing else.
        assertNull(shadowOf(main).peekNextStartedActivity());
    }
}
