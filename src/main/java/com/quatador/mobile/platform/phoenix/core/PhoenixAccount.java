/*
 * Account contract extending PrivacyAccount. It adds nullable identity, profile and token
 * accessors, a non-null cookie list, and refresh and sign-out operations that report back through
 * callbacks.
 */
package com.quatador.mobile.platform.phoenix.core;

import privacy.PrivacyAccount;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.HttpCookie;
import java.util.List;

public interface PhoenixAccount extends PrivacyAccount {

    @Override
    @Nullable
    String getGuid();

    @Nullable
    String getGuid2();

    @Nullable
    String getEmail();

    @Nullable
    String getUsername2();

    @Nullable
    String getNickname();

    @Nullable
    String getAvatarUrl();

    @Nullable
    String getDisplayName();

    @Nullable
    String getFamilyName();

    @Nullable
    String getAccessToken();

    @Nullable
    String getTokenType();

    long getExpiryTime();

    @Nullable String getCookieDomain();

    @NonNull
    List<HttpCookie> getCookies();

    boolean isActive();

    /**
     * Reports completion through onSuccess or through onError with an error code. The callback may
     * be null.
     */
    void refresh(@NonNull Context context, @Nullable SuccessCallback callback);

    /**
     * LegacyCallback extends SuccessCallback, so it receives the same onSuccess and onError calls.
     */
    @Deprecated
    void signOut(@NonNull Context context, @Nullable LegacyCallback callback);
}
