/*
 * Builds one backend call fluently and runs it on an executor. run() makes up to tries attempts,
 * sleeping retryMillis before each retry, and stops at the first reply. After the loop it tells
 * every listener once: success, or the errors from all attempts. post() reads the address from
 * meta-data on each attempt, posts the method, params and a freshly built header as JSON, and
 * parses an HTTP 200 reply as a JSON object. Set the with* options and retry before execute(),
 * since run reads them on the executor thread.
 */
package galnofen.android.core.api;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import galnofen.android.core.Constants;
import galnofen.android.core.GalnofenContext;
import galnofen.android.core.exception.GalnofenException;

import org.json.JSONObject;

/**
 * One call to the backend: the method, its params and the ApiHeader are posted as JSON to the
 * address in the app's meta-data (Constants.METADATA.KEY_API_URL).
 */
public class Api implements Runnable {
	/**
	 * This count includes the first attempt, so retry() gives one call plus two retries.
	 */
	private static final int RETRY_TRIES = 3;

	private final Executor executor;
	private final GalnofenContext context;
	private final JSONObject params = new JSONObject();
	private final Map<String, Object> tags = new HashMap<String, Object>();
	private final List<ApiListener> listeners = new ArrayList<ApiListener>();
	private String method;
	private long retryMillis = 0;
	/**
	 * By default a call makes a single attempt and never sleeps.
	 */
	private int tries = 1;
	private ApiResponse apiResponse;

	Api(Executor executor, GalnofenContext context) {
		this.executor = executor;
		this.context = context;
	}

	public Api withMethod(String method) {
		this.method = method;
		return this;
	}

	/**
	 * A list or map value is sent as a JSON array or object.
	 */
	public Api withParams(String key, Object value) {
		try {
			params.put(key, JSONObject.wrap(value));
		} catch (Exception e) {
			// put throws JSONException for a null key or a non-finite number; the exception is
			// rethrown unchecked so the builder chain needs no try.
			throw new IllegalArgumentException(e);
		}
		return this;
	}

	public Api withListeners(ApiListener... listeners) {
		this.listeners.addAll(Arrays.asList(listeners));
		return this;
	}

	public Api withTag(String key, Object value) {
		tags.put(key, value);
		return this;
	}

	public Object getTag(String key) {
		return tags.get(key);
	}

	/**
	 * Tries again after millis when a try fails, up to three tries.
	 */
	public Api retry(long millis) {
		retryMillis = millis;
		tries = RETRY_TRIES;
		return this;
	}

	/**
	 * Keeps trying every retry interval until a try succeeds or the manager is purged.
	 */
	public Api withInfiniteRetry() {
		// retryMillis is left as it was, so without an earlier retry(millis) attempts follow each
		// other with no pause. Order matters: retry(5000).withInfiniteRetry() retries every 5 s
		// forever, while withInfiniteRetry().retry(5000) resets tries to 3.
		tries = Integer.MAX_VALUE;
		return this;
	}

	public void execute() {
		executor.execute(this);
	}

	public ApiResponse getApiResponse() {
		return apiResponse;
	}

	@Override
	public void run() {
		List<GalnofenException> errors = new ArrayList<GalnofenException>();
		// With retry(1000), a call whose first attempt fails sleeps one second and tries again; if
		// all three attempts fail, errors holds three entries.
		for (int i = 0; i < tries && apiResponse == null; i++) {
			try {
				if (i > 0) {
					Thread.sleep(retryMillis);
				}
				apiResponse = new ApiResponse(post());
			} catch (InterruptedException e) {
				// ApiManager.purge interrupts the sleep or the connection, and the call then ends
				// without calling any listener.
				return;
			} catch (Exception e) {
				errors.add(e instanceof GalnofenException ? (GalnofenException) e
						: new GalnofenException(e));
			}
		}
		// Each listener is called once, on the executor thread, after every attempt is done.
		for (ApiListener listener : listeners) {
			if (apiResponse != null) {
				listener.apiSuccess(this);
			} else {
				listener.apiFailed(this, errors);
			}
		}
	}

	private JSONObject post() throws Exception {
		// The address is read again on each attempt, so a missing key fails every attempt and adds
		// one error each time.
		String url = context.getMetadata().getString(Constants.METADATA.KEY_API_URL);
		if (url == null) {
			throw new GalnofenException("No backend address in " + Constants.METADATA.KEY_API_URL);
		}
		JSONObject body = new JSONObject().put("method", method).put("params", params)
				.put("header", new JSONObject(new ApiHeader(context).get()));
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			int status = connection.getResponseCode();
			// A status of 400 or above is read from the error stream, which may be null, so the
			// loop below guards for null.
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; in != null && (n = in.read(buffer)) > 0;) {
				reply.write(buffer, 0, n);
			}
			// Any status other than 200, even another 2xx such as 201, counts as a failed attempt,
			// with the reply text in the message.
			if (status != HttpURLConnection.HTTP_OK) {
				throw new GalnofenException(method + " failed: HTTP " + status + " " + reply);
			}
			// A reply that is not a JSON object throws JSONException, and run records that attempt
			// as failed.
			return new JSONObject(reply.toString("UTF-8"));
		} finally {
			// The connection is disconnected whether the attempt succeeds or throws.
			connection.disconnect();
		}
	}
}
