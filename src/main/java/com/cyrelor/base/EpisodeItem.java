/*
 * Tracks one episode's state and the user's action on it. releaseType is recomputed by
 * currentReleaseType from the download flag, the library and the known store purchases, and each
 * change is reported through StateListener. onAction dispatches on releaseType to open, download
 * or purchase. download does the service calls on a background thread and returns to the given
 * Handler, where finish clears the flag and recomputes the state. Prices and purchases arrive
 * keyed by SKU through setSkuDetails, setPurchase and onIabError.
 */
package com.cyrelor.base;

import android.content.Context;
import android.os.Handler;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrelor.base.account.UserAccount;
import com.cyrelor.base.content.ReleaseInfo;
import com.cyrelor.base.library.LibraryManager;
import com.cyrelor.base.loaders.IabLoader;
import com.cyrelor.base.net.ApiClient;
import com.cyrelor.base.net.ApiClientProvider;
import com.cyrelor.base.net.models.ErrorResponse;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.purchase.PurchaseCallback;
import com.cyrelor.base.storage.LocalStore;
import com.idw.transformers.reader.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * One episode (work) on a screen: where it stands for the user (releaseType), its price and
 * purchase from the store, and the user's action on it: get a free work, buy a paid one, download
 * an owned one (its pages into LocalStore, the work into the library), open a downloaded one.
 */
public class EpisodeItem {

    /**
     * The screen showing the episode: asked to purchase, to prompt and to show errors. A screen
     * with no sign-up prompt (the end page) leaves out the first two.
     */
    public interface Listener {
        /**
         * The default is empty, so a screen that does not open works needs to implement only the
         * required methods.
         */
        default void onWorkSelected(Work work) {
        }

        default void checkSignUpPrompt(String workId) {
        }

        void startPurchase(EpisodeItem episode, PurchaseCallback callback);

        /**
         * downloadsMax is 0 when the refusal carries no readable limit.
         */
        void showDownloadError(Work work, int downloadsMax);

        void showIabError(Work work);
    }

    /** Told on the main thread when the episode's state, price or purchase changes. */
    public interface StateListener {
        void onEpisodeChanged(EpisodeItem episode);
    }

    public final Work item;
    public ReleaseInfo.ReleaseType releaseType;

    private final Context context;
    private final Handler handler;
    /**
     * Keyed by SKU, and an episode can hold several entries.
     */
    private final HashMap<String, IabLoader.SkuDetails> skuDetails = new HashMap<>();
    private final HashMap<String, IabLoader.Purchase> purchases = new HashMap<>();
    private Listener listener;
    private StateListener stateListener;
    /**
     * Only onIabError sets this and nothing clears it; once set, getPrice always answers null.
     */
    private boolean pricesUnavailable;
    /**
     * Set by download; only finish (run on the handler) and reset clear it.
     */
    private boolean downloading;

    public EpisodeItem(Context context, Handler handler, int index, Work work) {
        // The application context is kept because the download thread and its Toast use it after
        // the screen may be gone.
        this.context = context.getApplicationContext();
        this.handler = handler;
        this.item = work;
        // Computed before any listener can be set, so this first state is not reported.
        releaseType = currentReleaseType();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setStateListener(StateListener stateListener) {
        this.stateListener = stateListener;
    }

    /** Drops the screen's listeners; a running download still finishes. */
    public void release() {
        listener = null;
        stateListener = null;
    }

    /** Forgets a download in progress and reads the state again. */
    public void reset() {
        downloading = false;
        refresh();
    }

    /** Reads the state again (the library may have changed while the screen was away). */
    public void refresh() {
        releaseType = currentReleaseType();
        changed();
    }

    public void setSkuDetails(String sku, IabLoader.SkuDetails details) {
        skuDetails.put(sku, details);
        changed();
    }

    public void setPurchase(String sku, IabLoader.Purchase purchase) {
        purchases.put(sku, purchase);
        // A purchase can move the episode to OWNED, so the state is recomputed, not just reported.
        refresh();
    }

    /** The store could not be asked: no price or purchase is known. */
    public void onIabError() {
        pricesUnavailable = true;
        changed();
    }

    /** The owned purchase of the episode if there is one, else any purchase, else null. */
    public com.cyrelor.base.billing.model.Purchase getPurchase() {
        IabLoader.Purchase found = null;
        for (IabLoader.Purchase purchase : purchases.values()) {
            // Returns the last owned purchase in the HashMap's iteration order, or the first one
            // iterated when none is owned. IabLoader.Purchase is returned as the billing model
            // Purchase.
            if (found == null || purchase.isOwned()) {
                found = purchase;
            }
        }
        return found;
    }

    /** The store's price, or null when it is unknown. */
    public String getPrice() {
        if (pricesUnavailable || skuDetails.isEmpty()) {
            return null;
        }
        // With several SKUs, the price is whichever entry the HashMap iterates first.
        return skuDetails.values().iterator().next().price;
    }

    /**
     * Shows on the button what acting on this episode does, with the given price (null: none);
     * the button is disabled while the episode downloads.
     */
    public void showAction(TextView button, String price) {
        switch (releaseType) {
            case ON_DEVICE:
                button.setText(R.string.episode_read);
                break;
            case DOWNLOADING:
                button.setText(R.string.episode_downloading);
                break;
            case OWNED:
                button.setText(R.string.episode_download);
                break;
            // Reached for NOT_OWNED: free works offer Get, and paid ones offer Buy with the price
            // when it is known.
            default:
                if (isFree()) {
                    button.setText(R.string.episode_get);
                } else if (price != null) {
                    button.setText(button.getContext().getString(R.string.episode_buy_price, price));
                } else {
                    button.setText(R.string.episode_buy);
                }
                break;
        }
        button.setEnabled(releaseType != ReleaseInfo.ReleaseType.DOWNLOADING);
    }

    /** Given away (not sold), or free to claim now. */
    public boolean isFree() {
        // A work that is not paid is always free; a paid one is free when Work.isFree says so.
        return !item.paid || item.isFree();
    }

    private ReleaseInfo.ReleaseType currentReleaseType() {
        // The order sets priority. A running download outranks everything, and a work already in
        // the library shows ON_DEVICE even if a purchase is also known.
        if (downloading) {
            return ReleaseInfo.ReleaseType.DOWNLOADING;
        }
        if (LibraryManager.getInstance().getWork(item.id) != null) {
            return ReleaseInfo.ReleaseType.ON_DEVICE;
        }
        com.cyrelor.base.billing.model.Purchase purchase = getPurchase();
        return purchase != null && purchase.isOwned() ? ReleaseInfo.ReleaseType.OWNED : ReleaseInfo.ReleaseType.NOT_OWNED;
    }

    private void changed() {
        if (stateListener != null) {
            stateListener.onEpisodeChanged(this);
        }
    }

    /** The user's action on the episode (its button). */
    public void onAction() {
        if (listener == null) {
            return;
        }
        // A signed-out user still gets the action below; the screen only decides whether to
        // prompt.
        if (!UserAccount.getInstance(context).isLoggedIn()) {
            listener.checkSignUpPrompt(item.id);
        }
        switch (releaseType) {
            case ON_DEVICE:
                listener.onWorkSelected(item);
                break;
            case OWNED:
                download();
                break;
            case NOT_OWNED:
                // The purchase the store reports is recorded before download, so later state reads
                // see it. download starts even when the callback brings no purchase.
                listener.startPurchase(this, new PurchaseCallback() {
                    @Override
                    public void onPurchased(IabLoader.Purchase purchase) {
                        if (purchase != null) {
                            purchases.put(purchase.sku, purchase);
                        }
                        download();
                    }

                    @Override
                    public void onError() {
                        // The listener may have been released by the time the store answers.
                        if (listener != null) {
                            listener.showIabError(item);
                        }
                    }
                });
                break;
            // DOWNLOADING does nothing here, and showAction also disables the button in that
            // state.
            default:
                break;
        }
    }

    /** Fetches the work's pages from the service into LocalStore and records the work in the library. */
    public void download() {
        downloading = true;
        // Reports DOWNLOADING to the screen before the thread starts.
        refresh();
        new Thread(new Runnable() {
            @Override
            public void run() {
                ApiClient api = ApiClientProvider.getClient(context);
                try {
                    // The first call asks the service to grant the download. A refusal may carry
                    // an ErrorResponse whose downloadsMax goes to the screen.
                    Response<Work> grant = api.downloadWork(item.id).execute();
                    if (!grant.isSuccessful() || grant.body() == null) {
                        ErrorResponse refusal = ErrorResponse.from(grant.errorBody());
                        final int downloadsMax = refusal == null ? 0 : refusal.downloadsMax;
                        finish(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.showDownloadError(item, downloadsMax);
                                }
                            }
                        });
                        return;
                    }
                    Work work = grant.body();
                    // Pages are fetched one at a time and stored by index. Any failed page throws,
                    // so the catch below removes what was stored and the work never enters the
                    // library.
                    for (int i = 0; i < work.pages.size(); i++) {
                        Response<ResponseBody> page = api.getContent(work.pages.get(i)).execute();
                        if (!page.isSuccessful() || page.body() == null) {
                            throw new IOException("page " + i + ": HTTP " + page.code());
                        }
                        try (InputStream in = page.body().byteStream()) {
                            LocalStore.getInstance().savePage(item.id, i, in);
                        }
                    }
                    // The work enters the library only after every page is saved, so
                    // currentReleaseType reports ON_DEVICE only for complete downloads.
                    LibraryManager.getInstance().addWork(work);
                    finish(null);
                } catch (IOException | RuntimeException e) {
                    // RuntimeException is caught as well, so finish runs and the downloading flag
                    // is cleared on every path out of the thread.
                    LocalStore.getInstance().removeWork(item.id);
                    finish(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, context.getString(R.string.error_download, item.name),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();
    }

    private void finish(final Runnable then) {
        // Posted to the handler so the flag, the state and the listener calls are handled on the
        // handler's thread rather than the download thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                downloading = false;
                // The state is recomputed before then runs, so an error message appears with the
                // button already out of DOWNLOADING.
                refresh();
                if (then != null) {
                    then.run();
                }
            }
        });
    }
}
