package com.brabefen.interactiveclassroom_android;

import android.Manifest;
import android.app.Application;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.util.IOUtils;
import com.brabefen.baselibrary.config.IConfig;
import com.brabefen.interactiveclassroom_android.config.Constants;

import org.junit.AfterClass;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import schoolstub.SchoolServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app against the stand-in school servers: the https gateway literals reach its TLS front through
 * the JVM's https proxy setting, with its certificate trusted as the JVM default; the school addresses
 * through what its user-config answer hands out.
 */
public abstract class AppTestSupport {
    protected static SchoolServer server;

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            server = new SchoolServer();
            server.start();
        }
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.getHttpsProxyPort()));
        SSLContext.setDefault(server.getTrustContext());
        HttpsURLConnection.setDefaultSSLSocketFactory(server.getTrustContext().getSocketFactory());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Idles the main looper until the condition holds (xUtils answers arrive on it). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** Asks the stand-in for a token as the login screen does. */
    protected static String token(String account, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getAddress() + "/gateway/auth/oauth/token").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("username=" + account + "&password=" + URLEncoder.encode(password, "UTF-8")
                + "&grant_type=password").getBytes(StandardCharsets.UTF_8));
        try (Reader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
            return JSON.parseObject(IOUtils.readAll(in)).getString("access_token");
        }
    }

    /** The app's own config, as its screens read it. */
    protected static IConfig config() {
        return ((CustomApplication) RuntimeEnvironment.getApplication()).getPreferenceConfig();
    }

    /** Fills in what a successful login stores, for screens a test opens after it. */
    protected static void loggedIn() throws Exception {
        IConfig config = config();
        config.setString(Constants.USER_Id, "stu-1001");
        config.setString(Constants.USER_ACCOUNT, "student01");
        config.setString(Constants.ACCESS_TOKEN, token("student01", "Stu#2024"));
        config.setString("schoolServerAddress", server.getAddress());
        config.setString("schoolWebAddress", server.getAddress());
        config.setString("schoolSocketAddress", server.getSocketAddress());
    }
}
