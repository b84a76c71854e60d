/*
 * Registers a signed-in account with the Comet push service under the "membership" producer and
 * turns the messages it delivers into notifications. registerAccount builds a cookie header and
 * calls register. The register listener then subscribes to the sign-in category and attaches a
 * message listener. When the service reports expired cookies, refreshCookie refreshes the account
 * and hands back a new cookie. Incoming messages pass through DedupingCometListener and are routed
 * by topic and category to a QR task or an account key task.
 */
package com.quatador.mobile.platform.phoenix.core;

import com.quatador.mobile.shadowfax.comet.ErrorCode;
import com.quatador.mobile.shadowfax.comet.ICookieRefreshCallback;
import com.quatador.mobile.shadowfax.comet.ICookiesExpired;
import com.quatador.mobile.shadowfax.comet.IRegisterOperationListener;
import com.quatador.mobile.shadowfax.comet.IRegistrationMessageListener;
import com.quatador.mobile.shadowfax.comet.MessageType;
import com.quatador.mobile.shadowfax.comet.NotificationService;
import com.quatador.mobile.shadowfax.comet.RegisterOperationContext;
import com.quatador.mobile.shadowfax.comet.Registration;
import com.quatador.mobile.shadowfax.comet.UserCookie;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

class CometManager {
    private Handler mainHandler;

    CometManager(Context context) {
        mainHandler = new Handler(context.getMainLooper());
    }

    @NonNull
    String buildCookieHeader(@NonNull Context context, PhoenixAccount account) {
        // Joins the account session's cookie header with the extra cookie string built for the
        // account's guid. The cast requires every account passed here to be an AccountSession.
        final String cookieString = ((AccountSession) account).getCookieHeader();

        StringBuffer sb = new StringBuffer().append(cookieString);
        sb.append(PhoenixUtils.CookieHeaderBuilder.buildCookieString(context, account.getGuid2()));
        return sb.toString();
    }

    void refreshCookie(@NonNull Context context, @NonNull final String guid, @NonNull final ICookieRefreshCallback cb) {
        // The account is looked up by the guid the service supplies and then refreshed. On success
        // the callback gets a UserCookie carrying the rebuilt header; on any error it gets a null
        // cookie.
        final PhoenixAccount account = ((AuthManagerImpl) AuthManagerImpl.getInstance(context)).getAccountByGuid(guid);
        account.refresh(context, new SuccessCallback() {
            @Override
            public void onSuccess() {
                String cookieHeader = buildCookieHeader(context, account);
                PhoenixUtils.Logger.logDebug("CometManager", "getRefreshedCookie(account).account.refreshToken(), ICookiesExpired.ICookiesExpired(" + guid + ", cb:" + cb + "); in account.refreshToken().onSuccess()");
                cb.onRefreshed(new UserCookie(account.getGuid2(), cookieHeader), null);
            }

            @Override
            public void onError(int errorCode) {
                PhoenixUtils.Logger.logDebug("CometManager", "getRefreshedCookie(account), ICookiesExpired.ICookiesExpired(" + guid + ", cb:" + cb + "); in account.refreshToken().onError(), errorCode:" + errorCode);

                cb.onRefreshed(null, null);
            }
        });
    }

    private void onRegisterComplete(Context context, RegisterOperationContext registerResult,
                             Registration registration) {
        PhoenixUtils.Logger.logInfo("CometManager", "createCometRegisterListener.IRegisterOperationListener(:" + registration + ").onComplete(RegisterOperationContext context, Registration registration), registerOperationContext.getErrorCode():" + registerResult.getErrorCode());
        // Only ERR_OK completes setup: the registration is subscribed to the single
        // "/membership/signin" category and a message listener is attached. Any other code is
        // logged as a failure with its value, and nothing is subscribed.
        if (registerResult.getErrorCode() == ErrorCode.ERR_OK) {
            Set<String> categories = new HashSet<>();
            categories.add("/membership/signin");
            registration.subscribe(categories, null);

            PhoenixUtils.Logger.logInfo("CometManager", "call NotificationService.getInstance(COMET_PRODUCER_ID, COMET_PRODUCER_KEY).\n" +
                    "                        listenToRegistration(registration, createCometMessageListener(appContext));");

            NotificationService.getInstance("membership", "membership")
                    .listenToRegistration(registration, createMessageListener(context));

            AnalyticsLogger.getInstance().logEvent("phnx_account_key_comet_reg_success", null);
        } else {
            PhoenixUtils.Logger.logWarning("CometManager", "Register account to Comet channel fail; registerOperationContext:" + registerResult);

            AnalyticsLogger.getInstance().logErrorMessage("phnx_account_key_comet_reg_failure", registerResult.getErrorCode().toString());
        }
    }


    @NonNull
    @VisibleForTesting
    YakStatusTask createAccountKeyNotificationTask(Context context) {
        return new YakStatusTask(context);
    }

    @NonNull
    @VisibleForTesting
    QrNotificationTask createQrNotificationTask(Context context) {
        return new QrNotificationTask(context);
    }

    IRegistrationMessageListener createMessageListener(Context context) {
        // Each listener returned here is wrapped so that repeated messages are dropped before they
        // reach this dispatch code.
        return new DedupingCometListener(new IRegistrationMessageListener() {
            /**
             * Handle message from comet server
             */
            @Override
            public void onMessage(String userId,
                                  MessageType messageType, JSONObject jsonMessage) {
                try {
                    PhoenixUtils.Logger.logInfo("CometManager", "createCometMessageListener(-this:" + this + ").IRegistrationMessageListener.onMessage(), JSONObject:" + jsonMessage + ", userId:" + userId + ", type:" + messageType);
                    JSONObject metaData = jsonMessage.optJSONObject("meta");
                    JSONObject message = jsonMessage.optJSONObject("data");
                    // A message is handled only when it has both a "meta" and a "data" object and
                    // the meta topic is "auth". Anything else is ignored without logging.
                    if (metaData != null && message != null) {
                        String topic = metaData.optString("topic");
                        //YAK or QR Notifications
                        if ("auth".equals(topic)) {
                            String category = message.optString("category");
                            // Category "PHOENIXSDK_QR" goes to a QR task and is parsed with its
                            // subtitle. Every other category, including a missing one (optString
                            // gives an empty string), is treated as an account key notification.
                            // For example, data with category "PHOENIXSDK_QR" starts a
                            // QrNotificationTask, while category "X" starts a YakStatusTask.
                            if ("PHOENIXSDK_QR".equals(category)) {
                                AuthNotificationHelper.logNotificationEvent(context, "phnx_qr_comet_notification_received", metaData);
                                AuthNotificationInfo qrNotification = AuthNotificationInfo.parseWithSubtitle(message.toString());
                                createQrNotificationTask(context).execute(qrNotification);
                            } else {
                                AuthNotificationHelper.logNotificationEvent(context, "phnx_account_key_notification_received_comet", metaData);
                                AuthNotificationInfo yakNotification = AuthNotificationInfo.parse(message.toString());
                                createAccountKeyNotificationTask(context).execute(yakNotification);
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A parse failure is logged and the message is dropped. By the time this code
                    // runs, the dedup wrapper has already recorded the message.
                    PhoenixUtils.Logger.logDebug("CometManager", "JSONException while parsing message");
                }
            }
        }, context);
    }

    @NonNull
    @VisibleForTesting
    IRegisterOperationListener createRegisterListener(Context context, String accountGuid) {
        // Returns a lambda that passes the operation result and the registration, with the
        // captured context, to onRegisterComplete.
        return (registerOperationContext, registration) -> onRegisterComplete(context, registerOperationContext, registration);
    }

    void registerAccount(@NonNull Context context, PhoenixAccount account) {
        // A null account is logged at debug level and the call returns without registering.
        if (account == null) {
            PhoenixUtils.Logger.logDebug("CometManager", "registerAccountToComet(account), RETURN account==null");
            return;
        }

        PhoenixUtils.Logger.logInfo("CometManager", "registerAccountToComet(account):" + account.getCookieDomain() + ", account.getGUID():" + account.getGuid2()
            + "; useNewEndpoint:" + isNewEndpointEnabled(context));

        String cookieHeader = buildCookieHeader(context, account);
        IRegisterOperationListener onRegisterComplete = createRegisterListener(context, account.getGuid2());

        // The endpoint flag is read again for the register call. The ICookiesExpired callback
        // sends each expiry back through refreshCookie, using the user id the service reports.
        try {
            // Set the initial Cookie value
            NotificationService.getInstance("membership", "membership")
                .register(new UserCookie(account.getGuid2(), cookieHeader), MessageType.PUSH,
                    onRegisterComplete, new ICookiesExpired() {
                        @Override
                        public void onCookiesExpired(String userId, ICookieRefreshCallback cookieRefresh) {
                            PhoenixUtils.Logger.logInfo("CometManager", "registerAccountToComet(account), call getRefreshedCookie(context, guid, cb);, ICookiesExpired.ICookiesExpired(" + userId + ", cookieRefresh:" + cookieRefresh + "); :" + account.getCookieDomain() + ", account.getGUID():" + account.getGuid2());

                            refreshCookie(context, userId, cookieRefresh);
                        }
                    }, isNewEndpointEnabled(context)
                );
        } catch (IllegalArgumentException ex) {
            // An IllegalArgumentException from register is logged as an empty cookie failure, and
            // registration is not retried here.
            PhoenixUtils.Logger.logDebug("CometManager", "registerAccountToComet(account):" + account.getCookieDomain() + ", ex:" + ex);
            AnalyticsLogger.getInstance().logErrorMessage("phnx_account_key_comet_reg_failure", "empty yt cookie");
        }
    }

    boolean isNewEndpointEnabled(Context context) {
        // Reads USE_NEW_COMET_ENDPOINT, which PhoenixConfig takes from a top-level boolean that
        // defaults to true.
        return PhoenixConfig.getInstance(context).isFeatureEnabled(PhoenixConfig.ConfigFeature.USE_NEW_COMET_ENDPOINT);
    }


}
