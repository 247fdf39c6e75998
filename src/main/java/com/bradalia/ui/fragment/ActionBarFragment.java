/*
 * Inflates the action bar for the hosting activity, using the activity's own layout when it is a
 * FormActivity and the single_actionbar layout otherwise.
 */
package com.bradalia.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bradalia.app.FormActivity;
import com.bradalia.app.R;

public class ActionBarFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int actionBarLayout = R.layout.single_actionbar;
        final Activity mActivity = getActivity();
        if (mActivity instanceof FormActivity) {
            actionBarLayout = ((FormActivity)mActivity).getActionBarLayout();
        }

        // With a null parent, the layout root's own layout parameters are not applied.
        View v = inflater.inflate(actionBarLayout, null);

        return v;
    }
}
