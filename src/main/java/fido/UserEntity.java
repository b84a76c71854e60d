/*
 * Bundles a user's raw id bytes, a name, an optional icon and a display name. All four fields are
 * final. equals compares the id by content and hashCode hashes it the same way. writeToParcel
 * emits the four values as SafeParcelWriter fields 2 to 5.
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

import java.util.Arrays;

public class UserEntity extends AbstractSafeParcelable {

    public static final Parcelable.Creator<UserEntity> CREATOR = new UserEntityCreator();

    @NonNull
    private final byte[] id;

    @NonNull
    private final String name;

    @Nullable
    private final String icon;

    @NonNull
    private final String displayName;

    /**
     * Although the parameters carry no annotations, id, name and displayName are required:
     * checkNotNull throws NullPointerException if any is null, while icon may be null.
     */
    public UserEntity(byte[] id,
                      String name,
                      String icon,
                      String displayName) {

        this.id = Preconditions.checkNotNull(id);
        this.name = Preconditions.checkNotNull(name);
        this.icon = icon;
        this.displayName = Preconditions.checkNotNull(displayName);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UserEntity)) {
            return false;
        }

        UserEntity that = (UserEntity) o;

        // Arrays.equals compares the id bytes element by element, so two separate arrays holding
        // the same bytes make equal users.
        return Arrays.equals(this.id, that.id) &&
                Objects.equal(this.name, that.name) &&
                Objects.equal(this.icon, that.icon) &&
                Objects.equal(this.displayName, that.displayName);
    }

    public String getDisplayName() {
        return displayName;
    }

    @Nullable
    public String getIcon() {
        return icon;
    }

    /**
     * Returns the stored array itself, so changing its contents changes this entity's equals and
     * hashCode results.
     */
    public byte[] getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public int hashCode() {
        // Hash the id by content to match equals()
        return Objects.hashCode(Arrays.hashCode(id), name, icon, displayName);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int top = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeByteArray(dest, 2, getId(), false);
        SafeParcelWriter.writeString(dest, 3, getName(), false);
        SafeParcelWriter.writeString(dest, 4, getIcon(), false);
        SafeParcelWriter.writeString(dest, 5, getDisplayName(), false);
        SafeParcelWriter.finishObjectHeader(dest, top);
    }
}
