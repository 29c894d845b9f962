package com.dg.dorrelio.dragons;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.android.vending.billing.PlayStoreBillingService;
import com.dorrelio.admanager.network.NetworkMonitor;
import com.dorrelio.admanager.network.SequenceClient;
import com.dorrelio.admanager.provider.ProviderManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Each test starts as a new process of the app would: no ad manager, sequence client or network
 * monitor yet, and the Play Store billing stand-in bound as the device's billing service.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String SERVER_PROPERTY = "admanager.sequence.server";
    /** Set by the build: this machine, where nothing listens. */
    static final String NO_SERVER = System.getProperty(SERVER_PROPERTY);

    protected PlayStoreBillingService billing;
    private HttpServer server;

    @Before
    public void newProcess() throws Exception {
        for (Class<?> singleton : new Class<?>[] {ProviderManager.class, SequenceClient.class, NetworkMonitor.class}) {
            Field field = singleton.getDeclaredField("m_singleton");
            field.setAccessible(true);
            field.set(null, null);
        }
        ShadowLog.clear();
        billing = registerBillingService();
    }

    /** Registers the Play Store stand-in, which lists the game's four coin packs. */
    static PlayStoreBillingService registerBillingService() {
        Application application = RuntimeEnvironment.getApplication();
        Map<String, String> prices = new LinkedHashMap<String, String>();
        for (int i = 1; i <= 4; ++i) {
            prices.put("com.dorrelio.dragons.coinpack" + i, "$" + (i * 2 - 1) + ".99");
        }
        PlayStoreBillingService service = new PlayStoreBillingService(application, prices);
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), service);
        return service;
    }

    static ActivityController<dragons> start() {
        return Robolectric.buildActivity(dragons.class).setup();
    }

    /** Serves the mediation sequence from this machine; answers the paths that were asked for. */
    List<String> serveSequence(final String body) throws IOException {
        final List<String> paths = new CopyOnWriteArrayList<String>();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            paths.add(exchange.getRequestURI().getPath());
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.setProperty(SERVER_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        return paths;
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
            System.setProperty(SERVER_PROPERTY, NO_SERVER);
        }
    }

    /** Starts a new process of the app with the given saved state. */
    ActivityController<dragons> restart() throws Exception {
        newProcess();
        return start();
    }

    static SharedPreferences preferences(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Runs the main looper until a sequence is held, then until what it set off has settled. */
    static void settleSequence() {
        idleUntil(() -> SequenceClient.getInstance().getJSONObject() != null);
        idle();
    }

    /** Runs the main looper, its clock moving on, until AdMob has answered the backfill's request. */
    static void settleAdLoads() {
        settleSequence();
        idleUntil(() -> !logged("Ads.AdmobBackfillInterstitialProvider", "onAdFailedToLoad").isEmpty());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The messages logged under the tag that start with the prefix, without it. */
    static List<String> logged(String tag, String prefix) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(prefix)) {
                messages.add(item.msg.substring(prefix.length()));
            }
        }
        return messages;
    }

    /** The codes that reached the game through KanjiGameLib.onAdsorbEvent, in order. */
    static List<String> adsorbEvents() {
        return logged("Kanji", "onAdsorbEvent ");
    }

    /** The codes that reached the game through KanjiGLSurfaceView.onUserEvent, in order. */
    static List<String> userEvents() {
        return logged("Kanji", "onUserEvent ");
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Clicks a button of the latest dialog and runs what the click set off. */
    static void click(int button) {
        latestDialog().getButton(button).performClick();
        idle();
    }
}
