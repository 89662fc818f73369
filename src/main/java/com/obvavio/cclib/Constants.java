/*
 * Holds shared constants: regular expressions for URLs and amounts, a wake-lock timeout, and
 * preference keys for bubble visibility and other stored values. It also holds mutable static
 * flags that mirror those bubble settings.
 */
package com.obvavio.cclib;

public class Constants {

    /**
     * The scheme is optional and may be lower or upper case. The host needs at least two
     * dot-separated labels, optionally followed by a path that may include colons, query and
     * fragment characters.
     */
    public static final String URL_PATTERN = "(http://)?(https://)?(HTTP://)?(HTTPS://)?[a-zA-Z_0-9\\-]+(\\.\\w[a-zA-Z_0-9\\-]+)+(/[:#&\\n\\-=?\\+\\%/\\.\\w]+)?";

	/**
	 * Requires an explicit scheme and is wrapped in .* on both ends, so String.matches succeeds
	 * when a URL appears anywhere in the text. Unlike URL_PATTERN, its path class has no colon.
	 */
	public static final String URL_DETECTION_PATTERN = ".*(http://|https://|HTTP://|HTTPS://)[a-zA-Z_0-9\\-]+(\\.\\w[a-zA-Z_0-9\\-]+)+(/[#&\\n\\-=?\\+\\%/\\.\\w]+)?.*";

	/**
	 * One or more digits, an optional point, then any digits: this accepts 12, 12. and 12.50 but
	 * not .50.
	 */
	public static final String AMOUNT_PATTERN = "\\d+\\.?\\d*";
	
	//Time to release the power lock
	public final static Long POWERLOCK_TIMEOUT = 10000l;

    public static final String BIZ_GRP_ID_KEY = "bizid";

    public static final String BIZ_GRP_ID_TOC = "1857";

    public static final String REFERRER_URI = "refuri";

    /**
     * Preference keys under which the per-screen bubble settings are stored.
     */
    public static final String SHOW_BUBBLES_SETTINGS_PREF_KEY = "bubsetf";

    //Notif actions
    public static final int MAXLEN_PER_NOTIFITEM = 35;

    public static final String LAST_UPDATED_CONTACT_ID = "ltcntid";

    //File upload
    public static final String FILESTOSEND = "tosend";

    //Type of indicators
    public static final String SHOW_BUBBLES_MAINSCR_PREF_KEY = "bubmain";
    public static final String SHOW_BUBBLES_PROFILESCR_PREF_KEY = "showbubind";
    public static final String SHOW_BUBBLES_ORD_MED_PREF_KEY = "bubordmed";
    public static final String SHOW_BUBBLES_CONVSCR_DISCUSSION_PREF_KEY = "bubconvdisc";
    public static final String SHOW_BUBBLES_CONVSCR_ONLOAD_PREF_KEY = "bubconvld";
    public static final String SHOW_BUBBLES_CONVSCR_AUDIO_PREF_KEY = "bubconvaudio";
    public static final String SHOW_BUBBLES_CONVSCR_ONFWD_PREF_KEY = "bubconvfwd";
    public static final String SHOW_BUBBLES_CONVSCR_RECALL_PREF_KEY = "bubconvrecall";
    public static final String SHOW_BUBBLES_ATTACH_PREF_KEY = "bubattld";
    public static final String SHOW_BUBBLES_LAUNCHER_ONLOAD_PREF_KEY = "bublnch";

    //Others
    public static final String SHOW_BUBBLES_TRACE_ROUTE_PREF_KEY = "bubtrcrtld";
    public static final String SHOW_BUBBLES_GET_ROUTES_PREF_KEY = "bubgetrtld";
    public static final String SHOW_BUBBLES_SETTINGS_GDLOCK_PREF_KEY = "bubsetgdlk";

    //Flags values
    public static boolean showBubbleMainScrLoad;
    public static boolean showBubbleProfileScrLoad;
    public static boolean showBubbleImpPing;
    public static boolean showBubbleLauncherLoad;
    public static boolean showBubbleFwd;
    public static boolean showBubbleDiscussion;
    public static boolean showBubbleIpCall;
    public static boolean showBubbleAttach;
    public static boolean showBubbleAudio;
    public static boolean showBubbleRecall;

    public static final String PROFILE_PIC_ID_FLD_NAME = "ProfilePicID";

    public static final String SEND_JUST_INST_MSG = "justin";
}
