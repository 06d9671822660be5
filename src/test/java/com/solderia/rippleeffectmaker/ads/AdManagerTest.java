package com.solderia.rippleeffectmaker.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.solderia.rippleeffectmaker.ServerRule;
import com.solderia.rippleeffectmaker.filter.Callbacks;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.managers.AppSettings;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import stubserver.Accounts;
import stubserver.Shell;

/** The ads manager as StoryzActivity starts it (init), with the Google ads stand-in (it serves no ad). */
@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    @Rule public ServerRule server = new ServerRule();

    private Activity activity;
    private String bundled;

    @Before
    public void setUp() throws Exception {
        fresh();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        bundled = new String(Files.readAllBytes(Paths.get("src/main/res/raw/ads_config.json")), StandardCharsets.UTF_8);
    }

    /** A new process: no manager yet. */
    private static void fresh() throws Exception {
        Field instance = AdManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static long field(String name) throws Exception {
        Field f = AdManager.class.getDeclaredField(name);
        f.setAccessible(true);
        return (Long) f.get(AdManager.getInstance());
    }

    @Test
    public void theBundledListServesAtOnceThenTheServersIsStoredForTheNextStart() throws Exception {
        Shell.current.adsConfig = bundled.replace("1000000001", "2000000001");
        AdManager.getInstance().init(activity);
        assertEquals("ca-app-pub-0000000000000000/1000000001", AdManager.getInstance().getAd("home").getAdMobCode());
        ServerRule.await(() -> AdManager.getInstance().getAd("home").getAdMobCode().endsWith("2000000001"));
        assertNotNull(AppSettings.getString(activity, "PREFF_AD_CONFIG_V4"));

        // the next start reads the stored list and does not ask again the same day
        Shell.current.adsConfig = bundled.replace("1000000001", "3000000001");
        fresh();
        AdManager.getInstance().init(activity);
        ServerRule.await(() -> true);
        Thread.sleep(300);
        ServerRule.await(() -> true);
        assertTrue(AdManager.getInstance().getAd("home").getAdMobCode().endsWith("2000000001"));
    }

    @Test
    public void adsAreAskedForOnlyWhileTheAccountIsLockedAndNoneShows() throws Exception {
        AdManager.getInstance().init(activity);
        final int[] answers = {0};
        Callbacks.ViewCallback callback = new Callbacks.ViewCallback() {
            public void onView(View view) {
                throw new AssertionError("the stand-in serves no ad");
            }

            public void onEmpty() {
                answers[0]++;
            }
        };
        LinearLayout container = new LinearLayout(activity);
        assertTrue(LoginManager.getInstance().isAccountLocked());
        AdManager.getInstance().loadAd(activity, container, "page", AdManager.getInstance().getAd("home"), callback);
        ServerRule.await(() -> answers[0] == 1);
        assertEquals(0, container.getChildCount());
        assertNotNull(AdManager.getInstance().createInterstitial(activity, new AdListener() { }));
        AdManager.getInstance().resetCooldown();
        assertFalse("nothing loaded, nothing shown", AdManager.getInstance().tryShowInterstitial());

        // an ads-free account (a test's own purchase) is not locked: no request at all
        Accounts.Account alice = server.accounts().addUser("alice", null, null, "secret1");
        server.accounts().setPurchase(alice, System.currentTimeMillis() + 86400000L, false, "N", "Y");
        ServerRule.login("alice", "secret1");
        assertFalse(LoginManager.getInstance().isAccountLocked());
        AdManager.getInstance().loadAd(activity, container, "page", AdManager.getInstance().getAd("home"), callback);
        ServerRule.await(() -> true);
        assertEquals(1, answers[0]);
        assertNull(AdManager.getInstance().createInterstitial(activity, new AdListener() { }));
    }

    @Test
    public void theFirstInterstitialWaitsTheDelayAndLaterOnesTheGap() throws Exception {
        Shell.current.adsConfig = bundled;
        AdManager.getInstance().init(activity);
        assertEquals(30000L, field("interstitialDelay"));
        assertEquals(300000L, field("interstitialMaxDelay"));
        long started = field("lastLoadTime");
        assertTrue(System.currentTimeMillis() - started < 30000L);
        assertFalse("within the delay", AdManager.getInstance().tryShowInterstitial());

        // an interstitial closed: the clock restarts and the gap applies from then on
        AdManager.getInstance().startCooldown();
        assertEquals(300000L, field("interstitialDelay"));
        AdManager.getInstance().updateCooldown();
        assertEquals(300000L, field("interstitialDelay"));
    }
}
