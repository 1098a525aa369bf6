/*
 * Concrete packet holding a command id and parameter: encoding passes both values to
 * ByteUtil.build, and copying creates a new packet with the same two values.
 */
package com.bbpos.audiodecoder;

final class EncryptedPacket extends Packet
{
  protected static final byte[] prefixBytes = { (byte) 0xE2, 0x2B, 0x54, (byte) 0xE0 };
  protected static final byte[] suffixBytes = { (byte) 0xE1, 0x41, (byte) 0xA6, 0x1B, (byte) 0xEE, (byte) 0xFC, 0x1D, 0x17 };

  protected EncryptedPacket(byte commandId, byte commandParam)
  {
    super(commandId, commandParam);
  }

  @Override
  protected final byte[] encode()
  {
    return ByteUtil.build(getCommandId(), getCommandParam());
  }

  @Override
  protected final Packet copy()
  {
    return new EncryptedPacket(getCommandId(), getCommandParam());
  }
}
