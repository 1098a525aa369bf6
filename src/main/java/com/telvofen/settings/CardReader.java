/*
 * Holds one card reader's name, device type and connectivity mode. The values are set once through
 * the constructor and only read back through getters, since the class has no setters.
 */
package com.telvofen.settings;

/**
 * The Class CardReader.
 * 
 * Used to reference card reader after discovery
 */
public class CardReader
{
    private String name;
    private DeviceType deviceType;
    private ConnectivityMode connectivityMode;
    
    enum ConnectivityMode
    {
        None, Audio, Bluetooth, USB, Wifi
    }
    
    /**
     * The constructor is package-private, so only code in com.telvofen.settings can create
     * readers. It stores each argument as given, with no null check.
     */
    CardReader(String name, DeviceType deviceType, ConnectivityMode connectivityMode)
    {
        this.name = name;
        this.deviceType = deviceType;
        this.connectivityMode = connectivityMode;
    }
    
    public String getName()
    {
        return name;
    }
    
    public DeviceType getDeviceType()
    {
        return deviceType;
    }
    
    public ConnectivityMode getConnectivityMode()
    {
        return connectivityMode;
    }
    
    // Returns the card reader name.
    public String toString()
    {
        return name;
    }
}
