/*
 * Hosts a single booking-related fragment in fl_booking_container. With no conference id it shows
 * a meeting-type picker; with one, it picks a booking form by meeting-type code so the existing
 * conference can be edited. initData reads the intent extras that initView then uses to build the
 * fragment. Fragments that the fragment manager restored after recreation are reused instead of
 * being added a second time. onAttachFragment sets the title to match the attached fragment, and
 * both back paths pop the fragment back stack while more than two fragments are present.
 */
package com.alvoria.phone.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;

import com.alvoria.phone.R;
import com.alvoria.phone.fragment.BaseBookingFragment;
import com.alvoria.phone.fragment.CMSBookingFragment;
import com.alvoria.phone.fragment.CTBookingFragment;
import com.alvoria.phone.fragment.MeetingTypeFragment;
import com.alvoria.phone.fragment.TecentBookingFragment;
import com.alvoria.phone.fragment.TraditionalBookingFragment;
import com.alvoria.phone.fragment.ULinkBookingFragment;
import com.alvoria.phone.fragment.ULinkMixBookingFragment;
import com.alvoria.phone.fragment.UTBookingFragment;
import com.alvoria.phone.fragment.UZBookingFragment;
import com.alvoria.phone.utils.LogUtil;
import com.alvoria.phone.utils.ToastUtil;

public class BookingAcitivity extends BaseHeadActivity {
    private MeetingTypeFragment meetingTypeFragment;
    private BaseBookingFragment bookingFragment;
    /**
     * Meeting-type code from the "meetingType" intent extra; null when the extra is absent.
     */
    private String meetingType;
    /**
     * Conference id from the "confId" intent extra; null or empty selects the type picker instead
     * of a booking form.
     */
    private String confId;
    private static final String TAG = "BookingAcitivity";

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_booking;
    }

    @Override
    public void initView() {
        super.initView();
        hideSpliteLine();
        // An empty or null confId means no conference is being edited, so the user first chooses a
        // meeting type.
        if (TextUtils.isEmpty(confId)) {
            showMeetingTypeFragment();
        } else if (meetingType != null) {
            // After recreation the manager already holds the booking fragment with its state, so
            // returning here avoids stacking a second copy.
            bookingFragment = restoredFragment(BaseBookingFragment.class);
            if (bookingFragment != null) {
                return;
            }
            // Codes are matched by exact string, e.g. "3-8" creates UTBookingFragment while "3"
            // creates ULinkBookingFragment; the null check above matters because a switch on a
            // null String throws.
            switch (meetingType) {
                case "1":
                    bookingFragment = new CMSBookingFragment();
                    break;
                case "3":
                    bookingFragment = new ULinkBookingFragment();
                    break;
                case "1-8":
                    bookingFragment = new CTBookingFragment();
                    break;
                case "3-8":
                    bookingFragment = new UTBookingFragment();
                    break;
                case "3-3":
                    bookingFragment = new ULinkMixBookingFragment();
                    break;
                case "3-12":
                    bookingFragment = new UZBookingFragment();
                    break;
                case "6":
                    bookingFragment = new TraditionalBookingFragment();
                    break;
                case "8":
                    bookingFragment = new TecentBookingFragment();
                    break;
                default:
                    // An unmatched code leaves bookingFragment null, so only the toast appears and
                    // nothing is added to the container.
                    ToastUtil.toast(this, "未知会议类型");
                    break;
            }

            if (bookingFragment != null) {
                // Passes the conference id under "ulink_confid" and forwards the caller's
                // "Participants" extra unchanged.
                Bundle bundle = new Bundle();
                bundle.putString("ulink_confid", confId);
                bundle.putString("Participants", getIntent().getStringExtra("Participants"));
                bookingFragment.setArguments(bundle);
                if (bookingFragment.isAdded()) {
                    // commitNow runs the transaction synchronously, and the state-loss variant
                    // does not throw if the activity state was already saved.
                    getSupportFragmentManager().beginTransaction().show(bookingFragment).commitNowAllowingStateLoss();
                } else {
                    getSupportFragmentManager().beginTransaction().add(R.id.fl_booking_container, bookingFragment).commitNowAllowingStateLoss();
                }
            }
        }
    }

    @Override
    public void initData() {
        meetingType = getIntent().getStringExtra("meetingType");
        confId = getIntent().getStringExtra("confId");
    }

    @Override
    protected void onBackClick() {
        LogUtil.d(TAG, "onBackClick: " + getSupportFragmentManager().getFragments().size());
        // With three or more fragments, toolbar back pops one back-stack entry; with two or fewer
        // it falls through to the base behaviour.
        if (getSupportFragmentManager().getFragments().size() > 2) {
            getSupportFragmentManager().popBackStack();
        } else {
            super.onBackClick();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Applies the same more-than-two rule to the hardware back key; returning true consumes
        // the event so the activity is not closed.
        if (keyCode == KeyEvent.KEYCODE_BACK && getSupportFragmentManager().getFragments().size() > 2) {
            getSupportFragmentManager().popBackStack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /** The fragment of that type the fragment manager restored after recreation (kept with its state), or null. */
    private <T extends Fragment> T restoredFragment(Class<T> type) {
        // Returns the first fragment in the manager's list that is an instance of type, subclasses
        // included.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    private void showMeetingTypeFragment() {
        // The field is filled only on first use, so later calls just show or add the same
        // instance.
        if (meetingTypeFragment == null) {
            meetingTypeFragment = restoredFragment(MeetingTypeFragment.class);
            if (meetingTypeFragment != null) {
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putString("Participants", getIntent().getStringExtra("Participants"));
            meetingTypeFragment = new MeetingTypeFragment();
            meetingTypeFragment.setArguments(bundle);
        }
        if (meetingTypeFragment.isAdded()) {
            getSupportFragmentManager().beginTransaction().show(meetingTypeFragment).commitNowAllowingStateLoss();
        } else {
            getSupportFragmentManager().beginTransaction().add(R.id.fl_booking_container, meetingTypeFragment).commitNowAllowingStateLoss();
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        LogUtil.d(TAG, "onAttachFragment：" + fragment.getClass().getName());
        // Booking fragments get the reservation title when confId is empty and the edit title
        // otherwise; other fragment types leave the title unchanged.
        if (fragment instanceof BaseBookingFragment) {
            if (TextUtils.isEmpty(confId)) {
                setTitle(getString(R.string.reservation));
            } else {
                setTitle(getString(R.string.edit_meeting));
            }
        } else if (fragment instanceof MeetingTypeFragment) {
            setTitle(getString(R.string.choose_meeting_type));
        }
    }
}
