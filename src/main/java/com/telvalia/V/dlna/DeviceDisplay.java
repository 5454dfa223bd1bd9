/*
 * Wraps either a discovered UPnP device or a bare text label so that it can be shown and compared
 * as one entry. Static helpers read a device's friendly name and the host of its descriptor URL.
 * toString picks the shown text: the friendly name plus the host for remote devices, the friendly
 * name alone for local ones, and the label otherwise.
 */
package com.telvalia.V.dlna;

import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.RemoteDevice;

import java.util.Objects;

public class DeviceDisplay {
    private String display;
    private Device device;

    public String getDisplay() {
        return display;
    }

    public DeviceDisplay(String display) {
        this.display = display;
    }

    public DeviceDisplay(Device device) {
        this.device = device;
    }

    public Device getDevice() {
        return device;
    }

    public void getItems() {
        device.getRoot();
    }

    /**
     * Equality and hash rest on the wrapped device; displays built from a label alone compare their
     * labels.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DeviceDisplay that = (DeviceDisplay) o;

        // A label-only display never equals a device-backed one, while two label-only displays
        // with the label "Scan" are equal, which matches hashCode below.
        return device != null ? device.equals(that.device)
                : that.device == null && Objects.equals(display, that.display);

    }

    @Override
    public int hashCode() {
        return device != null ? device.hashCode() : Objects.hashCode(display);
    }

    public static String getDeviceName(Device device) {
        String name = device.getDetails().getFriendlyName();
        int index = name.indexOf(":");
        // The check is index > 0, so a name that starts with a colon is kept whole, while "Living
        // Room:1" becomes "Living Room".
        if (index > 0) {
            // xxx:1
            name = name.substring(0, index);
        }

        return name;
    }

    public static String getRemoteDeviceIP(RemoteDevice d) {
        if (d != null) {
            return d.getIdentity().getDescriptorURL().getHost();
        } else {
            return "";
        }
    }

    public static String getDeviceIP(Device device) {
        if (device == null) {
            return "";
        }

        // Local devices give an empty string here, the same as null does, because only a
        // RemoteDevice supplies a descriptor URL.
        if (device instanceof RemoteDevice) {
            RemoteDevice remoteDevice = (RemoteDevice) device;
            return remoteDevice.getIdentity().getDescriptorURL().getHost();
        } else {
            return "";
        }

    }


    @Override
    public String toString() {
        if (device != null) {
            if (device instanceof RemoteDevice) {
                return ((RemoteDevice) device).getDetails().getFriendlyName() + "(" + getRemoteDeviceIP((RemoteDevice) device) + ")";
            } else {
                return device.getDetails().getFriendlyName();
            }
        } else {
            return display;
        }
    }
}
