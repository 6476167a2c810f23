package com.qualadex.vkontakte.attachment;

import android.content.Context;

import com.qualadex.vkontakte.api.AccessToken;
import com.qualadex.vkontakte.api.model.Account;

/**
 * The signed-in accounts as MainActivity sees them: it stores the user after a sign-in, reopens a
 * stored account when the app starts signed out, and forgets the user at logout. The accounts and
 * their tokens are kept by AccountStore.
 */
public class AttachmentStore {

    public final Database database;

    private AttachmentStore(Account account) {
        database = new Database(account);
    }

    public static final class Database {
        private final Account account;

        Database(Account account) {
            this.account = account;
        }

        /**
         * Makes the stored account the session's.
         */
        public void open(Context context) {
            account.activate(context);
        }
    }

    /**
     * Stores the signed-in user's account, so the navigation menu lists it and it can be reopened.
     * The token is the session's, taken with the offline scope, so it does not expire.
     */
    public static void init(long userId, String token) {
        AccountStore.saveAccount(userId, new AccessToken(token, userId, 0));
    }

    /**
     * The first stored account; null when none is stored, and a sign-in is needed.
     */
    public static AttachmentStore getInstance() {
        Account account = AccountStore.getFirstAccount();
        return account == null ? null : new AttachmentStore(account);
    }

    public static void clearForUser(long userId) {
        AccountStore.removeAccount(userId);
    }
}
