package com.talvivan.rcp;

/**
 * Reader replies as raw payloads (one byte per int), one method per reply kind (see RcpResponse).
 */
public interface iRcpEvent {
	void onSuccessReceived(int[] data);
	void onAuthenticate(int[] data);
	void onBeepStateReceived(int[] data);
	void onTestFerPacketReceived(int[] data);
	void onTxPowerLevelReceived(int[] data);
	void onTempReceived(int[] data);
	void onRssiReceived(int[] data);
	void onRegistryItemReceived(int[] data);
	void onAdcReceived(int[] data);
	void onFailureReceived(int[] data);
	void onReaderInfoReceived(int[] data);
	void onRegionReceived(int[] data);
	void onResetReceived(int[] data);
	void onSelectParamReceived(int[] data);
	void onQueryParamReceived(int[] data);
	void onChannelReceived(int[] data);
	void onFhLbtReceived(int[] data);
	void onTagReceived(int[] data);
	void onTagWithRssiReceived(int[] data, int rssi);
	void onTagMemoryReceived(int[] data);
	void onTagMemoryLongReceived(int[] data);
	void onHoppingTableReceived(int[] data);
	void onModulationParamReceived(int[] data);
	void onAnticolParamReceived(int[] data);
}
