// Stand-in for the Nokia UI API's DeviceControl: the phone's vibrator, which a desktop does not have.
package com.nokia.mid.ui;

public class DeviceControl
{
    public static void startVibra(int frequency, long duration)
    {
    }
}
