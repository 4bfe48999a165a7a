/*
 * Builds framed reader command packets. Each public builder passes a command byte and payload to
 * RCPCommand. UserCommandBuild writes header, direction, command, big-endian length, payload and
 * footer into a fresh array, and AppendCRC then fills the last two bytes with a CRC16 of
 * everything before them. The array field is shared only between these steps of one build.
 */
package com.talvivan.rcp;

public class RCPCommandBuilder {
	private byte RCPCmdPacket[];
	
	/**
	 * Reads params.length, so params must not be null in this overload.
	 */
	public byte[] RCPCommand(byte cmd, byte[] params) { return RCPCommand(cmd, params, params.length); }
	/**
	 * Create RCP command packet.<br>
	 *  Packet consist of [0xBB(Header)+CmdDir+cmd+length(2byte)+Parameter+0x7E(Footer)+CRC]
	 * @param cmd
	 * @param params
	 * @param len
	 */
	public byte[] RCPCommand(byte cmd, byte[] params, int len) {
		// 8 framing bytes: header, direction, command, two length bytes, footer and two CRC bytes.
		// For example, ReaderInformationCmd has len 1 and yields 9 bytes.
		RCPCmdPacket = new byte[len +8];
		// User Command Build
		UserCommandBuild(cmd, params, len);
		// append CRC
		AppendCRC();
		return RCPCmdPacket;
	}
	
	private void UserCommandBuild(byte cmd, byte[] params, int len) {
		RCPCmdPacket[0] = (byte) 0xBB;                  // Header
		RCPCmdPacket[1] = (byte) 0x00;                  // CmdDir
		RCPCmdPacket[2] = cmd;                          // command
		RCPCmdPacket[3] = (byte)((len >>> 8) & 0xff);   // Payload length
		RCPCmdPacket[4] = (byte)((len >>> 0) & 0xff);
		if(params != null ) {
			// Copies len bytes, so params must hold at least len. A null params is only valid with
			// len 0.
			System.arraycopy(params, 0, RCPCmdPacket, 5, len);
		}
		// The footer sits right after the payload at len+5, leaving the last two indices for the
		// CRC.
		RCPCmdPacket[len+5] = (byte) 0x7E; // Footer
	}
	private void AppendCRC() {
		// The CRC covers every byte from the header through the footer and is stored high byte
		// first.
		int result = CRCCalculator.Cal_CRC16(RCPCmdPacket, RCPCmdPacket.length-2);
		RCPCmdPacket[RCPCmdPacket.length-2] = (byte)((result >>> 8) & 0xff);
		RCPCmdPacket[RCPCmdPacket.length-1] = (byte)((result >>> 0) & 0xff);
	}
	/**
	 * Information command.
	 * @param infoType
	 */
	public byte[] ReaderInformationCmd(byte infoType) {
		byte payload[] = { infoType };
		return RCPCommand((byte) 0x03, payload, payload.length);
	}
	
	public byte[] RegionCmd() {
		return RCPCommand((byte) 0x06, null, 0);
	}
	
	public byte[] RegionCmd(byte region) {
		byte payload[] = { region };
		return RCPCommand((byte) 0x07, payload, payload.length);
	}
	/**
	 * Auto Read start command.
	 * @param period interval
	 */
	public byte[] StartAutoRead(int period) {
		// Period is sent big-endian in two bytes, keeping only its low 16 bits. For example, 1000
		// gives 0x03, 0xE8.
		byte payload[] = { (byte)0x02, (byte)(period>>>8 & 0xff), (byte)(period>>>0 & 0xff)};
		return RCPCommand((byte) 0x27, payload, payload.length);
	}
	
	public byte[] StopAutoRead() {
		return RCPCommand((byte) 0x28, null, 0);
	}
	
	public byte[] StartAutoRead2(byte select,byte state,int period){
		byte payload[] = {0x02, select, state,(byte)(period>>>8 & 0xff), (byte)(period>>>0 & 0xff)};
		return RCPCommand((byte) 0x36, payload, payload.length);
	}
	
	public byte[] StopAutoRead2(){
		byte[] payload = new byte[1];
		// The array has one byte but len is 0, so nothing is copied and the packet is 8 bytes with
		// length 0.
		return RCPCommand((byte) 0x37, payload, 0);
	}
	
	public byte[] Loopback() {
		byte payload[] = new byte[20];
		for(int i=0; i<payload.length; i++) payload[i] = (byte)0xAA;
		// 20 payload bytes give a 28-byte packet with length bytes 0x00, 0x14.
		return RCPCommand( (byte) 0xAC, payload, payload.length);
	}
	
	public byte[] AudioTone(int time) {
		byte payload[] = new byte[2];
		payload[0] = (byte)0xFF;
		// Only the low 8 bits of time are kept. For example, 300 becomes 0x2C.
		payload[1] = (byte)(time & 0xff);
		return RCPCommand( (byte) 0xAE, payload, payload.length);
	}
	
	public byte[] Fer() {
		return RCPCommand( (byte) 0xAD, null,  0);
	}
}
