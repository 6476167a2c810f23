/*
 * Declares three parameterless void callbacks that every implementing class must supply.
 */
package com.qualadex.vkontakte.api;

public interface StepCallbacks {
    void onPrepare();
    void onComplete();
    void onError();
}
