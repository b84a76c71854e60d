package com.quatador.mobile.platform.phoenix.core;

import privacy.ConsentManager;
import privacy.ConsentManager2;

import android.content.Context;
import android.os.AsyncTask;

import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * params[0] must be a Context. The listener may be null; if set, it is called on completion even
 * when neither branch below ran.
 */
class AdsIdChangeTask extends AsyncTask<Object, Void, Void> {
    interface CompletionCallback {
        void onComplete();
    }

    private CompletionCallback listener;

    AdsIdChangeTask(CompletionCallback listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(final Object... params) {
        Context context = (Context) params[0];
        ConsentManager2 consentClient = ConsentManager.getInstance(context);
        AuthManagerImpl authManager = (AuthManagerImpl) AuthManagerImpl.getInstance(context);
        Set<PhoenixAccount> accountsToBackup = AuthManagerImpl.getInstance(context).getAccounts();

        // If the consent client is ready, every active account is synced and then a final sync is
        // made with null. Otherwise, while the app is not resumed, the privacy consent of every
        // active account, then of no account, is prefetched instead. If neither holds, nothing is
        // done.
        if (consentClient.isReady()) {
            AnalyticsLogger.getInstance().logEvent("phnx_gp_ads_id_is_changed",
                    null);

            for(PhoenixAccount account : accountsToBackup) {
                AccountSession session = (AccountSession)account;

                if (session.isActive()) {
                    // This passes 60, one minute expressed in seconds.
                    session.waitForCredentials(context, TimeUnit.MINUTES.toSeconds(1));
                    consentClient.syncWithServer(authManager.getFidoHelper().validAccountOrNull(session));
                }
            }

            // The null sync runs even when no account is active.
            consentClient.syncWithServer(null);

            AnalyticsLogger.getInstance().logEvent("phnx_gp_ads_id_change_is_handled",
                    null);
        } else if (!authManager.getTrapManager().isResumed()) {
            for(PhoenixAccount account : accountsToBackup) {
                AccountSession session = (AccountSession)account;

                if (session.isActive()) {
                    session.waitForCredentials(context, TimeUnit.MINUTES.toSeconds(1));
                    authManager.getFidoHelper().prefetchPrivacy(context, session);
                }
            }
            authManager.getFidoHelper().prefetchPrivacy(context, null);
        }

        return null;
    }

    @Override
    protected void onPostExecute(final Void o) {
        if (listener != null)
            listener.onComplete();
    }
}
