package com.talvivan.rcp;

/**
 * Command encoders of one reader model. Each fills the shared RcpPacket with a whole frame and
 * returns false when it cannot encode the command (nothing is then sent).
 */
public interface iRcp {
	boolean setReaderPowerManagement(RcpPacket p, int idle);
	boolean getReaderInfo(RcpPacket p, int infoType);
	boolean getRegion(RcpPacket p);
	boolean setRegion(RcpPacket p, int region);
	boolean resetReader(RcpPacket p);
	boolean getTypeCSelectParam(RcpPacket p);
	boolean setTypeCSelectParam(RcpPacket p, RcpTypeCSelect select);
	boolean getTypeCQueryParam(RcpPacket p);
	boolean setTypeCQueryParam(RcpPacket p, RcpTypeCQuery query);
	boolean getCurrChannel(RcpPacket p);
	boolean setCurrChannel(RcpPacket p, RcpChannelInfo channel);
	boolean getSession(RcpPacket p);
	boolean setSession(RcpPacket p, int session);
	boolean getFhLbtParam(RcpPacket p);
	boolean setFhLbtParam(RcpPacket p, RcpFhLbtParam param);
	boolean getOutputPowerLevel(RcpPacket p);
	boolean setOutputPowerLevel(RcpPacket p, byte power);
	boolean setRfCw(RcpPacket p, int mode);
	boolean ReadTypeCUserData(RcpPacket p, RcpTypeCTag tag);
	boolean readFromTagMemory(RcpPacket p, RcpTypeCTag tag);
	boolean readFromTagMemoryParam(RcpPacket p, RcpTypeCTag tag, int option);
	boolean readLongTag(RcpPacket p, RcpTypeCTag tag);
	boolean getFreqHoppingTable(RcpPacket p);
	boolean startReadTags(RcpPacket p, int tagCount, int period, int option);
	boolean startReadTagsWithRssi(RcpPacket p, int tagCount, int period, int option);
	boolean startReadTagsEx2(RcpPacket p, int tidBits, int tidBank, int tidAddress, int tagCount, int period, int option);
	boolean stopReadTags(RcpPacket p);
	boolean writeToTagMemory(RcpPacket p, RcpTypeCTag tag);
	boolean writeToTagMemoryParam(RcpPacket p, RcpTypeCTag tag, int option);
	boolean blockwriteToTagMemory(RcpPacket p, RcpTypeCTag tag);
	boolean blockeraseTagMemory(RcpPacket p, RcpTypeCTag tag);
	boolean killTag(RcpPacket p, RcpTypeCTag tag);
	boolean lockTagMemory(RcpPacket p, RcpTypeCTag tag);
	boolean lockTagMemoryParam(RcpPacket p, RcpTypeCTag tag, int retry);
	boolean getTemperature(RcpPacket p);
	boolean getRssi(RcpPacket p);
	boolean updateRegistry(RcpPacket p, int items);
	boolean eraseRegistry(RcpPacket p, int items);
	boolean getRegistry(RcpPacket p, int items);
	boolean getBeep(RcpPacket p);
	boolean setBeep(RcpPacket p, boolean enable);
	boolean calGpAdc(RcpPacket p, int adc, int value);
	boolean testReader(RcpPacket p, int data);
	boolean genericTransport(RcpPacket p, RcpTypeCTag tag);
	boolean nativeRcp(RcpPacket p, byte[] frame);
	boolean authentication(RcpPacket p, boolean usePcCrc, byte[] message, byte[] mask);
	boolean authenticationEx(RcpPacket p, boolean usePcCrc, byte[] message, byte[] mask);
	boolean untraceable(RcpPacket p, byte[] a, byte[] b, byte c, byte d, byte e, byte f, byte g);
	boolean untraceableEx(RcpPacket p, byte[] a, byte[] b, byte c, byte d, byte e, byte f, byte g);
	boolean readSignature(RcpPacket p, byte[] password, byte[] epc, byte data, byte rfu);
	boolean FERtest(RcpPacket p);
	boolean loopBackTest(RcpPacket p);
	boolean waveTest(RcpPacket p, int mode);
}
