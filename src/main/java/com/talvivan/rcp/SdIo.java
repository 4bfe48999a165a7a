package com.talvivan.rcp;

import com.talvivan.common.OnBytesAvailableListener;
import com.talvivan.common.ReaderIo;

/**
 * SD-card reader transport. No app path selects it; it only refuses to open.
 */
public class SdIo extends ReaderIo {
	@Override
	public void open() throws RcpException {
		throw new RcpException("fail: SD transport not available", (byte) -12);
	}

	@Override
	public void close() throws RcpException {
	}

	@Override
	public void TransmitData(byte[] txbuf, int size) throws RcpException {
		throw new RcpException("fail: serial port is not open", (byte) -12);
	}

	@Override
	public void setOnBytesAvailableListener(OnBytesAvailableListener listener) {
	}
}
