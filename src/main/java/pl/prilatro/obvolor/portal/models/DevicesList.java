/*
 * An ArrayList of Device that can find and remove entries by uid.
 */
package pl.prilatro.obvolor.portal.models;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.util.ArrayList;

public class DevicesList extends ArrayList<Device> {

    /**
     * Removes only the first match; when no device has the uid, the index is -1 and the list is
     * left unchanged.
     */
    public void removeByUid(final String uid) {
        final int index = indexByUid(uid);
        if (index < 0)
            return;
        remove(index);
    }

    public int indexByUid(final String uid) {
        return Iterables.indexOf(this, new Predicate<Device>() {
            @Override
            public boolean apply(Device device) {
                // Calls equals on the argument. A null uid therefore throws on the first device,
                // an empty list returns -1, and devices with a null uid never match.
                return uid.equals(device.getUid());
            }
        });
    }
}
