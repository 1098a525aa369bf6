/*
 * Records mono 16-bit PCM at 44100 Hz and decodes packets from it on a background thread.
 * startRecording opens an AudioRecord and starts a reader thread that feeds each sample to a
 * SignalDecoder. The reader checks the length and CRC of each decoded packet and passes good ones
 * to the controller: 0xF1 short replies go to handlePacket as an EncryptedPacket, and all others
 * go to dispatchCommand as a Command. startCollecting and drainSamples can capture raw samples
 * alongside decoding, and stopRecording ends the thread and releases the recorder.
 */
package com.bbpos.audiodecoder;

import android.media.AudioFormat;
import android.media.AudioRecord;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

final class AudioReceiver {

	protected static final byte[] replyBytes = { 0x56, 0x69, -75, -121 };
	/**
	 * Static, so start and stop on any instance are serialized against each other.
	 */
	private static final Object lock = new Object();
	/**
	 * Fifty times the platform minimum for this format, computed once when the class loads.
	 */
	private static final int bufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) * 50;
	private EmvSwipeController callback;
	private SignalDecoder decoder;
	/**
	 * Counted down by the reader thread by each read's byte count; reads are discarded until it is
	 * no longer positive.
	 */
	private int skipBytes;
	private AudioRecord audioRecord;
	private volatile boolean recording = false;
	private Thread readerThread;
	/**
	 * Written by the reader thread and cleared by drainSamples; while set, every read after the
	 * skip is appended to rawBuffer, whether or not it holds a packet.
	 */
	private boolean collecting = false;
	private ByteArrayOutputStream rawBuffer = new ByteArrayOutputStream();

	// Set when a packet that failed its checks starts with one of two
	// error prefixes.
	protected boolean errorReceived = false;
	/**
	 * Counts consecutive failed packets outside extended mode and is reset by any good packet;
	 * COMM_ERROR is reported only when it reaches exactly 3, so later failures add nothing until a
	 * success resets it.
	 */
	protected int errorCount = 0;

	protected AudioReceiver(EmvSwipeController callback) {
		this.callback = callback;

		initDecoder();
	}

	/**
	 * Rebuilds the decoder from the current Config values, discarding any partly decoded state.
	 */
	protected final void initDecoder() {
		this.decoder = new SignalDecoder(SignalDecoder.StopReason.SILENCE, Config.pulseMin, 44100, Config.decodeMode, null, Config.decoderFlags);
	}

	protected final boolean isRecording() {
		return this.recording;
	}

	/**
	 * Returns at once if already recording. Otherwise it replaces the recorder and waits 200 ms,
	 * then 1000 ms more, while the new AudioRecord is still uninitialized before starting it.
	 */
	protected final void startRecording() {
		synchronized (lock) {
			if (this.recording) {
				return;
			}
			try {
				if (this.audioRecord != null) {
					this.audioRecord.stop();
				}
			} catch (Exception ignored) {
			}
			this.audioRecord = new AudioRecord(Config.audioSource, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			
			if (this.audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (this.audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			this.audioRecord.startRecording();
			this.recording = true;
		}

		this.readerThread = new Thread(new Runnable() {
			public void run() {
				byte[] buffer = new byte[4096];
				// Each session drops its first 26460 bytes. With full 4096-byte reads, six reads
				// leave 1884, the seventh brings the count to -2212 and is also dropped whole, and
				// decoding starts with the eighth read.
				AudioReceiver.this.skipBytes = 26460;

				while (AudioReceiver.this.recording) {
					int bytesRead = AudioReceiver.this.audioRecord.read(buffer, 0, buffer.length);
					if (AudioReceiver.this.skipBytes > 0) {
						AudioReceiver.this.skipBytes -= bytesRead;
					} else if (bytesRead > 0) {
						if (AudioReceiver.this.collecting) {
							AudioReceiver.this.rawBuffer.write(buffer, 0, bytesRead);
						}

						// Stops one byte short so an odd trailing byte is ignored. Samples are
						// little-endian: 0x34 then 0x12 gives 0x1234, and the high byte keeps its
						// sign.
						for (int i = 0; i < bytesRead - 1; i += 2) {
							int sample = buffer[i] & 0xFF | buffer[(i + 1)] << 8;

							byte[] decoded = null;
							if (AudioReceiver.this.decoder.processSample((short) sample)) {
								decoded = AudioReceiver.this.decoder.getDecodedData();
							}

							if (decoded != null) {
								AudioReceiver.ReceiveResult result;
								
								// Reject packets shorter than 4 bytes.
								if (decoded.length < 4) {
									result = AudioReceiver.ReceiveResult.LENGTH_INCORRECT;
									
								// Short response (0xF1): three bytes plus CRC,
								// trimmed to 4 bytes and passed on as a
								// response packet.
								} else if (decoded[0] == (byte) 241) {
									// The CRC covers the first three bytes and is compared with
									// byte 3; any bytes after that are dropped.
									byte[] data = new byte[3];
									System.arraycopy(decoded, 0, data, 0, data.length);
									if (Crc.compute(data) != decoded[data.length]) {
										result = AudioReceiver.ReceiveResult.CRC_ERROR;
									} else {
										byte[] trimmed = new byte[4];
										System.arraycopy(decoded, 0, trimmed, 0, trimmed.length);
										decoded = trimmed;
										result = AudioReceiver.ReceiveResult.SUCCESS;
									}
								} else {
									// Standard packet: at least a command ID, a
									// parameter byte, a two-byte length field
									// and a one-byte CRC — 5 bytes minimum.
									if (decoded.length < 5) {
										result = AudioReceiver.ReceiveResult.LENGTH_INCORRECT;
									} else {
										// Big-endian length in bytes 2 and 3; for example, 0x01
										// 0x02 gives 258.
										int dataLen = decoded[2] & 0xFF;
										dataLen = (dataLen << 8) + (decoded[3] & 0xFF);
										// Layout: cmd_id(1) + param(1) + length(2) + data + CRC(1)
										if (decoded.length >= dataLen + 5) {
											// Four header bytes plus the data. With dataLen 2, the
											// CRC covers bytes 0 to 5, is checked against byte 6,
											// and the packet is trimmed to 7 bytes.
											byte[] data = new byte[3 + dataLen + 1];
											System.arraycopy(decoded, 0, data, 0, data.length);
											if (Crc.compute(data) != decoded[data.length]) {
												result = AudioReceiver.ReceiveResult.CRC_ERROR;
											} else {
												byte[] trimmed = new byte[5 + dataLen];
												System.arraycopy(decoded, 0, trimmed, 0, trimmed.length);
												decoded = trimmed;
												result = AudioReceiver.ReceiveResult.SUCCESS;
											}
										} else if ((decoded[0] == (byte) 81) && ((decoded[1] & 0x80) != 0)) {
											// Command 0x51 with the high bit of
											// the second byte set: check again
											// with a data length one less than
											// the length field.
											dataLen--;
											if (decoded.length < dataLen + 5) {
												result = AudioReceiver.ReceiveResult.LENGTH_INCORRECT;
											} else {
												byte[] data = new byte[3 + dataLen + 1];
												System.arraycopy(decoded, 0, data, 0, data.length);
												if (Crc.compute(data) != decoded[data.length]) {
													// A CRC mismatch in this second pass is counted as a
													// length error, not a CRC error.
													result = AudioReceiver.ReceiveResult.LENGTH_INCORRECT;
												} else {
													byte[] trimmed = new byte[5 + dataLen];
													System.arraycopy(decoded, 0, trimmed, 0, trimmed.length);
													decoded = trimmed;
													result = AudioReceiver.ReceiveResult.SUCCESS;
												}
											}
										} else {
											// Length field claims more data than
											// the packet contains and it's not a
											// repair candidate, so reject it.
											result = AudioReceiver.ReceiveResult.LENGTH_INCORRECT;
										}
									}
								}

								String hexData = "in: " + ByteUtil.toHex(decoded);
								if (result == AudioReceiver.ReceiveResult.SUCCESS) {
									hexData = hexData + " (CRC Success)";
								} else {
									// Failed packets are never trimmed, so the prefix check sees
									// every decoded byte.
									if ((hexData.toLowerCase(Locale.ENGLISH).startsWith("in: 4b0000fe")) || (hexData.toLowerCase(Locale.ENGLISH).startsWith("in: 0212"))) {
										AudioReceiver.this.errorReceived = true;
									}
									if (result == AudioReceiver.ReceiveResult.CRC_ERROR) {
										hexData = hexData + " (CRC Error)";
									} else if (result == AudioReceiver.ReceiveResult.LENGTH_INCORRECT) {
										hexData = hexData + " (Length Incorrect)";
									}
								}

								EmvLog.flush();

								// Runs for every decoded packet, good or bad.
								EmvSwipeController.markActivity();
								if (result == AudioReceiver.ReceiveResult.SUCCESS) {
									AudioReceiver.this.errorCount = 0;

									if (decoded[0] == (byte) 241) {
										// Built from the two bytes after the 0xF1 marker; the CRC
										// byte is not passed on.
										AudioReceiver.this.callback.handlePacket(new EncryptedPacket(decoded[1], decoded[2]));
									} else {
										try {
											int dataLen = decoded[2] & 0xFF;
											dataLen = (dataLen << 8) + (decoded[3] & 0xFF);
											byte[] payload = new byte[dataLen];
											// The payload starts after the four header bytes and
											// leaves out the trailing CRC; any exception while
											// building or dispatching is dropped.
											System.arraycopy(decoded, 4, payload, 0, payload.length);
											EmvSwipeController.dispatchCommand(new Command(decoded[0], decoded[1], payload));
										} catch (Exception ignored) {
										}
									}
								} else if (!Config.extendedMode) {
									AudioReceiver.this.errorCount++;
									if (AudioReceiver.this.errorCount == 3) {
										AudioReceiver.this.callback.reportError(BaseController.ErrorCode.COMM_ERROR, "");
									}
								}
							}
						}
					}
				}
			}
		});
		this.readerThread.start();
	}

	protected final void startCollecting() {
		this.rawBuffer.reset();
		this.collecting = true;
	}

	protected final short[] drainSamples() {
		this.collecting = false;
		byte[] raw = this.rawBuffer.toByteArray();
		this.rawBuffer.reset();
		short[] samples = new short[raw.length / 2];
		for (int i = 0; i < raw.length; i += 2) {
			samples[(i / 2)] = (short) (raw[i] & 0xFF | raw[(i + 1)] << 8);
		}
		return samples;
	}

	/**
	 * The flag is cleared first so the reader exits after its current read, and the join waits for
	 * that before the recorder is stopped and released, so the reader never reads from a released
	 * recorder.
	 */
	protected final void stopRecording() {
		synchronized (lock) {
			this.recording = false;
			if (this.readerThread != null) {
				try {
					this.readerThread.join();
				} catch (InterruptedException e) {
				}
			}
			if (this.audioRecord != null) {
				try {
					this.audioRecord.stop();
				} catch (Exception ignored) {
				}
				this.audioRecord.release();
				this.audioRecord = null;
			}
		}
	}

	/**
	 * Validation outcome for one decoded packet; both failure values add to errorCount and differ
	 * only in the log suffix.
	 */
	enum ReceiveResult {

		SUCCESS, CRC_ERROR, LENGTH_INCORRECT;
	}

}
