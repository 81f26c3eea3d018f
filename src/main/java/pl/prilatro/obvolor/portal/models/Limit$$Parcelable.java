/*
 * Writes a Limit into an Android Parcel and rebuilds it, following the Parceler wrapper contract.
 * write emits an identity hash, then either a null marker or the name and message strings. read
 * consumes the same sequence and uses an identity map, so an instance already read from this
 * parcel is returned instead of being decoded again. CREATOR is how Android rebuilds the wrapper,
 * and each read starts with a fresh map.
 */
package pl.prilatro.obvolor.portal.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class Limit$$Parcelable implements Parcelable, ParcelWrapper<pl.prilatro.obvolor.portal.models.Limit> {

    /**
     * Android needs a static CREATOR field on a Parcelable class to reconstruct it from a Parcel.
     */
    public static final pl.prilatro.obvolor.portal.models.Limit$$Parcelable.Creator$$0 CREATOR = new pl.prilatro.obvolor.portal.models.Limit$$Parcelable.Creator$$0();
    private pl.prilatro.obvolor.portal.models.Limit limit$$0;

    public Limit$$Parcelable(pl.prilatro.obvolor.portal.models.Limit limit$$2) {
        limit$$0 = limit$$2;
    }

    @Override
    public void writeToParcel(android.os.Parcel parcel$$0, int flags) {
        // A fresh identity set for each top-level write means repeated instances are tracked only
        // within this one write.
        write(limit$$0, parcel$$0, flags, new HashSet<Integer>());
    }

    public static void write(pl.prilatro.obvolor.portal.models.Limit limit$$1, android.os.Parcel parcel$$1, int flags$$0, Set<Integer> identitySet$$0) {
        // The identity hash is written first so read can spot an instance it has already seen; a
        // null Limit hashes to 0.
        int identity$$1 = System.identityHashCode(limit$$1);
        parcel$$1.writeInt(identity$$1);
        // When the identity was already written, only the hash is emitted, and read must then find
        // it in its map.
        if (!identitySet$$0.contains(identity$$1)) {
            identitySet$$0.add(identity$$1);
            if (limit$$1 == null) {
                // -1 marks null; the marker 1 means the two strings follow.
                parcel$$1.writeInt(-1);
            } else {
                parcel$$1.writeInt(1);
                // Order matters: read takes name and then message, so both sides must stay in
                // step.
                parcel$$1.writeString(limit$$1.name);
                parcel$$1.writeString(limit$$1.message);
            }
        }
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public pl.prilatro.obvolor.portal.models.Limit getParcel() {
        return limit$$0;
    }

    public static pl.prilatro.obvolor.portal.models.Limit read(Parcel parcel$$2, Map<Integer, Object> identityMap$$0) {
        int identity$$2 = parcel$$2.readInt();
        // A hit means this identity was already read earlier in the same parcel.
        if (identityMap$$0.containsKey(identity$$2)) {
            pl.prilatro.obvolor.portal.models.Limit limit$$3 = (pl.prilatro.obvolor.portal.models.Limit) identityMap$$0.get(identity$$2);
            // A null entry with a nonzero identity means the instance is still under construction,
            // which is a reference loop this reader cannot resolve. Identity 0 is the null object,
            // recorded as null.
            if (limit$$3 == null && identity$$2 != 0)
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            return limit$$3;
        } else {
            int value$$2 = parcel$$2.readInt();
            if (value$$2 == -1) {
                identityMap$$0.put(identity$$2, null);
                return null;
            } else {
                // A null placeholder is stored before construction, so a nested read of the same
                // identity trips the loop check above.
                identityMap$$0.put(identity$$2, null);
                pl.prilatro.obvolor.portal.models.Limit limit$$4 = new pl.prilatro.obvolor.portal.models.Limit();
                // The new object is registered before its fields are filled, so later references
                // to this identity receive it.
                identityMap$$0.put(identity$$2, limit$$4);
                limit$$4.name = parcel$$2.readString();
                limit$$4.message = parcel$$2.readString();
                return limit$$4;
            }
        }
    }

    public static final class Creator$$0 implements Parcelable.Creator<pl.prilatro.obvolor.portal.models.Limit$$Parcelable> {


        @Override
        public pl.prilatro.obvolor.portal.models.Limit$$Parcelable createFromParcel(Parcel parcel$$3) {
            // Each createFromParcel starts with an empty identity map, matching the fresh set that
            // writeToParcel uses.
            return new pl.prilatro.obvolor.portal.models.Limit$$Parcelable(read(parcel$$3, new HashMap<Integer, Object>()));
        }

        @Override
        public pl.prilatro.obvolor.portal.models.Limit$$Parcelable[] newArray(int size$$0) {
            return new pl.prilatro.obvolor.portal.models.Limit$$Parcelable[size$$0];
        }
    }
}
