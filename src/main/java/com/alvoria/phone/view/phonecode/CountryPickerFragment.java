/*
 * Builds the picker screen in code: a single-line search box above a RecyclerView of countries. On
 * creation it takes a snapshot of the shared country list; if that list is empty it first loads
 * it, with simplified Chinese names when the device language is Chinese and English names
 * otherwise. Each edit to the search box refilters `shown` from `all` and refreshes the adapter,
 * which only ever reads `shown`. Tapping a row stores the country as JSON in the activity result
 * and finishes the activity.
 */
package com.alvoria.phone.view.phonecode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Country list with a search box (matching name, region or calling code). Picking one finishes the
 * host activity with RESULT_OK and the country as JSON in the "country" extra.
 */
public class CountryPickerFragment extends Fragment {
    /**
     * Rows on screen, a subset of `all` in the same sorted order; filter() rewrites it in place,
     * so the adapter must be notified afterwards.
     */
    private final List<Country> shown = new ArrayList<>();
    /**
     * Snapshot taken when the view is created; later loads of the shared list do not change it.
     */
    private List<Country> all;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Context context = requireContext();
        all = Country.getAll();
        // Loads only when nothing has been loaded yet, so a list loaded earlier in another
        // language is kept. If load() throws, the trace is printed and the second getAll() may
        // still return an empty list, leaving the screen empty.
        if (all.isEmpty()) {
            try {
                // Compares only the language part, so any "zh" default locale, whatever its
                // region, gets SIMPLIFIED_CHINESE.
                Country.load(context, Locale.CHINESE.getLanguage().equals(Locale.getDefault().getLanguage())
                        ? Language.SIMPLIFIED_CHINESE : Language.ENGLISH);
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
            all = Country.getAll();
        }
        // 12dp converted to pixels, for example round(12 × 3) = 36 px at density 3.
        int pad = Math.round(12 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        EditText search = new EditText(context);
        search.setSingleLine(true);
        search.setHint(android.R.string.search_go);
        root.addView(search, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        // Height 0 with weight 1 lets the list take all the space left below the search box.
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                TextView row = new TextView(parent.getContext());
                row.setPadding(pad, pad, pad, pad);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // ViewHolder is abstract, so an empty anonymous subclass wraps the row.
                return new RecyclerView.ViewHolder(row) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                // The listener is set again on every bind, so a recycled row always picks the
                // country it currently shows.
                Country country = shown.get(position);
                ((TextView) holder.itemView).setText(country.name + "  +" + country.code);
                holder.itemView.setOnClickListener(v -> pick(country));
            }

            @Override
            public int getItemCount() {
                return shown.size();
            }
        };
        list.setAdapter(adapter);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit can change the whole result, so the adapter gets a full data-set change
                // rather than item updates.
                filter(s.toString());
                adapter.notifyDataSetChanged();
            }
        });
        // An empty query matches everything, so the list opens showing all countries.
        filter("");
        return root;
    }

    /**
     * The query is trimmed, stripped of "+" and lowercased. A country matches if the name contains
     * it, the region code equals it exactly, or the calling code starts with it. For example "+8"
     * becomes "8" and matches 86, 852, 81 and every other code beginning with 8, while "cn"
     * matches region CN plus any name containing "cn".
     */
    private void filter(String query) {
        String q = query.trim().replace("+", "").toLowerCase(Locale.ROOT);
        shown.clear();
        for (Country country : all) {
            if (q.isEmpty() || country.name.toLowerCase(Locale.ROOT).contains(q)
                    || country.locale.toLowerCase(Locale.ROOT).equals(q) || country.code.startsWith(q)) {
                shown.add(country);
            }
        }
    }

    /**
     * Returns without doing anything when the fragment is detached from its activity. If toJson()
     * throws, the activity still finishes, but without the result set here.
     */
    private void pick(Country country) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        try {
            activity.setResult(Activity.RESULT_OK, new Intent().putExtra("country", country.toJson().toString()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        activity.finish();
    }
}
