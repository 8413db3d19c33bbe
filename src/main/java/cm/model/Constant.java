/*
 * Holds the HTTP authorization header name and String.format templates for server endpoints, whose
 * %s placeholders are filled positionally, for example through UrlWrapper.assembly.
 */
package cm.model;

public class Constant {
    public static final String HTTP_AUTH_HEADER = "Authorization";

    // ECM URL formats
    public static final String ECM_GET_ISP = "%s/ecm/isp/getISP";
    /**
     * Eight placeholders: base URL, terminal name, location, isp, user id, password, type and
     * version code, inserted by String.format without URL encoding.
     */
    public static final String ECM_PRE_REGISTER = "%s/ecm/terminal/register?terminalName=%s&location=%s&operate=login&isp=%s&userId=%s&userPwd=%s&type=%s&versionCode=%s";

    // EMCU URL formats
    public static final String EMCU_TOKENS = "%s/tokens";
    public static final String EMCU_GET_ROOMS = "%s/rooms/name:%s";
}
