/*
 * Immutable options object carrying a relying party, a user, a challenge and a list of credential
 * parameters, plus an optional timeout, exclude list, selection criteria, request id, attestation
 * preference, token binding and extensions. The nested Builder collects values and hands them to
 * the package-private constructor. That constructor rejects missing required values and parses the
 * token binding string. equals and hashCode treat both lists as unordered sets, and writeToParcel
 * flattens every field into numbered SafeParcelWriter fields.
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

public class CreationOptions extends CredentialOptions {

    public static final Parcelable.Creator<CreationOptions> CREATOR = new CreationOptionsCreator();

    @NonNull
    private final RpEntity rp;

    @NonNull
    private final UserEntity user;

    @NonNull
    private final byte[] challenge;

    @NonNull
    private final List<CredentialParameters> parameters;

    @Nullable
    private final Double timeoutSeconds;

    @Nullable
    private final List<CredentialDescriptor> excludeList;

    @Nullable
    private final AuthenticatorSelectionCriteria authenticatorSelection;

    @Nullable
    private final Integer requestId;

    @Nullable
    private final AttestationConveyance attestation;

    @Nullable
    private final TokenBinding tokenBinding;

    @Nullable
    private final AuthenticationExtensions extensions;


    /**
     * Requires rp, user, challenge and parameters: Preconditions.checkNotNull throws
     * NullPointerException for any of them that is null, so a Builder missing one fails here. The
     * byte array and lists are stored as given, so later changes by the caller show through this
     * object.
     */
    CreationOptions(@NonNull RpEntity rp,
                           @NonNull UserEntity user,
                           @NonNull byte[] challenge,
                           @NonNull List<CredentialParameters> parameters,
                           @Nullable Double timeoutSeconds,
                           @Nullable List<CredentialDescriptor> excludeList,
                           @Nullable AuthenticatorSelectionCriteria authenticatorSelection,
                           @Nullable Integer requestId,
                           @Nullable AttestationConveyance attestation,
                           @Nullable String tokenBindingBase64,
                           @Nullable AuthenticationExtensions extensions) {

        this.rp = Preconditions.checkNotNull(rp);
        this.user = Preconditions.checkNotNull(user);
        this.challenge = Preconditions.checkNotNull(challenge);
        this.parameters = Preconditions.checkNotNull(parameters);
        this.timeoutSeconds = timeoutSeconds;
        this.excludeList = excludeList;
        this.authenticatorSelection = authenticatorSelection;
        this.requestId = requestId;
        this.attestation = attestation;
        // The token binding arrives as a string. A string that TokenBinding.parse rejects is
        // rethrown as IllegalArgumentException, so callers only face an unchecked exception.
        if (tokenBindingBase64 != null) {
            try {
                this.tokenBinding = TokenBinding.parse(tokenBindingBase64);
            } catch (TokenBinding.TokenBindingException e) {
                throw new IllegalArgumentException(e);
            }
        } else {
            this.tokenBinding = null;
        }
        this.extensions = extensions;
    }

    public List<CredentialParameters> getCredentialParameters() {
        return parameters;
    }

    public RpEntity getRp() {
        return rp;
    }

    public UserEntity getUser() {
        return user;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CreationOptions)) {
            return false;
        }

        CreationOptions that = (CreationOptions) o;

        // Lists are compared as sets: containsAll in both directions ignores order and repeat
        // counts, so parameters [A, B] equals [B, A, A]. For excludeList, null and an empty list
        // are unequal, because null against [] fails both branches.
        return Objects.equal(this.rp, that.rp) &&
                Objects.equal(this.user, that.user) &&
                Arrays.equals(this.challenge, that.challenge) &&
                Objects.equal(this.timeoutSeconds, that.timeoutSeconds) &&
                this.parameters.containsAll(that.parameters) &&
                that.parameters.containsAll(this.parameters) &&
                ((this.excludeList == null && that.excludeList == null) ||
                        (this.excludeList != null &&
                                that.excludeList != null &&
                                this.excludeList.containsAll(that.excludeList) &&
                                that.excludeList.containsAll(this.excludeList)
                        )) &&
                Objects.equal(this.authenticatorSelection, that.authenticatorSelection) &&
                Objects.equal(this.requestId, that.requestId) &&
                Objects.equal(this.tokenBinding, that.tokenBinding) &&
                Objects.equal(this.attestation, that.attestation) &&
                Objects.equal(this.extensions, that.extensions);
    }

    @Override
    @Nullable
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
        // Wrapping the lists in HashSet keeps hashCode consistent with the set-style equals: [A,
        // B] and [B, A, A] both hash as {A, B}. The challenge is hashed by content to match
        // Arrays.equals.
        return Objects.hashCode(rp, user, Arrays.hashCode(challenge), new HashSet<>(parameters), timeoutSeconds, excludeList == null ? null : new HashSet<>(excludeList), authenticatorSelection, requestId, attestation, tokenBinding, extensions);
    }

    @Override
    @Nullable
    public Double getTimeoutSeconds() {
        return timeoutSeconds;
    }

    @Override
    @Nullable
    public AttestationConveyance getAttestationPreference() {
        return attestation;
    }

    @Nullable
    public String getTokenBinding() {
        // This string form is what writeToParcel stores in field 11 and what build() passes back
        // into the constructor.
        return tokenBinding == null ? null : tokenBinding.toString();
    }

    @Nullable
    public AuthenticatorSelectionCriteria getAuthenticatorSelection() {
        return authenticatorSelection;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // beginObjectHeader reserves a length header and returns its position. finishObjectHeader
        // must get that same position after the last field so the total size can be filled in.
        int top = SafeParcelWriter.beginObjectHeader(dest);
        // Field ids 2 to 12 define the parcel layout, so renumbering or reusing one breaks
        // anything reading these ids. With writeNull false, a null optional value such as a
        // missing timeout is left out rather than written as null.
        SafeParcelWriter.writeParcelable(dest, 2, getRp(), flags, false);
        SafeParcelWriter.writeParcelable(dest, 3, getUser(), flags, false);
        SafeParcelWriter.writeByteArray(dest, 4, getChallenge(), false);
        SafeParcelWriter.writeTypedList(dest, 5, getCredentialParameters(), false);
        SafeParcelWriter.writeDoubleObject(dest, 6, getTimeoutSeconds(), false);
        SafeParcelWriter.writeTypedList(dest, 7, getExcludeList(), false);
        SafeParcelWriter.writeParcelable(dest, 8, getAuthenticatorSelection(), flags, false);
        SafeParcelWriter.writeIntegerObject(dest, 9, getRequestId(), false);
        SafeParcelWriter.writeParcelable(dest, 10, getAttestationPreference(), flags, false);
        SafeParcelWriter.writeString(dest, 11, getTokenBinding(), false);
        SafeParcelWriter.writeParcelable(dest, 12, getExtensions(), flags, false);
        SafeParcelWriter.finishObjectHeader(dest, top);
    }

    @Nullable
    public List<CredentialDescriptor> getExcludeList() {
        return excludeList;
    }

    /**
     * Mutable collector whose setters return the builder for chaining. Nothing is checked across
     * fields until build().
     */
    public static final class Builder {

        private RpEntity rp;
        private UserEntity user;
        private byte[] challenge;;
        private List<CredentialParameters> parameters;
        private Double timeoutSeconds;
        private List<CredentialDescriptor> excludeList;
        private AuthenticatorSelectionCriteria authenticatorSelection;
        private Integer requestId;
        private AttestationConveyance attestation;
        private TokenBinding tokenBinding;
        private AuthenticationExtensions extensions;

        /**
         * Turns the stored token binding back into its string form because the constructor accepts
         * only the string and parses it again. A null binding stays null.
         */
        public final CreationOptions build() {
            return new CreationOptions(rp, user, challenge, parameters, timeoutSeconds, excludeList, authenticatorSelection, requestId, attestation, tokenBinding == null ? null : tokenBinding.toString(), extensions);
        }

        /**
         * Optional setters accept null, and a later call with null clears an earlier value.
         */
        public final Builder setAuthenticatorSelection(@Nullable AuthenticatorSelectionCriteria authenticatorSelection) {
            this.authenticatorSelection = authenticatorSelection;
            return this;
        }

        /**
         * Required values are null-checked when set, so a null argument fails at the setter with
         * NullPointerException rather than inside build().
         */
        public final Builder setChallenge(@NonNull byte[] challenge) {
            this.challenge = Preconditions.checkNotNull(challenge);
            return this;
        }

        public final Builder setExcludeList(@Nullable List<CredentialDescriptor> excludeList) {
            this.excludeList = excludeList;
            return this;
        }

        public final Builder setParameters(@NonNull List<CredentialParameters> parameters) {
            this.parameters = Preconditions.checkNotNull(parameters);
            return this;
        }

        public final Builder setRp(@NonNull RpEntity rp) {
            this.rp = Preconditions.checkNotNull(rp);
            return this;
        }

        public final Builder setTimeoutSeconds(@Nullable Double timeoutSeconds) {
            this.timeoutSeconds = timeoutSeconds;
            return this;
        }

        public final Builder setUser(@NonNull UserEntity user) {
            this.user = Preconditions.checkNotNull(user);
            return this;
        }

    }
}
