/*
 * Ties pending API requests, one broadcast receiver and EventRegistry registration to this
 * fragment's lifecycle overrides. Requests enter pendingRequests through addRequest or
 * sendRequest. CallbackWrapper or RequestCleanup removes each request when its handler runs, and
 * M0 cancels whatever is still pending. At most one receiver is kept, and it forwards intents to
 * the overridable onIntentReceived. The resumed flag is set in c1 and cleared in X0, while e1 and
 * f1 register and unregister the fragment with EventRegistry, and f1 also hides the soft keyboard.
 */
package app.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.activities.MainActivity;

import api.ApiError;
import api.ApiError.ApiErrorCause;
import api.ApiRequest;
import api.ApiRequest.ApiCallback;
import api.ApiResponse;
import events.EventRegistry;
import app.resources.Settings2;
import app.ui.ViewVisibility;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public abstract class BaseFragment extends Fragment {
    protected RecyclerView recyclerView;
    /**
     * Holds every request passed to addRequest or sendRequest until a completion handler removes
     * it or cancelRequests empties the list; a null request is never added.
     */
    private final List<ApiRequest> pendingRequests = new ArrayList<>();
    /**
     * Set at the end of c1 and cleared at the start of X0; read through isResumed.
     */
    private boolean resumed;
    private BroadcastReceiver broadcastReceiver;

    @Override
    public void B0(Bundle savedInstanceState) {
        super.B0(savedInstanceState);

        // The cast expects an AppCompatActivity host; with no host the method ends before any view
        // work.
        AppCompatActivity activity = (AppCompatActivity) B();

        if (activity == null) {
            return;
        }

        // Back-navigation mode is switched off only for a MainActivity host; other hosts skip this
        // step.
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).setBackNavigationMode(false);
        }

        View bottomBar = activity.findViewById(R.id.bottom_bar);
        // With the bottom bar setting on, setInvisibleWithAnimation runs on the bar here;
        // BaseListFragment2 calls setVisibleWithAnimation after its super.B0 returns, so the
        // subclass decides the final state.
        if(Settings2.isBottomBarEnabled()) {
            ViewVisibility.setInvisibleWithAnimation(bottomBar, false);
        }
    }

    @Override
    public void X0() {
        // The flag is cleared before the superclass call, so isResumed already reads false while
        // super.X0 runs.
        resumed = false;
        super.X0();
    }

    @Override
    public void c1() {
        super.c1();
        // Set only after super.c1 returns, so code running inside that call still sees false.
        resumed = true;
    }

    @Override
    public void M0() {
        // Teardown order: pending requests are cancelled and cleared, the receiver is unregistered
        // and dropped, and the list's adapter is detached, all before super.M0.
        cancelRequests();

        if (broadcastReceiver != null) {
            Context context = Program.getAppContext();
            i0.a_2.b(context).e(broadcastReceiver);
            broadcastReceiver = null;
        }

        if (recyclerView != null) {
            // recyclerView itself stays assigned; only its adapter is removed.
            recyclerView.setAdapter(null);
        }

        super.M0();
    }

    @Override
    public void e1() {
        super.e1();

        EventRegistry.register(this);
    }

    @Override
    public void f1() {
        // Unregistering first means no EventRegistry event reaches this fragment during the
        // keyboard handling below.
        EventRegistry.unregister(this);

        // Hides the soft keyboard from whichever view has focus. Any exception is printed and
        // swallowed, so super.f1 always runs.
        try {
            Activity activity = B();
            if (activity != null) {
                View currentFocus = activity.getCurrentFocus();
                if(currentFocus != null) {
                    InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if(imm != null) {
                        imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                    }
                }
            }
        } catch(Exception e1) {
            e1.printStackTrace();
        }

        super.f1();
    }

    //region Wrappers for Activity methods

    protected void setTitle(CharSequence title) {
        // Does nothing when there is no host or the host has no support action bar.
        AppCompatActivity activity = (AppCompatActivity) B();
        if (activity == null) {
            return;
        }

        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar == null) {
            return;
        }

        actionBar.z(title);
    }

    protected void setTitle(int resId) {
        AppCompatActivity activity = (AppCompatActivity) B();
        if (activity == null) {
            return;
        }

        setTitle(activity.getString(resId));
    }

    protected void setSubtitle(CharSequence subTitle) {
        AppCompatActivity activity = (AppCompatActivity) B();
        if (activity == null) {
            return;
        }

        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar == null) {
            return;
        }

        actionBar.B(subTitle);
    }

    protected void goBack() {
        Activity activity = B();
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    //endregion

    protected final void addRequest(ApiRequest request, ApiCallback callback) {
        // A null request is ignored, so its callback is never installed or called.
        if (request == null) {
            return;
        }

        pendingRequests.add(request);

        // Installs a CallbackWrapper: the caller's callback runs first, and then the request is
        // removed from pendingRequests.
        request.setCallback(new CallbackWrapper(this, callback));
    }

    /**
     * Returns the task from toTask with a RequestCleanup passed to i, instead of taking a
     * callback. A null request yields p0.g_2.l with a NullPointerException and is not tracked.
     */
    protected final p0.g_2<ApiResponse> sendRequest(ApiRequest request) {
        if (request == null) {
            return p0.g_2.l(new NullPointerException("Request is null"));
        }

        pendingRequests.add(request);

        return request.toTask().i(new RequestCleanup(this));
    }

    private void removeRequest(ApiRequest request) {
        pendingRequests.remove(request);
    }

    /**
     * Cancels every tracked request, then empties the list in one step, so later removals by the
     * wrapper or cleanup find nothing left to remove.
     */
    protected final void cancelRequests() {
        for (ApiRequest request : pendingRequests) {
            request.cancel();
        }

        pendingRequests.clear();
    }

    public final boolean isResumed() {
        return resumed;
    }

    /**
     * Keeps at most one receiver: any earlier one is unregistered before a new one is made for the
     * given filter, so a second call replaces the first instead of adding to it.
     */
    public void registerReceiver(IntentFilter intentFilter) {
        if (broadcastReceiver != null) {
            Context context = Program.getAppContext();
            i0.a_2.b(context).e(broadcastReceiver);
            broadcastReceiver = null;
        }

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Intents are passed on only while r0() returns true.
                if (r0()) {
                    onIntentReceived(intent);
                }
            }
        };

        Context context = Program.getAppContext();
        i0.a_2.b(context).c(broadcastReceiver, intentFilter);
    }

    /**
     * Empty hook for subclasses; BaseListFragment2 overrides it to react to poll updates.
     */
    protected void onIntentReceived(Intent intent) {

    }

    // Passes results on to the wrapped callback, then forgets the finished request.
    private static final class CallbackWrapper extends ApiCallback {
        /**
         * Set to null in finish, so a later onResponse or onError on the same wrapper no longer
         * reaches the caller's callback.
         */
        private ApiCallback callback;
        /**
         * Held weakly, so a pending request does not keep the fragment reachable; once the
         * fragment is gone, finish only drops the callback.
         */
        private final WeakReference<BaseFragment> fragmentRef;

        CallbackWrapper(BaseFragment fragment, ApiCallback callback) {
            this.callback = callback;
            this.fragmentRef = new WeakReference<>(fragment);
        }

        private void finish(ApiRequest request) {
            callback = null;

            BaseFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }

            fragment.removeRequest(request);
        }

        @Override
        public void onResponse(ApiResponse response) throws JSONException {
            // If the caller's callback throws JSONException, finish is skipped and the request
            // stays in the list until cancelRequests.
            if (callback != null) {
                callback.onResponse(response);
            }

            finish(response.request);
        }

        @Override
        public void onError(ApiError error) {
            if (callback != null) {
                callback.onError(error);
            }

            finish(error.request);
        }
    }

    // Removes the request from the pending list once its task has finished.
    private static final class RequestCleanup implements p0.e_2<ApiResponse, p0.g_2<ApiResponse>> {
        private final WeakReference<BaseFragment> fragmentRef;

        RequestCleanup(BaseFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public p0.g_2<ApiResponse> a(p0.g_2<ApiResponse> task) {
            // A request is removed only when r() is true, taken from o(), or when s() is true and
            // n() is an ApiErrorCause; any other task passes through without removal.
            BaseFragment fragment = fragmentRef.get();
            if (fragment != null) {
                if (task.r()) {
                    fragment.removeRequest(task.o().request);
                } else if (task.s() && task.n() instanceof ApiErrorCause) {
                    fragment.removeRequest(((ApiErrorCause) task.n()).error.request);
                }
            }

            // The same task is handed back, so the chain continues with the original result.
            return task;
        }
    }
}
