/*
 * Shared base for exchange screens that spend a coin balance. Once the activity is created it
 * fetches the balance from ParseBackend and keeps it in a static field shared by every exchange
 * screen. The balance is shown in an animated counter that serves as the action view of the
 * balance menu item. Subclasses read the value through getBalance and report changes through
 * updateBalance, which also calls their refreshContent. They wrap backend calls in showProgress
 * and hideProgress. The class also offers a countdown dialog for a locked period and a formatter
 * for signed coin amounts with a coin icon.
 */
package com.qualadex.vkontakte.fragments.exchange;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.activities.MainActivity;
import com.qualadex.vkontakte.fragments.BaseRequestFragment;
import com.qualadex.vkontakte.ui.CountingTextView;
import com.qualadex.vkontakte.ui.WeakDrawableSpan;
import com.qualadex.vkontakte.util.ParseBackend;
import com.qualadex.vkontakte.util.StatusIcons;
import com.qualadex.vkontakte.util.TextBuilder;

import java.util.Timer;
import java.util.TimerTask;

import bolts.Continuation;
import bolts.Task;

public abstract class BaseExchangeFragment extends BaseRequestFragment {
    /**
     * Static, so the last known balance outlives a single screen and onResume can show it before
     * the backend answers again.
     */
    private static int balance;
    private ProgressDialog progressDialog;
    private AlertDialog lockingDialog;
    private View balanceView;
    private CountingTextView balanceText;

    static protected int getBalance() {
        return balance;
    }

    /**
     * Splits milliseconds into whole seconds, minutes and hours, and adds the hour field only when
     * it is nonzero; e.g. 3,725,000 ms gives s=3725, m=62, h=1 and "01:02:05", while 125,000 ms
     * gives "02:05".
     */
    private String formatTime(long time) {
        long s = time / 1000;
        long m = s / 60;
        long h = m / 60;

        if (h > 0)
            return String.format("%02d:%02d:%02d", h, m % 60, s % 60);
        else
            return String.format("%02d:%02d", m % 60, s % 60);
    }

    /**
     * Called by updateBalance after every balance change, so subclasses can recompute views that
     * depend on the balance, such as slider limits.
     */
    abstract protected void refreshContent();

    @Override
    public void onDestroy() {
        // Both dialogs are dismissed so they cannot outlive the fragment; nulling the progress
        // dialog makes the next showProgress build a new one.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (lockingDialog != null) {
            lockingDialog.dismiss();
            lockingDialog = null;
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the cached static balance at once without animation; balanceText was created in
        // onCreateView.
        balanceText.applyValue(balance, false);
    }

    /**
     * The plus sign is added only for positive amounts: 5 gives "+5 " and the coin icon, -3 gives
     * "-3 " and the icon, and 0 gives "0 " and the icon.
     */
    protected CharSequence buildAmountText(int amount) {
        WeakDrawableSpan iconSpan = new WeakDrawableSpan(StatusIcons.getTintedIcon(R.drawable.coin_24, Color.WHITE));
        TextBuilder builder = new TextBuilder();
        if (amount > 0)
            builder.append("+");
        builder.appendInt(amount).append(" ").appendImage(iconSpan);
        return builder;
    }

    /**
     * hide keeps the dialog instance for reuse by showProgress; nothing happens if no dialog was
     * ever created.
     */
    protected void hideProgress() {
        if (progressDialog != null)
            progressDialog.hide();
    }

    /**
     * Used when the balance cannot be fetched; the screen is left because nothing on it can work
     * without a balance.
     */
    protected void onExchangeError() {
        Program.toast(R.string.exchange_server_unavailable);
        goBack();
    }

    /**
     * Writes the shared static value first, then animates the counter, then lets the subclass
     * refresh, so refreshContent already sees the new balance through getBalance.
     */
    protected void updateBalance(int balance, boolean animate) {
        BaseExchangeFragment.balance = balance;
        balanceText.applyValue(balance, animate);
        refreshContent();
    }

    /**
     * until is an absolute time in epoch milliseconds; the Timer fires every second on its own
     * thread and posts each update to the UI thread, because views may only be touched there.
     */
    protected void showLockingDialog(long until) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.avoid_locking_title);
        final AlertDialog dialog = builder.create();
        lockingDialog = dialog;
        View v = dialog.getLayoutInflater().inflate(R.layout.dialog_avoid_locking, null);
        final TextView textView = (TextView) v.findViewById(R.id.text);
        dialog.setView(v);
        // refresh the remaining time every second, close the dialog once it runs out
        final Timer updateTimer = new Timer();
        updateTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The timer keeps running while the fragment is detached, so ticks with no
                // activity are skipped.
                final Activity activity = getActivity();
                if (activity == null)
                    return;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // When the time is up the dialog is dismissed, which fires the dismiss
                            // listener that stops the timer.
                            long left = until - System.currentTimeMillis();
                            if (left > 0)
                                textView.setText(getString(R.string.avoid_locking_text, formatTime(left)));
                            else
                                dialog.dismiss();
                        } catch (Exception e) {
                            // A failing tick is only logged, so the dialog and the timer keep
                            // going.
                            e.printStackTrace();
                        }
                    }
                });
            }
        }, 0, 1000);

        // Pressing OK leaves the screen; the dialog closes as well, so the dismiss listener still
        // cancels the timer.
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                goBack();
            }
        });
        // Cancelling in the dismiss listener covers every way the dialog closes: the button, the
        // end of the countdown and onDestroy.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                updateTimer.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Builds the dialog lazily and reuses it afterwards; returns without showing anything if the
     * fragment is not attached. The dialog cannot be cancelled by the user, so callers must call
     * hideProgress on every outcome.
     */
    protected void showProgress() {
        if (progressDialog == null) {
            FragmentActivity activity = getActivity();
            if (activity == null)
                return;

            progressDialog = new ProgressDialog(activity);
            progressDialog.setTitle(R.string.wait);
            progressDialog.setMessage(getString(R.string.operation_in_progress));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The host is cast to MainActivity, so this fragment may only be placed in that activity.
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null)
            activity.setBackNavigationMode(true);

        // The balance is fetched each time the activity is created; the continuation runs on the
        // UI thread so it can update views, and a fault leaves the screen through onExchangeError.
        ParseBackend.getBalance().continueWith(new Continuation<Integer, Void>() {
            @Override
            public Void then(Task<Integer> task) {
                if (task.isFaulted())
                    onExchangeError();
                else
                    updateBalance(task.getResult(), false);
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without setHasOptionsMenu the system would never call onCreateOptionsMenu, and the
        // balance counter would not appear.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.balance, menu);
        MenuItem amountButton = menu.findItem(R.id.balance);
        // The balance view inflated in onCreateView becomes the menu item's content.
        amountButton.setActionView(balanceView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent because it becomes a menu action view; the method returns
        // null, and subclasses call it and return their own layout.
        balanceView = inflater.inflate(R.layout.menu_balance, null);
        balanceText = balanceView.findViewById(R.id.balance);
        return null;
    }
}
