/*
 * Runs the reader transport over the audio path with one receiver and one transmitter. open starts
 * both, and TransmitData copies the first size bytes, modulates them out and logs them as a
 * command. Received bytes reach whatever listener is registered on the receiver. All fields are
 * static, so every instance shares the same receiver, transmitter, open flag and event callback.
 */
package com.talvivan.rcp;

import com.talvivan.audio.audioReceiver;
import com.talvivan.audio.audioTransmitter;
import com.talvivan.common.OnBytesAvailableListener;
import com.talvivan.common.ReaderIo;

/**
 * Audio IO write/read class.
 */
public class AudioIo extends ReaderIo {

	public static audioTransmitter mTx = new audioTransmitter();
	private static audioReceiver mRx = new audioReceiver();
	/**
	 * Shared open flag: open refuses to run while it is set, TransmitData refuses to run until it
	 * is set, and close only stops the streams when it is set.
	 */
	private static boolean opened = false;
	private static iAudioEvent mAudioEvent;
	
	public AudioIo(iAudioEvent ev) {
		// The callback is static, so each new instance replaces it for all existing instances.
		mAudioEvent = ev;
	}
	
	@Override
	public void open() throws RcpException {
		if(opened) throw new RcpException("fail: already opened", (byte) -14);
		mRx.start();
		mTx.start();
		// The callback fires before opened becomes true, so a TransmitData call made from inside
		// it still throws.
		if(mAudioEvent != null) mAudioEvent.onAudioInitialized();
		opened = true;
	}

	@Override
	public void close() throws RcpException {
		if(opened) {
			mRx.stop();
			mTx.stop();
			opened = false;
		}
	}

	@Override
	public void TransmitData(byte[] txbuf, int size) throws RcpException {
		if(!opened) throw new RcpException("fail: serial port is not open", (byte) -12);
		// exact copy txbuf
		byte[] txb = new byte[size];
		// Copies exactly size bytes, so txbuf must hold at least size bytes or arraycopy throws
		// before anything is modulated.
		System.arraycopy(txbuf, 0, txb, 0, txb.length);
		// data send to Audio.
		mTx.modulator(txb);
		log_write(logType.CMD, txb);
	}
	
	public void setOnBytesAvailableListener(final OnBytesAvailableListener listener) {
		mRx.registerBytesAvailableListener(listener);
	}

	/**
	 * Set threshold method.
	 * @param threshold
	 */
	public void setThreshold(int threshold) {
		if(mRx==null) return;
		mRx.setThresholdPreamble(threshold);
	}
	
	/**
	 * Set filter method(band pass filter behavior on/off).
	 * @param enable
	 */
	public void setFilter(boolean enable) {
		if(mRx==null) return;
		mRx.setDoFirFiltering(enable);
	}

	/**
	 * audio data start capture.
	 */
	public void startCaptureWave(String FolderName,String fileName){
		if(mRx==null) return;
		mRx.startCapture(FolderName,fileName);
	}
	/**
	 * audio data end capture.
	 */
	public void stopCaptureWave(){
		if(mRx==null) return;
		mRx.stopCapture();	
	}
	
}
