/*
 * Shows one house's locks in a grid. The house id comes from the launching intent, and the display
 * is built once the service connects. A swipe-to-refresh runs a post-sign-in pass, and its
 * completion or error callback clears the in-progress flag and either rebuilds the grid or shows
 * an error. Each grid cell carries its lock id as a tag. Tapping a cell opens HouseActivity with
 * that lock id and the house id.
 */
package com.bradalia.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.bradalia.model.AugustHouse;
import com.bradalia.ui.LockImageView;
import com.bradalia.util.LogUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import proguard.annotation.KeepName;

/**
 * Activity which allows user to pick a lock from among the user's lock list
 */
public class LockPickerActivity extends FormActivity implements SimpleAdapter.ViewBinder, SwipeRefreshLayout.OnRefreshListener
{
    private static final LogUtil LOG = LogUtil.getLogger(LockPickerActivity.class);

    static final String INTENT_PARAM_HOUSE_ID = "houseId";

    String _houseId = null;

    AugustHouse _house = null;
    SimpleAdapter _locksAdapter = null;
    List<Map<String, String>> _locksList = null;

    SwipeRefreshLayout _refreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Layouts are set before super.onCreate so they are in place when the base onCreate runs.
        setLayout(R.layout.lock_picker);
        setActionBarLayout(R.layout.house_specific_actionbar);

        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.LOCKS));

        // Set up refresh layout
        _refreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipeRefresh);
        _refreshLayout.setOnRefreshListener(this);
        _refreshLayout.setColorScheme(R.color.color_august_guest, R.color.color_august_available, R.color.color_dark_gray, R.color.color_august_unlocked);

        // Fetch needed intent parameters
        Intent intent = getIntent();
        // Without extras, _houseId stays null and the later house and lock lookups use null.
        if (intent != null && intent.getExtras() != null)
        {
            _houseId = intent.getExtras().getString(INTENT_PARAM_HOUSE_ID);
        }
    }

    @Override
    protected void onServiceConnected()
    {
        super.onServiceConnected();
        updateDisplay();
    }

    /**
     * This function will update the display of the UI. It is called when the service
     * connects and when an updated sign-in completes after a refresh.
     */
    protected void updateDisplay()
    {
        // Any failure here, such as a house lookup that returns null, restarts the app at
        // SplashScreen with the back stack cleared.
        try
        {
            // Load up the information
            _house = getService().getUserHouseById(_houseId);
            _locksList = getService().getUserLocksByHouseId(_houseId);

            LOG.debug("HouseID: " + _houseId);
            for (Map m: _locksList)
            {
                LOG.debug("lockID in house : " + m.get("LockID"));
            }

            // Set UI values accordingly
            TextView houseNameTextView = (TextView)findViewById(R.id.houseName);
            ImageView houseImage = (ImageView)findViewById(R.id.form_top).findViewById(R.id.imageView);
            houseNameTextView.setText((String) _house.get("HouseName"));
            prepareImage(houseImage, _house, R.drawable.house_default);

            // Create and bind the adapter to the view
            _locksAdapter = new SimpleAdapter(this, _locksList, R.layout.lock_picker_item, keyBinding, textBinding);
            GridView view = (GridView)findViewById(R.id.gridView);
            view.setAdapter(_locksAdapter);
            _locksAdapter.setViewBinder(this);
        }
        catch (Exception e)
        {
            LOG.error("Could not initialize inside onServiceConnected().  Restarting app", e);
            callActivityAndClearStack(SplashScreen.class);
        }
    }

    @Override
    public void onClickBack(View view)
    {
        LOG.info("User clicked on 'Back' button");

        // As the root of its task this activity has nothing beneath it, so Back opens
        // KeychainActivity instead of simply finishing.
        if (isTaskRoot())
            callActivity(KeychainActivity.class, true);
        else
            super.onClickBack(view);
    }

    /**
     * Map and View binding
     */
    static final String keyBinding[] = { "LockID", "LockName" };
    /**
     * Paired by position with keyBinding: LockID goes to lockItem and LockName goes to textView.
     */
    static final int textBinding[] = { R.id.lockItem, R.id.textView };

    public void onClickItem(View view)
    {
        // The tag is the LockID that setViewValue stored on the cell.
        String lockId = (String)view.getTag();
        LOG.info("User clicked on Lock '{}'", lockId);
        Map<String, String> params = new HashMap<String, String>();
        params.put(INTENT_PARAM_HOUSE_ID, _houseId);
        params.put(LockActivity.INTENT_PARAM_LOCK_ID, lockId);

        callActivityWithParams(HouseActivity.class, false, params);
    }


    @Override
    public boolean setViewValue(View v, Object value, String representation)
    {
        TextView textView;
        LockImageView lockImageView;

        // Returning true means the view was bound here; returning false lets SimpleAdapter apply
        // its default binding.
        switch (v.getId())
        {
            case R.id.lockName:
                textView = (TextView)v;
                textView.setText(representation);
                return true;

            case R.id.lockItem:
                // Stores the lock id on the cell instead of showing it, so onClickItem can read it
                // back.
                v.setTag(representation);
                lockImageView = (LockImageView)v.findViewById(R.id.lockImageView);
                lockImageView.setState(LockImageView.State.LOCK_ICON);
                return true;
        }

        return false;
    }

    /**
     * Set by onRefresh and cleared by both sign-in callbacks, so overlapping swipes start only one
     * post-sign-in pass.
     */
    boolean _bIsRefreshRequestInProgress = false;

    @Override
    public void onRefresh()
    {
        LOG.info("User swiped to request a refresh");

        if (!_bIsRefreshRequestInProgress)
        {
            _bIsRefreshRequestInProgress = true;
            // The handler is given this activity, which is where updateSignInComplete or
            // updateSignInError land.
            PostSignInHandler postSignInHandler = new PostSignInHandler(getService());
            postSignInHandler.setCurrentActivity(this);
            getService().invokePostSignIn(postSignInHandler);
        }
        else
        {
            LOG.info("A refresh is already in progress");
        }
    }

    @KeepName
    public void updateSignInComplete()
    {
        LOG.info("Got updated list of locks");

        _bIsRefreshRequestInProgress = false;

        // Stop the swipe refresh layout from revolving and update the contents
        _refreshLayout.setRefreshing(false);
        updateDisplay();
    }

    @KeepName
    public void updateSignInError()
    {
        LOG.warn("Failed to get updated list of locks");

        // Cleared on error too, otherwise every later swipe would be refused as already in
        // progress.
        _bIsRefreshRequestInProgress = false;

        // Stop the swipe refresh layout from revolving and display an error message
        _refreshLayout.setRefreshing(false);
        showPopupMessage(getResources().getString(R.string.GENERAL_ERROR));
    }
}
