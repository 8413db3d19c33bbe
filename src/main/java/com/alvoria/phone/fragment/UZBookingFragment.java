/*
 * ULink booking variant that reports conference type "3-12" with the template codes "03" and "12".
 */
package com.alvoria.phone.fragment;

public class UZBookingFragment extends ULinkBookingFragment {
    @Override
    public String getMeetingType() {
        return "3-12";
    }

    @Override
    public String[] getTemplateCodeList() {
        return new String[]{"03", "12"};
    }
}
