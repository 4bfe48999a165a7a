package com.talvivan.rcp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talvivan.common.ReaderIo;

/**
 * Static facade over one reader link: init picks the transport, its protocol object and the
 * response parser together, and every command method builds a packet and sends it on the current
 * readerIo. All state is static, so one reader at a time per process.
 */
public class RcpApi extends BroadcastReceiver { //BroadcastReceiver handles headset and Bluetooth actions
	private static final boolean D = true;
	public enum ioType { 
		AUDIO, SD, BLUETOOTH
	};
	private static ioType mIoType = ioType.AUDIO;
	private static RcpResponse m_RcpRespose;
	private static iRcp mIRcp = null;
	private static iRcpEvent mRcpEvent;
	private static iAudioEvent mAudioEvent;
	private static iBluetoothEvent mBluetoothEvent;
	private static int mDiscoveryCount = 0;	// Used in Bluetooth discovery retries
	public static boolean isOpen = false;	// if reader IO was opened, it should be true
	public static ReaderIo readerIo = null;

	public RcpApi() {}

	/**
	 * Replaces the protocol object, the parser and readerIo on every call without closing the
	 * previous readerIo, so close() before switching transport. AUDIO and SD both pair Rcp9200
	 * with a PR9200 parser; BLUETOOTH pairs Rcp9000 with PR9000. The parser must be wired to
	 * readerIo here, or incoming bytes reach no listener.
	 */
	public static void init(ioType ioType) {

		mIoType = ioType;

		if (mIoType == ioType.AUDIO) {
			m_RcpRespose = new RcpResponse(RcpResponse.targetType.PR9200);
			// Passes on any listener set before init; setRcpEvent called later forwards it too, so
			// the order of the two calls does not matter.
			m_RcpRespose.setRcpEvent(mRcpEvent);
			mIRcp = new Rcp9200();
			// mAudioEvent is read once, here, so setAudioEvent must come before init or open for
			// AudioIo to get the listener.
			readerIo = new AudioIo(mAudioEvent);
			readerIo.setOnBytesAvailableListener(m_RcpRespose.getOnBytesAvailableListener());
		} else if (mIoType == ioType.SD) {
			m_RcpRespose = new RcpResponse(RcpResponse.targetType.PR9200);
			m_RcpRespose.setRcpEvent(mRcpEvent);
			mIRcp = new Rcp9200();
			readerIo = new SdIo();
			readerIo.setOnBytesAvailableListener(m_RcpRespose.getOnBytesAvailableListener());
		} else if (mIoType == ioType.BLUETOOTH) {
			m_RcpRespose = new RcpResponse(RcpResponse.targetType.PR9000);
			m_RcpRespose.setRcpEvent(mRcpEvent);
			mIRcp = new Rcp9000();
			readerIo = new BluetoothIo();
			readerIo.setOnBytesAvailableListener(m_RcpRespose.getOnBytesAvailableListener());
		}
	}

	/////////////////////////////////////////////////////////////
	/// <summary>
	/// set listener for Rcp data which received  
	/// </summary>
	/// <param name="Ev">Rcp listener</param>
	/////////////////////////////////////////////////////////////	
	public static void setRcpEvent(iRcpEvent Ev) {
		mRcpEvent = Ev;
		if (m_RcpRespose != null) {
			m_RcpRespose.setRcpEvent(mRcpEvent);
		}
	}

	/////////////////////////////////////////////////////////////
	/// <summary>
	/// set listener for headset state  
	/// </summary>
	/// <param name="Ev">audio listener</param>
	/////////////////////////////////////////////////////////////	
	public static void setAudioEvent(iAudioEvent Ev) {
		mAudioEvent = Ev;
	}

	/////////////////////////////////////////////////////////////
	/// <summary>
	/// set listener for Bluetooth actions  
	/// </summary>
	/// <param name="Ev">bluetooth listener</param>
	/////////////////////////////////////////////////////////////	
	public static void setBluetoothEvent(iBluetoothEvent Ev) {
		mBluetoothEvent = Ev;

		// Casts readerIo, so with BLUETOOTH selected, init or open must have run first; otherwise
		// readerIo is null or of another type. For other transports the listener is only stored
		// and used by onReceive.
		if (mIoType == ioType.BLUETOOTH) {
			((BluetoothIo)readerIo).setBluetoothEvent(mBluetoothEvent);
		}
	}

	/////////////////////////////////////////////////////////////
	/// <summary>
	/// start to record the history of reader IO
	/// </summary>
	/////////////////////////////////////////////////////////////	
	public static void startLog(String filePath) throws Exception {
		ReaderIo.log_start(filePath);
	}

	/////////////////////////////////////////////////////////////
	/// <summary>
	/// stop to record the history of reader IO
	/// </summary>
	/////////////////////////////////////////////////////////////	
	public static void stopLog() throws Exception {
		ReaderIo.log_stop();
	}

	/////////////////////////////////////////////////////////////
	/// <summary>
	/// open to reader IO
	/// </summary>
	/// <param name="ioType">AUDIO, SD or BLUETOOTH</param>
	/////////////////////////////////////////////////////////////	
	public static void open(ioType ioType) throws Exception {
		// init runs on every open, so each open builds a fresh readerIo and parser. isOpen becomes
		// true only if readerIo.open() returns without throwing.
		init(ioType);
		readerIo.open();
		isOpen = true;
	}

	/////////////////////////////////////////////////////////////
	/// <summary>
	/// open to reader IO
	/// </summary>
	/////////////////////////////////////////////////////////////	
	public static void open() throws Exception {
		// Reopens with the last selected transport, AUDIO if none was ever chosen.
		init(mIoType);
		readerIo.open();
		isOpen = true;
	}

	/////////////////////////////////////////////////////////////
	/// <summary>
	/// close to reader IO
	/// </summary>
	/////////////////////////////////////////////////////////////
	public  static void close() throws Exception {
		// readerIo is null until init or open has run. isOpen stays true if close() throws.
		readerIo.close();
		isOpen = false;
	}

	/// <summary>
	/// setReaderPowerManagement
	/// </summary>
	/// <param name="idle">power saving time</param>
	/// <returns>true if the command was sent</returns>
	public static boolean setReaderPowerManagement(int idle) throws RcpException {
		// Every command method follows this pattern: the protocol object fills the shared packet
		// and returns false when it cannot build the command, in which case nothing is sent. True
		// only means the bytes went to readerIo; the reply comes later through the listener set
		// with setRcpEvent. mIRcp is null until init or open has run.
		RcpPacket rcpPkt = RcpPacket.getInstance();
		if (!mIRcp.setReaderPowerManagement(rcpPkt, idle)) return false;
		try {
			readerIo.TransmitData(rcpPkt.packet, rcpPkt.packet_len);
		}
		catch(RcpException e) {
			// Rethrown unchanged; the catch adds nothing to the send failure.
			throw e;
		}
		return true;
	}

	/// <summary>
	/// getReaderInfo 
	/// </summary>
	/// <param name="infoType">type of reader information</param>
	/// <returns>true if the command was sent</returns>
	public static boolean getReaderInfo( int infoType ) throws RcpException {
		RcpPacket rcpPkt = RcpPacket.getInstance();
		if (!mIRcp.getReaderInfo(rcpPkt, infoType)) return false;
		try {
			readerIo.TransmitData(rcpPkt.packet, rcpPkt.packet_len);
		}
		catch(RcpException e) {
			throw e;
		}
		return true;
	}

	/// <summary>
	/// getRegion
	/// </summary>
	/// <returns>true if the command was sent</returns>
	public static boolean getRegion() throws RcpException {
		RcpPacket rcpPkt = RcpPacket.getInstance();
		if (!mIRcp.getRegion(rcpPkt)) return false;
		try {
			readerIo.TransmitData(rcpPkt.packet, rcpPkt.packet_len);
		}
		catch(RcpException e) {
			throw e;
		}
		return true;
	}

	/// <summary>
	/// setRegion
	/// </summary>
	/// <param name="region">Region</param>
	/// <returns>true if the command was sent</returns>
	public static boolean setRegion(int region) throws RcpException {
		RcpPacket rcpPkt = RcpPacket.getInstance();
		if (!mIRcp.setRegion(rcpPkt, region)) return false;
		try {
			readerIo.TransmitData(rcpPkt.packet, rcpPkt.packet_len);
		}
		catch(RcpException e) {
			throw e;
		}
		return true;
	}

	/// <summary>
	/// resetReader
	/// </summary>
	/// <returns>true if the command was sent</returns>
	public static boolean resetReader() throws RcpException {
		RcpPacket rcpPkt = RcpPacket.getInstance();
		if (!mIRcp.resetReader(rcpPkt)) return false;
		try {
			readerIo.TransmitData(rcpPkt.packet, rcpPkt.packet_len);
		}
		catch(RcpException e) {
			throw e;
		}
		return true;
	}

	/// <summary>
	/// getTypeCSelectParam
	/// </summary>
	/// <returns>true if the command was sent</returns>
	public static boolean getTypeCSelectParam() throws RcpException {
		RcpPacket rcpPkt = RcpPacket.getInstance();
		if (!mIRcp.getTypeCSelectParam(rcpPkt)) return false;
		try {
			readerIo.TransmitData(rcpPkt.packet, rcpPkt.packet_len);
		}
		catch(RcpException e) {
			throw e;
		}
		return true;
	}

	/// <summary>
	/// setTypeCSelectParam
	/// </summary>
	/// <param name="pTagCSelect">struct Param Select</param>
	/// <returns>true if the command was sent</returns>
	public static boolean setTypeCSelectParam(RcpTypeCSelect pTagCSelect) throws RcpException {
		RcpPacket rcpPkt = RcpPacket.getInstance();
		if (!mIRcp.setTypeCSelectParam(rcpPkt, pTagCSelect)) return false;
		try {
			readerIo.TransmitData(rcpPkt.packet, rcpPkt.packet_len);
		}
		catch(RcpException e) {
			throw e;
		}
		return true;
	}

	/// <summary>
	/// getTypeCQueryParam
	/// </summary>
	/// <returns>true if the command was sent</returns>
	public static boolean getTypeCQueryParam() throws RcpException {
		RcpPacket rcpPkt = RcpPacket.getInstance();
		if (!mIRcp.getTypeCQueryParam(rcpPkt)) return false;
		try {
			readerIo.TransmitData(rcpPkt.packet, rcpPkt.packet_len);
		}
		catch(RcpException e) {
			throw e;
		}
		return true;
	}

	/// <summary>
	/// setTypeCQueryParam
	/// </summary>
	/// <param name="pTagCQuery">struct Param Query</param>
	/// <returns>true if the command was sent</returns>
	public static boolean setTypeCQueryParam(RcpTypeCQuery pTagCQuery) throws RcpException {
		RcpPacket rcpPkt = RcpPacket.getInstance();
		if (!mIRcp.setTypeCQueryParam(rcpPkt, pTagCQuery)) return false;
		try {
			readerIo.TransmitData(rcpPkt.packet, rcpPkt.packet_len);
		}
		catch(RcpException e) {
			throw e;
		}
		return true;
	}

	/// <summary>
	/// getCurrChannel
	/// </summary>
	/// <returns>true if the command was sent</returns>
	public static boolean getCurrChannel() throws RcpException {
		RcpPacket rcpPkt = RcpPacket.getInstance();
		if (!mIRcp.getCurrChannel(rcpPkt)) return false;
		try {
			readerIo.TransmitData(rcpPkt.packet, rcpPkt.packet_len);
		}
		catch(RcpException e) {
			throw e;
		}
		return true;
	}

	/// <summary>
	/// getFhLbtParam
	/// </summary>
	/// <returns>true if the command was sent</returns>
	public static boolean getFhLbtParam() throws RcpException {
		RcpPacket rcpPkt = RcpPacket.getInstance();
		if (!mIRcp.getFhLbtParam(rcpPkt)) return false;
		try {
			readerIo.TransmitData(rcpPkt.packet, rcpPkt.packet_len);
		}
		catch(RcpException e) {
			throw e;
		}
		return true;
	}

	/// <summary>
	/// setFhLbtParam
	/// </summary>
	/// <param name="pFHParam">hopping parameter</param>
	/// <returns>true if the command was sent</returns>
	public static boolean setFhLbtParam(RcpFhLbtParam pFHParam) throws RcpException {
		RcpPacket rcpPkt = RcpPacket.getInstance();
		if (!mIRcp.setFhLbtParam(rcpPkt, pFHParam)) return false;
		try {
			readerIo.TransmitData(rcpPkt.packet, rcpPkt.packet_len);
		}
		catch(RcpException e) {
			throw e;
		}
		return true;
	}

	/// <summary>
	/// getOutputPowerLevel
	/// </summary>
	/// <returns>true if the command was sent</returns>
	public static boolean getOutputPowerLevel() throws RcpException {
		RcpPacket rcpPkt = RcpPacket.getInstance();
		if (!mIRcp.getOutputPowerLevel(rcpPkt)) return false;
		try {
			readerIo.TransmitData(rcpPkt.packet, rcpPkt.packet_len);
		}
		catch(RcpException e) {
			throw e;
		}
		return true;
	}

	/// <summary>
	/// setOutputPowerLevel
	/// </summary>
	/// <param name="pwrLevel">Output power level</param>
	/// <returns>true if the command was sent</returns>
	public static boolean setOutputPowerLevel(byte pwrLevel) throws RcpException {
		RcpPacket rcpPkt = RcpPacket.getInstance();
		if (!mIRcp.setOutputPowerLevel(rcpPkt, pwrLevel)) return false;
		try {
			readerIo.TransmitData(rcpPkt.packet, rcpPkt.packet_len);
		}
		catch(RcpException e) {
			throw e;
		}
		return true;
	}

	/// <summary>
	/// ReadTypeCUserData
	/// </summary>
	/// <param name="pTagCTag">struct of data command</param>
	/// <returns>true if the command was sent</returns>
	public static boolean ReadTypeCUserData(RcpTypeCTag pTagCTag) throws RcpException {
		RcpPacket rcpPkt = RcpPacket.getInstance();
		if (!mIRcp.ReadTypeCUserData(rcpPkt, pTagCTag)) return false;
		try {
			readerIo.TransmitData(rcpPkt.packet, rcpPkt.packet_len);
		}
		catch(RcpException e) {
			throw e;
		}
		return true;
	}

	/// <summary>
	/// readFromTagMemory
	/// </summary>
	/// <param name="pTagCTag">struct of data command</param>
	/// <returns>true if the command was sent</returns>
	public static boolean readFromTagMemory(RcpTypeCTag pTagCTag) throws RcpException {
		RcpPacket rcpPkt = RcpPacket.getInstance();
		if (!mIRcp.readFromTagMemory(rcpPkt, pTagCTag)) return false;
		try {
			readerIo.TransmitData(rcpPkt.packet, rcpPkt.packet_len);
		}
		catch(RcpException e) {
			throw e;
		}
		return true;
	}

	/// <summary>
	/// getFreqHoppingTable
	/// </summary>
	/// <returns>true if the command was sent</returns>
	public static boolean getFreqHoppingTable() throws RcpException {
		RcpPacket rcpPkt = RcpPacket.getInstance();
		if (!mIRcp.getFreqHoppingTable(rcpPkt)) return false;
		try {
			readerIo.TransmitData(rcpPkt.packet, rcpPkt.packet_len);
		}
		catch(RcpException e) {
			throw e;
		}
		return true;
	}

	/// <summary>
	/// startReadTags
	/// </summary>
	/// <param name="tagCount">Number of tags to read</param>
	/// <param name="period">Period of read</param>
	/// <param name="option">option of read command</param>
	/// <returns>true if the command was sent</returns>
	public static boolean startReadTags(int tagCount, int period, int option) throws RcpException {
		RcpPacket rcpPkt = RcpPacket.getInstance();
		if (!mIRcp.startReadTags(rcpPkt, tagCount, period, option)) return false;
		try {
			readerIo.TransmitData(rcpPkt.packet, rcpPkt.packet_len);
		}
		catch(RcpException e) {
			throw e;
		}
		return true;
	}

	/// <summary>
	/// startReadTags wit RSSI 
	/// </summary>
	/// <param name="tagCount">Number of tags to read</param>
	/// <param name="period">Period of read</param>
	/// <param name="option">option of read command</param>
	/// <returns>true if the command was sent</returns>
	public static boolean startReadTagsWithRssi(int tagCount, int period, int option) throws RcpException {
		RcpPacket rcpPkt = RcpPacket.getInstance();
		if (!mIRcp.startReadTagsWithRssi(rcpPkt, tagCount, period, option)) return false;
		try {
			readerIo.TransmitData(rcpPkt.packet, rcpPkt.packet_len);
		}
		catch(RcpException e) {
			throw e;
		}
		return true;
	}

	/// <summary>
	/// startReadTags TID
	/// </summary>
	/// <param name="tagCount">Number of tags to read</param>
	/// <param name="period">Period of read</param>
	/// <param name="option">option of read command</param>
	/// <returns>true if the command was sent</returns>
	public static boolean startReadTagsWithTid(int tagCount, int period, int option) throws RcpException {
		RcpPacket rcpPkt = RcpPacket.getInstance();
		// Same as startReadTags except for the 160, 0, 0 passed before the read parameters; those
		// values are fixed here and cannot be chosen by the caller.
		if (!mIRcp.startReadTagsEx2(rcpPkt, 160, 0, 0, tagCount, period, option)) return false;
		try {
			readerIo.TransmitData(rcpPkt.packet, rcpPkt.packet_len);
		}
		catch(RcpException e) {
			throw e;
		}
		return true;
	}

	/// <summary>
	/// stopReadTags
	/// </summary>
	/// <returns>true if the command was sent</returns>
	public static boolean stopReadTags() throws RcpException {
		RcpPacket rcpPkt = RcpPacket.getInstance();
		if (!mIRcp.stopReadTags(rcpPkt)) return false;
		try {
			readerIo.TransmitData(rcpPkt.packet, rcpPkt.packet_len);
		}
		catch(RcpException e) {
			throw e;
		}
		return true;
	}

	/// <summary>
	/// writeToTagMemory
	/// </summary>
	/// <param name="pTagCTag">struct of data command</param>
	/// <returns>true if the command was sent</returns>
	public static boolean writeToTagMemory(RcpTypeCTag pTagCTag) throws RcpException {
		RcpPacket rcpPkt = RcpPacket.getInstance();
		if (!mIRcp.writeToTagMemory(rcpPkt, pTagCTag)) return false;
		try {
			readerIo.TransmitData(rcpPkt.packet, rcpPkt.packet_len);
		}
		catch(RcpException e) {
			throw e;
		}
		return true;
	}

	/// <summary>
	/// blockwriteToTagMemory
	/// </summary>
	/// <param name="pTagCTag">struct of data command</param>
	/// <returns>true if the command was sent</returns>
	public static boolean blockwriteToTagMemory(RcpTypeCTag pTagCTag) throws RcpException {
		RcpPacket rcpPkt = RcpPacket.getInstance();
		if (!mIRcp.blockwriteToTagMemory(rcpPkt, pTagCTag)) return false;
		try {
			readerIo.TransmitData(rcpPkt.packet, rcpPkt.packet_len);
		}
		catch(RcpException e) {
			throw e;
		}
		return true;
	}

	/// <summary>
	/// blockeraseTagMemory
	/// </summary>
	/// <param name="pTagCTag">struct of data command</param>
	/// <returns>true if the command was sent</returns>
	public static boolean blockeraseTagMemory(RcpTypeCTag pTagCTag) throws RcpException {
		RcpPacket rcpPkt = RcpPacket.getInstance();
		if (!mIRcp.blockeraseTagMemory(rcpPkt, pTagCTag)) return false;
		try {
			readerIo.TransmitData(rcpPkt.packet, rcpPkt.packet_len);
		}
		catch(RcpException e) {
			throw e;
		}
		return true;
	}

	/// <summary>
	/// killTag
	/// </summary>
	/// <param name="pTagCTag">struct of data command</param>
	/// <returns>true if the command was sent</returns>
	public static boolean killTag(RcpTypeCTag pTagCTag) throws RcpException {
		RcpPacket rcpPkt = RcpPacket.getInstance();
		if (!mIRcp.killTag(rcpPkt, pTagCTag)) return false;
		try {
			readerIo.TransmitData(rcpPkt.packet, rcpPkt.packet_len);
		}
		catch(RcpException e) {
			throw e;
		}
		return true;
	}

	/// <summary>
	/// lockTagMemory
	/// </summary>
	/// <param name="pTagCTag">struct of data command</param>
	/// <returns>true if the command was sent</returns>
	public static boolean lockTagMemory(RcpTypeCTag pTagCTag) throws RcpException {
		RcpPacket rcpPkt = RcpPacket.getInstance();
		if (!mIRcp.lockTagMemory(rcpPkt, pTagCTag)) return false;
		try {
			readerIo.TransmitData(rcpPkt.packet, rcpPkt.packet_len);
		}
		catch(RcpException e) {
			throw e;
		}
		return true;
	}

	/// <summary>
	/// getTemperature
	/// </summary>
	/// <returns>true if the command was sent</returns>
	public static boolean getTemperature() throws RcpException {
		RcpPacket rcpPkt = RcpPacket.getInstance();
		if (!mIRcp.getTemperature(rcpPkt)) return false;
		try {
			readerIo.TransmitData(rcpPkt.packet, rcpPkt.packet_len);
		}
		catch(RcpException e) {
			throw e;
		}
		return true;
	}

	/// <summary>
	/// getRssi
	/// </summary>
	/// <returns>true if the command was sent</returns>
	public static boolean getRssi() throws RcpException {
		RcpPacket rcpPkt = RcpPacket.getInstance();
		if (!mIRcp.getRssi(rcpPkt)) return false;
		try {
			readerIo.TransmitData(rcpPkt.packet, rcpPkt.packet_len);
		}
		catch(RcpException e) {
			throw e;
		}
		return true;
	}

	/// <summary>
	/// getRegistry
	/// </summary>
	/// <param name="offset">offset of Registry</param>
	/// <returns>true if the command was sent</returns>
	public static boolean getRegistry(int offset) throws RcpException {
		RcpPacket rcpPkt = RcpPacket.getInstance();
		if (!mIRcp.getRegistry(rcpPkt, offset)) return false;
		try {
			readerIo.TransmitData(rcpPkt.packet, rcpPkt.packet_len);
		}
		catch(RcpException e) {
			throw e;
		}
		return true;
	}

	/// <summary>
	/// genericTransport
	/// </summary>
	/// <param name="pTagCTag">struct of data command</param>
	/// <returns>true if the command was sent</returns>
	public static boolean genericTransport(RcpTypeCTag pTagCTag) throws RcpException {
		RcpPacket rcpPkt = RcpPacket.getInstance();
		if (!mIRcp.genericTransport(rcpPkt, pTagCTag)) return false;
		try {
			readerIo.TransmitData(rcpPkt.packet, rcpPkt.packet_len);
		}
		catch(RcpException e) {
			throw e;
		}
		return true;
	}

	/// <summary>
	/// nativeRcp
	/// </summary>
	/// <param name="aCmd">raw command bytes</param>
	/// <returns>true if the command was sent</returns>
	public static boolean nativeRcp(byte[] aCmd) throws RcpException {
		RcpPacket rcpPkt = RcpPacket.getInstance();
		if (!mIRcp.nativeRcp(rcpPkt, aCmd)) return false;
		try {
			readerIo.TransmitData(rcpPkt.packet, rcpPkt.packet_len);
		}
		catch(RcpException e) {
			throw e;
		}
		return true;
	}

	/// <summary>
	/// authentication
	/// </summary>
	/// <param name="challengeFlag">challenge flag</param>
	/// <param name="KeyID">key id</param>
	/// <param name="PasswordEPC">EPC password</param>
	/// <returns>true if the command was sent</returns>
	public static boolean authentication(boolean challengeFlag, byte[] KeyID, byte[] PasswordEPC) throws RcpException {
		RcpPacket rcpPkt = RcpPacket.getInstance();
		if (!mIRcp.authentication(rcpPkt, challengeFlag, KeyID, PasswordEPC)) return false;
		try {
			readerIo.TransmitData(rcpPkt.packet, rcpPkt.packet_len);
		}
		catch(RcpException e) {
			throw e;
		}
		return true;
	}

	/// <summary>
	/// untraceable
	/// </summary>
	/// <param name="RFU">reserved</param>
	/// <param name="EPCRFU">reserved</param>
	/// <param name="lastbitEPC">EPC to memory</param>
	/// <param name="lastbitTID">TID to memory</param>
	/// <param name="lastbitToMemory">USER to memory</param>
	/// <param name="bRFU">reserved</param>
	/// <param name="EPCAccessPassword">EPC access password</param>
	/// <returns>true if the command was sent</returns>
	public boolean untraceable(byte[] RFU,byte[] EPCRFU,byte lastbitEPC,byte lastbitTID,byte lastbitToMemory,byte bRFU,byte EPCAccessPassword) throws RcpException {
		// Unlike the other commands this one is an instance method, and the constructor is
		// private, so it can only be called on an instance this class creates itself, such as the
		// one Android builds for the receiver.
		RcpPacket rcpPkt = RcpPacket.getInstance();
		if (!mIRcp.untraceable(rcpPkt, RFU, EPCRFU, lastbitEPC, lastbitTID, lastbitToMemory, bRFU, EPCAccessPassword)) return false;
		try {
			readerIo.TransmitData(rcpPkt.packet, rcpPkt.packet_len);
		}
		catch(RcpException e) {
			throw e;
		}
		return true;
	}


	/// <summary>
	/// getBeep
	/// </summary>
	/// <returns>true if the command was sent</returns>
	public static boolean getBeep() throws RcpException {
		RcpPacket rcpPkt = RcpPacket.getInstance();
		if (!mIRcp.getBeep(rcpPkt)) return false;
		try {
			readerIo.TransmitData(rcpPkt.packet, rcpPkt.packet_len);
		}
		catch(RcpException e) {
			throw e;
		}
		return true;
	}

	/// <summary>
	/// setBeep
	/// </summary>
	/// <param name="aEnable">on/off of BEEP</param>
	/// <returns>true if the command was sent</returns>
	public static boolean setBeep(boolean aEnable) throws RcpException {
		RcpPacket rcpPkt = RcpPacket.getInstance();
		if (!mIRcp.setBeep(rcpPkt, aEnable)) return false;
		try {
			readerIo.TransmitData(rcpPkt.packet, rcpPkt.packet_len);
		}
		catch(RcpException e) {
			throw e;
		}
		return true;
	}

	/// <summary>
	/// FERtest
	/// </summary>
	/// <returns>true if the command was sent</returns>
	public static boolean FERtest() throws RcpException {
		RcpPacket rcpPkt = RcpPacket.getInstance();
		if (!mIRcp.FERtest(rcpPkt)) return false;
		try {
			readerIo.TransmitData(rcpPkt.packet, rcpPkt.packet_len);
		}
		catch(RcpException e) {
			throw e;
		}
		return true;
	}

	/// <summary>
	/// loopBackTest
	/// </summary>
	/// <returns>true if the command was sent</returns>
	public static boolean loopBackTest() throws RcpException {
		RcpPacket rcpPkt = RcpPacket.getInstance();
		if (!mIRcp.loopBackTest(rcpPkt)) return false;
		try {
			readerIo.TransmitData(rcpPkt.packet, rcpPkt.packet_len);
		}
		catch(RcpException e) {
			throw e;
		}
		return true;
	}

	/// <summary>
	/// waveTest
	/// </summary>
	/// <param name="channel">channel</param>
	/// <returns>true if the command was sent</returns>
	public static boolean waveTest(int channel) throws RcpException {
		RcpPacket rcpPkt = RcpPacket.getInstance();
		if (!mIRcp.waveTest(rcpPkt, channel)) return false;
		try {
			readerIo.TransmitData(rcpPkt.packet, rcpPkt.packet_len);
		}
		catch(RcpException e) {
			throw e;
		}
		return true;
	}

	/// <summary>
	/// readLongTag
	/// </summary>
	/// <param name="pTagCTag">struct of data command</param>
	/// <returns>true if the command was sent</returns>
	public static boolean readLongTag(RcpTypeCTag pTagCTag) throws RcpException {
		RcpPacket rcpPkt = RcpPacket.getInstance();
		if (!mIRcp.readLongTag(rcpPkt, pTagCTag)) return false;
		try {
			readerIo.TransmitData(rcpPkt.packet, rcpPkt.packet_len);
		}
		catch(RcpException e) {
			throw e;
		}
		return true;
	}

	@Override
	public void onReceive(Context ctx, Intent intent) {
		String actionString = "";
		// D is a compile-time constant, so with it set to true every received intent is printed.
		if (D) System.out.println(intent.toString());
		actionString = intent.getAction();

		if(mIoType == ioType.AUDIO) {

			if (actionString.equalsIgnoreCase("android.intent.action.HEADSET_PLUG")) {
				actionHeadsetPlug(ctx, intent);
			}

		} else if(mIoType == ioType.BLUETOOTH) {

			// Ignores Bluetooth broadcasts until BluetoothIo has its Bluetooth API object, so the
			// calls below never run on a null API.
			if (((BluetoothIo)readerIo).getBluetoothApi() == null) return;

			if (actionString.equalsIgnoreCase("android.bluetooth.adapter.action.DISCOVERY_STARTED")) {
				if (mBluetoothEvent != null) mBluetoothEvent.onDiscovering();
				return;

			} else if (actionString.equalsIgnoreCase("android.bluetooth.adapter.action.DISCOVERY_FINISHED")) {
				// A target address exists only if a FOUND broadcast during discovery stored one;
				// then discovery counts as done and a connect is started.
				String address = ((BluetoothIo)readerIo).getBluetoothApi().getTargetAddress();
				if (address != null) {
					mDiscoveryCount = 0;
					if (mBluetoothEvent != null) mBluetoothEvent.onDiscoveredAndConnecting();
					((BluetoothIo)readerIo).getBluetoothApi().connect(address);
				} else {
					// With no target found, discovery restarts at most three times (counts 0, 1,
					// 2), then the count resets to 0 and onDiscoveredAndNotFound is reported once,
					// so the next round gets three retries again.
					if(mDiscoveryCount < 3) {
						((BluetoothIo)readerIo).getBluetoothApi().startDiscovery();
						mDiscoveryCount ++;
					} else {
						mDiscoveryCount = 0;
						if (mBluetoothEvent != null) mBluetoothEvent.onDiscoveredAndNotFound();
					}
				}
				return;

			} else if (actionString.equalsIgnoreCase("android.bluetooth.device.action.ACL_CONNECTED")) {

			} else if (actionString.equalsIgnoreCase("android.bluetooth.device.action.ACL_DISCONNECTED")) {
				if (mBluetoothEvent != null) {
					mBluetoothEvent.onDisconnected();
				}
				return;

			} else if (actionString.equalsIgnoreCase("android.bluetooth.device.action.ACL_DISCONNECT_REQUESTED")) {

			} else if (actionString.equalsIgnoreCase("android.bluetooth.adapter.action.LOCAL_NAME_CHANGED")) {

			} else if (actionString.equalsIgnoreCase("android.bluetooth.adapter.action.REQUEST_DISCOVERABLE")) {

			} else if (actionString.equalsIgnoreCase("android.bluetooth.adapter.action.REQUEST_ENABLE")) {

			} else if (actionString.equalsIgnoreCase("android.bluetooth.adapter.action.SCAN_MODE_CHANGED")) {

			} else if (actionString.equalsIgnoreCase("android.bluetooth.adapter.action.STATE_CHANGED")) {

			} else if (actionString.equalsIgnoreCase("android.bluetooth.device.action.BOND_STATE_CHANGED")) {
				// Extra can be
				// BluetoothDevice.BOND_NONE,
				// BOND_BONDING,
				// BOND_BONDED

				int nBondState = intent.getIntExtra("android.bluetooth.device.extra.BOND_STATE", -1);
				if (D) System.out.println("EXTRA_BOND_STATE : " + nBondState);

				// The numbers are the Android BOND_* values named beside each case. A missing
				// extra yields -1, which hits the default and does nothing; BONDED is not reported
				// either.
				switch(nBondState)	{
				case 10: // BluetoothDevice.BOND_NONE:
					if (mBluetoothEvent != null) {
						mBluetoothEvent.onNotFaired();
					}
					break;
				case 11: // BluetoothDevice.BOND_BONDING:
					if (mBluetoothEvent != null) {
						mBluetoothEvent.onFairing();
					}
					break;
				case 12: // BluetoothDevice.BOND_BONDED:
					break;
				default:
					break;
				}
				return;

			} else if (actionString.equalsIgnoreCase("android.bluetooth.device.action.CLASS_CHANGED")) {

			} else if (actionString.equalsIgnoreCase("android.bluetooth.device.action.FOUND")) {
				// The Bluetooth API decides which device counts; a non-null address stops
				// discovery so the DISCOVERY_FINISHED branch connects to it.
				String address = ((BluetoothIo)readerIo).getBluetoothApi().getDiscoveredAddress(intent);
				if (address != null) {
					((BluetoothIo)readerIo).getBluetoothApi().stopDiscovery();
					((BluetoothIo)readerIo).getBluetoothApi().setTargetAddress(address);
				}
				return;

			} else if (actionString.equalsIgnoreCase("android.bluetooth.device.action.NAME_CHANGED")) {

			}
		} else {
			return;
		}
	}

	/**
	 * The headset state extra is 0 for unplugged and 1 for plugged; a missing extra or any other
	 * value raises no event.
	 */
	public void actionHeadsetPlug(Context ctx, Intent intent) {
		if (intent.hasExtra("state")){
			if (intent.getIntExtra("state", 0) == 0){
				if (mAudioEvent != null) mAudioEvent.onPlugged(false);

			} else if (intent.getIntExtra("state", 0) == 1){
				if (mAudioEvent != null) mAudioEvent.onPlugged(true);
			}
		}
	}

}
