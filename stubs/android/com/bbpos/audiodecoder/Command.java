/*
 * Stand-in for the card-reader maker's audio-jack reader internals (the maker's SDK can't be had here): only the
 * members the com.bbpos.audiodecoder files use, so that they compile. Nothing in the tree starts the audio reader.
 * encode() gives the frame bytes (id, param, length, data, CRC) without the maker's audio modulation.
 */
package com.bbpos.audiodecoder;

final class Command extends Packet {

    private final byte[] data;

    Command(byte commandId, byte commandParam, byte[] data) {
        super(commandId, commandParam);
        this.data = data;
    }

    byte[] getData() {
        return data;
    }

    @Override
    protected byte[] encode() {
        int length = data == null ? 0 : data.length;
        byte[] frame = new byte[length + 4];
        frame[0] = getCommandId();
        frame[1] = getCommandParam();
        frame[2] = (byte) (length >> 8);
        frame[3] = (byte) length;
        if (length > 0) {
            System.arraycopy(data, 0, frame, 4, length);
        }
        byte[] out = java.util.Arrays.copyOf(frame, frame.length + 1);
        out[frame.length] = Crc.compute(frame);
        return out;
    }

    @Override
    protected Packet copy() {
        return new Command(getCommandId(), getCommandParam(), data);
    }
}
