package com.qualadex.vkontakte.fragments.exchange;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.api.Session;

import org.json.JSONObject;
import org.junit.Test;

import apistub.ParseStub;

/** Job 57: the user's orders are listed, and cancelling one refunds the likes not yet given. */
public class UserOrdersFragmentTest extends ExchangeRun {
    @Test
    public void cancellingAnOrderRefundsWhatIsLeft() throws Exception {
        Exchange exchange = new Exchange();
        long me = Session.getUserId();
        String id = ParseStub.master("POST", "classes/Order", new JSONObject().put("vk", me).put("type", "likes")
                .put("ownerId", me).put("photoId", 1).put("required", 10).put("value", 8).put("price", 2)
                .put("canceled", 0).put("left", 0).put("ACL", new JSONObject())).getString("objectId");
        UserOrdersFragment screen = exchange.openFromHub(R.string.my_orders, UserOrdersFragment.class);
        RecyclerView list = screen.getView().findViewById(R.id.dataList);
        Exchange.until(() -> "50".equals(exchange.balance()) && list.getChildCount() == 1);
        View cancel = list.getChildAt(0).findViewById(R.id.cancel);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        cancel.performClick();
        Exchange.until(() -> "66".equals(exchange.balance()));
        JSONObject order = ParseStub.master("GET", "classes/Order/" + id, null);
        assertEquals(1, order.getInt("canceled"));
        assertEquals(8, order.getInt("left"));
    }
}
