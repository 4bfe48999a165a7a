/*
 * Immutable record of one UART transfer: a timestamp, a direction code (TRANSFERMODE_TX 0 or
 * TRANSFERMODE_RX 1) and the data text. The constructor does not check the mode value.
 */
package com.fenbetra.objects;

public class UartDataChunk {
	public static final int TRANSFERMODE_TX = 0;
	public static final int TRANSFERMODE_RX = 1;

	private long mTimestamp;
	private int mMode;
	private String mData;
	
	public UartDataChunk(long timestamp, int transferMode, String data)
	{
		this.mTimestamp = timestamp;
		this.mMode = transferMode;
		this.mData = data;
	}
	
	public long getTimestamp()
	{
		return mTimestamp;
	}
	
	public int getMode()
	{
		return mMode;
	}
	
	public String getData()
	{
		return mData;
	}
}
