package com.talvivan.rcp;

/**
 * PR9000 command encoder: PR9200 frames, except that reading runs as auto-read (0x27 with the
 * period, stopped by 0x28, both acknowledged), tags come back as 0x22 only, and the channel reply
 * is 0xAA (see RcpResponse.parse9000RxData). Reads with RSSI or TID are not available.
 */
public class Rcp9000 extends Rcp9200 {
	@Override
	public boolean startReadTags(RcpPacket p, int tagCount, int period, int option) {
		return send(p, builder.StartAutoRead(period));
	}

	@Override
	public boolean startReadTagsWithRssi(RcpPacket p, int tagCount, int period, int option) {
		return false;
	}

	@Override
	public boolean startReadTagsEx2(RcpPacket p, int tidBits, int tidBank, int tidAddress, int tagCount, int period, int option) {
		return false;
	}

	@Override
	public boolean getCurrChannel(RcpPacket p) {
		return send(p, builder.RCPCommand((byte) 0xAA, null, 0));
	}
}
