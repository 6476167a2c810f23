/*
 * Buys coin packs through in-app billing. onCreate starts BillingHelper setup. When setup
 * finishes, the screen requests details for the two product IDs and the owned inventory, and
 * enables the purchase button. The loaded details fill the two radio labels with coin amount and
 * price, and the button launches the purchase flow for the checked option. Each purchase, whether
 * just finished or found in the inventory, goes through processPurchase: ParseBackend verifies it,
 * the returned coins are added to the balance, and the purchase is then consumed.
 */
package com.qualadex.vkontakte.fragments.exchange;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.billing.BillingHelper;
import com.qualadex.vkontakte.billing.Inventory;
import com.qualadex.vkontakte.billing.ProductDetails;
import com.qualadex.vkontakte.billing.Purchase;
import com.qualadex.vkontakte.ui.WeakDrawableSpan;
import com.qualadex.vkontakte.util.ParseBackend;
import com.qualadex.vkontakte.util.StatusIcons;
import com.qualadex.vkontakte.util.TextBuilder;
import com.qualadex.vkontakte.util.ThemeColors;
import com.qualadex.vkontakte.util.ThemeHelper;

import java.util.ArrayList;
import java.util.List;

import bolts.Continuation;
import bolts.Task;

public class PurchaseCoinsFragment extends BaseExchangeFragment implements View.OnClickListener, BillingHelper.BillingListener {


    TextView purchaseButton;
    RadioGroup pricesGroup;
    RadioButton price1Button;
    RadioButton price2Button;

    /**
     * Created in onCreate, then disposed and set to null in onDestroyView.
     */
    BillingHelper billing;

    // Drops the fractional part of ruble prices
    private String formatPrice(ProductDetails details) {
        String price = details.getPrice();
        // A price without the ruble sign is returned unchanged. For "99,00 ₽" the comma sits at
        // index 2, and the result is "99 ₽".
        if (!price.contains("\u20bd"))
            return price;
        int idx = price.indexOf(",");

        if (idx == -1)
            return price;

        return price.substring(0, idx) + " \u20bd";
    }

    /**
     * The coin count is the config value stored under the product ID itself.
     */
    private CharSequence buildPriceLabel(ProductDetails details) {
        TextBuilder builder = new TextBuilder();

        String str = getString(R.string.coins_and_price, ParseBackend.getConfigInt(details.getSku()), formatPrice(details));
        builder.append(str);

        // the '#' placeholder is replaced with the coin icon
        int idx = str.indexOf("#");

        if (idx != -1) {
            WeakDrawableSpan coin_image = new WeakDrawableSpan(StatusIcons.getTintedIcon(R.drawable.coin_24, ThemeColors.getAccentColor()));
            // The span covers only the single "#" at idx, so only the first "#" in the string
            // becomes an icon.
            builder.setSpan(coin_image, idx, idx + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return builder;
    }

    private void showError(String error) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setMessage(error);
        // The button listener is empty; tapping it just closes the dialog.
        dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.show();
    }

    /**
     * Verification comes first. Its integer is added to the balance and shown in a toast on the UI
     * thread. Only after that is the purchase consumed on a background thread, so an item is
     * consumed only once the backend has credited it.
     */
    private void processPurchase(final Purchase purchase) {
        showProgress();
        ParseBackend.verifyPurchase(purchase)
                .onSuccess(new Continuation<Integer, Void>() {
                    @Override
                    public Void then(Task<Integer> task) {
                        int priceAdded = task.getResult();
                        updateBalance(getBalance() + priceAdded, true);
                        Program.showToast(buildAmountText(priceAdded));
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR)
                .onSuccess(new Continuation<Void, Void>() {
                    @Override
                    public Void then(Task<Void> task) {
                        // consume item
                        billing.consume(purchase);
                        return null;
                    }
                }, Task.BACKGROUND_EXECUTOR)
                .continueWith(new Continuation<Void, Void>() {
                    @Override
                    public Void then(Task<Void> task) {
                        hideProgress();
                        if (task.isFaulted()) {
                            String error = task.getError().getMessage();

                            if (error.equals("Bad purchase token")) {
                                // На всякий случай попытаемся еще раз потребить покупку
                                billing.consume(purchase);
                            } else
                                Program.showToast(error);
                        }
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR);

    }

    @Override
    public void onDestroyView() {
        // The billing helper is released together with the view.
        if (billing != null)
            billing.dispose();
        billing = null;
        super.onDestroyView();
    }

    @Override
    public void onProductsLoaded(List<ProductDetails> products) {
        if (products == null)
            return;

        for (ProductDetails details : products) {
            switch (details.getSku()) {
                case "com.qualadex.vkontakte.r99":
                    price1Button.setText(buildPriceLabel(details));
                    break;
                case "com.qualadex.vkontakte.r199":
                    price2Button.setText(buildPriceLabel(details));
                    break;
                default:
                    break;


            }
        }
    }

    @Override
    public void onPurchaseFinished(boolean success, String message, Purchase p) {
        // A failed flow shows its message in a dialog; a successful one is verified, credited and
        // consumed.
        if (!success) {
            showError(message);
        } else
            processPurchase(p);
    }

    @Override
    public void onInventoryLoaded(boolean success, Inventory inventory, String message) {
        // If setup or the query fails, the message is shown in a dialog. Otherwise each of the two
        // products still owned is passed through processPurchase, which credits it and then
        // consumes it. Both can run at once if both are owned.
        if (!success) {
            showError(message);
        } else {
            Purchase p;

            p = inventory.getPurchase("com.qualadex.vkontakte.r99");
            if (p != null)
                processPurchase(p);

            p = inventory.getPurchase("com.qualadex.vkontakte.r199");
            if (p != null)
                processPurchase(p);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.equals(purchaseButton)) {
            // The price1 option maps to the first product ID and price2 to the second. With no
            // option checked nothing happens; onCreateView checks price1 by default.
            switch (pricesGroup.getCheckedRadioButtonId()) {
                case R.id.price1:
                    billing.launchPurchaseFlow(getActivity(), "com.qualadex.vkontakte.r99");
                    break;
                case R.id.price2:
                    billing.launchPurchaseFlow(getActivity(), "com.qualadex.vkontakte.r199");
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppCompatActivity activity = ((AppCompatActivity) getActivity());
        if (activity != null) {
            activity.getSupportActionBar().setTitle(R.string.purchase_coins);
            activity.getSupportActionBar().setSubtitle(R.string.nav_menu_like_exchange);
            ThemeHelper.applyActionBarBackground(activity);
        }

        // If the constructor throws, billing stays null; if startSetup throws, billing keeps the
        // helper. In both cases the error is shown as a dialog.
        try {
            billing = new BillingHelper();
            billing.startSetup(getActivity(), this);

        } catch (Exception ex) {
            showError(ex.toString());
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results the billing helper recognizes stop here; all others go on to the base fragment.
        if (!billing.handleActivityResult(requestCode, resultCode, data))
            // not handled, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSetupFinished(boolean success, String error) {
        // Details and inventory are requested one after the other. Their results arrive through
        // onProductsLoaded and onInventoryLoaded.
        if (!success) {
            showError(error);
        } else {
            ArrayList<String> skuList = new ArrayList<>();
            skuList.add("com.qualadex.vkontakte.r99");
            skuList.add("com.qualadex.vkontakte.r199");

            billing.loadSkuDetails(skuList);
            billing.queryInventory();
            purchaseButton.setEnabled(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container != null)
            container.setPadding(0, ThemeHelper.getActionBarHeight(), 0, 0);

        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_purchase_coins, container, false);
        pricesGroup = (RadioGroup) view.findViewById(R.id.prices);
        price1Button = (RadioButton) view.findViewById(R.id.price1);
        price2Button = (RadioButton) view.findViewById(R.id.price2);


        purchaseButton = (TextView) view.findViewById(R.id.purchase);
        // The first price option starts checked, so a tap on the purchase button always has a
        // choice to act on.
        pricesGroup.check(R.id.price1);

        purchaseButton.setBackgroundDrawable(StatusIcons.getTintedIcon(R.drawable.purchase_background, ThemeColors.getAccentColor()));
        purchaseButton.setTextColor(ThemeHelper.getThemeBarColor());
        purchaseButton.setOnClickListener(this);

        return view;
    }

    @Override
    protected void refreshContent() {

    }
}
