package com.bbpos.audiodecoder;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.ArrayList;

/**
 * Sends packets to the reader as audio through an AudioTrack. Manages volume
 * boosting, retries, response timeouts and the send queue.
 */
class AudioCommandSender {

	/**
	 * Also read by TripleDesCipher as the last part of its transformation name.
	 */
	protected static final byte[] magicBytes = { 0x64, 0x64, 0x69, 0x6E, 0x67, 0x00 };
	protected static final byte[] pairBytes = { (byte) 0xC4, 0x4B, (byte) 0x86, 0x6E };

	private EmvSwipeController callback;
	private Context context;
	private AudioTrack audioTrack;

	private final Object volumeLock = new Object();
	private boolean volumeBoosted;

	private Command pendingCommand;

	private final Object queueLock = new Object();
	private ArrayList<Packet> outQueue = new ArrayList<Packet>();
	private SendLoopThread sendThread;
	private boolean retryOnce = false;
	private int retryCount;
	private ResponseTimeoutThread timeoutThread;

	/**
	 * In buffered playback one streaming track is opened here and kept playing, and every packet
	 * is written into it. Otherwise no track exists until the first send.
	 */
	protected AudioCommandSender(EmvSwipeController callback, Context context) {
		this.callback = callback;
		this.context = context;

		if (Config.bufferedPlayback) {
			if (this.audioTrack != null) {
				try {
					this.audioTrack.stop();
					this.audioTrack.flush();
					this.audioTrack.release();
				} catch (Exception e) {
				}
			}
			int bufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT);
			try {
				this.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT, bufferSize,
						AudioTrack.MODE_STREAM);
				this.audioTrack.setStereoVolume(1.0f, 1.0f);
				this.audioTrack.play();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Tear down the AudioTrack and, in buffered playback mode, create a new
	 * streaming one.
	 */
	protected final void resetAudioTrack() {
		if (this.audioTrack != null) {
			try {
				this.audioTrack.stop();
				this.audioTrack.release();
				this.audioTrack = null;
			} catch (Exception e) {
			}
		}

		if (Config.bufferedPlayback) {
			int bufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT);
			// Unlike in the constructor, a failure creating the track here is not caught and
			// reaches the caller.
			this.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT, bufferSize,
					AudioTrack.MODE_STREAM);
			this.audioTrack.setStereoVolume(1.0f, 1.0f);
			this.audioTrack.play();
		}
	}

	/**
	 * A new Command is refused while another still awaits its response, but other packets are
	 * always queued. Every accepted packet resets retryCount to 0.
	 */
	protected final boolean enqueue(Packet packet) {
		if ((this.pendingCommand != null) && ((packet instanceof Command))) {
			return false;
		}
		if ((packet instanceof Command)) {
			this.retryOnce = false;
		}
		this.retryCount = 0;
		synchronized (this.queueLock) {
			this.outQueue.add(packet);
			this.queueLock.notify();
		}
		return true;
	}

	private void sendPacket(Packet packet) {
		// Any send cancels the previous response timer. A new one starts after the send whenever a
		// command is pending, so a non-command packet restarts the pending command's timer.
		if (this.timeoutThread != null) {
			this.timeoutThread.cancelled = true;
			this.timeoutThread = null;
		}

		// Recorded before playback, so a response decoded while the packet is still playing finds
		// it pending.
		if ((packet instanceof Command)) {
			this.pendingCommand = ((Command) packet);
		}

		byte[] audioBytes = packet.encode();
		synchronized (this.volumeLock) {
			AudioManager audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
			// Example: a maximum of 15 and a volumeOffset of 3 give 12. With the boost this
			// becomes min(15, 16) = 15.
			int volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - Config.volumeOffset;
			// While the boost flag is set, raise the volume by 4 steps,
			// capped at the stream maximum.
			if (this.volumeBoosted) {
				volume = Math.min(
						audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
						volume + 4);
			}
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
			// If the volume was not applied, report it and set it again
			// with FLAG_SHOW_UI.
			if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != volume) {
				this.callback.reportError(BaseController.ErrorCode.VOLUME_WARNING_NOT_ACCEPTED, "");

				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_SHOW_UI);
			}

			// Without buffered playback each packet gets its own static track, sized to the packet
			// and released before the next one.
			if (!Config.bufferedPlayback) {
				if (this.audioTrack != null) {
					try {
						this.audioTrack.stop();
						this.audioTrack.release();
						this.audioTrack = null;
					} catch (Exception e) {
					}
				}
				
				// A static track needs a buffer large enough for the whole packet.
				int bufferSize = Math.max(AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT), audioBytes.length);
				
				this.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, 
					AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT,
					bufferSize,
					AudioTrack.MODE_STATIC);
				
				this.audioTrack.setStereoVolume(1.0f, 1.0f);
				this.audioTrack.write(audioBytes, 0, audioBytes.length);
				
				try {
					this.audioTrack.play();
				} catch (Exception ignored) {}
				
				// 8-bit stereo is 2 bytes per frame, so 8820 bytes play for 8820 × 1000 / 88200 =
				// 100 ms. The sleep holds volumeLock on the send loop, so the next packet cannot
				// release this track mid-playback.
				try {
                    int sampleRate = 44100;
                    int bytesPerSample = 2;
                    long durationMs = (long) Math.ceil((double) audioBytes.length * 1000 / (sampleRate * bytesPerSample));
                    
					// Wait for the playback to finish, plus 30 ms.
					Thread.sleep(durationMs + 30);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				try {
					this.audioTrack.write(audioBytes, 0, audioBytes.length);
				} catch (Exception ignored) {
				}
			}
		}

		if ((this.pendingCommand != null) && ((this.pendingCommand instanceof Command))) {
			startTimeout(this.pendingCommand);
		}
	}

	/**
	 * Switches retry handling to the alternate mode: a timed-out command is
	 * retried once, after which the thread waiting on the controller lock is
	 * woken instead of an error being reported. Reset by enqueuing a command.
	 */
	protected final void enableRetryOnce() {
		this.retryOnce = true;
	}

	private void startTimeout(Command command) {
		if (this.timeoutThread != null) {
			this.timeoutThread.cancelled = true;
			this.timeoutThread = null;
		}

		// Copy before changing the parameter so the pending command stays untouched.
		Command timeoutCmd = (Command) command.copy();
		// Every resend except for command ID 80 carries parameter 1.
		if (timeoutCmd.getCommandId() != 80) {
			timeoutCmd.setCommandParam((byte) 1);
		}
		this.timeoutThread = new ResponseTimeoutThread(timeoutCmd);
		this.timeoutThread.start();
	}

	/**
	 * Returns -1 (0xFF as a byte) when nothing is pending.
	 */
	protected final byte getPendingCommandId() {
		if (this.pendingCommand != null) {
			return this.pendingCommand.getCommandId();
		}
		return (byte) -1;
	}

	/**
	 * The timeout thread is only flagged, not interrupted. It finishes its sleep and then returns
	 * without acting.
	 */
	protected final void clearPending() {
		this.pendingCommand = null;

		if (this.timeoutThread != null) {
			this.timeoutThread.cancelled = true;
			this.timeoutThread = null;
		}
	}

	/**
	 * Clears the pending command when the response matches it: the command
	 * IDs are equal, or the response ID is 0x86 and the pending ID is 0x87.
	 * A response parameter of 0xF1 always clears it.
	 */
	protected final void handleResponse(EncryptedPacket resp) {
		if ((this.pendingCommand != null) && ((resp.getCommandId() == this.pendingCommand.getCommandId()) || ((resp.getCommandId() == -122) && (this.pendingCommand.getCommandId() == -121)))
				|| (resp.getCommandParam() == -15)) {

			clearPending();
		}
	}

	/**
	 * Resends the pending command unchanged, without the parameter change or volume toggle that a
	 * timeout applies. In retry-once mode a second failure wakes the thread waiting on
	 * EmvSwipeController.lock. Otherwise 4 resends are allowed before CRC_ERROR is reported.
	 */
	protected final void retryPending() {
		if (this.pendingCommand != null) {
			if (this.timeoutThread != null) {
				this.timeoutThread.cancelled = true;
				this.timeoutThread = null;
			}

			Command cmd = this.pendingCommand;
			clearPending();

			if (this.retryOnce) {
				if (this.retryCount > 0) {
					synchronized (EmvSwipeController.lock) {
						EmvSwipeController.lock.notify();
					}
					return;
				}
				this.retryCount += 1;
				// Queued directly rather than through enqueue, because enqueue would reset
				// retryCount and the limit would never be reached.
				synchronized (this.queueLock) {
					this.outQueue.add(cmd);
					this.queueLock.notify();
				}
				return;
			}

			if (this.retryCount >= 4) {
				this.callback.reportError(BaseController.ErrorCode.CRC_ERROR, "");
				return;
			}
			this.retryCount += 1;
			synchronized (this.queueLock) {
				this.outQueue.add(cmd);
				this.queueLock.notify();
			}
		}
	}

	/**
	 * Stopping first ensures that only one send loop drains the queue.
	 */
	protected final void start() {
		stop();
		this.sendThread = new SendLoopThread();
		this.sendThread.start();

		if (Config.bufferedPlayback) {
			if (this.audioTrack != null) {
				try {
					this.audioTrack.stop();
					this.audioTrack.release();
				} catch (Exception e) {
				}
			}
			int bufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT);
			this.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT, bufferSize,
					AudioTrack.MODE_STREAM);
			this.audioTrack.setStereoVolume(1.0f, 1.0f);
			this.audioTrack.play();
		}

		if (this.pendingCommand != null) {
			startTimeout(this.pendingCommand);
		}
	}

	/**
	 * The loop is flagged and woken, but a packet already being sent still finishes. Packets left
	 * in the queue are kept and sent after the next start().
	 */
	protected final void stop() {
		if (this.sendThread != null) {
			this.sendThread.stopped = true;
			synchronized (this.queueLock) {
				this.queueLock.notify();
			}
			this.sendThread = null;
		}
		clearPending();
	}

	/**
	 * Each timeout retry flips the boost, so resends alternate between normal and boosted volume.
	 */
	protected final void toggleVolumeBoost() {
		this.volumeBoosted = (!this.volumeBoosted);
	}

	protected final void resetVolumeBoost() {
		this.volumeBoosted = false;
	}

	/**
	 * Background thread that takes packets off the outbound queue and sends
	 * them.
	 */
	final class SendLoopThread extends Thread {

		private boolean stopped = false;

		@Override
		public final void run() {
			while (!this.stopped) {
				Packet packet;
				// the queue is checked and taken under the lock it is filled and notified under
				synchronized (queueLock) {
					// Both conditions are re-checked after every wake-up, so a spurious wake or an
					// interrupt goes back to waiting.
					while ((!this.stopped) && (outQueue.size() <= 0)) {
						try {
							queueLock.wait();
						} catch (InterruptedException ignored) {
						}
					}
					if (this.stopped) {
						// Re-tests the loop condition, which ends the thread.
						continue;
					}
					packet = outQueue.remove(0);
				}
				// Sent outside queueLock, so enqueue and retries can add packets while audio
				// plays.
				sendPacket(packet);
			}
		}
	}

	/**
	 * Started after a command is sent. Sleeps for the timeout and, unless it
	 * was cancelled meanwhile by a matching response, retries the command with
	 * the volume boost toggled, up to 4 times before reporting failure.
	 */
	final class ResponseTimeoutThread extends Thread {

		private volatile boolean cancelled = false;
		private Command command;

		ResponseTimeoutThread(Command cmd) {
			this.command = cmd;
		}

		@Override
		public final void run() {
			long timeout;
			if (Config.extendedMode) {
				timeout = 2000;
			} else {
				if ((this.command.getData() != null) && (this.command.getData().length > 200)) {
					timeout = 1500L;
				} else {
					timeout = 1000L;
				}
			}

			try {
				// Cancelling does not cut this sleep short. The flag is read only afterwards.
				Thread.sleep(timeout);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (this.cancelled) {
				return;
			}

			// In retry-once mode the first timeout resends once. A second timeout wakes the
			// waiting thread and drops the command.
			if (retryOnce) {
				if (retryCount > 0) {
					synchronized (EmvSwipeController.lock) {
						EmvSwipeController.lock.notify();
					}
					clearPending();
					return;
				}
				toggleVolumeBoost();
				retryCount += 1;
				synchronized (queueLock) {
					outQueue.add(this.command);
					queueLock.notify();
				}
				return;
			}

			// Extended mode never resends. It drops the command, wakes the waiting thread and
			// turns auto-retry off.
			if (Config.extendedMode) {
				clearPending();
				synchronized (EmvSwipeController.lock) {
					EmvSwipeController.lock.notify();
				}
				Config.setAutoRetry(false);
				return;
			}

			// retryCount counts resends, so a command has been sent 5 times in all before it fails
			// here.
			if (retryCount >= 4) {
				// The report depends on state: CRC_ERROR while the controller waits for a
				// response, reportResult(false) for command 126, otherwise TIMEOUT. Command 80
				// also wakes the waiting thread first.
				if (EmvSwipeController.waitingForResponse) {
					callback.reportError(BaseController.ErrorCode.CRC_ERROR, "");
				} else if (this.command.getCommandId() == 126) {
					callback.reportResult(false);
				} else {
					if (this.command.getCommandId() == 80) {
						synchronized (EmvSwipeController.lock) {
							EmvSwipeController.lock.notify();
						}
					}
					callback.reportError(BaseController.ErrorCode.TIMEOUT, "");
				}
				clearPending();
				return;
			}
			// The resend is the parameter-adjusted copy, which sendPacket then makes the pending
			// command.
			toggleVolumeBoost();
			retryCount += 1;
			synchronized (queueLock) {
				outQueue.add(this.command);
				queueLock.notify();
			}
		}
	}

}
