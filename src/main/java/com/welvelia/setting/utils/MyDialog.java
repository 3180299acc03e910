/*
 * A dialog whose only content is a ProgressBar; showDialog only constructs it and never calls
 * show(), so the caller has to.
 */
package com.welvelia.setting.utils;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * 加载对话框
 */
public class MyDialog extends Dialog {

    private MyDialog(Context context) {
        super(context);
        setContentView(new ProgressBar(context));
    }

    public static MyDialog showDialog(Context context) {
        return new MyDialog(context);
    }
}
