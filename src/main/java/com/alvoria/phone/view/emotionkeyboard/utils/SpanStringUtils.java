/*
 * Builds a SpannableString in which every bracketed token that EmotionUtils maps to a drawable is
 * shown as an image sized from the given TextView's text size, while the underlying characters
 * stay unchanged.
 */
package com.alvoria.phone.view.emotionkeyboard.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpanStringUtils {
    public static SpannableString getEmotionContent(final int emotionMapType, final Context context, final TextView tv, String source) {
        SpannableString spannableString = new SpannableString(source);
        Resources res = context.getResources();

        // Matches brackets around one or more CJK ideographs or word characters, which covers keys
        // like [0x1f600]; matched tokens without a drawable get no span.
        String regexEmotion = "\\[([\u4e00-\u9fa5\\w])+\\]";
        Pattern patternEmotion = Pattern.compile(regexEmotion);
        Matcher matcherEmotion = patternEmotion.matcher(spannableString);
        while (matcherEmotion.find()) {
            // 获取匹配到的具体字符
            String key = matcherEmotion.group();
            // 匹配字符的开始位置
            int start = matcherEmotion.start();

            Integer imgRes = EmotionUtils.getImgByName(emotionMapType, key);

            if (imgRes != -1) {
                // The cast applies to getTextSize() before the arithmetic, so 40.5px becomes 40,
                // and 40 * 13 / 10 gives a 52px square.
                int size = (int) tv.getTextSize() * 13 / 10;

                Bitmap bitmap = BitmapFactory.decodeResource(res, imgRes);
                Bitmap scaleBitmap = Bitmap.createScaledBitmap(bitmap, size, size, true);
                ImageSpan span = new ImageSpan(context, scaleBitmap);

                // The span covers the whole token, brackets included, so the image takes the place
                // of all of those characters on screen.
                spannableString.setSpan(span, start, start + key.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            }
        }
        return spannableString;
    }
}
