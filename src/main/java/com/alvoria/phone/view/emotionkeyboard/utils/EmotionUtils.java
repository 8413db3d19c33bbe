/*
 * Maps bracketed hex tokens such as [0x1f600] to bundled drawable resources, and turns such tokens
 * in text back into real characters. The classic map is filled once in the static initializer, and
 * getImgByName and getEmojiMap pick it by the type constant. Unknown types get -1 or an empty map
 * instead. SpanStringUtils looks up each bracketed match through getImgByName, so the map keys
 * must carry the square brackets exactly as they appear in the text. unicodeToString does not use
 * the map: it decodes whatever bracketed token Integer.decode and Character.toChars accept.
 */
package com.alvoria.phone.view.emotionkeyboard.utils;

import android.util.ArrayMap;

import com.alvoria.phone.R;
import com.alvoria.phone.utils.LogUtil;
import com.yuyh.library.imgsel.utils.LogUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表情分类 工具类
 */
public class EmotionUtils {
    private static final String TAG = "EmotionUtils";

    /**
     * The only type value that selects a real map; every other value falls to the default branches
     * below.
     */
    public static final int EMOTION_CLASSIC_TYPE = 1;

    // 空表情集合
    public static Map<String, Integer> EMPTY_MAP = new ArrayMap<>();

    /**
     * Keys are the literal tokens "[0x" + lowercase hex + "]" and values are the matching e_<hex>
     * drawable IDs; lookups are case-sensitive, so "[0x1F600]" finds nothing.
     */
    public static Map<String, Integer> EMOTION_CLASSIC_MAP;

    static {
        // LinkedHashMap keeps insertion order, so iterating the map yields the entries in exactly
        // the order of the put calls below, and reordering these lines reorders them for any
        // caller that walks the map.
        EMOTION_CLASSIC_MAP = new LinkedHashMap<>();
        EMOTION_CLASSIC_MAP.put("[0x1f600]", R.drawable.e_1f600);
        EMOTION_CLASSIC_MAP.put("[0x1f601]", R.drawable.e_1f601);
        EMOTION_CLASSIC_MAP.put("[0x1f602]", R.drawable.e_1f602);
        EMOTION_CLASSIC_MAP.put("[0x1f603]", R.drawable.e_1f603);
        EMOTION_CLASSIC_MAP.put("[0x1f605]", R.drawable.e_1f605);
        EMOTION_CLASSIC_MAP.put("[0x1f606]", R.drawable.e_1f606);
        EMOTION_CLASSIC_MAP.put("[0x1f607]", R.drawable.e_1f607);
        EMOTION_CLASSIC_MAP.put("[0x1f608]", R.drawable.e_1f608);
        EMOTION_CLASSIC_MAP.put("[0x1f609]", R.drawable.e_1f609);
        EMOTION_CLASSIC_MAP.put("[0x1f610]", R.drawable.e_1f610);
        EMOTION_CLASSIC_MAP.put("[0x1f611]", R.drawable.e_1f611);
        EMOTION_CLASSIC_MAP.put("[0x1f612]", R.drawable.e_1f612);
        EMOTION_CLASSIC_MAP.put("[0x1f613]", R.drawable.e_1f613);
        EMOTION_CLASSIC_MAP.put("[0x1f614]", R.drawable.e_1f614);
        EMOTION_CLASSIC_MAP.put("[0x1f615]", R.drawable.e_1f615);
        EMOTION_CLASSIC_MAP.put("[0x1f616]", R.drawable.e_1f616);
        EMOTION_CLASSIC_MAP.put("[0x1f617]", R.drawable.e_1f617);
        EMOTION_CLASSIC_MAP.put("[0x1f618]", R.drawable.e_1f618);
        EMOTION_CLASSIC_MAP.put("[0x1f619]", R.drawable.e_1f619);
        EMOTION_CLASSIC_MAP.put("[0x1f620]", R.drawable.e_1f620);
        EMOTION_CLASSIC_MAP.put("[0x1f621]", R.drawable.e_1f621);
        EMOTION_CLASSIC_MAP.put("[0x1f622]", R.drawable.e_1f622);
        EMOTION_CLASSIC_MAP.put("[0x1f623]", R.drawable.e_1f623);
        EMOTION_CLASSIC_MAP.put("[0x1f624]", R.drawable.e_1f624);
        EMOTION_CLASSIC_MAP.put("[0x1f625]", R.drawable.e_1f625);
        EMOTION_CLASSIC_MAP.put("[0x1f626]", R.drawable.e_1f626);
        EMOTION_CLASSIC_MAP.put("[0x1f627]", R.drawable.e_1f627);
        EMOTION_CLASSIC_MAP.put("[0x1f628]", R.drawable.e_1f628);
        EMOTION_CLASSIC_MAP.put("[0x1f629]", R.drawable.e_1f629);
        EMOTION_CLASSIC_MAP.put("[0x1f630]", R.drawable.e_1f630);
        EMOTION_CLASSIC_MAP.put("[0x1f631]", R.drawable.e_1f631);
        EMOTION_CLASSIC_MAP.put("[0x1f632]", R.drawable.e_1f632);
        EMOTION_CLASSIC_MAP.put("[0x1f633]", R.drawable.e_1f633);
        EMOTION_CLASSIC_MAP.put("[0x1f634]", R.drawable.e_1f634);
        EMOTION_CLASSIC_MAP.put("[0x1f635]", R.drawable.e_1f635);
        EMOTION_CLASSIC_MAP.put("[0x1f636]", R.drawable.e_1f636);
        EMOTION_CLASSIC_MAP.put("[0x1f637]", R.drawable.e_1f637);
        EMOTION_CLASSIC_MAP.put("[0x1f60a]", R.drawable.e_1f60a);
        EMOTION_CLASSIC_MAP.put("[0x1f60b]", R.drawable.e_1f60b);
        EMOTION_CLASSIC_MAP.put("[0x1f60c]", R.drawable.e_1f60c);
        EMOTION_CLASSIC_MAP.put("[0x1f60d]", R.drawable.e_1f60d);
        EMOTION_CLASSIC_MAP.put("[0x1f60e]", R.drawable.e_1f60e);
        EMOTION_CLASSIC_MAP.put("[0x1f60f]", R.drawable.e_1f60f);
        EMOTION_CLASSIC_MAP.put("[0x1f61a]", R.drawable.e_1f61a);
        EMOTION_CLASSIC_MAP.put("[0x1f61c]", R.drawable.e_1f61c);
        EMOTION_CLASSIC_MAP.put("[0x1f61d]", R.drawable.e_1f61d);
        EMOTION_CLASSIC_MAP.put("[0x1f61e]", R.drawable.e_1f61e);
        EMOTION_CLASSIC_MAP.put("[0x1f61f]", R.drawable.e_1f61f);
        EMOTION_CLASSIC_MAP.put("[0x1f62a]", R.drawable.e_1f62a);
        EMOTION_CLASSIC_MAP.put("[0x1f62b]", R.drawable.e_1f62b);
        EMOTION_CLASSIC_MAP.put("[0x1f62c]", R.drawable.e_1f62c);
        EMOTION_CLASSIC_MAP.put("[0x1f62d]", R.drawable.e_1f62d);
        EMOTION_CLASSIC_MAP.put("[0x1f62f]", R.drawable.e_1f62f);
        // Four-digit keys share the map with five-digit ones because lookup only needs the exact
        // string; in unicodeToString, 0x263a decodes to a single char, while 0x1f600 becomes a
        // two-char surrogate pair.
        EMOTION_CLASSIC_MAP.put("[0x263a]", R.drawable.e_263a);
        EMOTION_CLASSIC_MAP.put("[0x1f3a4]", R.drawable.e_1f3a4);
        EMOTION_CLASSIC_MAP.put("[0x1f3b2]", R.drawable.e_1f3b2);
        EMOTION_CLASSIC_MAP.put("[0x1f3b5]", R.drawable.e_1f3b5);
        EMOTION_CLASSIC_MAP.put("[0x1f3c0]", R.drawable.e_1f3c0);
        EMOTION_CLASSIC_MAP.put("[0x1f3c2]", R.drawable.e_1f3c2);
        EMOTION_CLASSIC_MAP.put("[0x1f3e1]", R.drawable.e_1f3e1);
        EMOTION_CLASSIC_MAP.put("[0x1f004]", R.drawable.e_1f004);
        EMOTION_CLASSIC_MAP.put("[0x1f4a1]", R.drawable.e_1f4a1);
        EMOTION_CLASSIC_MAP.put("[0x1f4a2]", R.drawable.e_1f4a2);
        EMOTION_CLASSIC_MAP.put("[0x1f4a3]", R.drawable.e_1f4a3);
        EMOTION_CLASSIC_MAP.put("[0x1f4a4]", R.drawable.e_1f4a4);
        EMOTION_CLASSIC_MAP.put("[0x1f4a9]", R.drawable.e_1f4a9);
        EMOTION_CLASSIC_MAP.put("[0x1f4aa]", R.drawable.e_1f4aa);
        EMOTION_CLASSIC_MAP.put("[0x1f4b0]", R.drawable.e_1f4b0);
        EMOTION_CLASSIC_MAP.put("[0x1f4de]", R.drawable.e_1f4de);
        EMOTION_CLASSIC_MAP.put("[0x1f4e2]", R.drawable.e_1f4e2);
        EMOTION_CLASSIC_MAP.put("[0x1f6ab]", R.drawable.e_1f6ab);
        EMOTION_CLASSIC_MAP.put("[0x1f6bf]", R.drawable.e_1f6bf);
        EMOTION_CLASSIC_MAP.put("[0x1f30f]", R.drawable.e_1f30f);
        EMOTION_CLASSIC_MAP.put("[0x1f33b]", R.drawable.e_1f33b);
        EMOTION_CLASSIC_MAP.put("[0x1f35a]", R.drawable.e_1f35a);
        EMOTION_CLASSIC_MAP.put("[0x1f36b]", R.drawable.e_1f36b);
        EMOTION_CLASSIC_MAP.put("[0x1f37b]", R.drawable.e_1f37b);
        EMOTION_CLASSIC_MAP.put("[0x1f44a]", R.drawable.e_1f44a);
        EMOTION_CLASSIC_MAP.put("[0x1f46b]", R.drawable.e_1f46b);
        EMOTION_CLASSIC_MAP.put("[0x1f47b]", R.drawable.e_1f47b);
        EMOTION_CLASSIC_MAP.put("[0x1f47c]", R.drawable.e_1f47c);
        EMOTION_CLASSIC_MAP.put("[0x1f47d]", R.drawable.e_1f47d);
        EMOTION_CLASSIC_MAP.put("[0x1f47f]", R.drawable.e_1f47f);
        EMOTION_CLASSIC_MAP.put("[0x1f48a]", R.drawable.e_1f48a);
        EMOTION_CLASSIC_MAP.put("[0x1f48b]", R.drawable.e_1f48b);
        EMOTION_CLASSIC_MAP.put("[0x1f48d]", R.drawable.e_1f48d);
        EMOTION_CLASSIC_MAP.put("[0x1f52b]", R.drawable.e_1f52b);
        EMOTION_CLASSIC_MAP.put("[0x1f64a]", R.drawable.e_1f64a);
        EMOTION_CLASSIC_MAP.put("[0x1f64f]", R.drawable.e_1f64f);
        EMOTION_CLASSIC_MAP.put("[0x1f91d]", R.drawable.e_1f91d);
        EMOTION_CLASSIC_MAP.put("[0x1f319]", R.drawable.e_1f319);
        EMOTION_CLASSIC_MAP.put("[0x1f332]", R.drawable.e_1f332);
        EMOTION_CLASSIC_MAP.put("[0x1f339]", R.drawable.e_1f339);
        EMOTION_CLASSIC_MAP.put("[0x1f349]", R.drawable.e_1f349);
        EMOTION_CLASSIC_MAP.put("[0x1f356]", R.drawable.e_1f356);
        EMOTION_CLASSIC_MAP.put("[0x1f366]", R.drawable.e_1f366);
        EMOTION_CLASSIC_MAP.put("[0x1f377]", R.drawable.e_1f377);
        EMOTION_CLASSIC_MAP.put("[0x1f381]", R.drawable.e_1f381);
        EMOTION_CLASSIC_MAP.put("[0x1f382]", R.drawable.e_1f382);
        EMOTION_CLASSIC_MAP.put("[0x1f384]", R.drawable.e_1f384);
        EMOTION_CLASSIC_MAP.put("[0x1f389]", R.drawable.e_1f389);
        EMOTION_CLASSIC_MAP.put("[0x1f393]", R.drawable.e_1f393);
        EMOTION_CLASSIC_MAP.put("[0x1f434]", R.drawable.e_1f434);
        EMOTION_CLASSIC_MAP.put("[0x1f436]", R.drawable.e_1f436);
        EMOTION_CLASSIC_MAP.put("[0x1f437]", R.drawable.e_1f437);
        EMOTION_CLASSIC_MAP.put("[0x1f451]", R.drawable.e_1f451);
        EMOTION_CLASSIC_MAP.put("[0x1f484]", R.drawable.e_1f484);
        EMOTION_CLASSIC_MAP.put("[0x1f494]", R.drawable.e_1f494);
        EMOTION_CLASSIC_MAP.put("[0x1f525]", R.drawable.e_1f525);
        EMOTION_CLASSIC_MAP.put("[0x1f556]", R.drawable.e_1f556);
        EMOTION_CLASSIC_MAP.put("[0x1f648]", R.drawable.e_1f648);
        EMOTION_CLASSIC_MAP.put("[0x1f649]", R.drawable.e_1f649);
        EMOTION_CLASSIC_MAP.put("[0x1f680]", R.drawable.e_1f680);
        EMOTION_CLASSIC_MAP.put("[0x2b50]", R.drawable.e_2b50);
        EMOTION_CLASSIC_MAP.put("[0x23f0]", R.drawable.e_23f0);
        EMOTION_CLASSIC_MAP.put("[0x23f3]", R.drawable.e_23f3);
        EMOTION_CLASSIC_MAP.put("[0x26a1]", R.drawable.e_26a1);
        EMOTION_CLASSIC_MAP.put("[0x26bd]", R.drawable.e_26bd);
        EMOTION_CLASSIC_MAP.put("[0x26c4]", R.drawable.e_26c4);
        EMOTION_CLASSIC_MAP.put("[0x26c5]", R.drawable.e_26c5);
        EMOTION_CLASSIC_MAP.put("[0x261d]", R.drawable.e_261d);
        EMOTION_CLASSIC_MAP.put("[0x270a]", R.drawable.e_270a);
        EMOTION_CLASSIC_MAP.put("[0x270b]", R.drawable.e_270b);
        EMOTION_CLASSIC_MAP.put("[0x270c]", R.drawable.e_270c);
        EMOTION_CLASSIC_MAP.put("[0x270f]", R.drawable.e_270f);
        EMOTION_CLASSIC_MAP.put("[0x2600]", R.drawable.e_2600);
        EMOTION_CLASSIC_MAP.put("[0x2601]", R.drawable.e_2601);
        EMOTION_CLASSIC_MAP.put("[0x2614]", R.drawable.e_2614);
        EMOTION_CLASSIC_MAP.put("[0x2615]", R.drawable.e_2615);
        EMOTION_CLASSIC_MAP.put("[0x2744]", R.drawable.e_2744);
    }

    /**
     * Resolves a full token, brackets included, to a drawable ID. For example, (1, "[0x1f600]")
     * yields R.drawable.e_1f600, while (1, "[smile]") or any type other than 1 yields -1.
     */
    public static int getImgByName(int emotionType, String imgName) {
        Integer integer = null;

        switch (emotionType) {
            //经典表情转义
            case EMOTION_CLASSIC_TYPE:
                integer = EMOTION_CLASSIC_MAP.get(imgName);
                break;
            default:
                // Unknown types only log here; integer stays null and the method falls through to
                // the -1 result.
                LogUtils.e("the emojiMap is null!! Handle Yourself ");
        }
        // -1 is the not-found value that callers compare against; unboxing happens only after the
        // null check, so a missing key cannot throw.
        return integer == null ? -1 : integer;
    }

    /**
     * 获取展示layout对应的表情集合
     */
    public static Map<String, Integer> getEmojiMap(int type) {
        // The returned map is the shared static instance, not a copy, so writing to it changes
        // what every caller sees.
        Map<String, Integer> emojiMap;
        switch (type) {
            case EMOTION_CLASSIC_TYPE:
                emojiMap = EMOTION_CLASSIC_MAP;
                break;
            default:
                emojiMap = EMPTY_MAP;
                break;
        }
        return emojiMap;
    }

    /**
     * unicode 转字符串
     */
    public static String unicodeToString(String str) {
        // Inside the outer brackets, nested classes form a union: 0, x, X, hex digits, a literal
        // '+' and all word characters. So tokens like [abc] or [12] also match, and only the
        // decode step below decides whether they get replaced; [12] decodes as decimal 12 and is
        // replaced by that control character.
        Pattern p = Pattern.compile("\\[([0[xX][[0-9a-fA-F]]+\\w])+\\]");
        // The matcher keeps scanning the original string, and reassigning str below does not
        // change what it sees, so match positions stay valid after replacements.
        Matcher m = p.matcher(str);
        while (m.find()) {
            String emozi = m.group();
            char[] chars = null;
            try {
                // Strips the brackets and parses the rest with Integer.decode, which accepts 0x,
                // 0X, # and leading-zero octal as well as decimal. "[0x1f600]" gives 128512, which
                // is above 0xFFFF, so toChars returns a surrogate pair.
                chars = Character.toChars(Integer.decode(emozi.substring(1, emozi.length() - 1)));
            } catch (IllegalArgumentException e) {
                // NumberFormatException from decode and the out-of-range error from toChars are
                // both IllegalArgumentException, so a token such as [abc] or [0x7fffffff] is left
                // in the text unchanged.
                continue;
            }
            LogUtil.d(TAG, "string2unicode ==> " + String.valueOf(chars));
            // String.replace swaps every occurrence of the token at once, so when the matcher
            // later reaches a repeat of the same token there is nothing left to replace.
            str = str.replace(emozi, String.valueOf(chars));
        }
        LogUtil.d(TAG, "string2unicode ==> " + str);
        return str;
    }

}
