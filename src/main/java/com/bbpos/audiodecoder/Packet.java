/*
 * Base for command packets: each holds a command id fixed at construction and a parameter that
 * subclasses may change, while subclasses supply the byte encoding and a copy method that clone
 * delegates to.
 */
package com.bbpos.audiodecoder;

abstract class Packet
{

  protected static final byte[] sessionBytes = { 0x7A, 0x4F, (byte) 0x81, (byte) 0xE6, (byte) 0xF9, 0x49, (byte) 0x88, 0x4D };
  protected static final byte[] ackBytes = { 0x06, (byte) 0xD8, (byte) 0x89, (byte) 0xBD };
  private byte commandId;
  private byte commandParam;

  @Override
  protected Object clone() throws CloneNotSupportedException {
     return this.copy();
  }
  
  protected Packet(byte commandId, byte commandParam)
  {
    this.commandId = commandId;
    this.commandParam = commandParam;
  }

  protected abstract byte[] encode();

  protected abstract Packet copy();

  protected final byte getCommandId()
  {
    return this.commandId;
  }

  protected final byte getCommandParam()
  {
    return this.commandParam;
  }

  protected final void setCommandParam(byte commandParam)
  {
    this.commandParam = commandParam;
  }
}
