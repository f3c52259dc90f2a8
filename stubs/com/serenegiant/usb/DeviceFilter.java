// Stand-in for the UVC camera library's USB device filter, read from a <usb-device> xml resource.
package com.serenegiant.usb;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

public class DeviceFilter {
	// -1 matches any value.
	public final int vendorId;
	public final int productId;
	public final int deviceClass;
	public final int deviceSubclass;
	public final int deviceProtocol;

	public DeviceFilter(int vendorId, int productId, int deviceClass, int deviceSubclass, int deviceProtocol) {
		this.vendorId = vendorId;
		this.productId = productId;
		this.deviceClass = deviceClass;
		this.deviceSubclass = deviceSubclass;
		this.deviceProtocol = deviceProtocol;
	}

	public static List<DeviceFilter> getDeviceFilters(Context context, int xmlResId) {
		List<DeviceFilter> filters = new ArrayList<>();
		XmlResourceParser parser = context.getResources().getXml(xmlResId);
		try {
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && "usb-device".equals(parser.getName())) {
					filters.add(new DeviceFilter(attr(parser, "vendor-id"), attr(parser, "product-id"),
							attr(parser, "class"), attr(parser, "subclass"), attr(parser, "protocol")));
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("bad device filter xml", e);
		} finally {
			parser.close();
		}
		return filters;
	}

	// Values may be written in decimal or hex ("0x..."); a missing attribute matches anything.
	private static int attr(XmlResourceParser parser, String name) {
		String value = parser.getAttributeValue(null, name);
		if (value == null) return -1;
		try {
			return Integer.decode(value);
		} catch (NumberFormatException e) {
			return parser.getAttributeIntValue(null, name, -1);
		}
	}

	private boolean matches(int cls, int subclass, int protocol) {
		return (deviceClass == -1 || deviceClass == cls)
				&& (deviceSubclass == -1 || deviceSubclass == subclass)
				&& (deviceProtocol == -1 || deviceProtocol == protocol);
	}

	/**
	 * Only vendor, product, class, subclass and protocol are tested here, whereas the library's
	 * filter can also match manufacturer name, product name and serial number, and can mark an
	 * entry as one to exclude.
	 */
	public boolean matches(UsbDevice device) {
		if (vendorId != -1 && device.getVendorId() != vendorId) return false;
		if (productId != -1 && device.getProductId() != productId) return false;
		// A video camera usually reports its class on the interfaces, not the device.
		if (matches(device.getDeviceClass(), device.getDeviceSubclass(), device.getDeviceProtocol())) return true;
		for (int i = 0; i < device.getInterfaceCount(); i++) {
			UsbInterface intf = device.getInterface(i);
			if (matches(intf.getInterfaceClass(), intf.getInterfaceSubclass(), intf.getInterfaceProtocol())) return true;
		}
		return false;
	}
}
