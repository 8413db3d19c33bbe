/*
 * ULink booking variant that reports conference type "3-8" with the template codes "03" and "08".
 */
package com.alvoria.phone.fragment;

public class UTBookingFragment extends ULinkBookingFragment {
    @Override
    public String getMeetingType() {
        return "3-8";
    }

    @Override
    public String[] getTemplateCodeList() {
        return new String[]{"03", "08"};
    }
}
