/*
 * Shows the settings screen, configures the drawer toolbar and logs a settings view, and for
 * subscribers reveals a card whose button opens the Play Store subscription management page.
 * manageSubscriptions picks the first valid subscription, and openSubscriptionPage builds the link
 * for it, falling back to the general subscriptions page when none is valid.
 */
package com.cyrelor.reader;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.idw.transformers.reader.R;
import com.cyrelor.base.Application;
import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.net.models.UserSubscription;

import java.util.List;

public class SettingsFragment extends DrawerFragment {

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_settings_container, container, false);
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The card and its button are wired only for subscribers and only once the view exists;
        // for everyone else the card keeps the visibility set in its layout.
        if (com.cyrelor.base.Application.instance.isSubscriber() && getView() != null) {
            getView().findViewById(R.id.settings_subscription_card).setVisibility(View.VISIBLE);
            Button openButton = getView().findViewById(R.id.manage_subscription_button);
            openButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    manageSubscriptions();
                }
            });
        }
        Analytics.getInstance().trackSettingsView();
        configureToolbar(new ToolbarConfig(
            R.menu.browse,
            R.menu.browse_debug,
            getString(R.string.drawer_settings),
            true));
    }

    private void openSubscriptionPage(String productId){
        Intent i = null;
        // An empty productId means no specific subscription, so the general subscriptions page
        // opens.
        if(productId.isEmpty()){
            i = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/account/subscriptions"));
        }else{
            // Otherwise the sku and this app's package name are added as query parameters so the
            // page opens that subscription.
            String uri = String.format(
                    "https://play.google.com/store/account/subscriptions?sku=%s&package=%s",
                    productId, getActivity().getPackageName());
            i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        }
        startActivity(i);
    }

    /** Opens the Play Store subscription management page for the first valid subscription. */
    public final void manageSubscriptions() {
        final Application application = (Application) getActivity().getApplicationContext();
        // A null list, or one with no valid subscription, leads to the general page.
        List<UserSubscription> subs = application.getComponent().getSubscriptions();
        if (subs != null) {
            for (UserSubscription sub : subs) {
                if (sub.isValid) {
                    openSubscriptionPage(sub.sku);
                    return;
                }
            }
        }
        openSubscriptionPage("");
    }
}
