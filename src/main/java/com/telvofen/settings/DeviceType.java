/*
 * Lists the device kinds reported by CardReader and Device.
 */
package com.telvofen.settings;

public enum DeviceType
{
    None, WALKER_BT, VIRTUAL_DEVICE
}
