package com.fenbetra.connection;

import android.content.Context;

import com.fenbetra.utility.Utility;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Where the API server is and how a request proves itself to it. The time is taken once, when the
 * object is made, so postTime and hash of one request always agree.
 */
public class LLConnection {
	// The shipped placeholder; the "api_secret" preference replaces it.
	public static final String DEFAULT_SECRET = "YOUR_API_SECRET";
	private static final String LIVE_URL = "https://www.fenbetra.com/api/3/";
	private static final String LABS_URL = "https://labs.fenbetra.com/api/3/";

	private final Context mContext;
	private final String publicKey;

	public LLConnection(Context context) {
		mContext = context;
		publicKey = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}

	/**
	 * The "api_url" preference when set (e.g. a server on this machine), else labs or live by
	 * "use_labs".
	 */
	public String getBaseUrl() {
		String url = Utility.getStringPreference(mContext, "api_url", "");
		if (url != null && !url.isEmpty())
			return url;
		return Utility.getBooleanPreference(mContext, "use_labs", false) ? LABS_URL : LIVE_URL;
	}

	/** Sent as postTime: "yyyy-MM-dd HH:mm:ss". */
	public String getPublicKey() {
		return publicKey;
	}

	/** md5(secret + md5(postTime)), lower-case hex. */
	public String getApiHash() {
		String secret = Utility.getStringPreference(mContext, "api_secret", DEFAULT_SECRET);
		return Utility.generateMD5(secret + Utility.generateMD5(publicKey));
	}
}
