/*
 * Describes a relying party with a required id and name and an optional icon. All three fields are
 * final and all are used by equals and hashCode. writeToParcel stores them as SafeParcelWriter
 * fields 2, 3 and 4.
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

public class RpEntity extends AbstractSafeParcelable {

    public static final Parcelable.Creator<RpEntity> CREATOR = new RpEntityCreator();

    @NonNull
    private final String id;

    @NonNull
    private final String name;

    @Nullable
    private final String icon;

    public RpEntity(@NonNull String id,
                    @NonNull String name,
                    @Nullable String icon) {

        // A null id or name throws NullPointerException here, while icon may be null.
        this.id = Preconditions.checkNotNull(id);
        this.name = Preconditions.checkNotNull(name);
        this.icon = icon;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RpEntity)) {
            return false;
        }

        RpEntity that = (RpEntity) o;

        // Objects.equal treats two nulls as equal, so two entities without an icon match on that
        // field.
        return Objects.equal(this.id, that.id) &&
                Objects.equal(this.name, that.name) &&
                Objects.equal(this.icon, that.icon);
    }

    @Nullable
    public String getIcon() {
        return icon;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id, name, icon);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int top = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeString(dest, 2, getId(), false);
        SafeParcelWriter.writeString(dest, 3, getName(), false);
        // With writeNull false, a null icon is left out of the parcel instead of being written as
        // a null string.
        SafeParcelWriter.writeString(dest, 4, getIcon(), false);
        SafeParcelWriter.finishObjectHeader(dest, top);
    }
}
