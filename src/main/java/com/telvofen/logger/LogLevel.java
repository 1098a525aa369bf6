package com.telvofen.logger;

/**
 * The Enum LogLevel.
 */
public enum LogLevel
{
    /** The none. */
    None(0),
    
    /** The performance. */
    Performance(1),
    /** The error. */
    Error(2),
    /** The warning. */
    Warning(3),
    /** The info. */
    Info(4);
    
    public final int value;
    
    /**
     * Constructor for LogLevels
     * 
     * @param value value of the enum
     */
    LogLevel(int value)
    {
        this.value = value;
    }
    
    /**
     * Retrieves the level of the LogLevel as integer
     * 
     * @return int
     */
    int getLevel(){
        return this.value;
    }
}
