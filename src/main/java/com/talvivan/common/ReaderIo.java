package com.talvivan.common;

import android.annotation.SuppressLint;

import com.talvivan.rcp.RcpException;
import com.talvivan.rcp.iCustomLogger;

import java.io.BufferedWriter;
import java.io.FileWriter;

/**
 * Base transport: opens, closes and sends raw packets, and keeps one static packet log and
 * listener shared by all transports.
 */
public abstract class ReaderIo {
	static private boolean mode=false;
	static private BufferedWriter log=null;
	public enum logType {
		CMD,
		RSP
	};
	/**
	 * Listener notified of every transmitted and received packet.
	 */
	private static iCustomLogger onRcpCallback=null;
	public static void setOnRcpLogListner(final iCustomLogger listener) {
		onRcpCallback=listener;
	}
	/**
	 * Logging start method.
	 * @param fileRxTx
	 * @throws Exception
	 */
	public static void log_start(final String fileRxTx) throws Exception{
		mode = true;
		// Closes any earlier log so that restarting does not leave a writer open.
		if(log!=null) log.close();
		log = new BufferedWriter(new FileWriter(fileRxTx));
	}

	public static void log_stop() throws Exception{
		mode = false;
		if(log!=null) log.close();
		log = null;
	}
	/**
	 * Logging method. Writes one hex line per packet to the file if log_start is called,
	 * then notifies the registered listener.
	 * @param lt    logging type:CMD or RSP
	 * @param buf   data stream
	 */
	@SuppressLint("DefaultLocale")
	public static void log_write(logType lt, byte[] buf) {
		// The listener below is notified whether or not file logging is on.
		if(mode) {
			try {
				StringBuffer sb = new StringBuffer();
				for(int cnt=0; cnt < buf.length; cnt++) {
					// Adding 0x100 before toHexString forces three digits, so substring(1) keeps a
					// zero-padded pair: 0x0A becomes "10A", then "0A".
					sb.append(Integer.toHexString((buf[cnt] & 0xFF)+0x100).substring(1).toUpperCase());
				}
				if(lt==logType.CMD){
					log.write("CMD: "+sb.toString());
				}else{
					log.write("RSP: "+sb.toString());
				}
				log.newLine();
				log.flush();
			} catch(Exception e) {
				// A failed write turns file logging off, so later packets skip the file until
				// log_start is called again.
				mode = false;
				e.printStackTrace();
			}
		}
		if(onRcpCallback!=null) {
			if(lt==logType.CMD) onRcpCallback.onRcpTxReceived(buf);
			else                onRcpCallback.onRcpRxReceived(buf);
		}
	}
	/**
	 * Physical layer transport open method.
	 * @throws RcpException
	 */
	public abstract void open() throws RcpException;
	/**
	 * Physical layer transport close method.
	 * @throws RcpException
	 */
	public abstract void close() throws RcpException;
	public abstract void TransmitData(byte[] txbuf, int size) throws RcpException;
	public abstract void setOnBytesAvailableListener(final OnBytesAvailableListener listener);
}
