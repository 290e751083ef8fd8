// Stand-in for AlarmService of the AOSP DeskClock alarm code (renamed by the decompiler), which no
// registry serves. Only its looping state is asked for.
package com.android.deskclock.alarms;

public class AlarmService {

    /**
     * Non-zero means the alarm sound loops. Alarms here always ring until they are snoozed or
     * dismissed.
     */
    public static int a() {
        return 1;
    }
}
