/*
 * Holds process-wide statics, the application context and a single Communication, both set in
 * onCreate; the getters return null if called before onCreate.
 */
package com.welvelia.setting;

import android.content.Context;

import com.lannoro.vis.global.classes.EagvisApplication;
import com.welvelia.setting.communication.Communication;

public class App extends EagvisApplication {
    private static Communication communication;
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        communication = new Communication();
    }

    public static Communication getCommunication() {
        return communication;
    }

    public static Context getContext() {
        return context;
    }
}
