/*
 * Identifies one credential by a parsed type, raw id bytes and an optional transports list. The
 * type string becomes a CredentialType on construction and turns back into a string for getType
 * and the parcel. Equality compares the id by content and the transports as an unordered set.
 */
package fido;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.internal.Objects;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.fido.common.Transport;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import internal.Algorithm;
import internal.Algorithms;
import internal.FixedList;

public class CredentialDescriptor extends AbstractSafeParcelable {

    private static FixedList<Algorithm> supportedAlgorithms = FixedList.of(Algorithms.PRIMARY, Algorithms.SECONDARY);

    public static final Parcelable.Creator<CredentialDescriptor> CREATOR = new CredentialDescriptorCreator();

    @NonNull
    private final CredentialType type;

    @NonNull
    private final byte[] id;

    @Nullable
    private final List<Transport> transports;

    /**
     * Throws NullPointerException for a null type or id, and IllegalArgumentException when
     * CredentialType.parse rejects the type string. Transports may be null.
     */
    public CredentialDescriptor(String type, byte[] id, List<Transport> transports) {
        Preconditions.checkNotNull(type);
        try {
            this.type = CredentialType.parse(type);
        } catch (CredentialType.CredentialTypeException e) {
            throw new IllegalArgumentException(e);
        }

        this.id = Preconditions.checkNotNull(id);
        this.transports = transports;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CredentialDescriptor)) {
            return false;
        }

        CredentialDescriptor that = (CredentialDescriptor) o;

        if (!this.type.equals(that.type)) {
            return false;
        }

        if (!Arrays.equals(this.id, that.id)) {
            return false;
        }

        // Null and an empty transports list are not equal: two nulls return true here, but null
        // against [] reaches the next check and returns false.
        if (this.transports == null && that.transports == null) {
            return true;
        }

        if (this.transports == null || that.transports == null) {
            return false;
        }

        return this.transports.containsAll(that.transports) &&
                that.transports.containsAll(this.transports);
    }

    public byte[] getId() {
        return id;
    }

    @Nullable
    public List<Transport> getTransports() {
        return transports;
    }

    public String getType() {
        return type.toString();
    }

    @Override
    public int hashCode() {
        // Hashing transports through a HashSet matches the order-insensitive equals, so [A, B] and
        // [B, A] hash alike.
        return Objects.hashCode(type, Arrays.hashCode(id),
                transports == null ? null : new HashSet<>(transports));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int top = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeString(dest, 2, getType(), false);
        SafeParcelWriter.writeByteArray(dest, 3, getId(), false);
        SafeParcelWriter.writeTypedList(dest, 4, getTransports(), false);
        SafeParcelWriter.finishObjectHeader(dest, top);
    }
}
