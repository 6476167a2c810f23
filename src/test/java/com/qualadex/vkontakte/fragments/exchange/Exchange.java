package com.qualadex.vkontakte.fragments.exchange;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.activities.MainActivity;
import com.qualadex.vkontakte.fragments.NavigationFragment;

import java.util.function.BooleanSupplier;

import org.robolectric.android.controller.ActivityController;

import apistub.ExchangeProgram;
import apistub.Host;

/** The exchange tests' part of a run: signs in and opens the exchange as a person does, from the drawer. */
final class Exchange {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    @SuppressWarnings("unchecked")
    Exchange() throws Exception {
        controller = (ActivityController<MainActivity>) Host.startSignedIn(ExchangeProgram.api);
        activity = controller.get();
        Host.followIntents(controller);
    }

    Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Taps the drawer's Like exchange entry and waits for the hub. */
    LikeExchangeFragment openHub() throws Exception {
        NavigationFragment drawer = (NavigationFragment) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        RecyclerView menu = drawer.getView().findViewById(R.id.dataList);
        String entry = activity.getString(R.string.nav_menu_like_exchange);
        for (int position = 0; position < menu.getAdapter().getItemCount(); position++) {
            menu.scrollToPosition(position);
            Host.idle(50);
            RecyclerView.ViewHolder holder = menu.findViewHolderForAdapterPosition(position);
            TextView title = holder.itemView.findViewById(R.id.title);
            if (title != null && entry.contentEquals(title.getText())) {
                Host.tap(menu, holder.itemView);
                break;
            }
        }
        until(() -> {
            follow();
            return shown() instanceof LikeExchangeFragment;
        });
        return (LikeExchangeFragment) shown();
    }

    /** Taps the hub's row with the given title and waits for the screen it opens. */
    <T extends Fragment> T openFromHub(int title, Class<T> screen) throws Exception {
        RecyclerView rows = openHub().getView().findViewById(R.id.dataList);
        until(() -> rows.getAdapter().getItemCount() > 0);
        String text = activity.getString(title);
        for (int position = 0; position < rows.getAdapter().getItemCount(); position++) {
            rows.scrollToPosition(position);
            Host.idle(50);
            RecyclerView.ViewHolder holder = rows.findViewHolderForAdapterPosition(position);
            TextView row = holder.itemView.findViewById(R.id.title);
            if (text.contentEquals(row.getText())) {
                Host.tap(rows, holder.itemView);
                break;
            }
        }
        until(() -> {
            follow();
            return screen.isInstance(shown());
        });
        return screen.cast(shown());
    }

    /** The balance the action bar shows. */
    String balance() {
        return balance(activity.getWindow().getDecorView());
    }

    private static String balance(View view) {
        if (view instanceof TextView && view.getId() == R.id.balance) return ((TextView) view).getText().toString();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String found = balance(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    void follow() {
        try {
            Host.followIntents(controller);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    static void until(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Host.idle(50);
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }
}
