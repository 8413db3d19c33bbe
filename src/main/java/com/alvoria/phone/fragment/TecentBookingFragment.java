/*
 * Booking fragment for meeting type 8 that uses the single template code "08". Its
 * assembleTemplate writes that code's template data and id as the main conference configuration,
 * then repeats them for every code as two parallel sub-conference arrays.
 */
package com.alvoria.phone.fragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TecentBookingFragment extends CMSBookingFragment {

    @Override
    public String[] getTemplateCodeList() {
        return new String[]{"08"};
    }

    @Override
    protected  JSONObject assembleTemplate(JSONObject json) throws JSONException {
        String[] codes = getTemplateCodeList();
        json.put("all_conference_type", getMeetingType());
        json.put("conferenceConfig", getTemplates(codes[0]));
        json.put("conferenceConfigTemplate", getTemplateId(codes[0]));

        // The two loops walk the same codes in the same order, so entry i of the id array matches
        // entry i of the template array.
        JSONArray ids = new JSONArray();
        for (String code : codes){
            ids.put(getTemplateId(code));
        }
        JSONArray templates = new JSONArray();
        for (String code : codes){
            templates.put(getTemplates(code));
        }
        json.put("subConfConfigTemplateIds", ids);
        json.put("subConfConfigs", templates);
        return json;
    }

    @Override
    public String getMeetingType() {
        return "8";
    }

    @Override
    public int getMeetingTypeCode() {
        return 8;
    }


}
