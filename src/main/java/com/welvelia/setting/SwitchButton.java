/*
 * A Switch with its own listener type that is called only when a setChecked call really flips the
 * state. The two-argument setChecked sets the shared notify flag, runs the one-argument call and
 * then always sets the flag back to true, so a caller can change the state without notifying the
 * listener.
 */
package com.welvelia.setting;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * 开关按钮：setChecked(checked, false) 只显示状态，不通知监听
 */
public class SwitchButton extends Switch {

    private OnCheckedChangeListener listener;

    private boolean notify = true;

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This overloads rather than overrides CompoundButton's setter, because the parameter type
     * differs, so only this class's listener field is set.
     */
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void setChecked(boolean checked) {
        // The comparison comes before super.setChecked, because afterwards isChecked already
        // returns the new value; checking an already checked switch calls no listener.
        boolean changed = checked != isChecked();
        super.setChecked(checked);
        if (changed && notify && listener != null) {
            listener.onCheckedChanged(this, checked);
        }
    }

    public void setChecked(boolean checked, boolean notify) {
        this.notify = notify;
        setChecked(checked);
        this.notify = true;
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(SwitchButton view, boolean isChecked);
    }
}
