// Stand-in for the transport runtime's alarm receiver; the app reads only its static int a.
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

public final class AlarmManagerSchedulerBroadcastReceiver {
    public static final int a = 0;
}
