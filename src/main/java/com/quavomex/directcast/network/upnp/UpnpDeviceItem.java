/*
 * Wraps a jupnp Device for display in a list. The title comes from the friendly name, with a
 * marker while the device is incomplete. The thumbnail and image path come from the device's best
 * icon, resolved against a base URI. Equality and hashing delegate to the device, and the checked
 * flag tracks selection.
 */
package com.quavomex.directcast.network.upnp;

import android.graphics.Bitmap;

import com.quavomex.directcast.image.ImageItem;
import com.quavomex.directcast.network.NetworkItem;
import com.quavomex.directcast.util.WebImageFile;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.Icon;
import org.jupnp.model.meta.RemoteDeviceIdentity;

public class UpnpDeviceItem implements ImageItem, NetworkItem {

    Device device;
    boolean checked = false;

    public UpnpDeviceItem(Device dev) {
        this.device = dev;
    }

    public String getUdn() {
        return device.getIdentity().getUdn().getIdentifierString();
    }

    public Device getDevice() {
        return device;
    }

    /**
     * Two items are equal when they wrap equal devices, so the checked flag plays no part.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UpnpDeviceItem that = (UpnpDeviceItem) o;

        return device.equals(that.device);
    }

    @Override
    public int hashCode() {
        return device.hashCode();
    }

    @Override
    public String getTitle() {
        // Falls back to the device's display string when the details or the friendly name are
        // missing.
        String title = (getDevice().getDetails() != null && getDevice()
                .getDetails().getFriendlyName() != null ? getDevice()
                .getDetails().getFriendlyName() : getDevice()
                .getDisplayString());

        // A " *" is appended while the device is not fully hydrated.
        if (!device.isFullyHydrated())
            title += " *";
        return title;
    }

    @Override
    public String getSubtitle() {
        return "UPnP Device";
    }

    /**
     * A single icon is returned as is. Otherwise PNG icons are preferred and the tallest one wins:
     * for 48 px PNG, 120 px JPEG and 64 px PNG it picks the 64 px PNG, and with no PNG at all it
     * picks the tallest icon overall. Because the comparison is strict, the first icon wins a tie,
     * and an empty array gives null.
     */
    private Icon pickBestIcon(Icon[] icons) {
        Icon ic = null;
        if (icons.length == 1) {
            ic = icons[0];
        } else {
                // Filter out all non PNG icons and take the biggest
            List<Icon> list = new LinkedList<>();
            for (Icon icon : icons) {
                if (icon.getMimeType() != null && icon.getMimeType().toString().contains("png")) {
                    list.add(icon);
                }
            }

            if (list.isEmpty()) {
                Collections.addAll(list, icons);
            }

            for (Icon icon : list) {
                if (ic == null || icon.getHeight() > ic.getHeight())
                    ic = icon;
            }
        }

        return ic;
    }

    /**
     * The base URI is tried in order: the presentation URI, then the base URL, then, for a remote
     * device, the descriptor URL. The icon URI is resolved against the first of these that exists.
     * Any failure, including any Throwable, leaves the result null.
     */
    private String resolveIconUrl() {
        String url = null;
        try {
            Icon[] icons = device.getIcons();
            if (icons == null || icons.length == 0)
                return url;
            if (device.getDetails() == null)
                return url;
            Icon ic = pickBestIcon(icons);
            if (ic != null && ic.getUri() != null) {
                URI base = device.getDetails().getPresentationURI();
                if (base == null) {
                    try {
                        base = (device.getDetails().getBaseURL() == null
                                ? null
                                : device.getDetails().getBaseURL().toURI());
                    } catch (URISyntaxException e) {
                    }
                }
                if (base == null) {
                    DeviceIdentity id = device.getIdentity();
                    if (id instanceof RemoteDeviceIdentity) {
                        RemoteDeviceIdentity remoteId = (RemoteDeviceIdentity) id;
                        try {
                            base = (remoteId.getDescriptorURL() == null
                                    ? null
                                    : remoteId.getDescriptorURL().toURI());
                        } catch (URISyntaxException e) {
                        }
                    }
                }
                if (base != null) {
                    URI uri = base.resolve(ic.getUri());
                    try {
                        url =  uri.toURL().toString();

                    } catch (MalformedURLException | IllegalArgumentException ignored) {
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return url;
    }


    @Override
    public Bitmap getThumbnail() {
        try {
            // A URISyntaxException gives no thumbnail.
            return new WebImageFile(resolveIconUrl()).getBitmap();
        } catch (URISyntaxException ignored) {
            return null;
        }
    }

    @Override
    public String getImagePath() {
        String url = resolveIconUrl();
        // Falls back to toString when no icon URL can be resolved.
        return (url == null)?toString():url;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean isChecked) {
        this.checked = isChecked;
    }

}
