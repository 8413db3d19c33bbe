/*
 * ULink booking variant that reports conference type "3-3" with the single template code "03".
 */
package com.alvoria.phone.fragment;

public class ULinkMixBookingFragment extends ULinkBookingFragment {
    @Override
    public String getMeetingType() {
        return "3-3";
    }

    @Override
    public String[] getTemplateCodeList() {
        return new String[]{"03"};
    }
}
