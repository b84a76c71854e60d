/*
 * Pairs a credential type with an algorithm. Both arrive in primitive form, a string and an int,
 * and are parsed into CredentialType and CoseAlgorithm on construction. The getters and
 * writeToParcel convert them back, so a constructed instance holds only values those parsers
 * accepted.
 */
package fido;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.android.gms.common.internal.Objects;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public class CredentialParameters extends AbstractSafeParcelable {

    public static final Parcelable.Creator<CredentialParameters> CREATOR = new CredentialParametersCreator();

    @NonNull
    private final CredentialType type;

    @NonNull
    private final CoseAlgorithm algorithm;

    public CredentialParameters(@NonNull String type,
                                int algorithm) {

        Preconditions.checkNotNull(type);
        try {
            this.type = CredentialType.parse(type);
        } catch (CredentialType.CredentialTypeException e) {
            throw new IllegalArgumentException(e);
        }

        Preconditions.checkNotNull(algorithm);
        try {
            // An int that CoseAlgorithm.fromValue does not recognise is rethrown as
            // IllegalArgumentException, the same as a type string that CredentialType.parse
            // rejects.
            this.algorithm = CoseAlgorithm.fromValue(algorithm);
        } catch (CoseAlgorithm.CoseAlgorithmException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (! (o instanceof CredentialParameters)) {
            return false;
        }

        CredentialParameters that = (CredentialParameters) o;

        return this.type.equals(that.type) &&
                this.algorithm.equals(that.algorithm);
    }

    public int getAlgorithm() {
        return algorithm.getValue();
    }

    public String getType() {
        return type.toString();
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(type, algorithm);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int top = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeString(dest, 2, getType(), false);
        // The int algorithm is boxed for writeIntegerObject. Since it is never null, field 3 is
        // always present in the parcel.
        SafeParcelWriter.writeIntegerObject(dest, 3, getAlgorithm(), false);
        SafeParcelWriter.finishObjectHeader(dest, top);
    }
}
