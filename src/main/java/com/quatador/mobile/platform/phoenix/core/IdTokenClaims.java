/*
 * Holds the claims decoded from an ID token's JWT payload. parse creates an instance and fills the
 * fields from the JSON returned by PhoenixHelper.JwtParser.decodePayload. The fields are then read
 * through getters, and the decoded object stays in claimsJson for claims without a field of their
 * own.
 */
package com.quatador.mobile.platform.phoenix.core;

import org.json.JSONException;
import org.json.JSONObject;

class IdTokenClaims {
    private String issuer = null;
    private String subject = null;
    private String audience = null;
    /**
     * -1 only holds before parsing; after parse, an absent exp or iat becomes 0, optLong's
     * default.
     */
    private long expiration = -1;
    private long issuedAt = -1;
    private String nonce = null;
    private String accessTokenHash = null;
    private String name = null;
    private String email = null;
    private String givenName = null;
    private String familyName = null;
    private String alias = null;
    private String brand = null;
    private String elsId = null;
    private String esid = null;
    private String profileImage = null;
    private String yid = null;
    private boolean phoneVerified;
    private String registration = null;
    private String dsHash = null;
    private String attestationNonce = null;
    private String nickname = null;
    private String identityAssuranceFlow = null;
    JSONObject claimsJson;

    /**
     * Throws JSONException when the payload has no "alias" string, because that claim is read with
     * getString; other errors come from decodePayload.
     */
    static IdTokenClaims parse(String idToken) throws JSONException, IllegalArgumentException {
        IdTokenClaims token = new IdTokenClaims();
        token.parseClaims(idToken);
        return token;
    }

    private void parseClaims(final String idToken) throws JSONException, IllegalArgumentException {
        claimsJson = PhoenixHelper.JwtParser.decodePayload(idToken);

        // optString without a default returns "" for absent claims, so these fields end up empty
        // rather than null. nonce, at_hash, elsid, esid and yid use a null default, so callers can
        // tell their absence apart.
        this.issuer = claimsJson.optString("iss");
        this.subject = claimsJson.optString("sub");
        this.audience = claimsJson.optString("aud");
        this.expiration = claimsJson.optLong("exp");
        this.issuedAt = claimsJson.optLong("iat");

        this.nonce = claimsJson.optString("nonce", null);
        this.accessTokenHash = claimsJson.optString("at_hash", null);

        this.name = claimsJson.optString("name");
        this.givenName = claimsJson.optString("given_name");
        this.familyName = claimsJson.optString("family_name");
        this.email = claimsJson.optString("email");
        this.alias = claimsJson.getString("alias");
        this.brand = claimsJson.optString("brand");
        this.elsId = claimsJson.optString("elsid", null);
        this.esid = claimsJson.optString("esid", null);
        this.yid = claimsJson.optString("yid", null);
        // profileImage stays null when profile_images is missing, and becomes "" when that object
        // has no image192.
        final JSONObject profileImages = claimsJson.optJSONObject("profile_images");
        if (profileImages != null) {
            this.profileImage = profileImages.optString("image192");
        }

        this.registration = claimsJson.optString("reg");
        this.dsHash = claimsJson.optString("ds_hash");
        this.attestationNonce = claimsJson.optString("attestation_nonce");
        // A missing verify_phone claim reads as false.
        this.phoneVerified = claimsJson.optBoolean("verify_phone");
        this.nickname = claimsJson.optString("nickname");
        this.identityAssuranceFlow = claimsJson.optString("urn:x-vz:oidc:claim:iaf");
    }

    String getAlias() {
        return alias;
    }

    String getBrand() {
        return brand;
    }

    String getEsid() {
        return esid;
    }

    String getElsId() {
        return elsId;
    }

    String getEmail() {
        return email;
    }

    String getFamilyName() {
        return familyName;
    }

    String getGivenName() {
        return givenName;
    }

    String getProfileImage() {
        return profileImage;
    }

    String getIdentityAssuranceFlow() { return identityAssuranceFlow; }

    String getIssuer() {
        return issuer;
    }

    String getName() {
        return name;
    }

    String getNickname() {
        return nickname;
    }

    String getNonce() {
        return nonce;
    }

    String getRegistration() {
        return registration;
    }

    String getSubject() {
        return subject;
    }

    String getYid() {
        return yid;
    }

    boolean isPhoneVerified() {
        return phoneVerified;
    }
}
