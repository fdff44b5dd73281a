/*
 * Keeps the signed-in user as JSON in private shared preferences and also in memory, so isLoggedIn
 * and getUser never read storage. There is one instance per application context: getInstance
 * builds it on first use, or again when the application context differs, and the constructor reads
 * any saved user back. setUser is the only way to change the user. It updates memory, then
 * storage, then notifies observers with the new user, which is null on sign-out.
 */
package com.cyrelor.base.account;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyrelor.base.net.models.User;
import com.google.gson.Gson;

import java.util.Observable;

/**
 * The signed-in user, kept across starts. Observers are told when the user signs in or out.
 */
public class UserAccount extends Observable {

    private static final String PREFS = "user_account";
    private static final String KEY_USER = "user";
    private static UserAccount instance;

    private final Context context;
    private final SharedPreferences prefs;
    private User user;

    private UserAccount(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String json = prefs.getString(KEY_USER, null);
        user = json == null ? null : new Gson().fromJson(json, User.class);
    }

    public static synchronized UserAccount getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new UserAccount(context.getApplicationContext());
        }
        return instance;
    }

    public boolean isLoggedIn() {
        return user != null;
    }

    public User getUser() {
        return user;
    }

    /** Signs the user in (or out, with null) and tells the observers. */
    public void setUser(User user) {
        this.user = user;
        // A null value removes the key, so the next constructor reads null and starts signed out.
        // apply writes in the background.
        prefs.edit().putString(KEY_USER, user == null ? null : new Gson().toJson(user)).apply();
        // Observable.notifyObservers does nothing unless setChanged was called first.
        setChanged();
        notifyObservers(user);
    }
}
