package dalvaren.app;

import android.Manifest;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Android's part of running the app that Robolectric leaves to the tests: the content providers that
 * the manifest names, the device's WebView and contacts, and the page's messages to the bridge.
 */
public final class Host {

    private Host() {
    }

    private static final Map<Class<? extends Service>, ServiceController<? extends Service>> services = new HashMap<>();

    public static Context boot() throws Exception {
        services.clear();
        // Each test is a new process: the start-up library and WorkManager begin anew with its application.
        String[][] singletons = {{"androidx.startup.AppInitializer", "sInstance"},
                {"androidx.work.impl.WorkManagerImpl", "sDefaultInstance"}, {"androidx.work.impl.WorkManagerImpl", "sDelegatedInstance"}};
        for (String[] singleton : singletons) {
            field(Class.forName(singleton[0]), singleton[1]).set(null, null);
        }
        Context context = RuntimeEnvironment.getApplication();
        ShadowApplication.setProcessName(context.getPackageName());
        context.getApplicationInfo().processName = context.getPackageName();
        PackageInfo app = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS);
        for (ProviderInfo provider : app.providers) {
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
        }
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Contacts.names.clear();
        return context;
    }

    public static MainActivity launch(Intent intent) throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** A library's private field, opened for the test. */
    public static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Runs the services that the app started, each on its one instance, as Android does. */
    public static Service runStartedServices() throws Exception {
        Service last = null;
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> service = services.computeIfAbsent(type, t -> Robolectric.buildService(t).create());
            last = service.withIntent(intent).startCommand(0, 1).get();
        }
        return last;
    }

    /** Lets every looper, the bridge's plugin thread's included, run what it holds. */
    public static void idle() throws InterruptedException {
        for (int round = 0; round < 3; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    CountDownLatch done = new CountDownLatch(1);
                    new Handler(looper).post(done::countDown);
                    done.await(5, TimeUnit.SECONDS);
                }
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /** Waits for what the app's own worker threads do, letting the loopers run meanwhile. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(100);
        }
    }

    /**
     * Posts a plugin call to the bridge's androidBridge interface as native-bridge.js does, and
     * returns the script that the bridge then evaluated in the WebView.
     */
    public static String call(MainActivity activity, String plugin, String method, String options) throws Exception {
        WebView webView = activity.getBridge().getWebView();
        MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        JSONObject message = new JSONObject().put("type", "message").put("callbackId", method + "-1")
                .put("pluginId", plugin).put("methodName", method).put("options", new JSONObject(options));
        bridge.postMessage(message.toString());
        idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /**
     * The device's contacts: phone lookups by an app that may read contacts answer the names saved
     * here by number.
     */
    public static class Contacts extends ContentProvider {
        public static final Map<String, String> names = new HashMap<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            getContext().enforceCallingOrSelfPermission(Manifest.permission.READ_CONTACTS, "contacts");
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME});
            String name = names.get(uri.getLastPathSegment());
            if (name != null) {
                cursor.addRow(new Object[]{name});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
