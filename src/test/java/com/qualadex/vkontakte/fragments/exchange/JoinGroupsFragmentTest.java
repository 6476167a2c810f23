package com.qualadex.vkontakte.fragments.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.util.OrderHistory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import apistub.ExchangeProgram;
import apistub.Host;
import apistub.ParseStub;

/** Job 64: joining another user's ordered group pays the reward, and its row is then marked done. */
public class JoinGroupsFragmentTest extends ExchangeRun {
    private static final long GROUP = 139085104; // a public page the signed-in user is not in

    @Test
    public void joiningIsPaidAndMarkedDone() throws Exception {
        Exchange exchange = new Exchange();
        String orderId = ParseStub.master("POST", "classes/Order", new JSONObject().put("vk", 2).put("type", "groups")
                .put("groupId", GROUP).put("required", 5).put("value", 5).put("price", 5)
                .put("canceled", 0).put("left", 0).put("ACL", new JSONObject())).getString("objectId");
        JoinGroupsFragment screen = exchange.openFromHub(R.string.join_group, JoinGroupsFragment.class);
        RecyclerView rows = screen.getView().findViewById(R.id.dataList);
        Exchange.until(() -> "50".equals(exchange.balance()) && rows.findViewHolderForAdapterPosition(0) != null
                && "+3".equals(price(rows).trim()));
        Host.tap(rows, rows.findViewHolderForAdapterPosition(0).itemView);
        Exchange.until(() -> "53".equals(exchange.balance()) && !price(rows).startsWith("+"));
        assertTrue(OrderHistory.containsOrder("groups", orderId));
        assertEquals(4, ParseStub.master("GET", "classes/Order/" + orderId, null).getInt("value"));
        synchronized (ExchangeProgram.api.store()) {
            JSONArray groups = ExchangeProgram.api.store().getJSONArray("groups");
            for (int i = 0; i < groups.length(); i++)
                if (groups.getJSONObject(i).getLong("id") == GROUP)
                    assertEquals("[1]", groups.getJSONObject(i).getJSONArray("members").toString());
        }
    }

    /** The first row's price cell, without its coin or done image. */
    private static String price(RecyclerView rows) {
        RecyclerView.ViewHolder row = rows.findViewHolderForAdapterPosition(0);
        return row == null ? "" : ((TextView) row.itemView.findViewById(R.id.price)).getText().toString().replace("\uFFFC", "");
    }
}
