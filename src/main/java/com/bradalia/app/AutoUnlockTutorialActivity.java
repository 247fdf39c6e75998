/*
 * Shows a swipeable auto-unlock tutorial and returns the user's choice to the caller as the
 * activity result. onCreate connects a ViewPager to the inner adapter, which inflates one layout
 * per Page constant. It also registers the activity as the page listener, so each selected page
 * moves the indicator prepared by initDialogProgress. Button handlers jump from the intro to the
 * second page, or finish with RESULT_OK (also storing a setting flag) or RESULT_CANCELED.
 */
package com.bradalia.app;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bradalia.util.LogUtil;

public class AutoUnlockTutorialActivity extends FormActivity implements ViewPager.OnPageChangeListener {
    private static final LogUtil LOG = LogUtil.getLogger(AutoUnlockTutorialActivity.class);

    TutorialPagerAdapter _pagerAdapter;
    ViewPager _viewPager;

    /**
     * The page count follows the enum, so a new Page constant also needs a case in
     * getLayoutIdForPage; otherwise its default throws IndexOutOfBoundsException when the page is
     * built.
     */
    private static final int NUM_PAGES = Page.values().length;

    private static int getLayoutIdForPage(Page page) {
        int layoutId;
        switch (page) {
            case INTRO:
                layoutId = R.layout.auto_unlock_tutorial_intro;
                break;
            case LEAVE_HOME:
                layoutId = R.layout.auto_unlock_tutorial_leave_home;
                break;
            case FINAL:
                layoutId = R.layout.auto_unlock_tutorial_final;
                break;
            default:
                throw new IndexOutOfBoundsException();
        }
        return layoutId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.auto_unlock_tutorial);

        _pagerAdapter = new TutorialPagerAdapter();
        _viewPager = (ViewPager)findViewById(R.id.pager);
        _viewPager.setAdapter(_pagerAdapter);
        _viewPager.setOnPageChangeListener(this);

        // The count here is FINAL.ordinal() + 1 = 2 + 1 = 3, which equals NUM_PAGES only while
        // FINAL stays the last constant.
        initDialogProgress(Page.FINAL.ordinal() + 1, R.layout.auto_unlock_tutorial_page_indicator, 0);
    }

    public void onIntroClickNext(View view) {
        // Scrolling to the page fires onPageSelected, which moves the indicator to that page.
        _viewPager.setCurrentItem(Page.LEAVE_HOME.ordinal(), true);
    }

    public void onFinalClickEnable(View view) {
        LOG.info("The user clicked 'Enable Auto-Unlock");
        setResult(RESULT_OK);
        // Only the enable path records this flag; disabling leaves it untouched.
        App.getSettings().setStoredBooleanValue("TUTORIAL_auto_unlock", true);
        finish();
    }

    public void onFinalClickDisable(View view) {
        LOG.info("The user clicked 'Disable Auto-Unlock");
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // NO OP
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // NO OP
    }

    /**
     * position is the zero-based page index, so it uses the same scale as the count given to
     * initDialogProgress.
     */
    @Override
    public void onPageSelected(int position) {
        // update the position indicator for the active page
        setDialogProgress(position);
    }

    private enum Page {
        INTRO,
        LEAVE_HOME,
        FINAL
    }

    private class TutorialPagerAdapter extends PagerAdapter {

        public TutorialPagerAdapter() {
            super();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            try {
                // A position outside 0..2 makes this lookup throw ArrayIndexOutOfBoundsException,
                // a subclass of IndexOutOfBoundsException, so the first catch logs it before it is
                // rethrown.
                Page page = Page.values()[position];
                LOG.info("Advancing to page {}", page);

                int layoutId = getLayoutIdForPage(page);
                View view = LayoutInflater.from(container.getContext()).inflate(layoutId, null);
                _viewPager.addView(view);
                return view;
            } catch (IndexOutOfBoundsException e) {
                LOG.error("Unrecognized page {} inside TutorialPagerAdapter.instantiateItem", position);
                throw e;
            } catch (InflateException e) {
                LOG.error("Could not inflate layout for page {}", position);
                throw e;
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            ((ViewPager)container).removeView((View)view);
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // An identity check works because instantiateItem returns the inflated view itself as
            // the page key.
            return view == object;
        }
    }
}
