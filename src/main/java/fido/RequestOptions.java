/*
 * Immutable options object carrying a challenge and a relying party id, plus an optional timeout,
 * allow list, request id, user verification preference, token binding origin and extensions. The
 * package-private constructor enforces the required values and parses the token binding string.
 * The Builder supplies the commonly set fields, and writeToParcel flattens everything into
 * SafeParcelWriter fields 2 to 9. equals and hashCode compare the allow list as an unordered set.
 */
package fido;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.internal.Objects;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class RequestOptions extends CredentialOptions {

    public static final Parcelable.Creator<RequestOptions> CREATOR = new RequestOptionsCreator();

    @NonNull
    private final byte[] challenge;

    @Nullable
    private final Double timeoutSeconds;

    @NonNull
    private final String rpId;

    @Nullable
    private final List<CredentialDescriptor> allowList;

    @Nullable
    private final Integer requestId;

    @Nullable
    private final AttestationConveyance userVerification;

    @Nullable
    private final Origin tokenBinding;

    @Nullable
    private final AuthenticationExtensions extensions;

    /**
     * Preconditions.checkNotNull throws NullPointerException for a null challenge or rpId, so
     * build() fails if setChallenge or setRpId was never called. The challenge array and allow
     * list are stored as given.
     */
    RequestOptions(@NonNull byte[] challenge,
                          @Nullable Double timeoutSeconds,
                          @NonNull String rpId,
                          @Nullable List<CredentialDescriptor> allowList,
                          @Nullable Integer requestId,
                          @Nullable AttestationConveyance userVerification,
                          @Nullable String tokenBindingBase64,
                          @Nullable AuthenticationExtensions extensions) {

        this.challenge = Preconditions.checkNotNull(challenge);
        this.timeoutSeconds = timeoutSeconds;
        this.rpId = Preconditions.checkNotNull(rpId);
        this.allowList = allowList;
        this.requestId = requestId;
        this.userVerification = userVerification;
        if (tokenBindingBase64 != null) {
            try {
                // A string that Origin.parse rejects is rethrown as IllegalArgumentException, so
                // callers deal only with an unchecked exception.
                this.tokenBinding = Origin.parse(tokenBindingBase64);
            } catch (OriginException e) {
                throw new IllegalArgumentException(e);
            }
        } else {
            this.tokenBinding = null;
        }
        this.extensions = extensions;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RequestOptions)) {
            return false;
        }

        RequestOptions that = (RequestOptions) o;

        return Arrays.equals(this.challenge, that.challenge) &&
                Objects.equal(this.timeoutSeconds, that.timeoutSeconds) &&
                Objects.equal(this.rpId, that.rpId) &&
                ((this.allowList == null && that.allowList == null) ||
                        (this.allowList != null && that.allowList != null && this.allowList.containsAll(that.allowList) && that.allowList.containsAll(this.allowList))) &&
                Objects.equal(this.requestId, that.requestId) &&
                Objects.equal(this.userVerification, that.userVerification) &&
                Objects.equal(this.tokenBinding, that.tokenBinding) &&
                Objects.equal(this.extensions, that.extensions);
    }

    @Nullable
    @Override
    public AuthenticationExtensions getExtensions() {
        return extensions;
    }

    @Override
    public byte[] getChallenge() {
        return challenge;
    }

    @Nullable
    @Override
    public Integer getRequestId() {
        return requestId;
    }

    @Override
    public int hashCode() {
        // A HashSet of the allow list keeps hashCode consistent with the set-style equals, and the
        // challenge is hashed by content to match Arrays.equals.
        return Objects.hashCode(Arrays.hashCode(challenge), timeoutSeconds, rpId, allowList == null ? null : new HashSet<>(allowList), requestId, userVerification, tokenBinding, extensions);
    }

    @Nullable
    @Override
    public Double getTimeoutSeconds() {
        return timeoutSeconds;
    }

    @Nullable
    @Override
    public AttestationConveyance getAttestationPreference() {
        // The user verification value is what fulfils the base class's attestation preference
        // method, and it is written as parcel field 7.
        return userVerification;
    }

    @Nullable
    public List<CredentialDescriptor> getAllowList() {
        return allowList;
    }

    @NonNull
    public String getRpId() {
        return rpId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int top = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeByteArray(dest, 2, getChallenge(), false);
        SafeParcelWriter.writeDoubleObject(dest, 3, getTimeoutSeconds(), false);
        SafeParcelWriter.writeString(dest, 4, getRpId(), false);
        SafeParcelWriter.writeTypedList(dest, 5, getAllowList(), false);
        SafeParcelWriter.writeIntegerObject(dest, 6, getRequestId(), false);
        SafeParcelWriter.writeParcelable(dest, 7, getAttestationPreference(), flags, false);
        // No getter exposes the token binding, so its string form is written here directly. A null
        // binding is omitted because writeNull is false.
        SafeParcelWriter.writeString(dest, 8, tokenBinding == null ? null : tokenBinding.toString(), false);
        SafeParcelWriter.writeParcelable(dest, 9, getExtensions(), flags, false);
        SafeParcelWriter.finishObjectHeader(dest, top);
    }

    /**
     * Mutable collector whose setters return the builder for chaining. Required values are checked
     * when set and again in the constructor.
     */
    public static final class Builder {

        private byte[] challenge;
        private Double timeoutSeconds;
        private String rpId;
        private List<CredentialDescriptor> allowList;
        private Integer requestId;
        private AttestationConveyance userVerification;
        private AuthenticationExtensions extensions;

        public final RequestOptions build() {
            // Passes null for the token binding, so options built here never carry one. A token
            // binding can only come through the constructor.
            return new RequestOptions(challenge, timeoutSeconds, rpId, allowList, requestId, userVerification, null, extensions);
        }

        /**
         * Accepts null to leave the allow list unset, which equals() treats as different from an
         * empty list.
         */
        public final Builder setAllowList(@Nullable List<CredentialDescriptor> excludeList) {
            this.allowList = excludeList;
            return this;
        }

        public final Builder setChallenge(@NonNull byte[] challenge) {
            this.challenge = Preconditions.checkNotNull(challenge);
            return this;
        }

        public final Builder setRpId(@NonNull String rpId) {
            this.rpId = Preconditions.checkNotNull(rpId);
            return this;
        }

        public final Builder setTimeoutSeconds(@Nullable Double timeoutSeconds) {
            this.timeoutSeconds = timeoutSeconds;
            return this;
        }

    }
}
