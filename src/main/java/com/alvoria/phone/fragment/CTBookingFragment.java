/*
 * Booking fragment that reports template codes "01" and "08" and meeting type "1-8" to its CMS
 * parent.
 */
package com.alvoria.phone.fragment;

public class CTBookingFragment extends CMSBookingFragment {
    @Override
    public String[] getTemplateCodeList() {
        return new String[]{"01", "08"};
    }

    @Override
    public String getMeetingType() {
        return "1-8";
    }
}
