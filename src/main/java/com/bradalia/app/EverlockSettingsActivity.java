package com.bradalia.app;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bradalia.lock.AugustLockComm;
import com.bradalia.service.AugustService;
import com.bradalia.ui.AdvSwitch;
import com.bradalia.ui.IToolbarAction;
import com.bradalia.ui.Toolbar;
import com.bradalia.util.LogUtil;

/**
 * This Activity chooses how long to wait before an unlocked lock locks itself again
 */
public class EverlockSettingsActivity extends Activity implements
        SeekBar.OnSeekBarChangeListener,
        CompoundButton.OnCheckedChangeListener,
        IToolbarAction
{
    private static final LogUtil LOG = LogUtil.getLogger(EverlockSettingsActivity.class);

    String lockId;

    String[] _labels = null;
    int[] _values = null;
    SeekBar _time = null;
    TextView _labelView = null;
    AdvSwitch _enableSwitch = null;
    boolean _initializing = false;

    /**
     * This is called when this screen is put together
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // grab the lock ID of the lock to set up
        Bundle extras = getIntent().getExtras();
        // Without extras this throws. A missing LOCK_ID leaves lockId null.
        lockId = extras.getString("LOCK_ID");

        setContentView(R.layout.everlock_settings);

        // initialize the toolbar
        Toolbar bar = (Toolbar) findViewById(R.id.toolbar);
        if ( bar != null )
        {
            bar.setTitle(App.getApp().getString(R.string.LOCK_SETTINGS_auto_relock));
            bar.setNextVisible(false);
        }

        // init the labels to the defaults
        _labels = getResources().getStringArray( R.array.EVERLOCK_SETTINGS_slider_labels);
        _values = getResources().getIntArray( R.array.EVERLOCK_SETTINGS_slider_values);
        _time = (SeekBar) findViewById(R.id.everlockTimeSetting);
        // The slider position indexes both _labels and _values, so the two arrays need the same
        // length and order. For example, five labels give positions 0 to 4.
        _time.setMax(_labels.length-1);
        _time.getProgressDrawable().setColorFilter( getResources().getColor(R.color.color_progress_bar),
                                                    android.graphics.PorterDuff.Mode.SRC_IN);
        _time.setOnSeekBarChangeListener(this);
        _labelView = (TextView) findViewById(R.id.everlockTimeLabel);
        _labelView.setText(_labels[0]);
        _enableSwitch = (AdvSwitch) findViewById(R.id.useEverLock);
        _enableSwitch.setOnCheckedChangeListener(this);

        // snap the current lock config of autolocking and set it into the UI
        AugustService service = App.getApp().getService();
        // While _initializing is set, the calls below only update the UI and write nothing to the
        // lock. If the stored value is not in _values, the slider stays at 0.
        _initializing = true;
        if ( service != null )
        {
            AugustLockComm lock = service.getLockManager().getLockById(lockId);
            if ( lock != null )
            {
                initEverlockValue(lock.getAutoRelock());
            }
        }

        // trigger a initial 'changed'
        onCheckedChanged(_enableSwitch,_enableSwitch.getValue());
        _initializing = false;
    }

    /**
     * Initializes the UI to make the correct EverLock selection
     *
     * @param seconds Provides the value of the EverLock setting.
     */
    public void initEverlockValue(int seconds)
    {
        // Any positive value counts as enabled. Zero and negatives show as off.
        _enableSwitch.setValue(seconds>0);
        findViewById(R.id.everlockTimeSettingSection).setVisibility(seconds>0 ? View.VISIBLE : View.INVISIBLE);

        int item = -1;

        for (int i=0; i<_values.length; i++)
        {
            if (_values[i]==seconds)
            {
                item = i;
                break;
            }
        }
        // if the EverLock value matches one of the UI settings, select it
        if (item >= 0 && item < _values.length)
        {
            // Only an exact match moves the slider. Any other value leaves the slider and label
            // unchanged.
            _time.setProgress(item);
            // fromUser is false here, but onProgressChanged ignores the flag and still writes to
            // the lock.
            onProgressChanged(_time,item,false);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // The -1 value is how the switch is turned off
        int value = -1==progress ? 0 : (_values[progress]);
        // -1 only comes from onCheckedChanged when switched off. It writes 0 and leaves the label
        // as it was.
        if (-1 != progress)
        {
            _labelView.setText(_labels[progress]);
        }

        LOG.info("User changed EverLock timing. value={}", value);

        AugustService service = App.getApp().getService();
        if (service != null)
        {
            // set the value of the selected item into the lock
            AugustLockComm lock = service.getLockManager().getLockById(lockId);
            // do the actual update, write it to the lock
            if (!_initializing && lock != null && lock.isConnectedSecurely())
            {
                // The lock is written only over a secure connection. Otherwise the change is not
                // sent.
                lock.setAutoLock(value, true);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    /**
     * Writes once more when the finger lifts, on top of the writes made while dragging.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
        // use this event to force the lock to be written
        onProgressChanged(_time, _time.getProgress(),true);
    }

    // ------------------------ CompoundButton(Switch) event handlers --------------

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        LOG.info("User clicked EverLock switch.  isChecked={}", isChecked);

        // Visibility follows the switch's own value, not the isChecked argument.
        findViewById(R.id.everlockTimeSettingSection).setVisibility( !_enableSwitch.getValue() ? View.INVISIBLE : View.VISIBLE);
        // when switched off, -1 makes onProgressChanged write 0 to the lock, which disables EverLock
        onProgressChanged(_time, isChecked ? _time.getProgress() : -1, true);
    }

    // ------------------------ IToolbarAction --------------

    @Override
    public void onClickNext(View v) { }

    @Override
    public void onClickBack(View v)
    {
       super.onBackPressed();
    }

}
