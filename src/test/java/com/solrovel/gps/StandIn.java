/*
 * JUnit rule that gives each test its own StubServer: before() loads stubs/data relative to the
 * working directory, starts the server on a free port and makes that port the JVM's HTTP and HTTPS
 * proxy through system properties, and after() stops it. The properties stay set after a test and
 * are overwritten by the next before(). waitFor and logIn are static helpers the tests call once
 * the rule is running; logIn needs the server started first.
 */
package com.solrovel.gps;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solrovel.gps.asyncktask.UserLoginTask;
import com.solrovel.gps.callbacks.OnAsyncTaskFinishedListener;
import com.solrovel.gps.sharedPrefs.LoginSettings;
import com.solrovel.gps.sharedPrefs.MainPrefs;

import java.io.File;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.jsoup.Connection;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** Starts the stand-in server on a free port for each test and points the JVM's HTTP and HTTPS proxies at it. */
public class StandIn extends ExternalResource {
    /**
     * They must match an account in StubServer's accounts.json, since fn_login.php compares the
     * form's username and password against it.
     */
    public static final String EMAIL = "demo@fleetsite.example", PASSWORD = "demo123";
    public StubServer server;

    @Override
    protected void before() throws Throwable {
        server = new StubServer(new File("stubs/data"));
        // Port 0 lets the system pick a free port; start returns the proxy port actually bound.
        String port = String.valueOf(server.start(0));
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", port);
        }
    }

    /** Points plain HTTP at a closed port, so that only what travels over HTTPS reaches the stand-in. */
    public static void refusePlainHttp() throws Exception {
        // The socket closes when the try block ends, so connections to the port it got are refused
        // unless something else binds it meanwhile.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, while background tasks go on. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Checks after each idle, every 10 ms, for at most 15 seconds, then fails with "timed
        // out".
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
        }
        fail("timed out");
    }

    /** Logs in through the app's UserLoginTask and marks the app logged in, as LoginActivity does. */
    public static void logIn() throws Exception {
        // A one-element array lets the anonymous listener set the flag, since a local it captures
        // must be effectively final.
        final boolean[] done = {false};
        new UserLoginTask(EMAIL, PASSWORD, new OnAsyncTaskFinishedListener() {
            public void onSuccess() {}
            // Only the Response callback sets the flag, so a failed login ends in waitFor's
            // timeout rather than returning.
            public void onSuccess(Connection.Response response) { done[0] = true; }
            public void onSuccess(JSONObject jsonObject) {}
            public void onError(int errorStringID) {}
            public void onError(String errorTag) {}
        }).execute();
        waitFor(() -> done[0]);
        LoginSettings loginSettings = new LoginSettings(RuntimeEnvironment.getApplication());
        loginSettings.setEMAIL(EMAIL);
        loginSettings.setPSWD(PASSWORD);
        new MainPrefs(RuntimeEnvironment.getApplication(), "main_pref").setData("is_logged_in", "true");
    }
}
