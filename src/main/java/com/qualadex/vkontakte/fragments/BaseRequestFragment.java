/*
 * Base fragment that tracks the API requests it starts, so they can be cancelled when it is
 * destroyed, and that ties a local broadcast receiver and a DraftStore registration to its
 * lifecycle. Subclasses send requests through sendRequest with a callback or through
 * sendRequestTask for a Bolts task. Each adds the request to a shared list, and a wrapper that
 * holds the fragment only weakly removes it when it finishes. onDestroy cancels whatever is still
 * listed, unregisters the receiver and detaches the adapter of recyclerView, which a subclass
 * assigns. onStart registers with DraftStore, and onStop unregisters and hides the soft keyboard.
 */
package com.qualadex.vkontakte.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.activity.ComponentActivity;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import bolts.Continuation;
import bolts.Task;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.Settings2;
import com.qualadex.vkontakte.activities.MainActivity;
import com.qualadex.vkontakte.api.ApiError;
import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.error.ApiException;
import com.qualadex.vkontakte.events.DraftStore;
import com.qualadex.vkontakte.util.ViewAnimator2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public abstract class BaseRequestFragment extends Fragment {

    /**
     * True between onResume and onPause.
     */
    private boolean resumed;

    /**
     * Requests started through sendRequest or sendRequestTask that are still in flight; entries
     * leave when they complete or when cancelRequests runs.
     */
    private List<ApiRequest> requests = new ArrayList<>();
    private BroadcastReceiver receiver;
    protected RecyclerView recyclerView;

    /**
     * Bolts continuation that drops a finished request from the fragment's list; the weak
     * reference lets the fragment be collected while the task is still pending.
     */
    private static final class WeakCompletionHandler implements Continuation {

        private WeakReference<BaseRequestFragment> fragmentRef;

        WeakCompletionHandler(BaseRequestFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        public Task<ApiResponse> onComplete(Task<ApiResponse> task) {
            if (fragmentRef != null) {
                BaseRequestFragment fragment = fragmentRef.get();
                if (fragment != null) {
                    // On success the response carries its request, and an ApiException failure
                    // carries it in its ApiError; cancelled tasks and other errors leave the
                    // request listed until cancelRequests clears it.
                    if (task.isCompleted() && !task.isFaulted() && !task.isCancelled()) {
                        fragment.removeRequest(task.getResult().request);
                    } else if (task.isFaulted() && task.getError() instanceof ApiException) {
                        fragment.removeRequest(((ApiException) task.getError()).getError().request);
                    }
                }
            }
            // Returned unchanged, so callers of sendRequestTask see the original result or error.
            return task;
        }

        @Override
        public Object then(Task task) {
            onComplete(task);
            return task;
        }
    }

    private void removeRequest(ApiRequest request) {
        requests.remove(request);
    }

    /**
     * Wraps the subclass callback, forwarding each outcome and then removing the request; the
     * fragment is held weakly so a pending request does not keep it alive.
     */
    private static final class WeakRequestCallback extends ApiRequest.ApiCallback {

        private WeakReference<BaseRequestFragment> fragmentRef;
        private ApiRequest.ApiCallback requestCallback;

        WeakRequestCallback(BaseRequestFragment fragment, ApiRequest.ApiCallback requestCallback) {
            this.requestCallback = requestCallback;
            fragmentRef = new WeakReference<>(fragment);
        }

        /**
         * Clears the inner callback first so any later outcome is not forwarded again, then drops
         * the request only if the fragment still exists.
         */
        private void detachRequest(ApiRequest request) {
            this.requestCallback = null;
            if (this.fragmentRef == null) return;
            BaseRequestFragment fragment = fragmentRef.get();
            if (fragment == null) return;
            fragment.removeRequest(request);
        }

        @Override
        public void onSuccess(ApiResponse response) throws JSONException {
            if (requestCallback != null) {
                // If the inner onSuccess throws, the exception leaves before detachRequest, so the
                // request stays listed until cancelRequests.
                requestCallback.onSuccess(response);
            }
            // detach request
            detachRequest(response.request);
        }

        @Override
        public void onFailure(ApiError error) {
            if (requestCallback != null) {
                requestCallback.onFailure(error);
            }
            // detach request
            detachRequest(error.request);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            if(activity instanceof MainActivity) {
                ((MainActivity) activity).setBackNavigationMode(false);
            }
            // Hides the bottom bar only when the bottom-bar setting is on; subclasses that want it
            // visible must show it again after calling this method.
            View bottomBar = activity.findViewById(R.id.bottom_bar);
            if (Settings2.isBottomBar()) {
                ViewAnimator2.hideInvisible(bottomBar, false);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cancels every still-listed request and empties the list.
        cancelRequests();
        if (receiver != null) {
            // Uses the same application context as registerBroadcast, so it reaches the same
            // LocalBroadcastManager instance.
            LocalBroadcastManager.getInstance(Program.getAppContext()).unregisterReceiver(receiver);
            receiver = null;
        }
        if (recyclerView != null) {
            // Detaching the adapter releases the view's hold on it; subclasses may keep the
            // adapter beyond the view.
            recyclerView.setAdapter(null);
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        resumed = false;
        super.onPause();
    }

    /**
     * Clearing after the loop avoids modifying the list while it is being iterated.
     */
    protected final void cancelRequests() {
        for (ApiRequest r : requests) {
            r.cancel();
        }
        requests.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    protected final void sendRequest(ApiRequest request, ApiRequest.ApiCallback requestCallback) {
        // A null request is ignored silently, and the callback is never called.
        if (request == null) {
            return;
        }
        // Added before execute, so a completion that removes it finds it in the list.
        requests.add(request);
        request.execute(new WeakRequestCallback(this, requestCallback));
    }

    protected final Task<ApiResponse> sendRequestTask(ApiRequest request) {
        if (request == null) {
            // Unlike sendRequest, a null request yields an already-failed task, so continuation
            // chains still run.
            return Task.forError(new NullPointerException("Request is null"));
        }
        requests.add(request);
        // continueWithTask runs the handler on success, failure and cancellation alike.
        return request.asTask().continueWithTask(new WeakCompletionHandler(this));
    }

    @Override
    public void onStart() {
        super.onStart();
        DraftStore.register(this);
    }

    protected void goBack()
    {
        ComponentActivity activity = getActivity();
        // getActivity returns null when the fragment is detached; nothing happens then.
        if(activity != null)
            activity.onBackPressed();
    }

    @Override
    public void onStop() {
        // Unregister here, paired with the register in onStart, so the store never keeps a stopped
        // fragment.
        DraftStore.unregister(this);
        // скрыть клавиатуру
        try {
            // Check if no view has focus
            Activity activity = getActivity();
            if (activity != null) {
                View view = activity.getCurrentFocus();
                if (view != null) {
                    InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if(manager != null)
                        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        } catch (Exception e) {
            // Any failure while hiding the keyboard is printed and swallowed, so super.onStop
            // always runs.
            e.printStackTrace();
        }

        super.onStop();
    }

    protected void onBroadcastReceived(Intent intent) {

    }

    public void registerBroadcast(IntentFilter filter) {
        // At most one receiver is registered; a second call replaces the first filter entirely.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(Program.getAppContext()).unregisterReceiver(receiver);
            receiver = null;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts arriving while the fragment is not added are dropped.
                if (isAdded()) {
                    onBroadcastReceived(intent);
                }
            }
        };
        LocalBroadcastManager.getInstance(Program.getAppContext()).registerReceiver(receiver, filter);
    }
}
