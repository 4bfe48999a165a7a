package com.talvivan.rcp;

/**
 * Reader replies, decoded where the reply has a single value (see RcpResponse). Acknowledgements
 * and generic replies come to onSuccessReceived with the reply's command code.
 */
public interface iRcpEvent2 {
	void onSuccessReceived(int[] data, int code);
	void onTxPowerLevelReceived(int level);
	void onBatteryStateReceived(int[] data);
	void onFailureReceived(int[] data);
	void onReaderInfoReceived(int[] data);
	void onRegionReceived(int region);
	void onResetReceived();
	void onSelectParamReceived(int[] data);
	void onQueryParamReceived(int[] data);
	void onChannelReceived(int channel, int offset);
	void onFhLbtReceived(int[] data);
	void onTagReceived(int[] data);
	void onTagWithRssiReceived(int[] data, int rssi);
	void onTagMemoryReceived(int[] data);
	void onTagMemoryLongReceived(int[] data);
	void onSessionReceived(int session);
	void onGenericTransportReceived(int lengthInBits, int[] data);

	/**
	 * Tag report with TID (PC+EPC, then TID); only TID reads produce it, so it may be left out.
	 */
	default void onTagWithTidReceived(int[] epc, int[] tid) {
	}
}
