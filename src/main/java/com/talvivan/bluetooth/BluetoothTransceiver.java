package com.talvivan.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.talvivan.common.OnBytesAvailableListener;
import com.talvivan.rcp.RcpException;
import com.talvivan.rcp.iBluetoothEvent;

/**
 * Classic-Bluetooth link to a PR9000 reader. No app path selects the Bluetooth transport, so only
 * what BluetoothIo and RcpApi/RcpApi2 call is here: discovery runs on the adapter, and no link is
 * ever made (sending fails as "not open").
 */
public class BluetoothTransceiver {
	private final BluetoothAdapter mAdapter;
	private String mTargetAddress;

	public BluetoothTransceiver(BluetoothAdapter adapter) {
		mAdapter = adapter;
	}

	public void setBluetoothEvent(iBluetoothEvent event) {
	}

	public void registerBytesAvailableListener(OnBytesAvailableListener listener) {
	}

	public void startDiscovery() {
		mAdapter.startDiscovery();
	}

	public void stopDiscovery() {
		mAdapter.cancelDiscovery();
	}

	public void connect(String address) {
	}

	public void disconnect() throws RcpException {
	}

	public void AutoreadStart() throws RcpException {
	}

	public void AutoreadStop() throws RcpException {
	}

	public void write(byte[] data) throws RcpException {
		throw new RcpException("fail: serial port is not open", (byte) -12);
	}

	public String getTargetAddress() {
		return mTargetAddress;
	}

	public void setTargetAddress(String address) {
		mTargetAddress = address;
	}

	/** No device is recognised as a reader. */
	public String getDiscoveredAddress(Intent intent) {
		return null;
	}
}
