/*
 * Turns an embedded table of region and calling-code pairs into Country objects named in a chosen
 * language, and keeps them in one shared static list. load() parses the table, sorts it with that
 * language's Collator, and then swaps the result into the shared list under its lock. getAll()
 * hands out a snapshot copy and destroy() empties the list, so callers see an empty list until
 * load() has run. toJson() gives one country in the form the picker returns.
 */
package com.alvoria.phone.view.phonecode;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A country or region with its international calling code. load() builds the shared list, named
 * in the chosen language and sorted in that language's order; destroy() drops it.
 */
public class Country {
    /** ISO 3166 region and calling code pairs, one per line. */
    private static final String TABLE = "CN 86\nHK 852\nMO 853\nTW 886\nUS 1\nCA 1\nGB 44\nJP 81\nKR 82\nSG 65\n"
            + "MY 60\nTH 66\nVN 84\nPH 63\nID 62\nIN 91\nPK 92\nBD 880\nLK 94\nNP 977\nMM 95\nKH 855\nLA 856\n"
            + "MN 976\nKP 850\nBN 673\nTL 670\nMV 960\nBT 975\nAF 93\nIR 98\nIQ 964\nSY 963\nJO 962\nLB 961\n"
            + "IL 972\nPS 970\nSA 966\nAE 971\nQA 974\nKW 965\nBH 973\nOM 968\nYE 967\nTR 90\nCY 357\nGE 995\n"
            + "AM 374\nAZ 994\nKZ 7\nUZ 998\nTM 993\nKG 996\nTJ 992\nRU 7\nUA 380\nBY 375\nMD 373\nPL 48\n"
            + "CZ 420\nSK 421\nHU 36\nRO 40\nBG 359\nRS 381\nHR 385\nSI 386\nBA 387\nME 382\nMK 389\nAL 355\n"
            + "GR 30\nIT 39\nMT 356\nSM 378\nVA 379\nES 34\nPT 351\nAD 376\nFR 33\nMC 377\nBE 32\nNL 31\nLU 352\n"
            + "DE 49\nAT 43\nCH 41\nLI 423\nDK 45\nNO 47\nSE 46\nFI 358\nIS 354\nIE 353\nEE 372\nLV 371\nLT 370\n"
            + "EG 20\nLY 218\nTN 216\nDZ 213\nMA 212\nSD 249\nSS 211\nET 251\nER 291\nDJ 253\nSO 252\nKE 254\n"
            + "UG 256\nTZ 255\nRW 250\nBI 257\nCD 243\nCG 242\nGA 241\nCM 237\nCF 236\nTD 235\nNG 234\nNE 227\n"
            + "GH 233\nCI 225\nBF 226\nML 223\nSN 221\nGM 220\nGN 224\nGW 245\nSL 232\nLR 231\nTG 228\nBJ 229\n"
            + "MR 222\nCV 238\nAO 244\nZM 260\nZW 263\nMW 265\nMZ 258\nMG 261\nMU 230\nSC 248\nKM 269\nNA 264\n"
            + "BW 267\nZA 27\nLS 266\nSZ 268\nGQ 240\nST 239\nMX 52\nGT 502\nBZ 501\nSV 503\nHN 504\nNI 505\n"
            + "CR 506\nPA 507\nCU 53\nJM 1\nHT 509\nDO 1\nPR 1\nBS 1\nBB 1\nTT 1\nCO 57\nVE 58\nGY 592\nSR 597\n"
            + "EC 593\nPE 51\nBO 591\nBR 55\nPY 595\nUY 598\nAR 54\nCL 56\nAU 61\nNZ 64\nPG 675\nFJ 679\nSB 677\n"
            + "VU 678\nWS 685\nTO 676\nKI 686\nNR 674\nTV 688\nFM 691\nMH 692\nPW 680\n";

    /**
     * Shared by all callers and guarded by synchronizing on itself; every read and write in this
     * class goes through that lock.
     */
    private static final List<Country> countries = new ArrayList<>();

    /** Region code, e.g. "CN". */
    public final String locale;
    /** Calling code without "+", e.g. "86". */
    public final String code;
    /**
     * Display name in the language passed to load(), and also the sort key; for example "China"
     * for CN under ENGLISH.
     */
    public final String name;

    public Country(String locale, String code, String name) {
        this.locale = locale;
        this.code = code;
        this.name = name;
    }

    /**
     * The whole list is built and sorted locally and swapped in at the end, so readers never see
     * it half filled or unsorted. Lines without exactly two space-separated parts are skipped.
     * Several regions share a code (US, CA, JM and others all use 1), so locale is the distinct
     * key, not code.
     */
    public static void load(Context context, Language language) throws IOException, JSONException {
        List<Country> loaded = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new StringReader(TABLE));
        for (String line; (line = reader.readLine()) != null; ) {
            String[] parts = line.trim().split(" ");
            if (parts.length == 2) {
                // A Locale with no language and only a region, so getDisplayCountry names the
                // region in the target language.
                String name = new Locale("", parts[0]).getDisplayCountry(language.locale);
                loaded.add(new Country(parts[0], parts[1], name));
            }
        }
        // Collator orders names by the language's own rules rather than by raw char values, so
        // accented or Chinese names fall where readers of that language expect.
        final Collator collator = Collator.getInstance(language.locale);
        Collections.sort(loaded, (a, b) -> collator.compare(a.name, b.name));
        // Clear and refill happen under the same lock that getAll() and destroy() take, so a
        // concurrent reader gets either the old list or the new one.
        synchronized (countries) {
            countries.clear();
            countries.addAll(loaded);
        }
    }

    public static List<Country> getAll() {
        synchronized (countries) {
            // Returns a copy, so callers can keep or filter it while a later load() or destroy()
            // changes the shared list.
            return new ArrayList<>(countries);
        }
    }

    public static void destroy() {
        synchronized (countries) {
            countries.clear();
        }
    }

    /** The form handed back by the picker: {"locale": "CN", "code": "86", "name": "中国"}. */
    public JSONObject toJson() throws JSONException {
        // Each put returns the same object, so the three keys are chained onto one JSONObject.
        return new JSONObject().put("locale", locale).put("code", code).put("name", name);
    }
}
