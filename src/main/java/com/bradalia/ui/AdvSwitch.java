/*
 * A Switch that installs itself as its base check-change listener and forwards each event to one
 * externally set listener, mirroring the checked state in _bValue. setValue changes the state
 * without notifying that listener, while setChecked and user toggles still notify it.
 */
package com.bradalia.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.Switch;

public class AdvSwitch extends Switch implements CompoundButton.OnCheckedChangeListener
{
    boolean _bValue;
    OnCheckedChangeListener _listener;

    public AdvSwitch(Context ctx, AttributeSet attrs)
    {
        super(ctx, attrs);

        // Calls the base method because the override below only stores the external listener.
        super.setOnCheckedChangeListener(this);
    }

    public AdvSwitch(Context ctx, AttributeSet attrs, int defStyle)
    {
        super(ctx, attrs, defStyle);

        super.setOnCheckedChangeListener(this);
    }

    @Override
    public void setChecked(boolean bValue)
    {
        super.setChecked(bValue);
        _bValue = bValue;
    }

    protected void setCheckedImpl(boolean bValue)
    {
        OnCheckedChangeListener l = _listener;
        // onCheckedChanged still runs and updates _bValue, but with _listener cleared it forwards
        // nothing; the saved listener is restored afterwards.
        _listener = null;
        super.setChecked(bValue);
        _listener = l;
    }

    public void setValue(boolean bValue)
    {
        _bValue = bValue;
        setCheckedImpl(_bValue);
    }

    public boolean getValue()
    {
        return _bValue;
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener l)
    {
        _listener = l;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean bChecked)
    {
        if (buttonView == this)
        {
            _bValue = bChecked;
        }
        if (_listener != null)
        {
            _listener.onCheckedChanged(buttonView, bChecked);
        }
    }
}
