/*
 * Listens to UserAccount as an Observer from construction on and recomputes the subscription list
 * on every notification. Each refresh first takes the list carried by the stored user. It then
 * asks the subscriptions endpoint and swaps in the answer if the same user is still signed in when
 * it arrives.
 */
package com.cyrelor.base;

import android.content.Context;

import com.cyrelor.base.account.UserAccount;
import com.cyrelor.base.net.ApiClientProvider;
import com.cyrelor.base.net.models.User;
import com.cyrelor.base.net.models.UserSubscription;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The signed-in user's subscriptions as the service last told them: those of the sign-in reply,
 * then those the subscriptions endpoint answers at start and whenever the user changes.
 */
public class AppComponent implements Observer {

    private final Context context;
    private List<UserSubscription> subscriptions;

    AppComponent(Context context) {
        this.context = context;
        UserAccount.getInstance(context).addObserver(this);
        refreshSubscriptions();
    }

    /** Null when signed out. */
    public List<UserSubscription> getSubscriptions() {
        return subscriptions;
    }

    public void refreshSubscriptions() {
        final User user = UserAccount.getInstance(context).getUser();
        // Set before the request goes out, so signing out clears the list at once and a signed-in
        // user has the sign-in reply's list while the call is pending.
        subscriptions = user == null ? null : user.subscriptions;
        if (user == null) {
            return;
        }
        ApiClientProvider.getClient(context).subscriptions().enqueue(new Callback<List<UserSubscription>>() {
            @Override
            public void onResponse(Call<List<UserSubscription>> call, Response<List<UserSubscription>> response) {
                // The identity check drops a reply that arrives after the user signed out or was
                // replaced. An HTTP error status leaves the earlier list in place.
                if (response.isSuccessful() && user == UserAccount.getInstance(context).getUser()) {
                    subscriptions = response.body();
                }
            }

            // A network failure keeps whichever list is already set.
            @Override
            public void onFailure(Call<List<UserSubscription>> call, Throwable t) {
            }
        });
    }

    @Override
    public void update(Observable observable, Object user) {
        // Every notification refreshes, whatever its argument.
        refreshSubscriptions();
    }
}
