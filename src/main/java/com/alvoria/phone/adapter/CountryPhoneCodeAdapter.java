/*
 * Declares an adapter over CountryPhoneCode items on the shared MAdapter base, with two holder
 * types, LetterViewHolder and CountryPhoneCodeViewHolder. Each holder only wraps its item view
 * through MViewHolder, and neither keeps references to child views.
 */
package com.alvoria.phone.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.alvoria.phone.model.CountryPhoneCode;
import com.alvoria.phone.view.recyclerview.MAdapter;
import com.alvoria.phone.view.recyclerview.MViewHolder;

import java.util.List;

public class CountryPhoneCodeAdapter extends MAdapter<CountryPhoneCode, MViewHolder> {

    public CountryPhoneCodeAdapter(List<CountryPhoneCode> dataList) {
        super(dataList);
    }

    @Override
    public MViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    public static class LetterViewHolder extends MViewHolder {

        public LetterViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class CountryPhoneCodeViewHolder extends MViewHolder {

        public CountryPhoneCodeViewHolder(View itemView) {
            super(itemView);
        }
    }
}
