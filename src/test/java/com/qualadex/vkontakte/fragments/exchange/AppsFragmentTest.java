package com.qualadex.vkontakte.fragments.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.util.OrderHistory;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import apistub.Host;
import apistub.ParseStub;

/** Job 65: an app installed from the list is paid once; a second claim pays nothing, here or at the backend. */
public class AppsFragmentTest extends ExchangeRun {
    private static final String APP = "com.axiommobile.multtable";

    @Test
    public void anInstalledAppIsPaidOnce() throws Exception {
        Exchange exchange = new Exchange();
        AppsFragment2 screen = exchange.openFromHub(R.string.install_app, AppsFragment2.class);
        RecyclerView rows = screen.getView().findViewById(R.id.dataList);
        Exchange.until(() -> "50".equals(exchange.balance()) && rows.getChildCount() > 1);
        View row = rows.getChildAt(1);
        assertTrue(Host.texts(row).contains(exchange.activity.getString(R.string.app_name_mult_table)));

        // Not installed yet: the store's page opens; the app is installed there and the user comes back.
        Host.tap(rows, row);
        assertEquals("market://details?id=" + APP, shadowOf(exchange.activity).getNextStartedActivity().getDataString());
        exchange.controller.pause().stop();
        PackageInfo app = new PackageInfo();
        app.packageName = APP;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
        exchange.controller.restart().resume();
        Exchange.until(() -> "80".equals(exchange.balance()));
        assertTrue(OrderHistory.containsOrder("apps", APP));

        // Installed and paid: a tap sends nothing (no answer's toast).
        int toasts = ShadowToast.shownToastCount();
        Host.tap(rows, rows.getChildAt(1));
        Host.idle(1000);
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals("80", exchange.balance());

        // With the program's own history gone (a new install), the backend refuses and the claim is remembered again.
        exchange.activity.getSharedPreferences("ORDERS_1", 0).edit().clear().commit();
        Host.tap(rows, rows.getChildAt(1));
        Exchange.until(() -> OrderHistory.containsOrder("apps", APP));
        assertEquals("80", exchange.balance());
        assertEquals(1, ParseStub.master("GET", "classes/AppInstall", null).getJSONArray("results").length());
    }
}
