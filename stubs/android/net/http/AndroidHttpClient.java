/*
 * Stand-in for android.net.http.AndroidHttpClient, which current Android versions no longer ship:
 * only the members FileDownloader calls, handing the work on to Apache HttpClient 4.x
 * (org.apache.httpcomponents:httpclient).
 */
package android.net.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

@SuppressWarnings("deprecation")
public final class AndroidHttpClient {
	private final DefaultHttpClient client = new DefaultHttpClient();

	private AndroidHttpClient(String userAgent) {
		HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
	}

	/**
	 * Only the user agent is set; Android's newInstance also disables redirects and sets 60-second
	 * timeouts.
	 */
	public static AndroidHttpClient newInstance(String userAgent) {
		return new AndroidHttpClient(userAgent);
	}

	public HttpParams getParams() {
		return client.getParams();
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return client.execute(request);
	}

	/** Releases the connections. */
	public void close() {
		client.getConnectionManager().shutdown();
	}
}
