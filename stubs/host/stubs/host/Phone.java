// The phone around the app, for tests, under Robolectric: the task's activity stack as Android keeps
// it (what the app starts comes up, the one under it pauses and stops or goes if it finished, results
// come back, only the first activity is the task's root) and a finger on the screen.
package stubs.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Deque;
import java.util.function.BooleanSupplier;

public final class Phone {
    final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    /** The launcher activity, as the user taps the app's icon. */
    public Activity launch() throws ClassNotFoundException {
        stack.push(Launcher.launch());
        return stack.peek().get();
    }

    /** The resumed activity's controller. */
    public ActivityController<? extends Activity> top() {
        return stack.peek();
    }

    /**
     * The activity the app started last, brought up as Android does: the one under it pauses, the
     * new one comes up, then the one under it stops (and goes if it finished, or with CLEAR_TASK).
     */
    public <T extends Activity> T next(Class<T> type) throws InterruptedException {
        until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        boolean clear = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
        ActivityController<? extends Activity> under = stack.peek();
        if (under != null) under.pause();
        ActivityController<T> c = Robolectric.buildActivity(type, intent);
        shadowOf(c.get()).setIsTaskRoot(clear || stack.stream().allMatch(a -> a.get().isFinishing()));
        for (IntentForResult r; under != null && (r = shadowOf(under.get()).getNextStartedActivityForResult()) != null; ) {
            if (r.intent == intent) { // this start; with a request code it was for a result, which goes back to the caller
                if (r.requestCode >= 0) shadowOf(c.get()).setCallingActivity(under.get().getComponentName());
                break;
            }
        }
        c.setup();
        if (under != null) under.stop();
        while (!stack.isEmpty() && (clear || stack.peek().get().isFinishing())) stack.pop().destroy();
        stack.push(c);
        Launcher.idle(300);
        return c.get();
    }

    /** The resumed activity finished: it pauses, the one under it comes back with its result (if it asked for one), then it goes. */
    public void back() throws InterruptedException {
        ActivityController<? extends Activity> top = stack.pop(), under = stack.peek();
        assertTrue(top.get().isFinishing());
        top.pause();
        under.restart();
        if (top.get().getCallingActivity() != null) {
            shadowOf(under.get()).receiveResult(top.get().getIntent(), shadowOf(top.get()).getResultCode(),
                    shadowOf(top.get()).getResultIntent());
        }
        under.resume();
        top.stop().destroy();
        Launcher.idle(300);
    }

    /** Another app (a picker) answered what the resumed activity started for a result. */
    public void result(Intent request, Intent data) {
        top().pause().stop().restart();
        shadowOf(top().get()).receiveResult(request, Activity.RESULT_OK, data);
        top().resume();
    }

    /** Destroys every activity, the resumed one first. */
    public void close() {
        boolean resumed = true;
        while (!stack.isEmpty()) {
            ActivityController<? extends Activity> c = stack.pop();
            if (resumed && !c.get().isDestroyed()) c.pause().stop();
            if (!c.get().isDestroyed()) c.destroy();
            resumed = false;
        }
    }

    /** Lets the main looper run, with the server's replies arriving, until the condition holds. */
    public static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) Launcher.idle(100);
        assertTrue("timed out", done.getAsBoolean());
    }

    public static String text(Activity a) {
        return Launcher.screenText(a.getWindow().getDecorView());
    }

    public static String text(View v) {
        return Launcher.screenText(v);
    }

    /** The row (a direct child) of a list or grid that shows the text. */
    public static View row(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        fail("no row shows " + text + " in " + text(list));
        return null;
    }

    /** Taps the one clickable view on the screen that shows the text. */
    public static void tap(Activity a, String text) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.removeIf(v -> !v.isClickable() || !v.isShown());
        assertEquals(text, 1, found.size());
        found.get(0).performClick();
    }

    /** Taps the field, then sets the date picker it opens and taps OK. */
    public static void pickDate(View field, Calendar day) {
        field.performClick();
        DatePickerDialog picker = (DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the field, then sets the time picker it opens and taps OK. */
    public static void pickTime(View field, int hour) {
        field.performClick();
        TimePickerDialog picker = (TimePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        picker.updateTime(hour, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void touch(Activity a, int action, float x, float y, long down, long at) {
        a.dispatchTouchEvent(MotionEvent.obtain(down, at, action, x, y, 0));
    }

    /** A finger held on the view past the long-press time. */
    public static void longPress(Activity a, View v) throws InterruptedException {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        touch(a, MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 10, t, t);
        Launcher.idle(1000);
        touch(a, MotionEvent.ACTION_UP, at[0] + 10, at[1] + 10, t, t + 1000);
    }

    /**
     * A finger pulling the list down. Robolectric draws no frames, so the end of the spinner's
     * animation, which hands the pull on to the refresh listener, is delivered here.
     */
    public static void pull(Activity a, SwipeRefreshLayout layout) throws Exception {
        int[] at = new int[2];
        layout.getLocationInWindow(at);
        float x = at[0] + layout.getWidth() / 2f, y = at[1] + 10;
        long t = SystemClock.uptimeMillis();
        touch(a, MotionEvent.ACTION_DOWN, x, y, t, t);
        for (int k = 1; k <= 10; k++) touch(a, MotionEvent.ACTION_MOVE, x, y + 60 * k, t, t + 10 * k);
        touch(a, MotionEvent.ACTION_UP, x, y + 600, t, t + 120);
        assertTrue(layout.isRefreshing());
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i).getClass().getSimpleName().equals("CircleImageView")) end.invoke(layout.getChildAt(i));
        }
    }
}
