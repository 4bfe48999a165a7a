/*
 * Turns bytes into 16-bit stereo PCM and streams it through an AudioTrack. modulator() expands
 * each byte into symbol codes (0, 1, 2 for silence, 3 for one sine period) and queues them in
 * m_bitArray. A background thread started by start() turns queued symbols into left-channel
 * samples, puts a continuous 300 Hz sine on the right channel and writes each filled buffer.
 * modulator() blocks until the queue is empty, so start() must run first; stop() ends the thread,
 * then releases the track.
 */
package com.talvivan.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.concurrent.CopyOnWriteArrayList;

public class audioTransmitter {

	private final short amplitude = 30720;// 振幅

	/********************* 波形　************************/
	private final short wave[] = { 
	(short) 0x0000,
    (short) 0xAADB,
    (short) 0x8800,
    (short) 0xAADB,
    (short) 0x0000,
    (short) 0x05FF,
 };

	/********************* プロパティ　************************/
	private final int SAMPLE_FREQUENCY = 44100; // サンプリング周波数
	private final int POWER_FREQUENCY = 300;// 基準音（サイン波）の周波数
	private final int PILOT_TONE_BIT_LEN = 4; // パイロットトーンの符号長
	private final int DATA_BIT_LEN = 8;// データ符号の符号長 ８bit （$00 ～ $FF)
	private final int DUMMY_BIT_LEN = 6;// ダミー符号の符号長 トーン値(周波数)は0固定
	/**
	 * 4 + 1 + 8 + 1 + 6 = 20 symbols per byte.
	 */
	private final int BYTE_BIT_LEN = PILOT_TONE_BIT_LEN + 1 + DATA_BIT_LEN + 1 + DUMMY_BIT_LEN;	// 1byte分のデータ(パイロットトーン＋スタートビット＋データ＋エンドビット＋ダミー)の符号数

	private final byte STARTFRAME_BIT = (byte) 0;
    private final byte ENDFRAME_BIT = (byte) 1;
	private boolean DATA_ENDIAN = false; // false: little  true: big

	/********************* サイン波テーブル　************************/
	private short SIN_TABLE[];

	/**
	 * With this step, 147 samples cover exactly one period, matching the table length below.
	 */
	private final double RAD_POWER_TONE = 0.042742757191697865; // 1サンプルあたりのラジアン値 (2π × POWER_FREQUENCY / SAMPLE_FREQUENCY)

 	private short Tone_0[];			// DATA bit "0" 変調  
 	private short Tone_1[];			// DATA bit "1" 変調  
 	private short Tone_Non[];			// DATA "Null" 変調
 	private int	Tone_0_length; 
 	private int	Tone_1_length; 	
 	private int	Tone_Non_length;
 	private int	Tone_dummy_length;
 	/**
 	 * Ends up as 36, the longer of the two data tones; it sizes the audio buffer and the fit check
 	 * in updateOutputBuffer.
 	 */
 	private int Tone_length; // トーンの長さ（Bitあたり）
 	
	/********************* クラス定義　************************/
	private AudioTrack mAudioTrack;
	private short[] AudioOutBuffer;
	private boolean m_bStart = false;
	private volatile boolean m_bStop = true;

	private int PowerFrequencyPos = 0;

	/**
	 * Shared between the caller of modulator(), which appends, and the output thread, which
	 * removes from the head.
	 */
	private CopyOnWriteArrayList<byte[]> m_bitArray = new CopyOnWriteArrayList<byte[]>(); //Modulateする前のビットストリーム　スレッドセーフ

	public audioTransmitter() {
		GenerateSineTable();				//サイン波を生成
		GenerateTone();						//トーンを生成
	}

	private void GenerateSineTable(){

		// 44100 / 300 = 147 entries.
		SIN_TABLE = new short[SAMPLE_FREQUENCY / POWER_FREQUENCY]; //サイン波テーブルを作成 - 基準音の1周期分

		for(int i = 0; i < SIN_TABLE.length; i++){
			SIN_TABLE[i] = (short)(Math.sin(i*RAD_POWER_TONE) * 32767 );
		}
	}

	/********************* トーンパターン生成　************************/
	private void GenerateTone(){
		/*** DATA as 0 ***/ 
		Tone_0_length = (wave.length-1) + (36 - (wave.length-1)); // 波形部(最後の要素を除く)＋保持部
		// With the 6-element wave, Tone_0 is 5 copied samples plus 31 held ones (36 total), and
		// Tone_1 is 5 plus 13 (18 total).
		Tone_1_length = (wave.length-1) + (18 - (wave.length-1)); // 波形部(最後の要素を除く)＋保持部
		if(Tone_0_length > Tone_1_length){ // 長い方にTONEレングスを合わせる
			Tone_length = Tone_0_length;
		}
		else{
			Tone_length = Tone_1_length;
		}

		Tone_Non_length = Tone_length; // 無音トーンは長い方に合わせる

		Tone_0 = new short[Tone_0_length];  
		Tone_1 = new short[Tone_1_length];  
		Tone_Non = new short[Tone_Non_length];  

		int loop_times;
		int spacer_times;
		/************** Data 0 の生成 ************/
		/***** 0トーンを生成 *****/ 
		loop_times = wave.length -1; // 波形の最後の要素は保持部で使う
		spacer_times = (36 - loop_times);

		for(int i=0; i<loop_times; i++){ // 波形部を設置
			Tone_0[i] = wave[i];
		}

		for(int i=0; i<spacer_times; i++){ // 保持部を設置 波形の最後の値を繰り返す
			// Every sample after the first five repeats wave[5].
			Tone_0[i+loop_times] = wave[loop_times];
		}

		/************** Data 1 の生成 ************/
		/***** 1トーンを生成 *****/
		loop_times = wave.length -1; // 波形の最後の要素は保持部で使う
		spacer_times = (18 - loop_times);

		for(int i=0; i<loop_times; i++){ // 波形部を設置
			Tone_1[i] = wave[i];
		}

		for(int i=0; i<spacer_times; i++){ // 保持部を設置 波形の最後の値を繰り返す
			Tone_1[i+loop_times] = wave[loop_times];
		}

		/***** nullトーンを生成 *****/
		for(int i=0; i<Tone_Non_length; i++){ // ゼロ固定(無音)
			Tone_Non[i] = 0x00;
		}
	}

	/********************* モジュレータ(Digital To Analog)　************************/
	public void modulator(byte[] data)// data: byte配列
	{
		// 先頭にダミートーンを置く
		m_bitArray.add(dummyToBitArray());
		System.out.print("TX>");
		for(int i = 0; i< data.length ; i++)
		{
			byte[] bits = byteToBitArray(data[i]);
			m_bitArray.add(bits);
			System.out.printf("%02X ", (data[i]&0xff) );
		}
		// 全ビットを送出し終わるまで待つ
		System.out.println(" ");
		// The output thread empties the queue by removing arrays, and stop() empties it by
		// clearing it; without a running thread this loop does not return.
		while(m_bitArray.size() > 0){
			try {
				Thread.sleep(10);
			} catch (InterruptedException ie) {
				// do nothing
			}
		}
	}

	// 1バイトをトーン記号の配列に変換する
	private byte[] byteToBitArray(int b){
		byte outByteArray[] = new byte[BYTE_BIT_LEN]; // 出力するトーン記号

		int bit_count = 0; // outByteArrayの書き込み位置

		int i=0; // ループカウンタ

		// パイロットトーン
		for(i=0;i < PILOT_TONE_BIT_LEN;i++){
			outByteArray[bit_count++] = 1;
		}
		// スタートビット
		outByteArray[bit_count++] = 0;

		//データbit 1 byte を一ビットづつ送り出し（エンディアン指定に従う）
		for (byte j = 0; j < DATA_BIT_LEN; j++) {

			// Little-endian shifts by j, so the LSB goes first; for b = 0x05 this writes
			// 1,0,1,0,0,0,0,0. Big-endian shifts by 7 - j, so the MSB goes first.
			if ((((b >>  ((DATA_ENDIAN == false)? j : ((DATA_BIT_LEN-1) - j) )) & 1)== 1)){
				outByteArray[bit_count++] = 1;
			}
			else{
				outByteArray[bit_count++] = 0;
			}

		}
		// エンドビットの場所
		outByteArray[bit_count++] = 1;
		// 無音ブロックを作る
		for(i=0;i < DUMMY_BIT_LEN;i++){
			// For 0x05 the full array is 1111 0 10100000 1 222222.
			outByteArray[bit_count++] = 2;
		}

		return outByteArray;
	}

	//ダミービットはダミートーンを返す
	private byte[] dummyToBitArray(){
		// Set here so getToneLength(3) returns 147; modulator() calls this before queueing the
		// array, so the value is in place before the output thread meets a 3.
		Tone_dummy_length = SIN_TABLE.length; // ダミートーンの長さはサイン波テーブル1周期分
		// Eleven symbols of one 147-sample sine period each, then four silent symbols of 36
		// samples each.
		byte outByteArray[] = {3,3,3,3,3,3,3,3,3,3,3,2,2,2,2};  // ダミートーンの後に無音ブロックを続ける

		return  outByteArray;
	}

	public void start(){
		if (m_bStart) {
			return;
		}

		// Cleared before the thread starts; otherwise run() would see the stop flag and exit at
		// once.
		m_bStop = false;

		AudioResources();

		mAudioTrack.play();

		outputThread = new Thread(outputGenerator);
		outputThread.start();

		m_bStart = true;
		System.out.println("audioTransmitter:start");
	}

	public void stop(){

		if(m_bStop){
			return;
		}

		m_bStop = true;

		try {
			// Joining before releaseAudioResources keeps the thread's last write from reaching a
			// released or null track.
			outputThread.join();
		} // Wait until outputThread stops
		catch (InterruptedException ie) {
			ie.printStackTrace();
		}

		releaseAudioResources();

		m_bStart = false;
		System.out.println("audioTransmitter:stop");
	}

	private void AudioResources() { // サイン波を発信するバッファ
		int streamType = AudioManager.STREAM_MUSIC;
		int channelConfig = AudioFormat.CHANNEL_OUT_STEREO; // ステレオ
		int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
		// 36 × 20 × 2 = 1440 shorts, one byte's worst-case tones on two channels.
		int bufferSize = Tone_length * BYTE_BIT_LEN * 2/* 2ch */;
		int minBufferSize = AudioTrack.getMinBufferSize(SAMPLE_FREQUENCY, channelConfig, audioFormat);
		// The platform minimum replaces the computed size whenever it is at least 1440.
		if (minBufferSize >= bufferSize){
			bufferSize = (minBufferSize);
		}

		// Samples are interleaved left/right, so the buffer holds bufferSize / 2 frames.
		AudioOutBuffer = new short[bufferSize];
		mAudioTrack = new AudioTrack(streamType,SAMPLE_FREQUENCY,channelConfig,audioFormat,bufferSize,AudioTrack.MODE_STREAM);

		System.out.println("AudioOutBufferSize:"+ AudioOutBuffer.length);
	}

	private void releaseAudioResources() {
		// Clearing the queue also lets a modulator() call blocked in its wait loop return.
		m_bitArray.clear();
		mAudioTrack.stop();
		mAudioTrack.release();
		mAudioTrack = null;
		AudioOutBuffer = null;
	}

	private Thread outputThread;
	private Runnable outputGenerator = new Runnable() { // 出力を監視するため、スレッド化する

		@Override
		public void run(){
			// Each pass fills the whole buffer, then writes all of it.
			while (!m_bStop) { // 停止されるまで送り続ける
				updateOutputBuffer();
				mAudioTrack.write(AudioOutBuffer,0,AudioOutBuffer.length);
			}
		}

	};

	/**
	 * symbol, cursor and toneCounter belong to the output thread and persist between calls, so one
	 * symbol array can span several buffers.
	 */
	byte[] symbol =  null; // 送出シンボル
	boolean symbolStart = false;
	private byte cursor = 0; // データ配列のカーソル
	private int toneCounter = 0; // トーン内のサンプル位置
	// 出力バッファの更新
	private void updateOutputBuffer(){ //intermidiate:モジュレータ
		// Local count, decremented on each removal, so the loop does not have to re-read the
		// shared list.
		int remain = m_bitArray.size(); // まだ送信されていないデータバイト数

		for(int i=0; i<AudioOutBuffer.length/2;i++){
			//ステレオとして振るので2CHなのであらかじめバッファサイズ/2づつでカウントする
			AudioOutBuffer[i*2] = 0; // anyway
			AudioOutBuffer[i*2+1] = updateOutputSinWave();// 2CHはReference音として常にサイン波形を送る（受信側に音程を知らせる）

			// データあり　マスターはデータ（都度、データを書き換え）
			if((remain > 0) && (symbol == null) && (m_bitArray.get(0).length*Tone_length < ((AudioOutBuffer.length/2)-i-1))) // symbol == null はトーンが終わるまで次のデータを抽出しない、かつBufferに次のデータの領域がある
			{

				symbol = m_bitArray.remove(0);//次に送りだすbit配列　ここでリムーブする
				remain--;
			}
			if(symbol != null){
				// toneCounter indexes the table for the current symbol code.
				AudioOutBuffer[i*2] = (short) Data2Waveform(symbol[cursor],toneCounter++);// キュー(m_bitArray)からデータを出しトーンの状態値に変換
				// A 1 symbol advances the cursor after 18 samples, a 0 or 2 after 36, and a 3
				// after 147.
				if(toneCounter == getToneLength(symbol[cursor])){ //　トーン長さのレジスタを超えたら
					toneCounter = 0;// レジスタをクリア
					cursor++; // キューを進める
				}
				// Dropping symbol lets a later frame take the next queued array; until then the
				// left channel stays 0.
				if(cursor == symbol.length){ // シンボル配列の末尾まで来た
					cursor = 0;// キューカーソルクリア
					symbol = null;
				}
			}

		}

	}

	/**
	 * Each length equals the size of the table that Data2Waveform reads for the same code, which
	 * keeps count in range.
	 */
	private int getToneLength(byte t){
		switch(t){
			case 0: // data;s 0
				return Tone_0_length;
			case 1: // data;s 1
				return Tone_1_length;
			case 2: // m_bitArray.size(); no data but mark tone
				return Tone_Non_length;
			case 3: // dummy tone
				return Tone_dummy_length;
			default: // m_bitArray.size(); no data but mark tone
				return Tone_Non_length;
		}
	}

	private short Data2Waveform(byte t,int count){
		short ret = 0;
		switch(t){
			case 0: // data;s 0
				ret = Tone_0[count];
				break;
			case 1: // data;s 1
				ret = Tone_1[count];
				break;
			case 2: // m_bitArray.size(); no data but mark tone
				ret = Tone_Non[count];
				break;
			case 3: // dummy tone
				// count runs from 0 to 146, one full sine period.
				ret = SIN_TABLE[count];
				break;
			default: // m_bitArray.size(); no data but mark tone
				ret = Tone_Non[count];
				break;
		}
		return ret;
	}

	private short updateOutputSinWave(){
		// Wraps before reading, so the index stays within 0–146, and the phase carries over
		// between buffers.
		if (PowerFrequencyPos == SIN_TABLE.length ){ // １周期分到達した
			PowerFrequencyPos = 0; // リセットする
		}
		short ret = SIN_TABLE[PowerFrequencyPos++];
		return ret;
	}

}
