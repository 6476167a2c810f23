package com.qualadex.vkontakte.fragments.exchange;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import apistub.Host;

/** Job 56: the drawer opens the exchange hub, which shows the balance and the backend's prices. */
public class LikeExchangeFragmentTest extends ExchangeRun {
    @Test
    public void theDrawerOpensTheHubWithTheBalanceAndPrices() throws Exception {
        Exchange exchange = new Exchange();
        LikeExchangeFragment hub = exchange.openHub();
        Exchange.until(() -> "50".equals(exchange.balance()));
        List<String> texts = Host.texts(hub.getView());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("2", "3", "5", "+1", "+2")));
    }
}
