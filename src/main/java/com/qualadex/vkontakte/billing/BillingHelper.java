package com.qualadex.vkontakte.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * In-app purchases through the billing service (interface version 3, products of type "inapp").
 * Queries run on a worker thread and their results reach the listener on the main thread; a
 * purchase flow ends in handleActivityResult.
 */
public class BillingHelper {
    private static final String TAG = "BillingHelper";
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE = "inapp";
    private static final int PURCHASE_REQUEST_CODE = 10001;

    public interface BillingListener {
        void onSetupFinished(boolean success, String error);

        /**
         * null when the products could not be loaded.
         */
        void onProductsLoaded(List<ProductDetails> products);

        void onInventoryLoaded(boolean success, Inventory inventory, String message);

        void onPurchaseFinished(boolean success, String message, Purchase purchase);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private IInAppBillingService service;
    private BillingListener listener;
    private String packageName;

    public void startSetup(Activity activity, BillingListener listener) {
        this.listener = listener;
        packageName = activity.getPackageName();
        service = IInAppBillingService.bind(activity);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                String error;
                try {
                    int code = service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE);
                    error = code == IInAppBillingService.RESULT_OK ? null : describe(code);
                } catch (Exception e) {
                    error = e.toString();
                }
                final String message = error;
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSetupFinished(message == null, message);
                    }
                });
            }
        });
    }

    public void loadSkuDetails(final ArrayList<String> skus) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                List<ProductDetails> products = null;
                try {
                    Bundle query = new Bundle();
                    query.putStringArrayList("ITEM_ID_LIST", skus);
                    Bundle answer = service.getSkuDetails(API_VERSION, packageName, ITEM_TYPE, query);
                    if (answer.getInt("RESPONSE_CODE") == IInAppBillingService.RESULT_OK) {
                        products = new ArrayList<>();
                        for (String json : answer.getStringArrayList("DETAILS_LIST"))
                            products.add(new ProductDetails(json));
                    }
                } catch (Exception e) {
                    Log.w(TAG, "product details", e);
                }
                final List<ProductDetails> result = products;
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onProductsLoaded(result);
                    }
                });
            }
        });
    }

    /**
     * Reads every page of owned products.
     */
    public void queryInventory() {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                Inventory inventory = new Inventory();
                String error = null;
                try {
                    String continuation = null;
                    do {
                        Bundle answer = service.getPurchases(API_VERSION, packageName, ITEM_TYPE, continuation);
                        int code = answer.getInt("RESPONSE_CODE");
                        if (code != IInAppBillingService.RESULT_OK) {
                            error = describe(code);
                            break;
                        }
                        for (String data : answer.getStringArrayList("INAPP_PURCHASE_DATA_LIST"))
                            inventory.addPurchase(new Purchase(data));
                        continuation = answer.getString("INAPP_CONTINUATION_TOKEN");
                    } while (continuation != null && !continuation.isEmpty());
                } catch (Exception e) {
                    error = e.toString();
                }
                final Inventory result = error == null ? inventory : null;
                final String message = error;
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onInventoryLoaded(message == null, result, message);
                    }
                });
            }
        });
    }

    /**
     * Starts the service's purchase screen; a refusal reaches the listener at once.
     */
    public void launchPurchaseFlow(Activity activity, String sku) {
        if (service == null || activity == null)
            return;
        try {
            Bundle answer = service.getBuyIntent(API_VERSION, packageName, sku, ITEM_TYPE, "");
            int code = answer.getInt("RESPONSE_CODE");
            if (code != IInAppBillingService.RESULT_OK) {
                listener.onPurchaseFinished(false, describe(code), null);
                return;
            }
            PendingIntent buyIntent = answer.getParcelable("BUY_INTENT");
            activity.startIntentSenderForResult(buyIntent.getIntentSender(), PURCHASE_REQUEST_CODE, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            listener.onPurchaseFinished(false, e.toString(), null);
        }
    }

    /**
     * True when the result is the purchase flow's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PURCHASE_REQUEST_CODE)
            return false;
        int code = data == null ? IInAppBillingService.RESULT_USER_CANCELED : data.getIntExtra("RESPONSE_CODE", IInAppBillingService.RESULT_OK);
        String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        if (resultCode == Activity.RESULT_OK && code == IInAppBillingService.RESULT_OK && purchaseData != null) {
            try {
                listener.onPurchaseFinished(true, null, new Purchase(purchaseData));
            } catch (Exception e) {
                listener.onPurchaseFinished(false, e.toString(), null);
            }
        } else {
            listener.onPurchaseFinished(false, describe(code == IInAppBillingService.RESULT_OK ? IInAppBillingService.RESULT_USER_CANCELED : code), null);
        }
        return true;
    }

    /**
     * Blocks, so it is called off the main thread.
     */
    public void consume(Purchase purchase) {
        if (service == null)
            return;
        try {
            int code = service.consumePurchase(API_VERSION, packageName, purchase.getToken());
            if (code != IInAppBillingService.RESULT_OK)
                Log.w(TAG, "consume " + purchase.getProductId() + ": " + describe(code));
        } catch (Exception e) {
            Log.w(TAG, "consume", e);
        }
    }

    public void dispose() {
        worker.shutdownNow();
        service = null;
        listener = null;
    }

    /**
     * Results that arrive after dispose go nowhere.
     */
    private void post(final Runnable result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    result.run();
            }
        });
    }

    private static String describe(int code) {
        switch (code) {
            case 1:
                return "Purchase cancelled";
            case 2:
                return "Network connection is down";
            case 3:
                return "Billing is not available";
            case 4:
                return "Product is not available";
            case 5:
                return "Invalid arguments given to the billing service";
            case 7:
                return "Product is already owned";
            case 8:
                return "Product is not owned";
            default:
                return "Billing error " + code;
        }
    }
}
