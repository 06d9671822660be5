package com.solderia.rippleeffectmaker;

import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.models.UserInfo;

import org.junit.rules.ExternalResource;

import java.io.File;

import stubserver.Accounts;
import stubserver.StubServer;

/**
 * Starts the server stand-in (stubs/server) once per test JVM on its own loopback address, and
 * gives each test fresh server state.
 */
public class ServerRule extends ExternalResource {
    private static StubServer server;

    public static synchronized StubServer server() {
        if (server == null) {
            try {
                String trust = System.getProperty("javax.net.ssl.trustStore");
                String keystore = new File(new File(trust).getParentFile(), "stub-server.p12").getPath();
                server = new StubServer().start(System.getProperty("stub.address"), keystore);
            } catch (Exception e) {
                throw new IllegalStateException("server stand-in did not start", e);
            }
        }
        return server;
    }

    @Override
    protected void before() {
        server().reset();
    }

    public Accounts accounts() {
        return server().accounts;
    }

    /** Runs the main looper until the condition holds (server answers arrive on other threads). */
    public static void await(java.util.concurrent.Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for the app");
                org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } catch (AssertionError | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Signs in with the app's own login call (as the login screen does) against the server stand-in. */
    public static void login(String username, String password) {
        final boolean[] done = {false};
        LoginManager.getInstance().loginWithCredentials(LoginManager.LoginBuilder.create(LoginManager.LoginMode.USERNAME)
                .withListener(new LoginManager.LoginListener() {
                    public void onUserLoggedIn(UserInfo u) {
                        done[0] = true;
                    }

                    public void onLoginFailed(String m) {
                        throw new AssertionError(m);
                    }

                    public void onUserLoggedInWithMode(UserInfo u, int mode) {
                    }

                    public void onLoadingChanged(boolean l, String m) {
                    }
                }), username, password);
        await(() -> done[0]);
    }
}
