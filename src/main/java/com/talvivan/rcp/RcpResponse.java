/*
 * Turns raw reader response frames into typed callbacks. The constructor builds one
 * OnBytesAvailableListener that widens each received buffer to ints, checks the CRC for every
 * target except PR9000, logs the frame, and hands it to parse9200RxData or parse9000RxData. Both
 * parsers read a command byte and a two-byte big-endian payload length, copy the payload, and
 * switch on the command. The 9200 parser notifies whichever of iRcpEvent and iRcpEvent2 is set,
 * while the 9000 parser calls only iRcpEvent. The 9200 parser also keeps a ten-sample window of
 * battery ADC readings that persists across frames and is reset by a reset response when an
 * iRcpEvent2 is set.
 */
package com.talvivan.rcp;

import android.util.Log;

import com.talvivan.common.OnBytesAvailableListener;
import com.talvivan.common.ReaderIo;
import com.talvivan.utility.BitShifter;

public class RcpResponse {

    /**
     * Selects both the CRC handling and the parser in the listener: PR9000 frames skip the CRC
     * check and go to parse9000RxData, and every other value goes through RcpLib.Chk_CRC and
     * parse9200RxData.
     */
    public enum targetType{
        PR9000,
        PR9200
    }


    /**
     * Fixed at construction; the listener reads it on every frame, so one instance serves one
     * reader type.
     */
    private targetType mTarget = null;
    private OnBytesAvailableListener mListener = null;

    /**
     * Seeds the ADC window with the sentinel so the first battery reading fills the whole window
     * instead of being averaged with zeros.
     */
    public RcpResponse(targetType target){
        super();

        mTarget = target;

        adcArray[0] = ADC_INIT;

        // Created once per instance, so getOnBytesAvailableListener always returns the same
        // listener and all frames share this object's ADC window and event targets.
        mListener = new OnBytesAvailableListener() {
            @Override
            public void onBytesAvailable(byte[] buffer) {

                int[] rxData = new int[buffer.length];

                for (int i = 0; i < rxData.length; i++) {
                    // Byte.intValue sign-extends, so a byte 0xFF becomes -1 here; this is why the
                    // parsers mask with 0xff before using any value as unsigned.
                    rxData[i] = Byte.valueOf(buffer[i]).intValue();
                }

                boolean check = true;

                if (mTarget != targetType.PR9000) {
                    // Only the CRC result decides whether the frame is logged and parsed; a
                    // failing frame is dropped with a log line and no callback fires.
                    check = RcpLib.Chk_CRC(rxData);
                }

                if (!check) {
                    Log.i("RCPRsp", "crc_error");
                    return;
                }

                // Logging failures are caught and printed so that they never stop the frame from
                // being parsed.
                try {
                    ReaderIo.log_write(ReaderIo.logType.RSP, buffer);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (mTarget != targetType.PR9000) {
                    parse9200RxData(rxData);
                }
                else {
                    parse9000RxData(rxData);
                }
            }
        };


    }

    /**
     * Register the returned listener with the byte source; nothing is parsed unless its
     * onBytesAvailable is called.
     */
    public OnBytesAvailableListener getOnBytesAvailableListener() {
        return mListener;
    }


    // last ADC samples, used to smooth the reported battery level
    final int ADC_ARRAY_LEN = 10;
    /**
     * Sentinel meaning the window is empty; it cannot collide with a real sample because samples
     * are masked to 0..255.
     */
    final int ADC_INIT = -1;
    /**
     * Oldest sample at index 0, newest at index 9; kept between frames and only touched by the
     * 0xDD and 0x08 cases.
     */
    int[] adcArray = new int[ADC_ARRAY_LEN];


    /**
     * Either, both or neither listener may be set; each frame in the 9200 parser is offered to
     * every non-null one.
     */
    public iRcpEvent  mRcpEvent     = null;
    public iRcpEvent2 mRcpEvent2    = null;

    /**
     * The two overloads are chosen by the static type of the argument, and each replaces only its
     * own field.
     */
    public void setRcpEvent(iRcpEvent event) {
        mRcpEvent = event;
    }

    public void setRcpEvent(iRcpEvent2 event) {
        mRcpEvent2 = event;
    }

    /**
     * Expects at least five ints with the command at index 2 and the payload length big-endian at
     * 3 and 4; shorter frames or a length that exceeds the remaining data return without any
     * callback.
     */
    public void parse9200RxData(int[] rxData) {

        if (rxData.length < 5) {
            return;
        }

        // Example: bytes 0x00 0x0E give a length of 14, so payload is rxData[5..18]; any bytes
        // after the payload are not read here.
        int len = ((rxData[3] & 0xff) << 8 | (rxData[4] & 0xff));

        if (len > rxData.length - 5) {
            return;
        }

        // Cast back to byte so the signed int from the listener matches the (byte) case labels,
        // e.g. -1 matches (byte) 0xFF.
        byte cmd = (byte) rxData[2];

        int[] payload = new int[len];

        System.arraycopy(rxData, 5, payload, 0, payload.length);

        switch (cmd) {
            // These commands carry no special decoding: iRcpEvent gets the generic success call
            // and iRcpEvent2 also receives the command byte to tell them apart.
            case (byte) 0x82:
            case (byte) 0x85:
            case (byte) 0x87:
            case (byte) 0xAB:
            case (byte) 0xB2:
            case (byte) 0xD2:
            case (byte) 0xD3:
            case 0x07:
            case 0x0C:
            case 0x0E:
            case 0x12:
            case 0x14:
            case 0x17:
            case 0x31:
            case 0x33:
            case 0x35:
            case 0x37:
            case 0x46:
            case 0x47:
            case 0x48:
            case 0x58:
            case 0x65:
            {
                if (mRcpEvent != null) {
                    mRcpEvent.onSuccessReceived(payload);
                }
                if (mRcpEvent2 != null) {
                    mRcpEvent2.onSuccessReceived(payload, cmd);
                }
            }  break;

            case (byte) 0x84:
            {
                if (mRcpEvent != null) {
                    mRcpEvent.onAuthenticate(payload);
                }
                if (mRcpEvent2 != null) {
                    mRcpEvent2.onSuccessReceived(payload, cmd);
                }
            }  break;
            case (byte) 0x86:
            {
                if (mRcpEvent != null) {
                    mRcpEvent.onAuthenticate(payload);
                }
                if (mRcpEvent2 != null) {
                    mRcpEvent2.onSuccessReceived(payload, cmd);
                }
            }  break;

            case (byte) 0xAA:
            {
                if (mRcpEvent != null) {
                    mRcpEvent.onBeepStateReceived(payload);
                }
                if (mRcpEvent2 != null) {
                    mRcpEvent2.onSuccessReceived(payload, cmd);
                }
            }  break;

            case (byte) 0xAD:
            {
                if (mRcpEvent != null) {
                    mRcpEvent.onTestFerPacketReceived(payload);
                }
                if (mRcpEvent2 != null) {
                    mRcpEvent2.onSuccessReceived(payload, cmd);
                }
            }  break;

            case (byte) 0xB3:
            {
                if (mRcpEvent != null) {
                    mRcpEvent.onTxPowerLevelReceived(payload);
                }
                if (mRcpEvent2 != null) {
                    // iRcpEvent2 receives only the first payload value, not the whole array.
                    mRcpEvent2.onTxPowerLevelReceived(payload[0]);
                }
            }  break;

            case (byte) 0xB7:
            {
                if (mRcpEvent != null) {
                    mRcpEvent.onTempReceived(payload);
                }
                if (mRcpEvent2 != null) {
                    mRcpEvent2.onSuccessReceived(payload, cmd);
                }
            }  break;

            case (byte) 0xC5:
            {
                if (mRcpEvent != null) {
                    mRcpEvent.onRssiReceived(payload);
                }
                if (mRcpEvent2 != null) {
                    mRcpEvent2.onSuccessReceived(payload, cmd);
                }
            }  break;

            case (byte) 0xD4: {
                if (mRcpEvent != null) {
                    mRcpEvent.onRegistryItemReceived(payload);
                }
                if (mRcpEvent2 != null) {
                    mRcpEvent2.onSuccessReceived(payload, cmd);
                }
            }  break;

            case (byte) 0xDD: {
                // First sample after construction or reset: every slot is filled with it, so the
                // smoothed value starts equal to that reading.
                if (adcArray[0] == ADC_INIT) {
                    for (int i = 0; i < ADC_ARRAY_LEN; i++)
                        adcArray[i] = payload[0] & 0xFF;
                }

                int sum = 0;

                // Shifts the window one slot toward index 0, dropping the oldest sample, while
                // summing the nine that remain; the new sample is then stored in the last slot and
                // added, giving the sum of all ten.
                for (int i = 0; i < (ADC_ARRAY_LEN-1); i++) {
                    adcArray[i] = adcArray[i+1];
                    sum += adcArray[i];
                }
                adcArray[ADC_ARRAY_LEN-1] = payload[0] & 0xFF;
                sum += (payload[0] & 0xFF);

                // Starting at 255 and 0 is enough because every stored sample is masked to 0..255.
                int minValue = 0xFF;
                int maxValue = 0;

                for (int i = 0; i < adcArray.length; i++) {
                    if (minValue > adcArray[i])
                        minValue = adcArray[i];
                    if (maxValue < adcArray[i])
                        maxValue = adcArray[i];
                }

                // average of the samples without the minimum and the maximum
                payload[0] = 0xFF & ((sum - minValue - maxValue) >> 3);

                if (mRcpEvent != null) {
                    mRcpEvent.onAdcReceived(payload);
                }
                if (mRcpEvent2 != null) {
                    mRcpEvent2.onBatteryStateReceived(payload);
                }
            }  break;

            case (byte) 0xFF:
            {
                if (mRcpEvent != null) {
                    mRcpEvent.onFailureReceived(payload);
                }
                if (mRcpEvent2 != null) {
                    mRcpEvent2.onFailureReceived(payload);
                }
            }  break;

            case 0x03:
            {
                if (mRcpEvent != null) {
                    mRcpEvent.onReaderInfoReceived(payload);
                }
                if (mRcpEvent2 != null) {
                    mRcpEvent2.onReaderInfoReceived(payload);
                }
            }  break;

            case 0x06:
            {
                if (mRcpEvent != null) {
                    mRcpEvent.onRegionReceived(payload);
                }
                if (mRcpEvent2 != null) {
                    mRcpEvent2.onRegionReceived(payload[0]);
                }
            }  break;

            case 0x08:
            {
                if (mRcpEvent != null) {
                    mRcpEvent.onResetReceived(payload);
                }
                if (mRcpEvent2 != null) {
                    // Clearing the window here means the next 0xDD frame reseeds all ten slots;
                    // this happens only when iRcpEvent2 is set.
                    adcArray[0] = ADC_INIT;
                    mRcpEvent2.onResetReceived();
                }
            }  break;

            case 0x0B:
            {
                if (mRcpEvent != null) {
                    mRcpEvent.onSelectParamReceived(payload);
                }
                if (mRcpEvent2 != null) {
                    mRcpEvent2.onSelectParamReceived(payload);
                }
            }  break;

            case 0x0D:
            {
                if (mRcpEvent != null) {
                    mRcpEvent.onQueryParamReceived(payload);
                }
                if (mRcpEvent2 != null) {
                    mRcpEvent2.onQueryParamReceived(payload);
                }
            }  break;

            case 0x11: {
                if (mRcpEvent != null) {
                    mRcpEvent.onChannelReceived(payload);
                }
                if (mRcpEvent2 != null) {
                    // iRcpEvent2 receives the first two payload values as separate arguments.
                    mRcpEvent2.onChannelReceived(payload[0], payload[1]);
                }
            }  break;

            case 0x13:
            {
                if (mRcpEvent != null) {
                    mRcpEvent.onFhLbtReceived(payload);
                }
                if (mRcpEvent2 != null) {
                    mRcpEvent2.onFhLbtReceived(payload);
                }
            }  break;

            case 0x22:
            {
                if (mRcpEvent != null) {
                    mRcpEvent.onTagReceived(payload);
                }
                if (mRcpEvent2 != null) {
                    mRcpEvent2.onTagReceived(payload);
                }
            }  break;

            case 0x23: {
                // The last four payload bytes are two RSSI bytes and two offset bytes; the tag
                // data is everything before them.
                if (len < 4) {
                    break;
                }
                int tag_len = len - 4;

                int rssi_pos = payload[len - 4] & 0xFF;
                int rssi_neg = payload[len - 3] & 0xFF;
                int ph_pos = payload[len - 2] & 0xFF;
                int ph_neg = payload[len - 1] & 0xFF;

                // combine the two RSSI readings into a single value
                double rssi_pos_db = 20 * (double) Math.log10(rssi_pos);
                double rssi_neg_db = 20 * (double) Math.log10(rssi_neg);

                // Each reading is turned into dB as 20*log10, lowered by its offset byte and 63,
                // and converted back to a linear amplitude.
                double ph_pos_mw = Math.pow(10.0, (rssi_pos_db - (double) ph_pos - 33.0 - 30.0) / 20.0);
                double ph_neg_mw = Math.pow(10.0, (rssi_neg_db - (double) ph_neg - 33.0 - 30.0) / 20.0);

                // The two amplitudes are summed as a root of squares and converted back to dB,
                // truncated toward zero by the cast. Example: both RSSI bytes 100 and both offsets
                // 0 give 40 dB each, amplitude about 0.0708 each, and a combined -19.99 dB, which
                // becomes -19. If both RSSI bytes are 0 the logarithm is negative infinity and the
                // cast yields Integer.MIN_VALUE.
                int rssi = (int) (20 * (double) Math.log10(Math.sqrt(Math.pow(ph_pos_mw, 2.0) + Math.pow(ph_neg_mw, 2.0))));

                int[] tag = new int[tag_len];
                System.arraycopy(payload, 0, tag, 0, tag_len);

                if (mRcpEvent != null) {
                    mRcpEvent.onTagWithRssiReceived(tag, rssi);
                }
                if (mRcpEvent2 != null) {
                    mRcpEvent2.onTagWithRssiReceived(tag, rssi);
                }
            } break;

            case 0x25: {
                System.out.println("0. dest = " + payload[0]);
                // iRcpEvent always gets the whole payload first; the later breaks only stop the
                // iRcpEvent2 split.
                if (mRcpEvent != null) {
                    mRcpEvent.onTagReceived(payload);
                }
                if (mRcpEvent2 != null) {
                    System.out.println("1. dest = " + payload[0]);
                    if (payload.length <= 1) {
                        break;
                    }
                    // The payload starts with the PC word, so its first byte gives the PC plus EPC
                    // length; the rest is passed on as TID.
                    int pcEpcLength = getPcEpcLength(payload[0]);
                    if (pcEpcLength > payload.length) {
                        break;
                    }
                    int[] tag = new int[pcEpcLength];
                    // Example: a 20-value payload with first byte 0x30 gives a 14-value tag and a
                    // 6-value TID.
                    int[] tid = new int[payload.length - pcEpcLength];
                    System.arraycopy(payload, 0, tag, 0, tag.length);
                    System.arraycopy(payload, tag.length, tid, 0, tid.length);
                    mRcpEvent2.onTagWithTidReceived(tag, tid);
                }
            } break;

            case 0x26: {
                if (mRcpEvent != null) {
                    mRcpEvent.onTagReceived(payload);
                }
                if (mRcpEvent2 != null) {
                    System.out.println("1. dest = " + payload[0]);
                    if (payload.length < 4) {
                        break;
                    }
                    // Here the PC word starts at payload index 3, so the first three values belong
                    // to neither the tag nor the TID.
                    int pcEpcLength = getPcEpcLength(payload[3]);
                    if (pcEpcLength > payload.length - 3) {
                        break;
                    }
                    int[] tag = new int[pcEpcLength];
                    // Example: a 20-value payload with payload[3] of 0x30 gives a tag from index 3
                    // to 16 and a 3-value TID from index 17 on.
                    int[] tid = new int[payload.length - pcEpcLength - 3];
                    System.arraycopy(payload, 3, tag, 0, tag.length);
                    System.arraycopy(payload, tag.length + 3, tid, 0, tid.length);
                    mRcpEvent2.onTagWithTidReceived(tag, tid);
                }
            } break;

            case 0x29:
            {
                if (mRcpEvent != null) {
                    mRcpEvent.onTagMemoryReceived(payload);
                }
                if (mRcpEvent2 != null) {
                    mRcpEvent2.onTagMemoryReceived(payload);
                }
            }  break;

            case 0x2A:
            {
                if (mRcpEvent != null) {
                    mRcpEvent.onTagMemoryLongReceived(payload);
                }
                if (mRcpEvent2 != null) {
                    mRcpEvent2.onTagMemoryLongReceived(payload);
                }
            }  break;

          case 0x2E:
            if (mRcpEvent2 != null) {
                // Only iRcpEvent2 is notified for this command, and only with the first payload
                // value.
                mRcpEvent2.onSessionReceived(payload[0]);
            }
            break;
            case 0x30: {
                if (mRcpEvent != null) {
                    mRcpEvent.onHoppingTableReceived(payload);
                }
                if (mRcpEvent2 != null) {
                    mRcpEvent2.onSuccessReceived(payload, cmd);
                }
            }  break;

            case 0x32:
            {
                if (mRcpEvent != null) {
                    mRcpEvent.onModulationParamReceived(payload);
                }
                if (mRcpEvent2 != null) {
                    mRcpEvent2.onSuccessReceived(payload, cmd);
                }
            }  break;

            case 0x34:
            {
                if (mRcpEvent != null) {
                    mRcpEvent.onAnticolParamReceived(payload);
                }
                if (mRcpEvent2 != null) {
                    mRcpEvent2.onSuccessReceived(payload, cmd);
                }
            }  break;
            case 0x4D: {
                if (mRcpEvent2 != null) {
                    // The guard keeps the array size below non-negative when the payload lacks the
                    // two length bytes.
                    if (len < 2) {
                        break;
                    }
                    int[] payload_t = new int[len - 2];
                    // rxData index 7 is payload index 2, so this copies the payload after its two
                    // length bytes.
                    System.arraycopy(rxData, 7, payload_t, 0, payload_t.length);

                    // the first two payload bytes hold the response length in bits
                    int r_len_in_bits = ((payload[0] & 0xFF) << 8 | (payload[1] & 0xFF));
                    // The shifted array and the same bit count are what onGenericTransportReceived
                    // receives.
                    payload_t = BitShifter.bit_array_shift_l(payload_t, r_len_in_bits, 1);

                    mRcpEvent2.onGenericTransportReceived(r_len_in_bits, payload_t);
                }
            }
                break;
            default:
            {
                // Commands with no case of their own still reach iRcpEvent2 as a success with the
                // command byte; iRcpEvent is not notified.
                if (mRcpEvent2 != null) {
                    mRcpEvent2.onSuccessReceived(payload, cmd);
                }
            }  break;

        }

    }


    /**
     * Same header layout and length checks as the 9200 parser, but there is no CRC check upstream
     * and only iRcpEvent is called.
     */
    public void parse9000RxData(int[] rxData) {
        if (rxData.length < 5) {
            return;
        }

        byte cmd = (byte) rxData[2];
        int len = (((rxData[3] & 0xff) << 8) | (rxData[4] & 0xff));

        if (len > rxData.length - 5) {
            return;
        }

        int[] payload = new int[len];

        System.arraycopy(rxData, 5, payload, 0, payload.length);

        switch(cmd) {
            case (byte) 0xAA:
                {
                    mRcpEvent.onChannelReceived(payload);
                } break;

            case (byte) 0xAB:
            case (byte) 0xB0:
            case (byte) 0xB2:
                {
                    mRcpEvent.onSuccessReceived(payload);
                } break;

            case 0x03:
                {
                    mRcpEvent.onReaderInfoReceived(payload);
                } break;

            case (byte) 0xE9:
                {
                    System.out.println();
                    // Prints the payload as characters up to the first zero value, then reports
                    // the frame as a reset.
                    StringBuilder cStr = new StringBuilder(len);
                    for (int i=0; i<len; i++) {
                        if (payload[i] == 0) break;
                        cStr.append((char)payload[i]);
                    }
                    System.out.println(cStr.toString());

                    mRcpEvent.onResetReceived(payload);
                } break;

            case 0x01:
                {
                    mRcpEvent.onResetReceived(payload);

                    // After the reset callback, a fixed three-value array is reported through
                    // onAdcReceived; the middle value stays 0.
                    int[] temperature = new int[3];
                    temperature[0] = 90;
                    temperature[2] = 100;
                    mRcpEvent.onAdcReceived(temperature);
                } break;

            case (byte) 0xEC:
                {
                    // Same fixed-array report as after command 0x01, but with 1 as the first
                    // value.
                    int[] temperature = new int[3];
                    temperature[0] = 1;
                    temperature[2] = 100;
                    mRcpEvent.onAdcReceived(temperature);
                } break;

            case (byte) 0xFF:
                {
                    mRcpEvent.onFailureReceived(payload);
                } break;

            case 0x06:
                {
                    mRcpEvent.onRegionReceived(payload);
                } break;

            case 0x0B:
                {
                    mRcpEvent.onSelectParamReceived(payload);
                } break;

            case 0x0D:
                {
                    mRcpEvent.onQueryParamReceived(payload);
                } break;

            case 0x07:
            case 0x0C:
            case 0x0E:
            case 0x14:
            case 0x27:
            case 0x28:
                {
                    mRcpEvent.onSuccessReceived(payload);
                } break;

            case 0x22:
            {
                if (len < 2) {
                    break;
                }
                // The tag is the payload minus its last two values; copying from rxData index 5 is
                // the same as copying from the payload start.
                int[] tag = new int[len-2];
                System.arraycopy(rxData, 5, tag, 0, tag.length);
                mRcpEvent.onTagReceived(tag);
            } break;

            default:
            {
                System.out.println();
                System.out.printf("Unknown Command: ");
                for (int i=0; i<rxData.length; i++) {
                    // The cast to byte makes a sign-extended -1 print as FF rather than FFFFFFFF.
                    System.out.printf("%02X ", (byte)rxData[i]);
                }
                System.out.println();
            } break;
        }


    }

    /**
     * Takes the first PC byte. Its top five bits are the EPC length in 16-bit words. Shifting
     * right by 2 and clearing bit 0 gives that length in bytes, and 2 is added for the PC itself.
     * For example, 0x30 gives 12 + 2 = 14. Sign-extended input gives the same result, because the
     * byte is masked to 8 bits before the shift.
     */
    private int getPcEpcLength(int pcLsbMsb) {
        return (((pcLsbMsb & 0xFF) >> 2) & 0xFE) + 2;
    }

}
