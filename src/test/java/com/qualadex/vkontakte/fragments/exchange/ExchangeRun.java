package com.qualadex.vkontakte.fragments.exchange;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import apistub.ExchangeProgram;

/** An exchange test's run of the program: ExchangeProgram starts the API stand-in, which each test stops at its end. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExchangeProgram.class)
abstract class ExchangeRun {
    @After
    public void stopApi() {
        ExchangeProgram.api.stop();
    }
}
