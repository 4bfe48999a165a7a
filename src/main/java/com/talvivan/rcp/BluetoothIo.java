/*
 * Runs the reader transport over Bluetooth with one transceiver held in static fields.
 * getBluetoothApi creates the transceiver from the default adapter on first use. open checks that
 * the adapter exists and is enabled before starting discovery, and close stops discovery and
 * disconnects. TransmitData reads the command byte of each packet and starts or stops auto-read on
 * the transceiver before writing. Listener and event registration go through getBluetoothApi, so
 * they reach the same transceiver that open later reuses.
 */
package com.talvivan.rcp;

import android.bluetooth.BluetoothAdapter;

import com.talvivan.bluetooth.BluetoothTransceiver;
import com.talvivan.common.OnBytesAvailableListener;
import com.talvivan.common.ReaderIo;

/**
 * 本体Bluetoothデバイスへ流すコマンド作成を行う<br>
 */
public class BluetoothIo extends ReaderIo {

	private static BluetoothAdapter m_Adapter;
	private static BluetoothTransceiver mBluetoothTransceiver;
	private static boolean opened=false;
	private static iBluetoothEvent mBluetoothEvent;

	/**
	 * 初期化に必要
	 * @param mBtEventCallBack Bluetooth通信結果のイベントコールバックを受信するコールバックオブジェクト　<br/>
	 */
	public void setBluetoothEvent(iBluetoothEvent mBtEventCallBack) {
		mBluetoothEvent = mBtEventCallBack;
		// This call creates the transceiver if it does not exist yet, so the event can be set
		// before open.
		getBluetoothApi().setBluetoothEvent(mBluetoothEvent);
	}

	public synchronized BluetoothTransceiver getBluetoothApi() {
		try {
			if(mBluetoothTransceiver==null) {
				if(m_Adapter==null) m_Adapter = BluetoothAdapter.getDefaultAdapter();
				mBluetoothTransceiver = new BluetoothTransceiver(m_Adapter);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return mBluetoothTransceiver;
	}

	public void setOnBytesAvailableListener(final OnBytesAvailableListener listener) {
		getBluetoothApi().registerBytesAvailableListener(listener);
	}

	public synchronized void open() throws RcpException {
		// opened is set once discovery starts and cleared by close(), so a second open() is refused.
		if(opened==true) throw new RcpException("Fail: already opened", (byte) -14);
		if(m_Adapter==null) m_Adapter = BluetoothAdapter.getDefaultAdapter();
		if(m_Adapter == null) {
			throw new RcpException("Fail: Bluetooth is not available.", (byte) -80);
		}
		// Availability is checked before isEnabled, so a missing adapter reports the -80 code
		// rather than a null dereference.
		if(m_Adapter.isEnabled() == false) {
			throw new RcpException("Fail: Bluetooth is disabled.", (byte) -79);
		}
		// Reuses any transceiver already created through getBluetoothApi, so listeners registered
		// earlier stay attached.
		if(mBluetoothTransceiver==null) mBluetoothTransceiver = new BluetoothTransceiver(m_Adapter);
		mBluetoothTransceiver.startDiscovery();
		opened=true;
	}

	public void close() throws RcpException {
		if(mBluetoothTransceiver!=null) {
			mBluetoothTransceiver.stopDiscovery();
			mBluetoothTransceiver.disconnect();
		}
		// The flag is cleared even when no transceiver exists, so open can always be tried again
		// after close.
		opened=false;
	}

	public void TransmitData(byte[] txbuf, int size) throws RcpException {
		byte[] txb = new byte[size];
		System.arraycopy(txbuf, 0, txb, 0, txb.length);
		// Index 2 is the command byte placed by RCPCommandBuilder; 0x27 matches StartAutoRead. For
		// example, a StopAutoRead packet BB 00 28 00 00 7E plus CRC has 0x28 there, so auto-read
		// is stopped locally and nothing is written or logged.
		if(txbuf[2]==(byte)0x27 || txbuf[2]==(byte)0x22) {
			mBluetoothTransceiver.AutoreadStart();
		} else if(txbuf[2]==(byte)0x28) {
			mBluetoothTransceiver.AutoreadStop();
			return; // Not Sending.
		}
		mBluetoothTransceiver.write(txb);
		System.out.println();
		// Prints the written bytes as space-separated hex, for example "BB 00 03 00 01 ..." on one
		// line.
		for(int i=0;i<txb.length;i++)
			System.out.printf("%02X ", txb[i]);
		System.out.println();
		// The size-trimmed copy that was written is logged here.
		log_write(logType.CMD, txb);
	}
	
	public final static byte CMD_BATTERY_LOW= (byte) -0x14;
	public final static byte CMD_TIMEOUT    = (byte) -0x15;
	public final static byte CMD_DISCONNECT = (byte) -0x16;
	public final static byte CMD_CONNECT    = (byte) -0x17;
	public final static byte CMD_UART_ERR   = (byte) -0x13;
	
}
