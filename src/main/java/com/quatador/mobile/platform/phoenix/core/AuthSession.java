package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.List;

/**
 * The sign-in server of this app: its hosts come from the top-level domain (manifest meta-data
 * phoenix_oath_idp_top_level_domain, else the top_level_domain resource). The web pages are on
 * login.&lt;domain&gt;, the OAuth and REST endpoints on api.login.&lt;domain&gt;.
 */
public class AuthSession {
    private final String host;
    private final String authority;
    private final String clientId;
    private final Uri redirectUri;

    AuthSession(@NonNull Context context) {
        host = getHost(context);
        authority = getAuthority(context);
        clientId = PhoenixUtils.ManifestMetadata.getStringOrResource(context, "phoenix_client_id", R.string.phnx_oauth_client_id);
        redirectUri = Uri.parse(context.getString(R.string.phnx_oauth_client_redirect_uri));
    }

    /**
     * The bus.server system property (e.g. "http://localhost:8080/"), when set, stands in for both
     * hosts and their scheme.
     */
    static final Uri SERVER = System.getProperty("bus.server") == null ? null : Uri.parse(System.getProperty("bus.server"));

    static String getScheme() {
        return SERVER != null ? SERVER.getScheme() : "https";
    }

    static String getTopLevelDomain(Context context) {
        return PhoenixUtils.ManifestMetadata.getStringOrResource(context, "phoenix_oath_idp_top_level_domain",
                PhoenixUtils.ManifestMetadata.TOP_LEVEL_DOMAIN_RES_ID);
    }

    static String getHost(Context context) {
        return SERVER != null ? SERVER.getEncodedAuthority() : "login." + getTopLevelDomain(context);
    }

    static String getHostName(Context context) {
        return getHost(context);
    }

    static String getAuthority(Context context) {
        return SERVER != null ? SERVER.getEncodedAuthority() : "api.login." + getTopLevelDomain(context);
    }

    static String getDefaultAuthority(Context context) {
        return getAuthority(context);
    }

    String getHost() {
        return host;
    }

    String getAuthority() {
        return authority;
    }

    String getIdentityProvider() {
        return getScheme() + "://" + host;
    }

    Uri getAuthEndpoint(Context context) {
        return new BaseUri(new Uri.Builder().scheme(getScheme()).encodedAuthority(host).appendEncodedPath("oauth2/authorize"))
                .setUriBuilder(context).build();
    }

    Uri getTokenEndpoint() {
        return new Uri.Builder().scheme(getScheme()).encodedAuthority(authority).appendEncodedPath("oauth2/get_token").build();
    }

    Uri getRevokeEndpoint() {
        return new Uri.Builder().scheme(getScheme()).encodedAuthority(authority).appendEncodedPath("oauth2/revoke").build();
    }

    String getClientId() {
        return clientId;
    }

    Uri getRedirectUri() {
        return redirectUri;
    }

    /**
     * The app asks for no scopes of its own; AuthHelper adds openid and device_sso.
     */
    List<String> getScopes() {
        return Collections.emptyList();
    }
}
