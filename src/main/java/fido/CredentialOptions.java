/*
 * Abstract base for the two options types, exposing the challenge, request id, timeout,
 * attestation preference and extensions, all nullable except the challenge.
 */
package fido;

import androidx.annotation.Nullable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

public abstract class CredentialOptions extends AbstractSafeParcelable {

    @Nullable
    public abstract AuthenticationExtensions getExtensions();

    public abstract byte[] getChallenge();

    @Nullable
    public abstract Integer getRequestId();

    @Nullable
    public abstract Double getTimeoutSeconds();

    @Nullable
    public abstract AttestationConveyance getAttestationPreference();
}
