/*
 * The host's part of a run under Robolectric, for the start command and the tests: points the
 * program's host settings at the API stand-in, lets the program's AuthActivity sign in through the
 * stand-in's sign-in page (its WebViewClient is handed the page's redirect, as a browser would hand
 * it), runs the main looper while the program's requests are answered, and reads what a window
 * shows: its visible texts and a PNG picture.
 */
package apistub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.api.ViewIds;
import com.qualadex.vkontakte.api.ui.AuthActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

public final class Host {
    private Host() {
    }

    /** Points the program's API, sign-in and collections hosts at the stand-in. */
    public static void useStub(Context context, ApiStub stub) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_api_host", stub.url())
                .putString("pref_oauth_host", stub.url()).putString("pref_collections_host", stub.url()).commit();
    }

    /** Taps the view, a child of the RecyclerView, as a finger would. */
    public static void tap(RecyclerView list, View child) throws InterruptedException {
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        long time = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(100);
    }

    /**
     * Signs in through the AuthActivity that the activity started for a result, going through the
     * two activities' lifecycles as the system would, and hands the activity AuthActivity's result.
     * Returns false when the activity started no AuthActivity.
     */
    public static boolean signIn(ActivityController<? extends Activity> caller) throws Exception {
        ShadowActivity shadow = shadowOf(caller.get());
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        if (started == null || !AuthActivity.class.getName().equals(started.intent.getComponent().getClassName())) {
            return false;
        }
        caller.pause().stop();
        ActivityController<AuthActivity> authController = Robolectric.buildActivity(AuthActivity.class, started.intent).setup();
        AuthActivity auth = authController.get();
        WebView webView = auth.findViewById(ViewIds.webView);
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
        page.setInstanceFollowRedirects(false);
        String redirect = page.getHeaderField("Location");
        page.disconnect();
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect);
        ShadowActivity result = shadowOf(auth);
        authController.pause();
        caller.restart();
        shadow.receiveResult(started.intent, result.getResultCode(), result.getResultIntent());
        caller.resume();
        authController.stop().destroy();
        return true;
    }

    /**
     * Runs the main looper for the given time, its clock going on as the real one does, so that
     * frames are drawn and answers from the stand-in reach the program.
     */
    public static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** The texts of the visible TextViews under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) texts.add(text.toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }

    /** Lays out and draws the activity's window into a PNG file (needs Robolectric's native graphics). */
    public static void picture(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = root.getResources().getDisplayMetrics().widthPixels;
        int height = root.getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Launches the manifest's launcher activity with the program's hosts pointed at the stand-in,
     * signs in through the stand-in's sign-in page and delivers the screen the program opens.
     */
    public static ActivityController<? extends Activity> startSignedIn(ApiStub stub) throws Exception {
        stopServices(); // those an earlier run in this process left running
        // and its screen, whose subscribers and receivers would take this run's events
        try {
            if (started != null && !started.get().isDestroyed()) started.pause().stop().destroy();
        } catch (RuntimeException e) {
            // a screen of an earlier test that its end already took apart
        }
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        useStub(context, stub);
        Intent launch = launcher(context);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(main, launch).setup();
        idle(300);
        if (!signIn(controller)) throw new IllegalStateException("the program did not ask to sign in");
        idle(1500);
        followIntents(controller);
        started = controller;
        return controller;
    }

    private static ActivityController<? extends Activity> started;

    /**
     * Delivers the intents the activity started for its own class (the program's screens open
     * through single-top intents to MainActivity), as the system would.
     */
    public static void followIntents(ActivityController<? extends Activity> controller) throws Exception {
        Activity activity = controller.get();
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && activity.getClass().getName().equals(next.getComponent().getClassName())) {
                controller.newIntent(next);
                idle(1000);
            }
        }
    }

    /** The launcher intent that the manifest declares, as the device's launcher sends it. */
    public static Intent launcher(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        intent.setComponent(context.getPackageManager().resolveActivity(intent, 0).activityInfo.getComponentName());
        return intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    private static Application servicesOf;
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static int startId;

    /**
     * Runs the services the program started or stopped, as the system would: one instance a
     * class, created on its first start, each start handed to its onStartCommand, a stop
     * destroying it.
     */
    @SuppressWarnings("unchecked")
    public static void runServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (app != servicesOf) {
            stopServices();
            servicesOf = app;
        }
        Intent next;
        while ((next = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> running = services.remove(next.getComponent().getClassName());
            if (running != null) running.destroy();
        }
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            String name = next.getComponent().getClassName();
            if (!services.containsKey(name))
                services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), next).create());
            services.get(name).withIntent(next).startCommand(0, ++startId);
        }
    }

    /** Destroys the running services, as the system does when the process ends. */
    public static void stopServices() {
        for (ServiceController<? extends Service> running : services.values()) {
            try {
                running.destroy();
            } catch (RuntimeException e) {
                // a service of an earlier test, whose application is gone
            }
        }
        services.clear();
    }

    /**
     * Runs the main looper and the started services until the condition holds or the time is up;
     * returns the condition.
     */
    public static boolean until(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) return false;
            runServices();
            idle(40);
        }
        return true;
    }
}
