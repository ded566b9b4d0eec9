/*
 * Robolectric shadow that replaces the Facebook SDK's connection factory, so the SDK's requests
 * can run on the JDK.
 */
package jp.co.lornemex.android.btc.en;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The Facebook SDK sets chunked streaming on every connection, which the JDK's HttpURLConnection
 * refuses for a GET (Android's does not). This opens the connection as the SDK does, without it.
 */
@Implements(className = "com.facebook.Request", isInAndroidSdk = false)
public class ShadowFacebookConnection {
	@Implementation
	protected static HttpURLConnection createConnection(URL url) throws IOException {
		// openConnection does not contact the server yet; the connection comes back unconnected,
		// with only these two headers set.
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestProperty("User-Agent", "FBAndroidSDK");
		connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
		return connection;
	}
}
