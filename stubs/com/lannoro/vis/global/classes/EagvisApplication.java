package com.lannoro.vis.global.classes;

import android.app.Application;
import android.widget.Toast;

/**
 * Stand-in for the maker's shared library class (not served anywhere): an Application whose
 * static EagToast shows a Toast. Only the members this app calls.
 */
public class EagvisApplication extends Application {

    private static Application instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static void EagToast(String text, int duration) {
        Toast.makeText(instance, text, duration).show();
    }
}
