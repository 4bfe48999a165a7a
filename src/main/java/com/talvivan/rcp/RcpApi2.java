/*
 * Keeps one shared controller for a tag reader and sends it commands over a chosen link: an audio
 * jack, an SD device or Bluetooth. init pairs the link (readerIo) with a command builder (mIRcp)
 * and a response parser (m_RcpRespose), and routes the link's incoming bytes into the parser. Each
 * command method has the builder fill the packet from RcpPacket.getInstance() and then transmits
 * it. A true result means only that the packet was built and handed to the link; replies reach the
 * registered iRcpEvent or iRcpEvent2 listeners through the parser. A successful open must come
 * before any command, because mIRcp and readerIo stay null until init runs. As a broadcast
 * receiver, it also reports headset plug changes and drives Bluetooth discovery, connection and
 * pairing callbacks.
 */
package com.talvivan.rcp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.talvivan.common.ReaderIo;

/**
 * Extending BroadcastReceiver lets the same singleton that sends commands also receive the headset
 * and Bluetooth broadcasts that onReceive routes. Any registration for those intents must target
 * the instance from getInstance().
 */
public class RcpApi2 extends BroadcastReceiver {
	
	/**
	 * Chooses the link and, through it, the protocol pair: AUDIO and SD both use the PR9200 parser
	 * with Rcp9200, while BLUETOOTH uses the PR9000 parser with Rcp9000.
	 */
	public enum ioType { AUDIO, SD, BLUETOOTH };

	/**
	 * Created eagerly, and the constructor is private. Every caller therefore shares one set of
	 * listeners, one link, one open flag and one password flag.
	 */
	private static final RcpApi2 mInstance = new RcpApi2();
	private final boolean D = true;	
	/**
	 * Null until the first open(...) runs init, so getIo() returns null before that. It is
	 * replaced whenever init switches to another ioType.
	 */
	private ReaderIo readerIo;

	public ReaderIo getIo() {
		return readerIo;
	}

	/**
	 * Parser that receives the link's incoming bytes and raises the RCP events. It is null before
	 * init, which is why both RCP listener setters check it before forwarding.
	 */
	private RcpResponse m_RcpRespose = null;
	
	/**
	 * The listeners are kept here so that init can attach them to a parser it creates later. They
	 * may still be null at that point, and init passes them on as they are.
	 */
	private iRcpEvent mRcpEvent = null;
	private iRcpEvent2 mRcpEvent2 = null;
	/**
	 * AudioIo is handed the value held when init builds it. Setting this later only updates the
	 * field used for plug notifications.
	 */
	private iAudioEvent mAudioEvent = null;
	/**
	 * init never passes this to BluetoothIo. It reaches the link only through
	 * setOnsetBluetoothEventListener while the type is already BLUETOOTH, so set it after
	 * open(BLUETOOTH).
	 */
	private iBluetoothEvent mBluetoothEvent = null;

	/**
	 * Null until the first init. It serves both as the "already set up for this type" guard and as
	 * the switch that enables the Bluetooth branch of onReceive.
	 */
	private ioType mIoType = null;
	private iRcp mIRcp = null;
	
	private RcpApi2() {
	}

	public static RcpApi2 getInstance() {
		return mInstance;
	}

	/**
	 * Returns at once when t equals the current type, so reopening the same type reuses the
	 * existing link, parser and builder. A different type builds all three anew, and the previous
	 * readerIo is no longer referenced here.
	 */
	private void init(ioType t) {
		if(mIoType == t)
			return;
		mIoType = t;
		if(mIoType == ioType.AUDIO) {
			m_RcpRespose = new RcpResponse(RcpResponse.targetType.PR9200);
			// Both listener kinds are attached. The setRcpEvent overload is chosen by the static
			// type of each field, and a listener that was never set is passed as null.
			m_RcpRespose.setRcpEvent(mRcpEvent);
			m_RcpRespose.setRcpEvent(mRcpEvent2);
			mIRcp = new Rcp9200();
			readerIo = new AudioIo(mAudioEvent);
			// The byte listener is wired here, inside init. open() calls init before
			// readerIo.open(), so the parser is in place before the link can deliver any data.
			readerIo.setOnBytesAvailableListener(m_RcpRespose.getOnBytesAvailableListener());
		}
		else if(mIoType == ioType.SD) {
			m_RcpRespose = new RcpResponse(RcpResponse.targetType.PR9200);
			m_RcpRespose.setRcpEvent(mRcpEvent);
			m_RcpRespose.setRcpEvent(mRcpEvent2);
			mIRcp = new Rcp9200();
			readerIo = new SdIo();
			readerIo.setOnBytesAvailableListener(m_RcpRespose.getOnBytesAvailableListener());
		}
		else if(mIoType == ioType.BLUETOOTH) {
			// The parser target must match the builder, so the PR9000 parser goes with Rcp9000
			// just as PR9200 goes with Rcp9200 above.
			m_RcpRespose = new RcpResponse(RcpResponse.targetType.PR9000);
			m_RcpRespose.setRcpEvent(mRcpEvent);
			m_RcpRespose.setRcpEvent(mRcpEvent2);
			mIRcp = new Rcp9000();
			// Built without the Bluetooth listener; see mBluetoothEvent for how that listener
			// reaches it.
			readerIo = new BluetoothIo();
			readerIo.setOnBytesAvailableListener(m_RcpRespose.getOnBytesAvailableListener());
		}
	}
	
	/**
	 * If a parser already exists, the listener takes effect at once. Otherwise it is held in the
	 * field until init attaches it.
	 */
	public void setOnRcpEventListener(iRcpEvent rcpEvent) {
		this.mRcpEvent = rcpEvent;
		if(m_RcpRespose != null)
			m_RcpRespose.setRcpEvent(this.mRcpEvent);
	}

	public void setOnRcpEventListener(iRcpEvent2 rcpEvent) {
		this.mRcpEvent2 = rcpEvent;
		if(m_RcpRespose != null)
			m_RcpRespose.setRcpEvent(this.mRcpEvent2);
	}

	public void setOnAudioEventListener(iAudioEvent audioEvent) {
		this.mAudioEvent = audioEvent;
		// The new listener is told the last known plug state right away. That state stays false
		// until a headset broadcast with state 1 arrives.
		if(mAudioEvent != null)
			mAudioEvent.onPlugged(mPlugged);
	}

	public void setOnsetBluetoothEventListener(iBluetoothEvent bluetoothEvent) {
		this.mBluetoothEvent = bluetoothEvent;
		// The cast to BluetoothIo is reached only when the type is BLUETOOTH. In any other mode,
		// or before any open, the listener is only stored.
		if(mIoType == ioType.BLUETOOTH)
			((BluetoothIo)readerIo).setBluetoothEvent(this.mBluetoothEvent);
	}

	private final String mPassword = "0925";
	/**
	 * Starts false and is set by every submitPassword call. It gates five commands: setRegion,
	 * setChannel, setRfCw, updateRegistry and eraseRegistry.
	 */
	private boolean isPasswordValidated = false;
	
	public boolean submitPassword(String password) {
		// A mismatch sets the flag back to false, which revokes an earlier success. A null
		// argument throws NullPointerException, since equals is called on it.
		isPasswordValidated = password.equals(mPassword);
		return isPasswordValidated;
	}
	
	/**
	 * Logging goes through a static ReaderIo call, so it does not depend on open or on the chosen
	 * link. Any exception is logged and reported as false.
	 */
	public boolean startLog(String path) {
		boolean rlt = true;
		try {
			ReaderIo.log_start(path);
		} catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), e.toString());
            rlt = false;
		}
		return rlt;
    }

	/**
	 * Although the method declares Exception, every exception from log_stop is caught below and
	 * turned into a false result.
	 */
	public boolean stopLog() throws Exception {
		boolean rlt = true;
		try { 
			ReaderIo.log_stop();
		} catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), e.toString());
            rlt = false;
		}
		return rlt;
	}

    /**
     * Set only after readerIo.open() returns without throwing, and cleared only by a close() that
     * succeeds. It reflects these calls, not the live state of the link.
     */
    private boolean isOpen = false;
    
	/**
	 * If readerIo.open() throws, the result is false and isOpen keeps its old value. init has
	 * already switched mIoType, the parser and the link to t by then.
	 */
	public boolean open(RcpApi2.ioType t) {
		boolean rlt = true;
		try {
			init(t);
			readerIo.open();
			isOpen = true;
		} catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), e.toString());
            rlt = false;
		}
		return rlt;
	}

	/**
	 * Behaves the same as open(ioType.AUDIO).
	 */
	public boolean open() {
		boolean rlt = true;
		try {
			init(RcpApi2.ioType.AUDIO);
			readerIo.open();
			isOpen = true;
		} catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), e.toString());
            rlt = false;
		}
		return rlt;
	}

	public boolean isOpen() {
		return isOpen;
	}

    /**
     * Before any open, readerIo is null. The resulting NullPointerException is caught and logged,
     * and the method returns false.
     */
    public boolean close() {
		boolean rlt = false;
		try {
			readerIo.close();
			isOpen = false;
			rlt = true;
        } catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), e.toString());
        }
        return rlt;
	}

    /**
     * All command methods below follow this pattern. The builder fills the packet and returns
     * false when it cannot, and nothing is sent in that case. Otherwise the packet is transmitted,
     * and any transmit exception is logged and reported as false. mIRcp is used outside the try,
     * so calling a command before a successful init throws NullPointerException to the caller.
     */
    public boolean startReadTags(int target, int action, int dr) {
		RcpPacket rcpPacket = RcpPacket.getInstance();
		// Only the first packet_len bytes of rcpPacket.packet are passed to TransmitData.
		if(!mIRcp.startReadTags(rcpPacket, target, action, dr))
			return false;
		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
			return true;
		} catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), e.toString());
		}
		return false;
    }

    public boolean startReadTagsWithRssi(int target, int action, int dr) {
		RcpPacket rcpPacket = RcpPacket.getInstance();
		if(!mIRcp.startReadTagsWithRssi(rcpPacket, target, action, dr))
			return false;
		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
			return true;
		} catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), e.toString());
		}
		return false;
    }

    public boolean startReadTagsWithTid(int target, int action, int dr) {
		RcpPacket rcpPacket = RcpPacket.getInstance();
		// The three leading arguments are fixed here, so callers of this method control only
		// target, action and dr.
		if(!mIRcp.startReadTagsEx2(rcpPacket,160,0,0,target, action, dr))
			return false;
		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
			return true;
		} catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), e.toString());
		}
		return false;
    }

    public boolean stopReadTags() {
		RcpPacket rcpPacket = RcpPacket.getInstance();
		if(!mIRcp.stopReadTags(rcpPacket))
			return false;
		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
			return true;
		} catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), e.toString());
		}
		return false;
    }

    public boolean getRegion() {
		RcpPacket rcpPacket = RcpPacket.getInstance();
		if(!mIRcp.getRegion(rcpPacket))
			return false;
		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
			return true;
		} catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), e.toString());
		}
		return false;
    }

    public boolean getReaderInfo(int info) {
		RcpPacket rcpPacket = RcpPacket.getInstance();
		if(!mIRcp.getReaderInfo(rcpPacket, info))
			return false;
		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
			return true;
		} catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), e.toString());
		}
		return false;
    }

    public boolean setRegion(int region) {
        // The gate runs before anything is built, so an unvalidated call sends nothing and only
        // logs the error.
        if(!isPasswordValidated) {
            Log.e(this.getClass().getSimpleName(), "ERROR - PASSWORD REQUIRED COMMAND");
            return false;
        }

		RcpPacket rcpPacket = RcpPacket.getInstance();
		if(!mIRcp.setRegion(rcpPacket, region))
			return false;
		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
			return true;
		} catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), e.toString());
		}
		return false;
    }

    public boolean getSelectParam() {
		RcpPacket rcpPacket = RcpPacket.getInstance();
		if(!mIRcp.getTypeCSelectParam(rcpPacket))
			return false;
		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
			return true;
		} catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), e.toString());
		}
		return false;
    }

    public boolean setSelectParam(int target, int action, int membank, long bit_pointer, int mask_length, byte[] mask_data) {
    	// mask_length both sizes the select object and is stored as its length. The mask bytes are
    	// stored as given, and truncate is always 0.
    	RcpTypeCSelect rcpTypeCSelect = new RcpTypeCSelect(mask_length);
    	rcpTypeCSelect.target = target;
    	rcpTypeCSelect.action = action;
    	rcpTypeCSelect.memoryBank = membank;
    	rcpTypeCSelect.truncate = 0;
    	rcpTypeCSelect.pointer = bit_pointer;
    	rcpTypeCSelect.length = mask_length;
    	rcpTypeCSelect.mask = mask_data;

		RcpPacket rcpPacket = RcpPacket.getInstance();
		if(!mIRcp.setTypeCSelectParam(rcpPacket, rcpTypeCSelect))
			return false;
		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
			return true;
		} catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), e.toString());
		}
		return false;
    }

    public boolean getQueryParam() {
		RcpPacket rcpPacket = RcpPacket.getInstance();
		if(!mIRcp.getTypeCQueryParam(rcpPacket))
			return false;
		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
			return true;
		} catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), e.toString());
		}
		return false;
    }

    public boolean setQueryParam( int dr, int m, int ext, int sel, int session, int target, int q) {
		RcpPacket rcpPacket = RcpPacket.getInstance();
		RcpTypeCQuery query = new RcpTypeCQuery();
		query.queryDR = dr;
		query.queryM = m;
		query.trext = ext;
		query.sel = sel;
		query.session = session;
		query.target = target;
		// The q argument is stored as the query's slot_num.
		query.slot_num = q;

		if(!mIRcp.setTypeCQueryParam(rcpPacket,query))
			return false;
		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
			return true;
		} catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), e.toString());
		}
		return false;
    }

    public boolean getChannel() {
		RcpPacket rcpPacket = RcpPacket.getInstance();
		if(!mIRcp.getCurrChannel(rcpPacket))
			return false;
		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
			return true;
		} catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), e.toString());
		}
		return false;
    }

    public boolean setChannel(int channel,int offset) {
        // Password-gated like setRegion: no packet is built until submitPassword has succeeded.
        if(!isPasswordValidated) {
            Log.e(this.getClass().getSimpleName(), "ERROR - PASSWORD REQUIRED COMMAND");
            return false;
        }

    	RcpChannelInfo rcpChanenl = new RcpChannelInfo();
    	rcpChanenl.channel_num = channel;
    	rcpChanenl.channel_offset = offset;

		RcpPacket rcpPacket = RcpPacket.getInstance();
		if(!mIRcp.setCurrChannel(rcpPacket, rcpChanenl))
			return false;
		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
			return true;
		} catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), e.toString());
		}
		return false;
    }

    public boolean getSession() {
		RcpPacket rcpPacket = RcpPacket.getInstance();
		if(!mIRcp.getSession(rcpPacket))
			return false;
		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
			return true;
		} catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), e.toString());
		}
		return false;
    }

    public boolean setSession(int session) {
		RcpPacket rcpPacket = RcpPacket.getInstance();
		if(!mIRcp.setSession(rcpPacket, session))
			return false;
		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
			return true;
		} catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), e.toString());
		}
		return false;
    }

    public boolean getFhLbtParam() {
		RcpPacket rcpPacket = RcpPacket.getInstance();
		if(!mIRcp.getFhLbtParam(rcpPacket))
			return false;
		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
			return true;
		} catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), e.toString());
		}
		return false;
    }

    public boolean setFhLbtParam( int readtime, int idletime, int sensetime, int lbtlevel, int fhmode, int lbtmode, int cwmode) {
    	RcpFhLbtParam fhLbtParam = new RcpFhLbtParam();
    	fhLbtParam.readtime = readtime;
    	fhLbtParam.idletime = idletime;
    	fhLbtParam.sensetime = sensetime;
    	fhLbtParam.lbtlevel = lbtlevel;
    	fhLbtParam.fhmode = fhmode;
    	fhLbtParam.lbtmode = lbtmode;
    	fhLbtParam.cwmode = cwmode;
		RcpPacket rcpPacket = RcpPacket.getInstance();
		if(!mIRcp.setFhLbtParam(rcpPacket, fhLbtParam))
			return false;
		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
			return true;
		} catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), e.toString());
		}
		return false;
    }

    public boolean getOutputPowerLevel() {
		RcpPacket rcpPacket = RcpPacket.getInstance();
		if(!mIRcp.getOutputPowerLevel(rcpPacket))
			return false;
		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
			return true;
		} catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), e.toString());
		}
		return false;
    }

    public boolean setOutputPowerLevel(int power) {
		RcpPacket rcpPacket = RcpPacket.getInstance();
		// Only the low eight bits of power are kept. For example, 300 & 0xFF is 44 and is sent as
		// 44, while 200 becomes the byte -56, whose bit pattern is 0xC8.
		if(!mIRcp.setOutputPowerLevel(rcpPacket, (byte)(power & 0xFF)))
			return false;
		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
			return true;
		} catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), e.toString());
		}
		return false;
    }

    public boolean setRfCw(int mode) {
        // Password-gated: with the flag false, the builder is never called.
        if(!isPasswordValidated) {
            Log.e(this.getClass().getSimpleName(), "ERROR - PASSWORD REQUIRED COMMAND");
            return false;
        }

		RcpPacket rcpPacket = RcpPacket.getInstance();
		if(!mIRcp.setRfCw(rcpPacket, mode))
			return false;
		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
			return true;
		} catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), e.toString());
		}
		return false;
    }

    public boolean readUserMemory(byte[] epc, int start_address, int data_length) {
        // epc must be non-null; its length sizes the tag and a null throws outside the try. The
        // other arguments are stored in the tag.
        RcpTypeCTag tag = new RcpTypeCTag(epc.length,data_length);
        tag.epc = epc;
        tag.start_address = start_address;
        tag.data_length = data_length;

		RcpPacket rcpPacket = RcpPacket.getInstance();
		// No password or memory bank is set on this tag, unlike the readFromTagMemory variants.
		if(!mIRcp.ReadTypeCUserData(rcpPacket, tag))
			return false;
		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
			return true;
		} catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), e.toString());
		}
		return false;
    }

    public boolean readFromTagMemory(long pwd, byte[] epc, int mem_bank, int start_addr, int data_length) {
        // The tag is sized from epc.length and data_length, so a null epc throws
        // NullPointerException before the try. The same holds for every tag-based method below.
        RcpTypeCTag tag = new RcpTypeCTag(epc.length,data_length);
        tag.password = pwd;
        tag.epc = epc;
        tag.memory_bank = mem_bank;
        tag.start_address = start_addr;
        tag.data_length = data_length;

		RcpPacket rcpPacket = RcpPacket.getInstance();
		if(!mIRcp.readFromTagMemory(rcpPacket, tag))
			return false;
		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
			return true;
		} catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), e.toString());
		}
		return false;
    }

    public boolean readFromTagMemoryParam(long pwd, byte[] epc, int mem_bank, int start_addr, int data_length, int option) {
        RcpTypeCTag tag = new RcpTypeCTag(epc.length,data_length);
        tag.password = pwd;
        tag.epc = epc;
        tag.memory_bank = mem_bank;
        tag.start_address = start_addr;
        tag.data_length = data_length;

		RcpPacket rcpPacket = RcpPacket.getInstance();
		// option goes to the builder as a separate argument and is not stored in the tag.
		if(!mIRcp.readFromTagMemoryParam(rcpPacket, tag, option))
			return false;
		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
			return true;
		} catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), e.toString());
		}
		return false;
    }

    public boolean readFromTagMemoryLong(long pwd, byte[] epc, int mem_bank, int start_addr, int data_length) {
        RcpTypeCTag tag = new RcpTypeCTag(epc.length,data_length);
        tag.password = pwd;
        tag.epc = epc;
        tag.memory_bank = mem_bank;
        tag.start_address = start_addr;
        tag.data_length = data_length;

		RcpPacket rcpPacket = RcpPacket.getInstance();
		// Fills the same tag fields as readFromTagMemory but uses the builder's readLongTag
		// command.
		if(!mIRcp.readLongTag(rcpPacket, tag))
			return false;
		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
			return true;
		} catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), e.toString());
		}
		return false;
    }

    public boolean getFreqHoppingTable() {
		RcpPacket rcpPacket = RcpPacket.getInstance();
		if(!mIRcp.getFreqHoppingTable(rcpPacket))
			return false;
		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
			return true;
		} catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), e.toString());
		}
		return false;
    }

    public boolean writeToTagMemory(long pwd, byte[] epc, int mem_bank, int start_address, byte[] data) {
        // The second size is the byte count halved by integer division: 6 bytes give 3, and 5
        // bytes give 2. tag.data still holds all the bytes, and a null data throws before the try.
        RcpTypeCTag tag = new RcpTypeCTag(epc.length,data.length/2);
        tag.password = pwd;
        tag.epc = epc;
        tag.memory_bank = mem_bank;
        tag.start_address = start_address;
        tag.data = data;

		RcpPacket rcpPacket = RcpPacket.getInstance();
		if(!mIRcp.writeToTagMemory(rcpPacket, tag))
			return false;
		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
			return true;
		} catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), e.toString());
		}
		return false;
    }

    public boolean writeToTagMemoryParam(long pwd, byte[] epc, int mem_bank, int start_address, byte[] data, int option) {
        RcpTypeCTag tag = new RcpTypeCTag(epc.length,data.length/2);
        tag.password = pwd;
        tag.epc = epc;
        tag.memory_bank = mem_bank;
        tag.start_address = start_address;
        tag.data = data;

		RcpPacket rcpPacket = RcpPacket.getInstance();
		// As in writeToTagMemory, with option passed to the builder separately.
		if(!mIRcp.writeToTagMemoryParam(rcpPacket, tag, option))
			return false;
		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
			return true;
		} catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), e.toString());
		}
		return false;
    }

    public boolean blockwriteToTagMemory(long pwd, byte[] epc, int mem_bank, int start_address, byte[] data) {
        RcpTypeCTag tag = new RcpTypeCTag(epc.length,data.length/2);
        tag.password = pwd;
        tag.epc = epc;
        tag.memory_bank = mem_bank;
        tag.start_address = start_address;
        tag.data = data;

		RcpPacket rcpPacket = RcpPacket.getInstance();
		if(!mIRcp.blockwriteToTagMemory(rcpPacket, tag))
			return false;
		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
			return true;
		} catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), e.toString());
		}
		return false;
    }

    public boolean blockeraseTagMemory(long pwd, byte[] epc, int mem_bank, int start_address, int data_length) {
        // For erase, the caller gives data_length directly instead of a data array.
        RcpTypeCTag tag = new RcpTypeCTag(epc.length,data_length);
        tag.password = pwd;
        tag.epc = epc;
        tag.memory_bank = mem_bank;
        tag.start_address = start_address;
        tag.data_length = data_length;

		RcpPacket rcpPacket = RcpPacket.getInstance();
		if(!mIRcp.blockeraseTagMemory(rcpPacket, tag))
			return false;
		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
			return true;
		} catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), e.toString());
		}
		return false;
    }

    public boolean killTag(long pwd, byte[] epc) {
        // A kill carries no payload, so the data size is 0, and recom is always 0 here.
        RcpTypeCTag tag = new RcpTypeCTag(epc.length,0);
        tag.password = pwd;
        tag.epc = epc;
        tag.recom = 0;

		RcpPacket rcpPacket = RcpPacket.getInstance();
		if(!mIRcp.killTag(rcpPacket, tag))
			return false;
		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
			return true;
		} catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), e.toString());
		}
		return false;
    }

    public boolean lockTagMemory(long pwd, byte[] epc, int lock_mask){
        RcpTypeCTag tag = new RcpTypeCTag(epc.length,0);
        tag.password = pwd;
        tag.epc = epc;
        // The lock mask travels in the tag, and the data size is 0.
        tag.lock_mask = lock_mask;
        
		RcpPacket rcpPacket = RcpPacket.getInstance();
		if(!mIRcp.lockTagMemory(rcpPacket, tag))
			return false;
		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
			return true;
		} catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), e.toString());
		}
		return false;
    }

    public boolean lockTagMemoryParam(long pwd, byte[] epc, int lock_mask, int retry_count){
        RcpTypeCTag tag = new RcpTypeCTag(epc.length,0);
        tag.password = pwd;
        tag.epc = epc;
        tag.lock_mask = lock_mask;
        
		RcpPacket rcpPacket = RcpPacket.getInstance();
		// retry_count is not part of the tag; it goes to the builder as its own argument.
		if(!mIRcp.lockTagMemoryParam(rcpPacket, tag, retry_count))
			return false;
		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
			return true;
		} catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), e.toString());
		}
		return false;
    }

    public boolean getTemperature() {
		RcpPacket rcpPacket = RcpPacket.getInstance();
		if(!mIRcp.getTemperature(rcpPacket))
			return false;
		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
			return true;
		} catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), e.toString());
		}
		return false;
    }

    public boolean getRssi() {
		RcpPacket rcpPacket = RcpPacket.getInstance();
		if(!mIRcp.getRssi(rcpPacket))
			return false;
		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
			return true;
		} catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), e.toString());
		}
		return false;
    }

    public boolean updateRegistry(int displayItems) {
        // Password-gated like the other registry-changing command, eraseRegistry; getRegistry
        // below is not gated.
        if(!isPasswordValidated) {
            Log.e(this.getClass().getSimpleName(), "ERROR - PASSWORD REQUIRED COMMAND");
            return false;
        }

		RcpPacket rcpPacket = RcpPacket.getInstance();
		if(!mIRcp.updateRegistry(rcpPacket, displayItems))
			return false;
		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
			return true;
		} catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), e.toString());
		}
		return false;
    }

    public boolean eraseRegistry(int eraseItems) {
        // Password-gated: with the flag false, nothing is built or sent.
        if(!isPasswordValidated) {
            Log.e(this.getClass().getSimpleName(), "ERROR - PASSWORD REQUIRED COMMAND");
            return false;
        }

		RcpPacket rcpPacket = RcpPacket.getInstance();
		if(!mIRcp.eraseRegistry(rcpPacket, eraseItems))
			return false;
		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
			return true;
		} catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), e.toString());
		}
		return false;
    }

    public boolean getRegistry(int displayItems) {
		RcpPacket rcpPacket = RcpPacket.getInstance();
		if(!mIRcp.getRegistry(rcpPacket, displayItems))
			return false;
		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
			return true;
		} catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), e.toString());
		}
		return false;
    }

    public boolean getBeep() {
		RcpPacket rcpPacket = RcpPacket.getInstance();
		if(!mIRcp.getBeep(rcpPacket))
			return false;
		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
			return true;
		} catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), e.toString());
		}
		return false;
    }

    public boolean setBeep(boolean enable) {
		RcpPacket rcpPacket = RcpPacket.getInstance();
		if(!mIRcp.setBeep(rcpPacket, enable))
			return false;
		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
			return true;
		} catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), e.toString());
		}
		return false;
    }

    public boolean calGpAdc(int adc, int value) {
		RcpPacket rcpPacket = RcpPacket.getInstance();
		if(!mIRcp.calGpAdc(rcpPacket, adc, value))
			return false;
		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
			return true;
		} catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), e.toString());
		}
		return false;
    }

    public boolean testReader(int data) {
		RcpPacket rcpPacket = RcpPacket.getInstance();
		if(!mIRcp.testReader(rcpPacket, data))
			return false;
		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
			return true;
		} catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), e.toString());
		}
		return false;
    }

    public boolean genericTransport(long pwd, byte[] epc, int ts, int rm, int data_length, byte[] data) {
    	// data_length only sizes the tag and is not copied into its data_length field. ts and rm
    	// are cut to their low byte, so 0x1FF becomes the byte 0xFF, which is -1.
    	RcpTypeCTag tag = new RcpTypeCTag(epc.length,data_length);
    	tag.password = pwd;
    	tag.epc = epc;
    	tag.ts = (byte)(ts & 0xFF);
    	tag.rm = (byte)(rm & 0xFF);
    	tag.data = data;
    	
		RcpPacket rcpPacket = RcpPacket.getInstance();
		if(!mIRcp.genericTransport(rcpPacket, tag))
			return false;
		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
			return true;
		} catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), e.toString());
		}
		return false;
    }

    public boolean nativeRcp(byte[] nativePacket) {
		RcpPacket rcpPacket = RcpPacket.getInstance();
		// The caller's raw bytes go to the builder, which decides whether and how they become the
		// outgoing packet.
		if(!mIRcp.nativeRcp(rcpPacket, nativePacket))
			return false;
		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
			return true;
		} catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), e.toString());
		}
		return false;
    }

    public boolean authentication(boolean use_PC_CRC, byte[] rcp_message, byte[] authentication_mask) {
		RcpPacket rcpPacket = RcpPacket.getInstance();
		// use_PC_CRC and both byte arrays are passed to the builder unchanged. authenticationEx
		// below differs only in the builder method it calls.
		if(!mIRcp.authentication(rcpPacket, use_PC_CRC, rcp_message, authentication_mask))
			return false;
		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
			return true;
		} catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), e.toString());
		}
		return false;
    }

    public boolean authenticationEx(boolean use_PC_CRC, byte[] rcp_message, byte[] authentication_mask) {
		RcpPacket rcpPacket = RcpPacket.getInstance();
		if(!mIRcp.authenticationEx(rcpPacket, use_PC_CRC, rcp_message, authentication_mask))
			return false;
		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
			return true;
		} catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), e.toString());
		}
		return false;
    }

    public boolean untraceable(byte[] epc, byte[] data, byte twice, byte split, byte sfu, byte epc_mem, byte sens) {
		RcpPacket rcpPacket = RcpPacket.getInstance();
		// All seven option values are handed to the builder unchanged. untraceableEx below does
		// the same through a different builder method.
		if(!mIRcp.untraceable(rcpPacket, epc, data, twice, split, sfu, epc_mem, sens))
			return false;
		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
			return true;
		} catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), e.toString());
		}
		return false;
    }

    public boolean untraceableEx(byte[] epc, byte[] data, byte twice, byte split, byte sfu, byte epc_mem, byte sens) {
		RcpPacket rcpPacket = RcpPacket.getInstance();
		if(!mIRcp.untraceableEx(rcpPacket, epc, data, twice, split, sfu, epc_mem, sens)) 
			return false;
		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
			return true;
		} catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), e.toString());
		}
		return false;
    }

    public boolean readSignature(byte[] password, byte[] epc, byte data, byte rfu) {
		RcpPacket rcpPacket = RcpPacket.getInstance();
		// The password is passed as a byte array here, unlike the long used by the tag memory
		// commands.
		if(!mIRcp.readSignature(rcpPacket, password, epc, data, rfu))
			return false;
		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
			return true;
		} catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), e.toString());
		}
		return false;
    }

    public boolean FERtest() {
		RcpPacket rcpPacket = RcpPacket.getInstance();
		if(!mIRcp.FERtest(rcpPacket))
			return false;
		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
			return true;
		} catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), e.toString());
		}
		return false;
    }

    public boolean loopBackTest() {
		RcpPacket rcpPacket = RcpPacket.getInstance();
		if(!mIRcp.loopBackTest(rcpPacket))
			return false;
		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
			return true;
		} catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), e.toString());
		}
		return false;
    }

    public boolean waveTest(int mode) {
		RcpPacket rcpPacket = RcpPacket.getInstance();
		if(!mIRcp.waveTest(rcpPacket, mode))
			return false;
		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
			return true;
		} catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), e.toString());
		}
		return false;
    }
	
	/**
	 * A headset plug intent is handled in every mode. Bluetooth intents are acted on only in
	 * BLUETOOTH mode with a live Bluetooth API object. An intent whose getAction() is null throws
	 * NullPointerException at the first comparison.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {	
		System.out.println("onReceive");
		System.out.println(intent.toString());
		String action = intent.getAction();
		// The comparison ignores case. After it, control continues into the Bluetooth checks,
		// which cannot match this action.
		if(action.equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG))
			actionHeadsetPlug(context, intent);

		if(mIoType == ioType.BLUETOOTH) {
			// Until the link exposes its Bluetooth API object, every Bluetooth broadcast is
			// ignored.
			if(((BluetoothIo)readerIo).getBluetoothApi() == null)
				return;
			if(action.equalsIgnoreCase(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
				if(mBluetoothEvent != null)
					mBluetoothEvent.onDiscovering();
			}
			else if(action.equalsIgnoreCase(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
				// This is the target address stored by the ACTION_FOUND branch. When it is set,
				// the listener is told and a connection to it is started.
				String discoveredAddress = ((BluetoothIo)readerIo).getBluetoothApi().getTargetAddress();
				if(discoveredAddress != null) {
					if(mBluetoothEvent != null)
						mBluetoothEvent.onDiscoveredAndConnecting();
					((BluetoothIo)readerIo).getBluetoothApi().connect(discoveredAddress);
				}
				else {
					// retry discovery a few times before reporting the reader as not found
					if(mDiscoveryCount < 3) {
						((BluetoothIo)readerIo).getBluetoothApi().startDiscovery();
						// The counter goes 0→1→2→3 over three restarts. The next finish with no
						// target resets it to 0 and reports not found. It is reset only on that
						// path, so retries counted before a successful connect carry into the next
						// round.
						mDiscoveryCount++;
					}
					else {
						mDiscoveryCount = 0;
						if(mBluetoothEvent != null)
							mBluetoothEvent.onDiscoveredAndNotFound();
					}
				}
			}
			else if(action.equalsIgnoreCase(BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED)) {
			}
			else if(action.equalsIgnoreCase(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE)) {
			}
			else if(action.equalsIgnoreCase(BluetoothAdapter.ACTION_REQUEST_ENABLE)) {
			}
			else if(action.equalsIgnoreCase(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)) {
			}
			else if(action.equalsIgnoreCase(BluetoothAdapter.ACTION_STATE_CHANGED)) {
			}
			else if(action.equalsIgnoreCase(BluetoothDevice.ACTION_ACL_CONNECTED)) {
			}
			else if(action.equalsIgnoreCase(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED)) {
			}
			else if(action.equalsIgnoreCase(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
				// Only the disconnect is reported. The connect and disconnect-request branches
				// above do nothing.
				if(mBluetoothEvent != null)
					mBluetoothEvent.onDisconnected();
			}
			else if(action.equalsIgnoreCase(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
				// Defaults to -1 when the extra is missing. That matches no case below, so nothing
				// is reported.
				int extraBondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
				System.out.println("EXTRA_BOND_STATE : " + extraBondState);
				switch(extraBondState) {
				case BluetoothDevice.BOND_NONE:
					if(mBluetoothEvent != null)
						mBluetoothEvent.onNotFaired();
					break;
				case BluetoothDevice.BOND_BONDING:
					if(mBluetoothEvent != null)
						mBluetoothEvent.onFairing();
					break;
				// Finishing the bond raises no callback.
				case BluetoothDevice.BOND_BONDED:
					break;
				}
			}
			else if(action.equalsIgnoreCase(BluetoothDevice.ACTION_CLASS_CHANGED)) {
			}
			else if(action.equalsIgnoreCase(BluetoothDevice.ACTION_FOUND)) {
				// A non-null result stops discovery and records the device as the target. The
				// connect itself happens later, in the discovery-finished branch, which reads that
				// stored address.
				String discoveredAddress = ((BluetoothIo)readerIo).getBluetoothApi().getDiscoveredAddress(intent);
				if(discoveredAddress != null) {
					((BluetoothIo)readerIo).getBluetoothApi().stopDiscovery();
					((BluetoothIo)readerIo).getBluetoothApi().setTargetAddress(discoveredAddress);
				}
			}
			else if(action.equalsIgnoreCase(BluetoothDevice.ACTION_NAME_CHANGED)) {
			}
		}
	}

	/**
	 * Last plug state seen from a headset broadcast. It is read by setOnAudioEventListener, which
	 * reports it to a newly set listener.
	 */
	private boolean mPlugged = false;
	/**
	 * Called from onReceive for ACTION_HEADSET_PLUG. Only state values 0 and 1 change mPlugged and
	 * notify the listener, and they do so on each broadcast even when the state is unchanged. Any
	 * other value, or a missing extra, is ignored.
	 */
	public void actionHeadsetPlug(Context context, Intent intent) {		
        if(intent.hasExtra("state")){
        	int state = intent.getIntExtra("state", 0);
            if(state == 0){
            	mPlugged = false;
            	if(mAudioEvent != null)
            		mAudioEvent.onPlugged(mPlugged);
            }else if(state == 1){
            	mPlugged = true;
            	if(mAudioEvent != null)
            		mAudioEvent.onPlugged(mPlugged);
            }       
        }
	}

	/**
	 * Number of discovery restarts since the last not-found report. It is read and updated only in
	 * the discovery-finished branch of onReceive.
	 */
	private int mDiscoveryCount = 0;
}
