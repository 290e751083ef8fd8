/*
 * Answers search suggestion queries for locations by asking the location server for matches to the
 * typed text and returning them as rows of a suggestion cursor. query builds the request URL,
 * checks the internet lock and connectivity, fetches JSON with short timeouts, then turns each
 * result into a row with a name, a second line and the result's JSON as intent data. Failed
 * fetches and empty results become a single error row, except under a TV authority, where they
 * give no rows. The other provider methods do nothing.
 */
package yo.host.ui.location.organizer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Dispatcher;
import rs.lib.Log2;
import rs.lib.LoadError;
import rs.lib.json.JsonUtil;
import rs.lib.locale.LocaleManager;
import rs.lib.net.InternetAccessLock;
import rs.lib.util.StringUtil;

import yo.app.R;
import yo.lib.model.server.YoServer;

public class LocationSuggestionProvider extends ContentProvider {
	private String myServerUrl;
	private String myLanguage;

	@Override
	public int delete(Uri arg0, String arg1, String[] arg2) {
		return 0;
	}

	@Override
	public String getType(Uri arg0) {
		return null;
	}

	@Override
	public Uri insert(Uri arg0, ContentValues arg1) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] fields, String selection, String[] args, String sort) {
		Log2.info("LocationSuggestionProvider.query()");
		// Server URL and language are read on the first query and kept for later ones; if the
		// server URL was null then, the lookup repeats on the next query.
		if (myServerUrl == null) {
			myServerUrl = YoServer.geti().locationServerUrl;
			myLanguage = LocaleManager.getLanguage(LocaleManager.getLocale());
		}
		// Every row added below fills these columns in this order, with icons given as drawable
		// resource ids.
		String[] columns = { "_id", "suggest_text_1", "suggest_text_2", "suggest_intent_data", "suggest_icon_1",
				"suggest_result_card_image", "suggest_content_type" };
		MatrixCursor cursor = new MatrixCursor(columns);
		String query = uri.getLastPathSegment().toLowerCase(Locale.getDefault());
		// When the URI has no typed text, its last segment is the suggest path name itself, so it
		// is replaced by an empty query.
		if ("search_suggest_query".equals(query)) {
			query = "";
		}
		// An authority containing ".tv" switches to TV behaviour, which adds no rows for empty
		// results or errors.
		boolean forTV = (uri.getAuthority().indexOf(".tv") != -1);
		String queryEnc = null;
		try {
			queryEnc = URLEncoder.encode(query, "utf-8");
		}
		catch (UnsupportedEncodingException e) {
			Log2.error(e);
			return null;
		}
		if (myServerUrl == null) {
			Log2.error("serverUrl is null");
			cursor = null;
		}
		else {
			// Latin text passes the length gate and is sent with min_term_length=1; other text
			// needs at least three characters, so a two-character non-Latin query makes no request
			// and returns an empty cursor.
			int minTermLength = StringUtil.isLatin(query) ? 1 : -1;
			if (minTermLength != -1 || query.length() > 2) {
				String urlString = myServerUrl + "/cgi-bin/location_suggestion_search/index.pl/autocomplete?term=" + queryEnc;
				urlString += "&max_response_count=20";
				if (minTermLength != -1) urlString += "&min_term_length=" + minTermLength;
				if (myLanguage != null) urlString += "&lang=" + myLanguage;
				Exception error = null;
				boolean isNetworkAvailable = false;
				Response response = null;
				InputStream inputStream = null;
				ByteArrayOutputStream outputStream = null;
				JSONArray array = null;
				try {
					// These checks set error without throwing, so with the lock set or no
					// connection, no request is made and the error row is built below.
					if (InternetAccessLock.isLocked()) {
						error = new LoadError("internetAccessLocked", "No connection");
					}
					if (error == null) {
						isNetworkAvailable = Dispatcher.geti().isOnline();
						if (!isNetworkAvailable) {
							error = new LoadError("noConnection", "No connection");
						}
					}
					if (error == null) {
						Log2.info(String.format("LocationSuggestionProvider.query(): urlString=%s", urlString));
						OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();
						// The timeouts bound how long a query can block; a timeout surfaces as an
						// IOException and is caught below.
						httpBuilder.connectTimeout(2, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS)
								.writeTimeout(5, TimeUnit.SECONDS);
						OkHttpClient httpClient = httpBuilder.build();
						Request.Builder requestBuilder = new Request.Builder();
						requestBuilder.url(urlString);
						Request request = requestBuilder.build();
						response = httpClient.newCall(request).execute();
						if (response == null) {
							Log2.info("LocationSuggestionProvider.query(): response null!");
							error = new Exception("response null!");
						}
						else {
							Log2.info(String.format("LocationSuggestionProvider.query(): response code=%d, success=%b", response.code(), response.isSuccessful()));
							// A non-success status is recorded as an httpError and its body is
							// closed here, because the finally block only closes the stream opened
							// for a successful response.
							if (!response.isSuccessful()) {
								error = new LoadError("httpError", "Http error " + response.code());
								if (response.body() != null) {
									response.body().close();
								}
							}
							else {
								// The whole body is copied into memory and decoded as UTF-8; a
								// body that is not a JSON array sets error and leads to the error
								// row.
								InputStream instream = response.body().byteStream();
								inputStream = new BufferedInputStream(instream);
								outputStream = new ByteArrayOutputStream();
								copy(inputStream, outputStream);
								byte[] bytes = outputStream.toByteArray();
								Log2.info(String.format("LocationSuggestionProvider.query(): response bytes read %d", bytes.length));
								try {
									String s = new String(bytes, "UTF-8");
									array = new JSONArray(s);
								}
								catch (Exception e) {
									error = e;
								}
							}
						}
					}
				}
				catch (IOException e) {
					error = e;
				}
				finally {
					if (inputStream != null) {
						try {
							inputStream.close();
						}
						catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (outputStream != null) {
						try {
							outputStream.close();
						}
						catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

				if (error == null) {
					if (array.length() == 0) {
						if (!forTV) {
							cursor.addRow(
										new Object[]{
												"0",
												LocaleManager.translate("Nothing was found for \"{0}\"", new String[]{query}),
												"",
												"error",
												R.drawable.ic_action_about,
												R.drawable.ic_yowindow_card,
												"application/mime"
										}
							);
						}
					} else {
						int size = array.length();
						// Reset for each entry, so an entry whose "value" lacks ", " gets an
						// empty second line. "A, B" gives "B".
						String formattedCoord = "";
						for (int i = 0; i < size; i++) {
							try {
								// Each element is read as an object with geoname_id, name and
								// value; a missing key stops the loop but keeps the rows already
								// added.
								JSONObject o = (JSONObject) array.get(i);
								String id = o.getString("geoname_id");
								String name = o.getString("name");
								if (Log2.debug) name += " \"" + id + "\"";
								String refStr = o.getString("value");
								int commaIndex = refStr.indexOf(", ");
								formattedCoord = "";
								if (commaIndex != -1) {
									formattedCoord = refStr.substring(commaIndex + 2);
								}
								// The full result object as text goes into the intent data column,
								// so selecting a suggestion passes all its fields on.
								cursor.addRow(
									new Object[]{
										id,
										name,
										formattedCoord,
										JsonUtil.toText(o),
										R.drawable.ic_empty,
										R.drawable.ic_yowindow_card,
										"application/mime"
									}
								);
							}
							catch (JSONException e) {
								Log2.error(e);
								break;
							}
						}
					}
				}
				else {
					// Under a TV authority, an error yields an empty cursor instead of an error
					// row.
					if (forTV) {
						return cursor;
					}

					String caption = LocaleManager.translate("Network error");
					// isNetworkAvailable stays false when the internet lock is set, so both the
					// lock and an offline device show "Network not available"; HTTP, IO and parse
					// failures show "Network error".
					if (!isNetworkAvailable) caption = LocaleManager.translate("Network not available");
					cursor.addRow(
							new Object[]{
									"0",
									caption,
									"",
									"error",
									R.drawable.ic_action_about,
									R.drawable.ic_yowindow_card,
									"application/mime"
							}
					);
				}
			}
		}
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		return 0;
	}
	/**
	 * Copies until the stream ends, in 4096-byte chunks; read and write failures reach the
	 * IOException handler in query.
	 */
	private void copy(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[4096];
		int n = 0;
		while (-1 != (n = input.read(buffer))) {
			output.write(buffer, 0, n);
		}
	}
}
