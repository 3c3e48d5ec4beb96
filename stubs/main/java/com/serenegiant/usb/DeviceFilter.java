/*
 * Builds match rules from the usb-device tags of an XML asset; an unreadable or malformed file
 * only prints its stack trace and yields the filters parsed before the failure.
 */
package com.serenegiant.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the UVCCamera library's DeviceFilter (a USB camera library served by no registry):
 * reads the usb-device entries of an XML file among the app's assets and matches devices against
 * them. A missing attribute (-1) matches anything; the class matches the device's own class or the
 * class of one of its interfaces.
 */
public class DeviceFilter {
    public final int vendorId;
    public final int productId;
    public final int deviceClass;
    public final int deviceSubclass;
    public final int deviceProtocol;
    public final boolean isExclude;

    public DeviceFilter(int vendorId, int productId, int deviceClass, int deviceSubclass,
                        int deviceProtocol, boolean isExclude) {
        this.vendorId = vendorId;
        this.productId = productId;
        this.deviceClass = deviceClass;
        this.deviceSubclass = deviceSubclass;
        this.deviceProtocol = deviceProtocol;
        this.isExclude = isExclude;
    }

    /**
     * @param path the file inside the app package, e.g. "assets/device_filter.xml"
     */
    public static List<DeviceFilter> getDeviceFilters(Context context, String path) {
        List<DeviceFilter> filters = new ArrayList<>();
        // Filters come from a path into the app's assets, whereas the library's getDeviceFilters
        // takes the id of an XML resource.
        String asset = path.startsWith("assets/") ? path.substring("assets/".length()) : path;
        try (InputStream in = context.getAssets().open(asset)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "usb-device".equals(parser.getName())) {
                    filters.add(new DeviceFilter(attr(parser, "vendor-id"), attr(parser, "product-id"),
                            attr(parser, "class"), attr(parser, "subclass"), attr(parser, "protocol"),
                            "true".equals(parser.getAttributeValue(null, "exclude"))));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return filters;
    }

    private static int attr(XmlPullParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        return value == null ? -1 : Integer.decode(value);
    }

    public boolean matches(UsbDevice device) {
        if ((vendorId != -1 && device.getVendorId() != vendorId)
                || (productId != -1 && device.getProductId() != productId)) {
            return false;
        }
        if (matchesClass(device.getDeviceClass(), device.getDeviceSubclass(), device.getDeviceProtocol())) {
            return true;
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (matchesClass(device.getInterface(i).getInterfaceClass(),
                    device.getInterface(i).getInterfaceSubclass(), device.getInterface(i).getInterfaceProtocol())) {
                return true;
            }
        }
        return false;
    }

    private boolean matchesClass(int clazz, int subclass, int protocol) {
        return (deviceClass == -1 || clazz == deviceClass)
                && (deviceSubclass == -1 || subclass == deviceSubclass)
                && (deviceProtocol == -1 || protocol == deviceProtocol);
    }
}
