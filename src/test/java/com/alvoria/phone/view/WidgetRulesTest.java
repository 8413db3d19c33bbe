/*
 * Every test works on a fresh Robolectric FragmentActivity from setUp, which supplies context,
 * display density, permission state and dialogs. The captcha test tries every swipe value and
 * counts the matches. The permission tests grant some permissions in the shadow application and
 * issue a request. Where the system would be asked, they answer by calling
 * onRequestPermissionsResult on the activity. The picker tests reach the wheels and the confirm
 * button by their position in the picker's layout, through wheel and confirm. They move wheels
 * with turn, which also fires the wheel's change listener.
 */
package com.alvoria.phone.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import androidx.fragment.app.FragmentActivity;

import com.alvoria.phone.view.captcha.SwipeCaptchaView;
import com.alvoria.phone.view.pickerview.pickerview.builder.OptionsPickerBuilder;
import com.alvoria.phone.view.pickerview.pickerview.builder.TimePickerBuilder;
import com.alvoria.phone.view.pickerview.pickerview.view.BasePickerView;
import com.alvoria.phone.view.pickerview.pickerview.view.OptionsPickerView;
import com.alvoria.phone.view.pickerview.pickerview.view.TimePickerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import cm.rtc.FastPermissions;

/**
 * The rules login, calls and booking rest on: the captcha accepts a slide only within its match
 * deviation, the permission helper reports granted and refused permissions, and the pickers keep
 * their wheels within bounds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WidgetRulesTest {
    private FragmentActivity activity;

    @Before
    public void setUp() {
        // setup() drives the activity through create, start and resume, so it can show dialogs and
        // receive permission results.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @Test
    public void captchaMatchesOnlyWithinItsDeviation() {
        SwipeCaptchaView captcha = new SwipeCaptchaView(activity);
        // An image and a 400 by 200 layout give the view content and a size before any swipe value
        // is set.
        captcha.setImageDrawable(new ColorDrawable(Color.BLUE));
        captcha.layout(0, 0, 400, 200);
        List<Integer> matched = new ArrayList<>();
        // A one-element array, because the anonymous callback can only capture an effectively
        // final local; the loop writes the value that the callback records.
        int[] current = new int[1];
        captcha.setOnCaptchaMatchCallback(new SwipeCaptchaView.OnCaptchaMatchCallback() {
            @Override
            public void matchSuccess(SwipeCaptchaView view) {
                matched.add(current[0]);
            }

            @Override
            public void matchFailed(SwipeCaptchaView view) {
            }
        });
        // Tries every value from 0 to getMaxSwipeValue inclusive and records each one that
        // matches.
        for (current[0] = 0; current[0] <= captcha.getMaxSwipeValue(); current[0]++) {
            captcha.setCurrentSwipeValue(current[0]);
            captcha.matchCaptcha();
        }
        // The allowed deviation is 3 dp converted to pixels. Values closer to the hole than that
        // match, which gives 2*ceil(d)-1 values. At density 1, d is 3, giving 5 matches: hole-2
        // through hole+2.
        float deviation = 3 * activity.getResources().getDisplayMetrics().density;
        int expected = 2 * (int) Math.ceil(deviation) - 1;
        assertEquals(expected, matched.size());
        // Last minus first equal to count minus one means the matches form a single unbroken run.
        assertEquals(expected - 1, matched.get(matched.size() - 1) - matched.get(0));
        assertFalse("the piece never starts in its hole", matched.contains(0));
    }

    @Test
    public void grantedPermissionsAnswerAtOnce() {
        // Granting in the shadow application makes the permission check report CAMERA as held
        // before any request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Object[] result = new Object[3];
        // The callback must fire before request returns, since the result array is read straight
        // after.
        new FastPermissions(activity).need(Manifest.permission.CAMERA)
                .subscribe((code, ok, denied) -> {
                    result[0] = code;
                    result[1] = ok;
                    result[2] = denied;
                }).request(7);
        assertEquals(7, result[0]);
        assertEquals(true, result[1]);
        assertEquals(0, ((String[]) result[2]).length);
        // No request reached the system, since nothing was missing.
        assertEquals(null, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void onlyMissingPermissionsAreAskedAndRefusalsReported() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Object[] result = new Object[3];
        // CAMERA is already held and RECORD_AUDIO is not, so only the latter should be asked for.
        new FastPermissions(activity).need(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
                .subscribe((code, ok, denied) -> {
                    result[0] = code;
                    result[1] = ok;
                    result[2] = denied;
                }).showDialog(true).request(9);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);
        // No answer yet: the callback waits for the system's result.
        assertEquals(null, result[0]);

        // Delivers the user's refusal through the activity, the way the framework reports the
        // outcome of a permission dialog.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(9, result[0]);
        assertEquals(false, result[1]);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, (String[]) result[2]);
        // Refused for good (no rationale left to show): the user is offered the settings page.
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void permissionGrantedWhenAskedCountsAsGranted() {
        boolean[] ok = new boolean[1];
        // Nothing is granted beforehand, so RECORD_AUDIO is asked for. ok becomes true only if
        // granted is true and the denied array is empty.
        new FastPermissions(activity).need(Manifest.permission.RECORD_AUDIO)
                .subscribe((code, granted, denied) -> ok[0] = granted && denied.length == 0).request(1);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(ok[0]);
    }

    private static NumberPicker wheel(BasePickerView picker, int index) {
        // Child 1 of the dialog container holds the wheels in order. For the time picker, the test
        // uses index 0 as year, 1 as month and 2 as day.
        return (NumberPicker) ((ViewGroup) picker.getDialogContainerLayout().getChildAt(1)).getChildAt(index);
    }

    /**
     * NumberPicker.setValue does not notify its listener, so turn calls the listener itself with
     * the old and new value, as a user scroll would.
     */
    private static void turn(NumberPicker wheel, int value) {
        int old = wheel.getValue();
        wheel.setValue(value);
        shadowOf(wheel).getOnValueChangeListener().onValueChange(wheel, old, value);
    }

    /**
     * Clicks the third child of the container's first child: the button that hands the picked
     * value to the builder's callback.
     */
    private static void confirm(BasePickerView picker) {
        ((ViewGroup) picker.getDialogContainerLayout().getChildAt(0)).getChildAt(2).performClick();
    }

    /**
     * Starts on day 31 of month 1 at 10:30; seconds are off because of the last false passed to
     * setType.
     */
    @Test
    public void timePickerKeepsDayWithinMonthAndYearWithinRange() {
        Calendar jan31 = Calendar.getInstance();
        jan31.set(2024, Calendar.JANUARY, 31, 10, 30, 0);
        Date[] picked = new Date[1];
        TimePickerView picker = new TimePickerBuilder(activity, (date, v) -> picked[0] = date).setDate(jan31)
                .setType(new boolean[]{true, true, true, true, true, false}).isDialog(true).build();

        // Month values are 1-based here. 2 is February, which has 29 days in 2024, so the day
        // wheel shrinks to 29 and day 31 is clamped to 29.
        turn(wheel(picker, 1), 2);
        assertEquals(29, wheel(picker, 2).getMaxValue());
        assertEquals(29, wheel(picker, 2).getValue());
        // 2023 is not a leap year, so the day drops again, to 28.
        turn(wheel(picker, 0), 2023);
        assertEquals(28, wheel(picker, 2).getValue());
        // Moving to a 31-day month raises the maximum but keeps day 28; the earlier day is not
        // restored.
        turn(wheel(picker, 1), 3);
        assertEquals(31, wheel(picker, 2).getMaxValue());
        assertEquals(28, wheel(picker, 2).getValue());

        confirm(picker);
        Calendar expected = Calendar.getInstance();
        expected.set(2023, Calendar.MARCH, 28, 10, 30, 0);
        // Calendar.getInstance carries the current milliseconds; clearing them matches the
        // picker's whole-second result.
        expected.set(Calendar.MILLISECOND, 0);
        assertEquals(expected.getTime(), picked[0]);

        Calendar tooEarly = Calendar.getInstance();
        tooEarly.set(1800, Calendar.MAY, 1);
        // A year before the wheel's range puts the year wheel on its first year.
        picker.setDate(tooEarly);
        assertEquals(TimePickerView.START_YEAR, wheel(picker, 0).getValue());
    }

    @Test
    public void optionsPickerKeepsLowerWheelsWithinTheirLists() {
        int[] picked = new int[3];
        // The third wheel's data is null, so the callback receives -1 for it.
        OptionsPickerView<String> picker = new OptionsPickerBuilder(activity, (o1, o2, o3, v) -> {
            picked[0] = o1;
            picked[1] = o2;
            picked[2] = o3;
        }).build();
        picker.setPicker(Arrays.asList("A", "B"),
                Arrays.asList(Arrays.asList("a1", "a2", "a3"), Collections.singletonList("b1")), null);
        // The second wheel goes to a3, then the first wheel goes to B, whose list has one entry.
        // The second wheel's range shrinks to 0 and its value is pulled back to 0.
        turn(wheel(picker, 1), 2);
        turn(wheel(picker, 0), 1);
        assertEquals(0, wheel(picker, 1).getMaxValue());
        assertEquals(0, wheel(picker, 1).getValue());
        confirm(picker);
        assertArrayEquals(new int[]{1, 0, -1}, picked);

        OptionsPickerView<String> restoring = new OptionsPickerBuilder(activity, (o1, o2, o3, v) -> picked[1] = o2)
                .isRestoreItem(true).build();
        restoring.setPicker(Arrays.asList("A", "B"),
                Arrays.asList(Arrays.asList("a1", "a2"), Arrays.asList("b1", "b2")), null);
        // With isRestoreItem(true), changing the first wheel resets the second to 0, even though B
        // also has an index 1.
        turn(wheel(restoring, 1), 1);
        turn(wheel(restoring, 0), 1);
        confirm(restoring);
        assertEquals(0, picked[1]);
        assertNotNull(restoring.getDialog());
    }
}
