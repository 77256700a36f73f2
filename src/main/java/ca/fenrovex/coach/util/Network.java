package ca.fenrovex.coach.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;

import ca.fenrovex.coach.MainActivity;
import ca.fenrovex.coach.MainApplication;
import ca.fenrovex.coach.R;
import ca.fenrovex.coach.VideoFragment;
import ca.fenrovex.coach.model.Playlist;
import ca.fenrovex.coach.model.VideoItem;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GenericHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.UpdateAttributesHandler;
import com.auth0.android.jwt.JWT;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class Network{
	
	private static String TAG = "Network";

	/**
	 * Playlist data counts as fresh for 30*60*1000 = 1,800,000 ms (30 minutes) after the last
	 * fetch or cache write; each playlist method compares this against its own timestamp.
	 */
	private static int PLAYLIST_REFRESH_INTERVAL = 30*60*1000;
	/**
	 * Video lists and progress info are refetched at most hourly (3,600,000 ms) while the network
	 * is up; offline, the stored copy is used however old it is.
	 */
	private static int VIDEO_REFRESH_INTERVAL = 60*60*1000;
	/**
	 * A stored ID token older than 15 minutes (900,000 ms) makes refreshCognitoTokenIfNeeded ask
	 * Cognito again; younger tokens are reused without any call.
	 */
	private static long COGNITO_TOKEN_EXPIRE = 15*60*1000;

	//OKHTTPCLIENT========================================================================================
	private static final MediaType MEDIA_JSON = MediaType.parse("application/json");
	public static final MediaType MEDIA_TEXT = MediaType.parse("text/plain");
	public static final MediaType MEDIA_JPG = MediaType.parse("image/jpg");

	/**
	 * One client serves every request here, so connections and threads are shared; with the
	 * 5-second read timeout, a slow response reaches the callback's onFailure as an IOException.
	 */
	static OkHttpClient client = new OkHttpClient.Builder()
			.connectTimeout(10, TimeUnit.SECONDS)
			.writeTimeout(20, TimeUnit.SECONDS)
			.readTimeout(5, TimeUnit.SECONDS)
			.addInterceptor(new Interceptor() {
				// The system property coach.server (e.g. http://localhost:8080) takes the requests meant for the outside servers and image hosts
				@Override
				public Response intercept(Chain chain) throws IOException {
					Request request = chain.request();
					// When the property does not parse as a URL, parse gives null and the request
					// goes out unchanged.
					HttpUrl server = HttpUrl.parse(System.getProperty("coach.server", ""));
					if (server != null && request.url().host().matches("api\\.vidyard\\.com|api-gateway\\.example|oracle-service\\.example|play\\.vidyard\\.com|www\\.simulator-photos\\.example")) {
						request = request.newBuilder().url(request.url().newBuilder().scheme(server.scheme()).host(server.host()).port(server.port()).build()).build();
					}
					return chain.proceed(request);
				}
			})
			.build();

	//ORACLE================================================================
	static final String ORACLE_USER = "Marketo";
	/**
	 * Both values feed Credentials.basic in getOracle and postOracle, which sends them as an HTTP
	 * Basic Authorization header on every contacts call.
	 */
	static final String ORACLE_PASSWORD = "ORACLE_PASSWORD_PLACEHOLDER";
	/**
	 * Query and write paths are appended directly to this base, so it must keep its trailing
	 * slash.
	 */
	private static final String baseUrlOracle = "https://oracle-service.example/services/rest/connect/v1.3/";



	/**
	 * Raw ID token sent as the Authorization header by getAmazon and postAmazon; it is null until
	 * the first successful session or sign-in, and those calls then send an empty header.
	 */
	private static String cognitoSessionIdToken;
	/**
	 * Wall-clock millis when the token was stored; only the two success paths set it, each right
	 * after storing the token.
	 */
	private static long cognitoSessionIdTokenTime;

	/**
	 * Decoded form of the current ID token, replaced each time setCognitoSessionIdToken runs.
	 */
	public static JWT jwt;

	/**
	 * Parses the token with the JWT library as well as storing it; callers set
	 * cognitoSessionIdTokenTime themselves.
	 */
	public static void setCognitoSessionIdToken(String token){
		cognitoSessionIdToken = token;
		jwt = new JWT(cognitoSessionIdToken);
	}

	/**
	 * The listener hears the result through onTokenRefreshed: the stored token when it is fresh, a
	 * new one on success, or (null, exception) when the fallback sign-in fails. Branches that call
	 * goSignedOut return without notifying it.
	 */
	public static void refreshCognitoTokenIfNeeded(final MainActivity activity, final SessionTokenListener listener){
		Log.w(TAG, "refreshCognitoTokenIfNeeded");

		//if the user needs an upgrade, don't refresh the token
		if (!activity.userNeedsUpgrade() && (cognitoSessionIdToken == null || (System.currentTimeMillis() - cognitoSessionIdTokenTime) >= COGNITO_TOKEN_EXPIRE)){

			// Reached only when no upgrade is pending and the token is missing or stale: a token
			// stored at time t is reused up to t+14:59 and refreshed from t+15 min. While an
			// upgrade is pending, the else branch passes on whatever token is stored, even null.
			CognitoUser user = activity.getCognitoUser(null);
			SharedPreferences settings = activity.getSharedPreferences("prefs", 0);
			// The password saved by loginCognitoUser lets an expired session be renewed by signing
			// in again without asking the user.
			final String password = settings.getString("password", null);


			// Without a cached user or a saved password there is nothing to renew with, so the app
			// signs out and the listener is not called.
			if (user == null || password == null) {
				activity.goSignedOut();
			}else {

				final String userEmail = user.getUserId();
				Log.w(TAG, "checking session...");
				// Each handler method ends in one of three ways: store the token and notify, sign
				// in again with the saved password, or sign out.
				user.getSession(new AuthenticationHandler() {
					@Override
					public void onSuccess(CognitoUserSession userSession, CognitoDevice device) {
						// An invalid session drops to a fresh password sign-in rather than signing
						// out.
						if (userSession.isValid()){
							try {

								String cognitoToken = (userSession.getIdToken().getJWTToken());
								Log.w(TAG, "Session is valid! " + userEmail);

								// Token and timestamp are set before notifying, so the listener's
								// follow-up gateway calls already carry the new token.
								setCognitoSessionIdToken(cognitoToken);
								cognitoSessionIdTokenTime = System.currentTimeMillis();
								listener.onTokenRefreshed(cognitoToken, null);

							}catch (Exception e){
								Log.w(TAG, "Session is problem "+e);
								// A failure here, such as the JWT library rejecting the token,
								// ends in sign-out instead of a listener call.
								activity.goSignedOut();
							}

						}else{ //session is not valid, so just try and sign in again
							Log.w(TAG, "Session is invalid! Try logging in fresh...");

							loginCognitoUser(activity, userEmail, password, listener);
						}
					}



					@Override
					public void getAuthenticationDetails(AuthenticationContinuation authenticationContinuation, String username) {
						// Being asked for credentials means the cached session could not be
						// resumed on its own; this path signs out instead of supplying the saved
						// password.
						Log.w(TAG, "Session fail: 1");
						activity.goSignedOut();
					}

					@Override
					public void getMFACode(MultiFactorAuthenticationContinuation continuation) {
						Log.w(TAG, "Session fail: 2");
						activity.goSignedOut();
					}

					@Override
					public void authenticationChallenge(ChallengeContinuation continuation) {
						Log.w(TAG, "Session fail: 3");
						activity.goSignedOut();
					}

					@Override
					public void onFailure(final Exception exception) {


						// Any session error gets one password sign-in attempt; if that fails too,
						// the listener gets (null, exception) rather than the app signing out.
						Log.w(TAG, "Session fail, try again once more... " +exception.toString());
						//don't sign out...
						loginCognitoUser(activity, userEmail, password, listener);

					}


				});
			}

		}else{
			//good to go
			listener.onTokenRefreshed(cognitoSessionIdToken, null);

		}

	}



	/**
	 * Fetch timestamps live only in memory and start at 0 in each process. So the first
	 * getVideoInfo with the network up always fetches, because now minus 0 exceeds the hour.
	 */
	public static long lastVideoCall = 0;
	private static long lastPlayersCall = 0;
	private static long lastPlaylistCall = 0;
	private static long lastPlaylistVideoIdsCall = 0;

	public static String LOAD_ALL_VIDEOS = "LOAD_ALL_VIDEOS";
	public static String LOAD_PLAYLIST = "LOAD_PLAYLIST";

	/**
	 * Writes the ids of MainActivity.playlist, in list order, as a JSON array such as ["a","b"]
	 * under the key getPlaylistVideoIdsOnly reads. It also stamps lastPlaylistVideoIdsCall, so the
	 * next 30 minutes use this local copy instead of the server's.
	 */
	public static void setPlaylistVideoIdsCache(final MainActivity activity){
		Resources resources = activity.getResources();
		final SharedPreferences settings = activity.getSharedPreferences("prefs", 0);
		final SharedPreferences.Editor editor = settings.edit();

		JsonArray playlistVideoIds = new JsonArray();
		Log.w(TAG, "setPlaylistVideoIdsCache: "+ MainActivity.playlist.playlistVideoItems.size() );

		for (int i=0; i<MainActivity.playlist.playlistVideoItems.size(); i++) {
			VideoItem playlistVideoInfo = MainActivity.playlist.playlistVideoItems.get(i);
			playlistVideoIds.add(playlistVideoInfo.id);
		}

		Log.w(TAG, "setPlaylistVideoIdsCache: "+  playlistVideoIds.toString() );

		editor.putString("SETTINGS_CACHED_PLAYLIST_VIDEO_IDS1", playlistVideoIds.toString());
		editor.apply();
		lastPlaylistVideoIdsCall = System.currentTimeMillis();

	}

	/**
	 * Delivers the playlist's video ids to listener.onPlaylistVideoIdsRetrieved, either from the
	 * gateway or from the stored copy. On a network or parse failure the user sees a toast and the
	 * listener is not called.
	 */
	public static void getPlaylistVideoIdsOnly(final MainActivity activity, final ServerVideoListener listener, final PlaylistCallbackListener playlistCallbackListener){
		if (activity==null){ return; }
		final Resources resources = activity.getResources();

		final SharedPreferences settings = activity.getSharedPreferences("prefs", 0);
		final String cached_items_json = settings.getString("SETTINGS_CACHED_PLAYLIST_VIDEO_IDS1", null);
		Log.w(TAG, "getPlaylistVideoIdsOnly() cached_items_json : "+cached_items_json);

		// A fetch happens when Playlist reports its cache invalid, when the network is up and 30
		// minutes have passed, or when nothing is stored. For example, offline with a stored copy
		// and a valid cache flag, the stored copy is used whatever its age.
		if ( !Playlist.getCacheIsValid(activity) || (Utilities.isNetworkAvailable(activity) && System.currentTimeMillis() - lastPlaylistVideoIdsCall >= PLAYLIST_REFRESH_INTERVAL) || (cached_items_json == null)){
			Callback myCallback = new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					Log.e(TAG, "getPlaylistVideoIdsOnly() onFailure", e);
					Utilities.showToast(resources.getString(R.string.network_video_error), activity);
				}
				@Override
				public void onResponse(Call call, Response response) throws IOException {
					try {
						// checkResponse stores the raw body under this same key before returning,
						// so the next cached read sees exactly what the server sent.
						JsonArray playlistVideoIds = checkResponse(activity, response, "SETTINGS_CACHED_PLAYLIST_VIDEO_IDS1");
						for (int i=0; i< playlistVideoIds.size(); i++){
							Log.w(TAG, "Playlist Video: "+i+ " " + playlistVideoIds.get(i).getAsString());
						}
						listener.onPlaylistVideoIdsRetrieved(activity, playlistCallbackListener, playlistVideoIds);
						// The timestamp moves only after the listener returns without throwing, so
						// a failure in either step leaves the next call free to refetch.
						lastPlaylistVideoIdsCall = System.currentTimeMillis();
					}catch(Exception e){
						Log.e(TAG, "getPlaylistVideoIdsOnly()", e);
						Utilities.showToast(resources.getString(R.string.network_video_error), activity);
					}

				}
			};

			String url = "https://api-gateway.example/Production/getCanonCoachUserPlaylist?videoIdsOnly";
			getAmazon(url, cognitoSessionIdToken, myCallback);





		}else{
			Log.w(TAG, "Using Cached Video Ids");

			//LOAD FROM GSON CACHE INSTEAD OF REQUEST AGAIN
			JsonReader reader = new JsonReader(new StringReader(cached_items_json));
			// Lenient mode lets Gson accept small syntax departures such as unquoted names when
			// reading the stored text.
			reader.setLenient(true);

			// Unlike the network path, this calls the listener synchronously on the caller's
			// thread, before this method returns.
			listener.onPlaylistVideoIdsRetrieved(activity, playlistCallbackListener, new JsonParser().parse(reader).getAsJsonArray());
		}

	}

	/**
	 * Loads the player list from the video host, up to 200 per page, into
	 * listener.onVidyardVideosRetrieved. There is no Playlist validity flag here, so only the
	 * hourly interval or an empty cache triggers a fetch.
	 */
	public static void getVidyardVideos(final MainActivity activity, final ServerVideoListener listener, final PlaylistCallbackListener playlistCallbackListener) {

		Log.w(TAG, "getVidyardVideos()");

		if (activity==null){ return; }
		final Resources resources = activity.getResources();

		final SharedPreferences settings = activity.getSharedPreferences("prefs", 0);
		final String cached_items_json = settings.getString("cachevidinfo1", null);

		if ((Utilities.isNetworkAvailable(activity) && System.currentTimeMillis() - lastPlayersCall >= VIDEO_REFRESH_INTERVAL) || (cached_items_json == null)){
			Log.w(TAG, "getVidyardVideos() Using Network");


			Callback myCallback = new Callback() {

				@Override
				public void onFailure(Call call, IOException e) {
					Log.e(TAG, "getVidyardVideos() onFailure", e);
					Utilities.showToast(resources.getString(R.string.network_video_error), activity);
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					try {
						// The whole response object is cached under "cachevidinfo1", and both
						// paths pull out its "players" array the same way.
						JsonObject resp = checkObjectResponse(activity, response, "cachevidinfo1");
						JsonArray serverVideoInfo = resp.getAsJsonArray("players");
						listener.onVidyardVideosRetrieved(activity, playlistCallbackListener, serverVideoInfo);
						lastPlayersCall = System.currentTimeMillis();

					} catch (Exception e) {
						Log.e(TAG, "getVidyardVideos()", e);
						Utilities.showToast(resources.getString(R.string.network_video_error), activity);
					}
				}
			};

			String url = "https://api.vidyard.com/dashboard/v1/players";
			// httpGet appends this after its own auth_token parameter, so it must begin with &;
			// the request becomes .../players?auth_token=<key>&per_page=200.
			String query = "&per_page=200";

			httpGet(url, query, myCallback);


		}else {
			Log.w(TAG, "getVidyardVideos() Using Cache");

			JsonReader reader = new JsonReader(new StringReader(cached_items_json));
			reader.setLenient(true);
			JsonObject resp = new JsonParser().parse(reader).getAsJsonObject();

			JsonArray serverVideoInfo = resp.getAsJsonArray("players");
			listener.onVidyardVideosRetrieved(activity, playlistCallbackListener, serverVideoInfo);
		}
	}

	/**
	 * Rebuilds the cached playlist from MainActivity.playlist, so the order and progress the user
	 * sees survive a cached reload. Each item's server object gets a canon_playlist_meta with
	 * playlistOrder set to its index and percent set to its percentComplete; for example, the
	 * third item at 40% gets {"playlistOrder":2,"percent":40}.
	 */
	public static void setPlaylistVideoCache(final MainActivity activity){
		Log.w(TAG, "setPlaylistVideoCache");
		Resources resources = activity.getResources();
		final SharedPreferences settings = activity.getSharedPreferences("prefs", 0);
		final SharedPreferences.Editor editor = settings.edit();
		JsonArray cachedPlaylistItems = new JsonArray();

		for (int i=0; i<MainActivity.playlist.playlistVideoItems.size(); i++){
			VideoItem playlistVideoInfo = MainActivity.playlist.playlistVideoItems.get(i);
			// finalResp is the same object as originalJsonObject, so the meta added below also
			// changes the item held in memory, not only the stored copy.
			JsonObject finalResp = playlistVideoInfo.originalJsonObject;

			JsonObject playlistMeta = playlistVideoInfo.originalJsonObject.getAsJsonObject("canon_playlist_meta");
			if (playlistMeta != null){
				playlistMeta.addProperty("playlistOrder", i);
				playlistMeta.addProperty("percent", playlistVideoInfo.percentComplete);
			}else{
				playlistMeta = new JsonObject();
				playlistMeta.addProperty("playlistOrder", i);
				playlistMeta.addProperty("percent", playlistVideoInfo.percentComplete);
			}
			// Adding under the same name replaces an existing canon_playlist_meta; other server
			// fields stay as received.
			finalResp.add("canon_playlist_meta", playlistMeta);

			Log.w(TAG, "setPlaylistVideoCache: playlist video canon_playlist_meta: "+  playlistMeta );
			cachedPlaylistItems.add(finalResp);
		}

		Log.w(TAG, "setPlaylistVideoCache: "+  cachedPlaylistItems.toString() );

		editor.putString("SETTINGS_CACHED_PLAYLIST1", cachedPlaylistItems.toString());
		editor.apply();
		// Stamping the time makes getPlaylistVideoInfo read this local version for the next 30
		// minutes, as long as the Playlist cache flag stays valid.
		lastPlaylistCall = System.currentTimeMillis();

	}


	/**
	 * Fetches the full playlist objects, each carrying a "uuid", and hands them to
	 * listener.onPlaylistRetrieved. The refresh rule matches getPlaylistVideoIdsOnly but uses its
	 * own timestamp and storage key.
	 */
	public static void getPlaylistVideoInfo(final MainActivity activity, final ServerVideoListener listener, final PlaylistCallbackListener playlistCallbackListener){
		Log.w(TAG, "getPlaylistVideoInfo");

		if (activity == null){ return; }
		final Resources resources = activity.getResources();

		final SharedPreferences settings = activity.getSharedPreferences("prefs", 0);
		final String cached_items_json = settings.getString("SETTINGS_CACHED_PLAYLIST1", null);
		Log.w(TAG, "getPlaylistVideoInfo() cacheIsValid: "+ Playlist.getCacheIsValid());
		Log.w(TAG, "getPlaylistVideoInfo() cached_items_json : "+ cached_items_json);

		if ( !Playlist.getCacheIsValid(activity) || (Utilities.isNetworkAvailable(activity) && System.currentTimeMillis() - lastPlaylistCall >= PLAYLIST_REFRESH_INTERVAL ) || (cached_items_json == null)){

			Callback myCallback = new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					Log.e(TAG, "getPlaylistVideoInfo() onFailure", e);
					Utilities.showToast(resources.getString(R.string.network_video_error), activity);
				}
				@Override
				public void onResponse(Call call, Response response) throws IOException {

					try {
						JsonArray playlistVideoInfo = checkResponse(activity, response, "SETTINGS_CACHED_PLAYLIST1");

						// The loop only logs, but an item without a uuid makes getAsString run on
						// null and throw, which sends the whole response to the catch and skips
						// the listener.
						for (int i=0; i< playlistVideoInfo.size(); i++){
							JsonObject playlistObj = playlistVideoInfo.get(i).getAsJsonObject();
							JsonElement vidIdString = playlistObj.get("uuid");
							Log.w(TAG, "Playlist Video: "+i+ " " + vidIdString.getAsString());
						}

						listener.onPlaylistRetrieved(playlistCallbackListener, playlistVideoInfo);
						lastPlaylistCall = System.currentTimeMillis();
						// Runs only after the listener returned without throwing, so after a
						// failed fetch the next call still sees the cache flag as it was.
						Playlist.setCacheIsValidTrue();

					}catch (Exception e){
						Log.e(TAG, "getPlaylistVideoInfo()", e);
						Utilities.showToast(resources.getString(R.string.network_video_error), activity);

					}

				}
			};
			String url = "https://api-gateway.example/Production/getCanonCoachUserPlaylist";
			getAmazon(url, cognitoSessionIdToken, myCallback);

		}else {

			Log.w(TAG, "getPlaylistVideoInfo Loading Cached Playlist");

			//LOAD FROM GSON CACHE INSTEAD OF REQUEST AGAIN
			JsonReader reader = new JsonReader(new StringReader(cached_items_json));
			reader.setLenient(true);

			listener.onPlaylistRetrieved(playlistCallbackListener, new JsonParser().parse(reader).getAsJsonArray());
		}


	}

	/**
	 * Storing null removes the key in SharedPreferences, so the next getPlaylistVideoInfo and
	 * getPlaylistVideoIdsOnly each find no stored copy and fetch. The in-memory timestamps and the
	 * Playlist flag are left as they are.
	 */
	public static void clearPlaylistCaches(final MainActivity activity){
		final SharedPreferences settings = activity.getSharedPreferences("prefs", 0);
		final SharedPreferences.Editor editor = settings.edit();
		editor.putString("SETTINGS_CACHED_PLAYLIST1", null);
		editor.putString("SETTINGS_CACHED_PLAYLIST_VIDEO_IDS1", null);
		editor.apply();
	}


	/**
	 * The listener is typed Object and dispatched by instanceof; any other type gets no callback
	 * at all, only the error toast on failure.
	 */
	public static void getVideoMP4(final Activity activity, final Object listener, final String id){ //VideoFragment or ViewHolder

		if (activity == null){ return; }
		Log.w(TAG, "getVideoMP4()");

		final Resources resources = activity.getResources();

		final Callback myCallback = new Callback() {
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try {

					final JsonObject jsonResp = checkObjectResponse(activity, response, null);

					// A VideoFragment is called on the UI thread, while a ViewHolder is called
					// directly on OkHttp's worker thread, so any view work in its handler needs
					// its own switch to the UI thread.
					if (listener instanceof VideoFragment){
						activity.runOnUiThread(new Runnable() {
							public void run() {
								((VideoFragment)listener).onVidyardMP4Retrieved(jsonResp);
							}
						});
					}else if (listener instanceof VideoRecyclerViewAdapter.ViewHolder){
						((VideoRecyclerViewAdapter.ViewHolder)listener).onVidyardMP4Retrieved(jsonResp);
					}


				} catch (Exception e) {
					Log.e(TAG, "getVideoMP4()", e);
					// Only a ViewHolder hears about errors; a VideoFragment gets the toast but no
					// callback.
					if (listener instanceof VideoRecyclerViewAdapter.ViewHolder){
						((VideoRecyclerViewAdapter.ViewHolder)listener).onVidyardMP4Error();
					}
					Utilities.showToast(resources.getString(R.string.network_video_play_error), activity);
				}
			}

			@Override
			public void onFailure(Call call, IOException e) {
				Log.e(TAG, "getVideoMP4() onFailure", e);
				if (listener instanceof VideoRecyclerViewAdapter.ViewHolder){
					((VideoRecyclerViewAdapter.ViewHolder)listener).onVidyardMP4Error();
				}
				Utilities.showToast(resources.getString(R.string.network_video_play_error), activity);
			}
		};

		// With an empty query, httpGet makes the URL end in /files?auth_token=<key>.
		String url = "https://api.vidyard.com/dashboard/v1/videos/"+id+"/files";
		String query = "";
		httpGet(url, query, myCallback);

	}


	/**
	 * Fetches a video's caption list as a JSON array and posts it to the fragment on the UI
	 * thread. Errors are only logged, so when captions fail the fragment gets no call and the user
	 * sees no toast.
	 */
	public static void getVideoCaptions(final Activity activity, final VideoFragment listener, final String id) {

		if (activity == null){ return; }
		Log.w(TAG, "getVideoCaptions()");


		final Callback myCallback = new Callback() {
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try {

					// A null cache key means captions are never stored, so every call goes to the
					// network.
					final JsonArray jsonResp = checkResponse(activity, response, null);
					activity.runOnUiThread(new Runnable() {
						public void run() {
							listener.onVidyardCaptionsRetrieved(jsonResp);
						}
					});
				} catch (Exception e) {
					Log.e(TAG, "getVideoCaptions()", e);

				}
			}

			@Override
			public void onFailure(Call call, IOException e) {
				Log.e(TAG, "getVideoCaptions() onFailure", e);

			}
		};

		String url = "https://api.vidyard.com/dashboard/v1/videos/" + id + "/captions";
		String query = "";

		httpGet(url, query, myCallback);

	}



	/**
	 * Loads per-video progress from the gateway into listener.onAmazonVideoInfoRetrieved. The
	 * stored "cachevid" object is also what updateCachedVideoInfo edits, so local progress changes
	 * show up on the next cached read.
	 */
	public static void getVideoInfo(final MainActivity activity, final ServerVideoListener listener, final PlaylistCallbackListener playlistCallbackListener) {
		if (activity == null){ return; }

		final Resources resources = activity.getResources();
		final SharedPreferences settings = activity.getSharedPreferences("prefs", 0);
		final String cached_items_json = settings.getString("cachevid", null);
		Log.w(TAG, "getVideoInfo() cached_items_json : "+cached_items_json);

		// Unlike the playlist reads there is no validity flag: offline, or within an hour of the
		// last fetch, the stored object is used as long as one exists.
		if ((Utilities.isNetworkAvailable(activity) && System.currentTimeMillis() - lastVideoCall >= VIDEO_REFRESH_INTERVAL) || (cached_items_json == null)){

			Callback myCallback = new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					Log.e(TAG, "getVideoInfo() onFailure", e);
					Utilities.showToast(resources.getString(R.string.network_video_error), activity);
				}
				@Override
				public void onResponse(Call call, Response response) throws IOException {
					try {
						JsonObject serverVideoInfo = checkObjectResponse(activity, response, "cachevid");
						Log.w(TAG, "getCanonCoachVideoProgress Response: "+serverVideoInfo.toString());
						listener.onAmazonVideoInfoRetrieved(activity, playlistCallbackListener, serverVideoInfo);
						lastVideoCall = System.currentTimeMillis();

					}catch(Exception e){
						Log.e(TAG, "getVideoInfo()", e);
						Utilities.showToast(resources.getString(R.string.network_video_error), activity);
					}

				}
			};
			String url = "https://api-gateway.example/Production/getCanonCoachVideoProgress";
			getAmazon(url, cognitoSessionIdToken, myCallback);

		}else {
			Log.w(TAG, "cached video info! "+ lastVideoCall);

			//LOAD FROM GSON CACHE INSTEAD OF REQUEST AGAIN
			JsonReader reader = new JsonReader(new StringReader(cached_items_json));
			reader.setLenient(true);
			JsonObject serverVideoInfo = new JsonParser().parse(reader).getAsJsonObject();
			listener.onAmazonVideoInfoRetrieved(activity, playlistCallbackListener, serverVideoInfo );
		}
	}

	/**
	 * Fire-and-forget form: the save result is only logged.
	 */
	public static void savePlaylist(JsonArray playlistVideoIds){
		savePlaylist(playlistVideoIds, null);
	}
	/**
	 * Posts {"playlistVideoIds": [...]} to the gateway; the listener hears only of a 2xx reply,
	 * never of a failure.
	 */
	public static void savePlaylist(JsonArray playlistVideoIds, final PlaylistCallbackListener listener){
		Log.w(TAG, "savePlaylist");

		JsonObject playlistObj = new JsonObject();

		playlistObj.add("playlistVideoIds",playlistVideoIds);

		Callback myCallback = new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				Log.e(TAG, "savePlaylist onFailure", e);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				Log.w(TAG, "savePlaylist onResponse");
				// The body is never read, so closing it at once releases the connection;
				// isSuccessful only looks at the status code and still works after close.
				response.close();

				if (listener != null && response.isSuccessful()) {
					listener.onPlaylistSaved();
				}
			}
		};

		String url = "https://api-gateway.example/Production/setCanonCoachUserPlaylist";
		Log.w(TAG, "savePlaylist: " +playlistObj.toString() );

		postAmazon(url, playlistObj.toString(), cognitoSessionIdToken, myCallback);
	}

	/**
	 * The public overloads set isResend to false and the listener to null unless given, so a plain
	 * progress report is never treated as a queue replay.
	 */
	public static void sendVideoInfo(Activity activity, final String videoId, final int percent){
		sendVideoInfo(activity, videoId, percent, false, null);
	}

	public static void sendVideoInfo(Activity activity, final String videoId, final int percent, final VideoCallbackListener callbackListener){
		sendVideoInfo(activity, videoId, percent, false, callbackListener);
	}

	public static void sendVideoInfo(Activity activity, final String videoId, final int percent, final boolean isResend){
		sendVideoInfo(activity, videoId, percent, isResend, null);
	}

	/**
	 * Reports watch progress for one video. The cached progress changes first, then the POST runs,
	 * and its outcome decides whether the queue gains or loses this video; callbackListener fires
	 * after either outcome.
	 */
	private static void sendVideoInfo(final Activity activity, final String videoId, final int percent, final boolean isResend, final VideoCallbackListener callbackListener){
		Log.w(TAG, "setVideoInfo");
		if (activity == null){ return; }


		// Built by concatenation: id abc at 75 gives {"videoId": "abc", "percent": 75}. A percent
		// of -1 is sent as is, while the cached copy clamps it to 0.
		String jsonData = ("{\"videoId\": \""+videoId+"\", \"percent\": " +percent+"}");


		//update the local cache right away, before the server answers
		updateCachedVideoInfo(activity, videoId, percent);

		Callback myCallback = new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				Log.e(TAG, "sendVideoInfo() onFailure", e);
				// A transport failure counts as unsent and queues the value.
				onSendVideoInfoResponse(activity, videoId, percent, false, isResend);
				if (callbackListener!=null){
					callbackListener.onSendVideoInfoComplete();
				}
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try {
					// Any non-2xx status or non-object body throws here, which also queues the
					// value for a later resend.
					JsonObject result = checkObjectResponse(activity, response, null);
					Log.w(TAG, result.toString());
					onSendVideoInfoResponse(activity, videoId, percent, true, isResend);

				}catch (Exception e){
					Log.e(TAG, "sendVideoInfo()", e);
					onSendVideoInfoResponse(activity, videoId, percent, false, isResend);
				}

				// Outside the try, so the listener is told on both the success and the failure
				// path of a received response.
				if (callbackListener!=null){
					callbackListener.onSendVideoInfoComplete();
				}
			}
		};

		String url = "https://api-gateway.example/Production/setCanonCoachVideoProgress";
		postAmazon(url, jsonData, cognitoSessionIdToken, myCallback);
	}

	/**
	 * synchronized on the class, so callbacks on different OkHttp threads cannot interleave their
	 * read-modify-write of "vidq" and lose entries.
	 */
	private static synchronized void onSendVideoInfoResponse(Activity activity, String videoId, int percent, boolean success, boolean isResend){

		// A first-time send that succeeds never touches the queue; only a successful replay
		// removes an entry.
		if (success && isResend){
			//a queued item was sent successfully, so remove it from the queue
			SharedPreferences settings = activity.getSharedPreferences("prefs", 0);
			String cached_items_json = settings.getString("vidq", null);
			if (cached_items_json != null) {
				JsonReader reader = new JsonReader(new StringReader(cached_items_json));
				reader.setLenient(true);
				JsonObject vidProgQueue = new JsonParser().parse(reader).getAsJsonObject();
				// The queue is keyed by video id, so this clears that video's single pending
				// entry.
				vidProgQueue.remove(videoId);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("vidq", vidProgQueue.toString());
				editor.apply();
			}
		}


		if (!success) {
			//sending failed, save to the queue to resend later
			JsonObject vidProgQueue = new JsonObject();

			SharedPreferences settings = activity.getSharedPreferences("prefs", 0);
			String cached_items_json = settings.getString("vidq", null);
			if (cached_items_json != null) {
				JsonReader reader = new JsonReader(new StringReader(cached_items_json));
				reader.setLenient(true);
				// The queue is one JSON object that maps each video id to {"id": ..., "percent":
				// ...}, so each video holds at most one pending value.
				vidProgQueue = new JsonParser().parse(reader).getAsJsonObject();
			}

			//don't allow overwrite for lower number
			try {
				// With no entry yet, get returns null and getAsJsonObject throws; the empty catch
				// turns that into "no previous value", and the new one is stored.
				JsonObject previousSaving = vidProgQueue.get(videoId).getAsJsonObject();
				int previousValue = previousSaving.get("percent").getAsInt();
				// A queued 80 blocks a failed 40 from replacing it, while an 80 or 90 replaces it,
				// and -1 always replaces it.
				if (previousValue > percent && percent != -1){
					Log.w(TAG, "ignore "+percent);
					return;
				}
			}catch(Exception e){

			}
			//overwrite
			vidProgQueue.add(videoId, new JsonParser().parse("{\"id\": \"" + videoId + "\", \"percent\": " + percent + "}").getAsJsonObject());
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("vidq", vidProgQueue.toString());
			editor.apply();
			Log.w(TAG, vidProgQueue.toString() );




		}
	}

	/**
	 * Starts a resend for every queued entry and returns true if there was at least one. An entry
	 * leaves the queue only when its replay succeeds, so a failed replay stays for the next call.
	 */
	public static boolean sendQueuedVideoProgress(Activity activity){
		SharedPreferences settings = activity.getSharedPreferences("prefs", 0);
		String cached_items_json = settings.getString("vidq", null);
		boolean sent = false;
		if (cached_items_json != null) {
			JsonReader reader = new JsonReader(new StringReader(cached_items_json));
			reader.setLenient(true);
			JsonObject vidProgQueue = new JsonParser().parse(reader).getAsJsonObject();
			for (Map.Entry<String,JsonElement> entry : vidProgQueue.entrySet()) {
				int queuedPercent = entry.getValue().getAsJsonObject().get("percent").getAsInt();

				final String queuedVideoId = entry.getKey();
				Log.w(TAG, "send queued item "+queuedVideoId+" "+queuedPercent);
				// With isResend true, a successful reply removes the entry, and a failed one
				// rewrites it with the same value, which the lower-value rule allows. The queued
				// percent is also written back into the cached video info before sending.
				sendVideoInfo(activity, queuedVideoId, queuedPercent, true);

				sent = true;
			}
		}
		return sent;
	}

	/**
	 * Sets data.<videoId>.percent inside the stored "cachevid" object, creating the video's entry
	 * if missing, so cached reads in getVideoInfo show the progress before the server confirms it.
	 */
	private static void updateCachedVideoInfo(Activity activity, String videoId, int percent){
		// Negative values such as -1 are stored as 0 in the cache, though the caller still sends
		// the raw value.
		if (percent < 0){
			percent = 0;
		}

		try{
			SharedPreferences settings = activity.getSharedPreferences("prefs", 0);
			String cached_items_json = settings.getString("cachevid", null);

			JsonReader reader = new JsonReader(new StringReader(cached_items_json));
			reader.setLenient(true);
			JsonObject serverVideoInfo = new JsonParser().parse(reader).getAsJsonObject();
			JsonObject videoObj = serverVideoInfo.get("data").getAsJsonObject();
			if (!videoObj.has(videoId)){
				videoObj.add(videoId, new JsonObject());
			}
			JsonObject myvid = videoObj.get(videoId).getAsJsonObject();
			myvid.addProperty("percent", percent);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("cachevid", serverVideoInfo.toString());
			editor.apply();
			Log.w(TAG, "update video cache success");

		}catch(Exception e){
			Log.w(TAG, "err update info for: " +videoId);
		}

	}

	/**
	 * Pushes profile attributes to the contacts service for the stored e-mail. With a contact id
	 * cached from an earlier lookup it writes directly; otherwise it first queries for a contact
	 * with that address, then updates that contact or creates one. Without a stored e-mail nothing
	 * is sent.
	 */
	public static void saveOracleAttributes(final MainActivity activity, final HashMap<String, Object> attributes){
		if (activity == null){ return; }
		Log.w(TAG, "-------------------------------saveOracleAttributes()");
		Log.w(TAG, "attributes: " + attributes);

		final SharedPreferences settings = activity.getSharedPreferences("prefs", 0);
		final String user_email = settings.getString("email", null);
		if (user_email == null){
			return;
		}

		final String cached_oracle_user_id = settings.getString("oracleUserId", null);

		if (cached_oracle_user_id != null){
			Log.w(TAG, "cached oracle id is "+ cached_oracle_user_id);
			writeOracleAttributes(activity, cached_oracle_user_id, user_email, attributes);

		}else {

			Callback myCallback = new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					Log.e(TAG, "saveOracleAttributes() onFailure", e);
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					try {


						JsonObject resultObject = checkObjectResponse(activity, response, null);

						Log.w(TAG, "saveOracleAttributes: "+ resultObject.toString());


						String oracle_user_id = null;
						JsonArray items = resultObject.getAsJsonArray("items");


						// Only the first column of the first row is read, which is the id since
						// the query selects it first; with no match the id stays null and
						// writeOracleAttributes creates a new contact.
						if (items.size() > 0) {

							JsonArray rows = items.get(0).getAsJsonObject().getAsJsonArray("rows");
							if (rows.size() > 0) {
								JsonArray firstRow = rows.get(0).getAsJsonArray();
								oracle_user_id = firstRow.get(0).getAsString();

								final SharedPreferences.Editor editor = settings.edit();
								// Caching the id lets later saves skip the lookup; nothing in this
								// class clears it.
								editor.putString("oracleUserId", oracle_user_id);
								editor.apply();
							}
						}

						writeOracleAttributes(activity, oracle_user_id, user_email, attributes);



					} catch (Exception e) {
						Log.e(TAG, "saveOracleAttributes()", e);
					}


				}
			};

			//quotes in the e-mail are doubled so they stay inside the string literal
			String query = "select id,lookupName,Emails.address,customFields.c.entry_type from contacts where Emails.address='" + user_email.replace("'", "''") + "';";
			// URLEncoder writes + for spaces, which are swapped for %20, so "select id" becomes
			// select%20id. A literal plus in the e-mail is already encoded as %2B and is untouched
			// by the swap.
			String url = baseUrlOracle + "queryResults/?query=" + URLEncoder.encode(query).replaceAll("\\+", "%20");

			getOracle(url, myCallback);
		}


	}

	/**
	 * Builds one JSON contact record and posts it: a PATCH of contacts/<id> when an id is known,
	 * otherwise a POST to contacts that creates the record.
	 */
	private static void writeOracleAttributes(MainActivity activity, String oracle_user_id, String user_email, HashMap<String, Object> attributes){
		if (activity == null){ return; }

		Log.w(TAG, "-------------------------------writeOracleAttributes() "+oracle_user_id); //null if first one
		Log.w(TAG, "attributes: " + attributes);


		Callback myCallback = new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				Log.e(TAG, "writeOracleAttributes() onFailure", e);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try {


					String resp = response.body().string();

					Log.w(TAG, "write Oracle success "+resp);

				} catch (Exception e) {
					Log.e(TAG, "writeOracleAttributes()", e);
				}


			}
		};

		JsonObject data = new JsonObject();

		JsonObject emailContainer = new JsonObject();
		JsonObject addrTypeContainer = new JsonObject();
		addrTypeContainer.addProperty("lookupName", "Email - Primary");
		emailContainer.add("addressType", addrTypeContainer);
		emailContainer.addProperty("address", user_email);
		// emails is sent as a single object with its address type, not as an array.
		data.add("emails", emailContainer);


		Object first = attributes.get("given_name");
		Object last = attributes.get("family_name");

		// A name is sent only when both parts are present; one part alone is dropped.
		if (first != null && last != null) {
			JsonObject nameContainer = new JsonObject();
			nameContainer.addProperty("first", first.toString());
			nameContainer.addProperty("last", last.toString());
			data.add("name", nameContainer);
		}


		JsonObject custom1 = new JsonObject();
		JsonObject custom2 = new JsonObject();


		for ( Map.Entry<String,Object> entry : attributes.entrySet() ) {
			Object value = entry.getValue();

			String attribute_name = entry.getKey().toString();
			// Names and e-mail go in the standard fields above, so they are kept out of the custom
			// ones; the address written is the stored e-mail, not this attribute.
			if (attribute_name.equals("given_name") || attribute_name.equals("family_name") || attribute_name.equals("email")){
				continue;
			}else if (attribute_name.equals("province") || attribute_name.equals("purchase_timeframe") || attribute_name.equals("skill_level")|| attribute_name.equals("operating_system")|| attribute_name.equals("referral_source")){
				//menu fields are sent as an id object
				JsonObject myReply = new JsonObject();
				// Menu fields must hold Integer values, since the cast throws for any other type;
				// for example, province 5 becomes "province": {"id": 5}.
				myReply.addProperty("id", (int)value);
				custom2.add(attribute_name, myReply);

			}else {

				//plain values
				if (value instanceof Integer) {
					// Integer and Boolean values keep their JSON type; anything else is sent as
					// its toString text.
					custom2.addProperty(entry.getKey().toString(), (int) entry.getValue());
				} else if (value instanceof Boolean) {
					custom2.addProperty(entry.getKey().toString(), (boolean) entry.getValue());
				} else {
					custom2.addProperty(entry.getKey().toString(), entry.getValue().toString());
				}


			}


		}

		//hard coded last because of loop above
		JsonObject user_type = new JsonObject();
		user_type.addProperty("id", 1592);
		custom2.add("org_type", user_type);
		custom2.addProperty("import_source", "Vendor_MobileApp");


		JsonObject langID = new JsonObject();
		// Language menu id: 36 when MainApplication.lang is "fr", 35 for any other value.
		langID.addProperty("id", MainApplication.lang.equals("fr") ? 36: 35 );
		custom2.add("lang_pref", langID);



		//--------------end create data blob
		custom1.add("c",custom2);


		// Custom fields nest as customFields.c.<name>, the same path the lookup query reads as
		// customFields.c.entry_type.
		data.add("customFields", custom1);

		String writeOracleQuery;
		boolean isUpdate = false;

		if (oracle_user_id != null){
			writeOracleQuery = "contacts/"+oracle_user_id;
			isUpdate = true;

		}else{
			writeOracleQuery = "contacts";
		}

		postOracle(baseUrlOracle + writeOracleQuery, data.toString(), isUpdate, myCallback);



	}

	/**
	 * Updates one Cognito attribute. The SDK call runs inside AsyncTask.doInBackground so it stays
	 * off the main thread, and the outcome is only logged.
	 */
	public static void saveCognitoAttribute(final MainActivity activity, final String key, final String val){
		Log.w(TAG, "saveCognitoAttribute "+key+" "+val);
		final UpdateAttributesHandler handler = new UpdateAttributesHandler() {
			@Override
			public void onSuccess(List<CognitoUserCodeDeliveryDetails> list) {
				Log.w(TAG, "Save user success!");

			}

			@Override
			public void onFailure(Exception exception) {
				Log.w(TAG, "Save user failed: "+exception);
			}
		};

		AsyncTask<Void,Void,Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... voids) {
				CognitoUser user = activity.getCognitoUser(null);
				if (user != null) {
					CognitoUserAttributes updates = new CognitoUserAttributes();
					updates.addAttribute(key, val);
					user.updateAttributes(updates, handler);
				}
				return null;
			}
		};
		task.execute();



	}

	/**
	 * Both outcomes are only logged, so callers get no signal that the change took effect; the
	 * password saved in prefs is not updated here.
	 */
	public static void changeCognitoPassword(final MainActivity activity, String oldPass, String newPass ){
		Log.w(TAG, "saveCognitoPassword");
		GenericHandler changePasswordHandler = new GenericHandler() {
			@Override
			public void onSuccess() {
				// Password changed
				Log.w(TAG, "Change password success!");
			}

			@Override
			public void onFailure(Exception exception) {
				// Password change failed
				Log.w(TAG, "Change password failed: "+exception);
			}
		};
		activity.getCognitoUser(null).changePasswordInBackground(oldPass, newPass, changePasswordHandler);
	}


	/**
	 * Copies the profile values held in prefs, plus the app language, into Cognito custom
	 * attributes in a single update; a value never saved is sent as an empty string.
	 */
	public static void saveCognitoAttributes(final MainActivity activity){
		Log.w(TAG, "saveCognitoAttributes");
		final UpdateAttributesHandler handler = new UpdateAttributesHandler() {
			@Override
			public void onSuccess(List<CognitoUserCodeDeliveryDetails> list) {
				Log.w(TAG, "Save user success!");

			}

			@Override
			public void onFailure(Exception exception) {
				Log.w(TAG, "Save user failed: "+exception);
			}
		};

		// User and prefs are looked up on the calling thread; only the update call itself runs in
		// the background.
		final CognitoUser user = activity.getCognitoUser(null);
		final SharedPreferences prefs = activity.getSharedPreferences("prefs", 0);

		android.os.AsyncTask<Void,Void,Void> task = new android.os.AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... voids) {
				if (user != null) {
					CognitoUserAttributes updates = new CognitoUserAttributes();
					updates.addAttribute("custom:camera_skill", prefs.getString("custom:camera_skill", ""));
					updates.addAttribute("custom:camera_body_brand", prefs.getString("custom:camera_body_brand", ""));
					updates.addAttribute("custom:camera_body", prefs.getString("custom:camera_body", ""));
					updates.addAttribute("custom:camera_lens_brand", prefs.getString("custom:camera_lens_brand", ""));
					updates.addAttribute("custom:camera_lens", prefs.getString("custom:camera_lens", ""));
					updates.addAttribute("custom:camera_serial", prefs.getString("custom:camera_serial", ""));


					updates.addAttribute("custom:first_lens", prefs.getString("custom:first_lens", ""));
					updates.addAttribute("custom:last_purchase", prefs.getString("custom:last_purchase", ""));
					updates.addAttribute("custom:camera_interests", prefs.getString("custom:camera_interests", ""));

					updates.addAttribute("custom:lang", MainApplication.lang);



					user.updateAttributes(updates, handler);
				}
				return null;
			}
		};
		task.execute();



	}

	/**
	 * Signs in with e-mail and password through getSessionInBackground, giving the password when
	 * the SDK asks for it. On success it stores the token and its time, saves the credentials for
	 * later silent renewal, then notifies the listener.
	 */
	public static void loginCognitoUser(final MainActivity activity, final String which_email, final String which_password, final SessionTokenListener listener) {

		AuthenticationHandler signInHandler = new AuthenticationHandler() {



			@Override
			public void onSuccess(CognitoUserSession userSession, CognitoDevice newDevice) {



				String cognitoToken = (userSession.getIdToken().getJWTToken());
				setCognitoSessionIdToken(cognitoToken);
				cognitoSessionIdTokenTime = System.currentTimeMillis();

				//persist user creds
				SharedPreferences settings = activity.getSharedPreferences("prefs", 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("email", which_email);
				editor.putString("password", which_password);
				// commit writes synchronously, unlike apply, so the credentials are on disk before
				// the listener runs.
				editor.commit();

				listener.onTokenRefreshed(cognitoSessionIdToken, null);



			}

			@Override
			public void getAuthenticationDetails(AuthenticationContinuation authenticationContinuation, String s) {
				// The SDK supplies the user id as s, which is paired with the password this
				// sign-in started with.
				AuthenticationDetails authenticationDetails = new AuthenticationDetails(s, which_password, null);

				authenticationContinuation.setAuthenticationDetails(authenticationDetails);
				authenticationContinuation.continueTask();

			}

			// Left empty, so an MFA or challenge step neither continues nor fails, and the
			// listener is not called on that path.
			@Override
			public void getMFACode(MultiFactorAuthenticationContinuation multiFactorAuthenticationContinuation) {
			}

			@Override
			public void authenticationChallenge(ChallengeContinuation continuation) {
			}

			@Override
			public void onFailure(Exception e) {
				Log.w(TAG, "Signin fail: " + e.toString());
				// Reporting (null, e) lets the listener tell a failed sign-in apart from a
				// success.
				listener.onTokenRefreshed(null, e);
			}
		};

		CognitoUser user = activity.getCognitoUser(which_email);
		user.getSessionInBackground(signInHandler);
	}




	/**
	 * Calls the video host with its API key as the first query parameter, so query must be empty
	 * or start with &.
	 */
	public static void httpGet(String url, String query, Callback callback) {
		String fullUrl = url+"?auth_token=" + MainActivity.VIDYARD_KEY + query;


		Request request = new Request.Builder()
				.header("Content-Type", "application/json")
				.header("Accept", "application/json")
				.url(fullUrl)
				.build();

		client.newCall(request).enqueue(callback);
	}


	/**
	 * The token is sent as the raw Authorization value with no scheme prefix, and a null token
	 * becomes an empty header.
	 */
	public static void getAmazon(String url, String amauth, Callback callback){
		String auth = amauth;
		if (auth == null){
			auth = "";
		}


		Request request = new Request.Builder()
				.header("Content-Type", "application/json")
				.header("Accept", "application/json")
				.header("Authorization", auth)
				.url(url)
				.build();

		client.newCall(request).enqueue(callback);
	}

	public static void postAmazon(String url, String jsonData, String amauth, Callback callback) {
		String auth = amauth;
		if (auth == null){
			auth = "";
		}
		// The body's media type supplies the Content-Type, so no separate header is added here.
		RequestBody body = RequestBody.create(MEDIA_JSON, jsonData);
		Request request = new Request.Builder()
				.header("Authorization", auth)
				.url(url)
				.post(body)
				.build();
		client.newCall(request).enqueue(callback);
	}

	/**
	 * Plain GET with HTTP Basic credentials; Accept-Language is fixed to en-US for every contacts
	 * call.
	 */
	public static void getOracle(String url, Callback callback) {

		String authString = Credentials.basic(ORACLE_USER, ORACLE_PASSWORD);

		Request request = new Request.Builder()
				.header("Authorization", authString)
				.header("Accept-Language", "en-US")
				.url(url)
				.build();
		client.newCall(request).enqueue(callback);
	}


	public static void postOracle(String url, String jsonData, boolean isUpdate, Callback callback) {


		RequestBody body = RequestBody.create(MEDIA_JSON, jsonData);

		String authString = Credentials.basic(ORACLE_USER, ORACLE_PASSWORD);


		Request.Builder builder = new Request.Builder()
				.url(url)
				.header("Authorization", authString)
				.header("Accept-Language", "en-US");
		if (isUpdate){
			// Updates go out as a POST with a method-override header asking the server to treat it
			// as PATCH; creates are a plain POST.
			builder = builder.header("X-HTTP-Method-Override", "PATCH");
		}
		Request request = builder.post(body).build();

		client.newCall(request).enqueue(callback);
	}

	/**
	 * Reads the whole body once, since body.string() consumes it, and parses it as a JSON array.
	 * It then rejects non-2xx statuses with an IOException and caches the raw text under cache_key
	 * when both activity and key are given.
	 */
	public static JsonArray checkResponse(Activity activity, Response response, String cache_key) throws IOException {

		ResponseBody body = response.body();
		String bs = body.string();
		MediaType type = body.contentType();
		Log.w(TAG, type.toString() + " len: " + bs.length());

		JsonReader reader = new JsonReader(new StringReader(bs));
		reader.setLenient(true);
		// Parsing comes before the status check, so an error body that is not a JSON array fails
		// here with a Gson exception instead of the IOException below; callers catch Exception
		// either way.
		JsonArray myObj = new JsonParser().parse(reader).getAsJsonArray();

		if (!response.isSuccessful()) {
			// The logged URL drops auth_token, so the video host key stays out of the log.
			Log.w(TAG, response.request().url().newBuilder().removeAllQueryParameters("auth_token").build() + ": " + bs);
			throw new IOException("Unexpected code " + response);
		}

		if (activity != null && cache_key != null) {
			SharedPreferences settings = activity.getSharedPreferences("prefs", 0);
			SharedPreferences.Editor editor = settings.edit();
			Log.w(TAG, "Caching "+ cache_key+ " : "+bs);
			editor.putString(cache_key, bs);
			editor.apply();
		}
		return myObj;

	}


	/**
	 * Same steps as checkResponse, but it expects a JSON object and caches without logging the
	 * body.
	 */
	public static JsonObject checkObjectResponse(Activity activity, Response response, String cache_key) throws IOException {


		ResponseBody body = response.body();
		String bs = body.string();
		MediaType type = body.contentType();
		Log.w(TAG, type.toString() + " len: " + bs.length());


		JsonReader reader = new JsonReader(new StringReader(bs));
		reader.setLenient(true);
		JsonObject myObj = new JsonParser().parse(reader).getAsJsonObject();

		if (!response.isSuccessful()) {
			Log.w(TAG, response.request().url().newBuilder().removeAllQueryParameters("auth_token").build() + ": " + bs);
			throw new IOException("Unexpected code " + response);
		}

		if (activity != null && cache_key != null) {
			SharedPreferences settings = activity.getSharedPreferences("prefs", 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(cache_key, bs);
			editor.apply();
		}
		return myObj;


	}
}
