/*
 * Pairs the uid of a device to remove with the name for a new device; both are set once in the
 * constructor.
 */
package pl.prilatro.obvolor.portal.models;

public class DeviceToggleData {
    private String uidOfDeviceToDelete;
    private String nameOfNewDevice;

    public DeviceToggleData(final String uidOfDeviceToDelete, final String nameOfNewDevice) {
        this.uidOfDeviceToDelete = uidOfDeviceToDelete;
        this.nameOfNewDevice = nameOfNewDevice;
    }
}
