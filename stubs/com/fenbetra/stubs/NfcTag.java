/*
 * Stand-in for an NFC tag (an NDEF-formatted tag) held to the phone, as the phone's NFC service
 * presents it to the app: tag() is the android.nfc.Tag whose tag service (INfcTag) is this object,
 * keeping the tag's NDEF message, answering connect and taking NDEF writes; intent() is the
 * NDEF_DISCOVERED intent the system delivers for the tag (EXTRA_TAG, EXTRA_ID, EXTRA_NDEF_MESSAGES).
 */
package com.fenbetra.stubs;

import android.content.Intent;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;

public class NfcTag implements INfcTag {
	private static final int SIZE = 137; // user memory of an NTAG213
	private final byte[] id;
	private NdefMessage message;

	public NfcTag(byte[] id, NdefMessage message) {
		this.id = id;
		this.message = message;
	}

	/** What the tag holds now. */
	public synchronized NdefMessage getMessage() {
		return message;
	}

	/** The tag as the system discovers it, with the NDEF message read at discovery. */
	public synchronized Tag tag() {
		Bundle ndef = new Bundle();
		ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, message);
		ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, SIZE);
		ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
		ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
		Tag tag = new Tag(id, new int[]{TagTechnology.NDEF}, new Bundle[]{ndef}, 1, 0, this);
		// Robolectric's connect() only sets a flag; mark the tag as a real connect would, so
		// Ndef's writes see it connected.
		tag.setConnectedTechnology(TagTechnology.NDEF);
		return tag;
	}

	public Intent intent() {
		Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
		intent.putExtra(NfcAdapter.EXTRA_TAG, tag());
		intent.putExtra(NfcAdapter.EXTRA_ID, id);
		if (getMessage() != null)
			intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[]{getMessage()});
		return intent;
	}

	@Override
	public int connect(int handle, int technology) {
		return technology == TagTechnology.NDEF ? 0 : -1;
	}

	@Override
	public int reconnect(int handle) {
		return 0;
	}

	@Override
	public int[] getTechList(int handle) {
		return new int[]{TagTechnology.NDEF};
	}

	@Override
	public boolean isNdef(int handle) {
		return true;
	}

	@Override
	public boolean isPresent(int handle) {
		return true;
	}

	@Override
	public TransceiveResult transceive(int handle, byte[] data, boolean raw) {
		return null;
	}

	@Override
	public synchronized NdefMessage ndefRead(int handle) {
		return message;
	}

	@Override
	public synchronized int ndefWrite(int handle, NdefMessage msg) {
		if (msg.toByteArray().length > SIZE)
			return -1;
		message = msg;
		return 0;
	}

	@Override
	public int ndefMakeReadOnly(int handle) {
		return -1;
	}

	@Override
	public boolean ndefIsWritable(int handle) {
		return true;
	}

	@Override
	public int formatNdef(int handle, byte[] key) {
		return 0;
	}

	@Override
	public Tag rediscover(int handle) {
		return tag();
	}

	@Override
	public int setTimeout(int technology, int timeout) {
		return 0;
	}

	@Override
	public int getTimeout(int technology) {
		return 0;
	}

	@Override
	public void resetTimeouts() {
	}

	@Override
	public boolean canMakeReadOnly(int ndefType) {
		return false;
	}

	@Override
	public int getMaxTransceiveLength(int technology) {
		return 253;
	}

	@Override
	public boolean getExtendedLengthApdusSupported() {
		return false;
	}

	@Override
	public boolean isTagUpToDate(long cookie) {
		return true;
	}

	@Override
	public IBinder asBinder() {
		return null;
	}
}
