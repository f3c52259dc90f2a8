// Stand-in for the UVC camera library's USB monitor: attach/detach, permission and opening over UsbManager.
package com.serenegiant.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class USBMonitor {
	public static final String ACTION_USB_PERMISSION = "com.serenegiant.USB_PERMISSION";

	public interface OnDeviceConnectListener {
		void onAttach(UsbDevice device);
		void onDetach(UsbDevice device);
		void onDeviceOpen(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);
		void onDeviceClose(UsbDevice device, UsbControlBlock ctrlBlock);
		void onCancel(UsbDevice device);
		void onError(UsbDevice device, Exception e);
	}

	private final Context context;
	private final UsbManager usbManager;
	private final OnDeviceConnectListener listener;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<DeviceFilter> filters = new ArrayList<>();
	private final Map<UsbDevice, UsbControlBlock> ctrlBlocks = new HashMap<>();
	// The device of the last permission request, for a grant broadcast that carries none.
	private UsbDevice pendingDevice;
	private BroadcastReceiver receiver;

	public USBMonitor(Context context, OnDeviceConnectListener listener) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
		this.listener = listener;
	}

	public synchronized void setDeviceFilter(List<DeviceFilter> deviceFilters) {
		filters.clear();
		if (deviceFilters != null) filters.addAll(deviceFilters);
	}

	public synchronized boolean isRegistered() {
		return receiver != null;
	}

	public synchronized void register() {
		if (receiver != null) return;
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				handleBroadcast(intent);
			}
		};
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		if (Build.VERSION.SDK_INT >= 33) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
		// Devices plugged in before registering get no broadcast, so report them now.
		for (final UsbDevice device : getDeviceList()) {
			mainHandler.post(() -> listener.onAttach(device));
		}
	}

	public synchronized void unregister() {
		if (receiver == null) return;
		try {
			context.unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
			// already gone with the context
		}
		receiver = null;
	}

	public void destroy() {
		unregister();
		List<UsbControlBlock> blocks;
		synchronized (this) {
			blocks = new ArrayList<>(ctrlBlocks.values());
		}
		for (UsbControlBlock block : blocks) block.close();
	}

	private synchronized boolean passes(UsbDevice device) {
		if (filters.isEmpty()) return true;
		for (DeviceFilter filter : filters) {
			if (filter.matches(device)) return true;
		}
		return false;
	}

	public List<UsbDevice> getDeviceList() {
		List<UsbDevice> devices = new ArrayList<>();
		for (UsbDevice device : usbManager.getDeviceList().values()) {
			if (passes(device)) devices.add(device);
		}
		return devices;
	}

	public boolean hasPermission(UsbDevice device) {
		return device != null && usbManager.hasPermission(device);
	}

	/** Returns true when the request could not be made. */
	public boolean requestPermission(UsbDevice device) {
		if (device == null) return true;
		if (hasPermission(device)) {
			processConnect(device);
			return false;
		}
		try {
			synchronized (this) {
				pendingDevice = device;
			}
			Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
			PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
			usbManager.requestPermission(device, pi);
			return false;
		} catch (Exception e) {
			listener.onError(device, e);
			return true;
		}
	}

	public UsbControlBlock openDevice(UsbDevice device) {
		synchronized (this) {
			UsbControlBlock block = ctrlBlocks.get(device);
			if (block != null) return block;
		}
		UsbControlBlock block = new UsbControlBlock(this, device);
		synchronized (this) {
			ctrlBlocks.put(device, block);
		}
		return block;
	}

	private void processConnect(UsbDevice device) {
		boolean createNew;
		synchronized (this) {
			createNew = !ctrlBlocks.containsKey(device);
		}
		UsbControlBlock block = openDevice(device);
		listener.onDeviceOpen(device, block, createNew);
	}

	private void handleBroadcast(Intent intent) {
		UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
		String action = intent.getAction();
		if (ACTION_USB_PERMISSION.equals(action)) {
			synchronized (this) {
				if (device == null) device = pendingDevice;
				pendingDevice = null;
			}
			if (device == null) return;
			if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) || hasPermission(device)) {
				processConnect(device);
			} else {
				listener.onCancel(device);
			}
		} else if (device != null && UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
			if (passes(device)) listener.onAttach(device);
		} else if (device != null && UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
			UsbControlBlock block;
			synchronized (this) {
				block = ctrlBlocks.get(device);
			}
			if (block != null) block.close();
			listener.onDetach(device);
		}
	}

	/** The monitor's error report: hands the error to its listener. */
	public static void c(USBMonitor monitor, Exception error, UsbDevice device) {
		if (monitor != null && monitor.listener != null) {
			monitor.listener.onError(device, error);
		}
	}

	/** One opened device: its connection (null where the host gives none) until closed. */
	public static final class UsbControlBlock {
		private final USBMonitor monitor;
		private final UsbDevice device;
		private UsbDeviceConnection connection;
		private boolean closed;

		/**
		 * Unlike the library's control block, which also gives the file descriptor, bus and device
		 * numbers and USB filesystem name that a UVC camera is opened with, this one only opens
		 * the connection and keeps the device.
		 */
		UsbControlBlock(USBMonitor monitor, UsbDevice device) {
			this.monitor = monitor;
			this.device = device;
			this.connection = monitor.usbManager.openDevice(device);
		}

		public UsbDevice getDevice() {
			return device;
		}

		public int getVenderId() {
			return device.getVendorId();
		}

		public int getProductId() {
			return device.getProductId();
		}

		public synchronized UsbDeviceConnection getConnection() {
			return connection;
		}

		public void close() {
			synchronized (this) {
				if (closed) return;
				closed = true;
				if (connection != null) connection.close();
				connection = null;
			}
			synchronized (monitor) {
				monitor.ctrlBlocks.remove(device);
			}
			monitor.listener.onDeviceClose(device, this);
		}
	}
}
