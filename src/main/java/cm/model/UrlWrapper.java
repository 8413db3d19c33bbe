/*
 * Fills a format template's placeholders with the given arguments through String.format.
 */
package cm.model;

public class UrlWrapper {

    public static String assembly(String url, Object... args){
        return String.format(url, args);
    }
}
