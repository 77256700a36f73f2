package ca.fenrovex.coach;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ca.fenrovex.coach.util.Network;
import ca.fenrovex.coach.util.OnFragmentInteractionListener;
import ca.fenrovex.coach.util.OneClickListener;
import ca.fenrovex.coach.util.PlaylistCallbackListener;
import ca.fenrovex.coach.util.RegisterPlaylistRecyclerViewAdapter;
import ca.fenrovex.coach.util.SessionTokenListener;
import ca.fenrovex.coach.util.Utilities;
import ca.fenrovex.coach.util.VideoRecyclerViewAdapter;

/**
 * A fragment representing a List of Videos.
 * Activities containing this fragment MUST implement the {@link OnFragmentInteractionListener}
 * interface.
 */
public class VideoListFragment extends Fragment  implements SessionTokenListener, PlaylistCallbackListener {
	/*
		In Library mode this fragment displays the video categories and a scrollable list of videos
		associated with the selected category.

		In playlist mode, the videos associated with the playlist are displayed.

		In registration mode, the initial playlist for the selected filter is displayed.
	 */

	static String currentFilter;

	// This fragment will work in three different modes:
	// 1. library: displays the full list of videos, filtered by the selected category.
	// 2. playlist: displays a list with the videos from this user's playlist.
	// 3. registration: displays the initial playlist for the current filter.

	// The mode must be set from outside (via getNewInstance) before onCreate runs.
	public static final String MODE_VIDEOS_TAB = "MODE_VIDEOS_TAB";
	public static final String MODE_PLAYLIST_TAB = "MODE_PLAYLIST_TAB";
	public static final String MODE_REGISTRATION = "MODE_REGISTRATION";
	private String mode;

	private static final String ARG_FILTER = "filter";

	private static final String ARG_SHOW_CATEGORIES = "ARG_SHOW_CATEGORIES";
	private static final String ARG_MODE = "mode";
	private static final String ARG_EDIT_PLAYLIST_MODE = "ARG_EDIT_PLAYLIST_MODE ";

	private boolean showCategories = false;
	private boolean showBottomNav = false;
	TextView beginner;
	TextView intermediate;
	TextView advanced;

	private PlaylistCallbackListener playlistCallbackListener;

	public String getMode() {
		return this.mode;
	}

	// For logging.
	public static final String TAG = "VideoListFragment";

	// Default: one video per row
	private int mColumnCount = 1;
	private OnFragmentInteractionListener mListener;

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public VideoListFragment() {
	}


	/**
	 * Call this when creating the fragment for Library mode
	 */
	public static VideoListFragment getNewInstance(String filter, boolean showCategories, boolean editPlaylistMode) {
		VideoListFragment fragment = new VideoListFragment();
		Bundle args = new Bundle();
		args.putString(ARG_FILTER, filter);
		args.putBoolean(ARG_SHOW_CATEGORIES, showCategories);
		args.putBoolean(ARG_EDIT_PLAYLIST_MODE, editPlaylistMode);
		// The library-mode factory stores no ARG_MODE, so onCreate falls back to MODE_VIDEOS_TAB.
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Call this when creating the fragment for Playlist or Registration mode
	 */
	public static VideoListFragment getNewInstance(String filter, boolean showCategories, String mode, PlaylistCallbackListener playlistCallbackListener) {
		VideoListFragment fragment = new VideoListFragment();
		Bundle args = new Bundle();
		args.putString(ARG_FILTER, filter);
		args.putBoolean(ARG_SHOW_CATEGORIES, showCategories);
		args.putString(ARG_MODE, mode);
		fragment.setArguments(args);
		// The listener is kept only in this field and not in the arguments. A fragment built
		// through the empty constructor takes its parent fragment as the listener in onCreate.
		fragment.playlistCallbackListener = playlistCallbackListener;

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (this.getArguments() != null) {
			// currentFilter is static, so each new instance overwrites the filter shared by all
			// instances. A missing ARG_FILTER reads back as null and falls through to "Beginner"
			// below.
			currentFilter = getArguments().getString(ARG_FILTER);
			showCategories = getArguments().getBoolean(ARG_SHOW_CATEGORIES);
			mode = getArguments().getString(ARG_MODE);
		}
		if (savedInstanceState != null) currentFilter = savedInstanceState.getString(ARG_FILTER, currentFilter);
		if (playlistCallbackListener == null && getParentFragment() instanceof PlaylistCallbackListener) {
			playlistCallbackListener = (PlaylistCallbackListener) getParentFragment();
		}

		// Guarantees a non-null filter, because redrawFilters and renderVideoList call methods on
		// it.
		if (currentFilter == null) {
			currentFilter = "Beginner";
		}
		if (mode == null) {
			mode = MODE_VIDEOS_TAB;
		}

		// The bottom nav is shown in the tab modes only.
		if (mode.equals(MODE_PLAYLIST_TAB)|| mode.equals(MODE_VIDEOS_TAB)) {
			showBottomNav = true;
		} else {
			showBottomNav = false;
		}

		Log.w(TAG, "onCreate() currentFilter: " + currentFilter);
	}

	@Override
	public void onSaveInstanceState(Bundle outstate) {
		Log.w(TAG, "onSaveInstanceState() " + currentFilter);
		super.onSaveInstanceState(outstate);
		outstate.putString(ARG_FILTER, currentFilter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_video_list, container, false);


		// Set the video list adapter
		RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

		// Set the recycler view layout. Single-column by default, multi-column if mColumnCount > 1
		Context context = view.getContext();
		if (mColumnCount <= 1) {
			recyclerView.setLayoutManager(new LinearLayoutManager(context));
		} else {
			// TODO This is never used until we definitely want to implement multicolumn.
			recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
		}




		// FILTER BUTTONS
		// The filter buttons only work when the categories are shown.
		if (showCategories) {
			beginner = (TextView) view.findViewById(R.id.beginner);
			// The filter is set before loading because renderVideoList reads currentFilter to
			// choose the list. redrawFilters then moves the bold highlight to the new choice.
			beginner.setOnClickListener(new OneClickListener() {
				public void onOneClick(View v) {
					currentFilter = "Beginner";
					loadVideos();
					redrawFilters();
				}
			});
			intermediate = (TextView) view.findViewById(R.id.intermediate);
			intermediate.setOnClickListener(new OneClickListener() {
				public void onOneClick(View v) {
					currentFilter = "Intermediate";
					loadVideos();
					redrawFilters();
				}
			});
			advanced = (TextView) view.findViewById(R.id.advanced);
			advanced.setOnClickListener(new OneClickListener() {
				public void onOneClick(View v) {
					currentFilter = "Advanced";
					loadVideos();
					redrawFilters();
				}
			});
		} else {
			// Hide the filter buttons when categories are not shown.
			LinearLayout categorySelector = (LinearLayout) view.findViewById(R.id.categorySelector);
			categorySelector.setVisibility(View.GONE);
		}


		return view;
	}

	public void onResume() {
		super.onResume();
		Log.w(TAG, "onResume()");
		// The host must be a MainActivity, because the cast throws ClassCastException otherwise.
		MainActivity mainActivity = (MainActivity) getActivity();


		// Highlight the currently-selected category.
		// This is used to restore the state of activity when screen orientation changes.
		redrawFilters();

		// When online, videos load only after the token refresh calls onTokenRefreshed. When
		// offline, they load straight from the local cache.
		if (Utilities.isNetworkAvailable(mainActivity)) {
			Network.refreshCognitoTokenIfNeeded(mainActivity, this);
		} else {
			// We are offline so load videos from local cache.
			this.loadVideos();
		}

	}

	private void redrawFilters() {
		if (!showCategories) {
			return;
		}

		MainActivity mainActivity = (MainActivity) getActivity();
		Typeface gothamBold = ResourcesCompat.getFont(mainActivity, R.font.gotham_bold);
		Typeface gothamLight = ResourcesCompat.getFont(mainActivity, R.font.gotham_light);

		// A filter value other than the three known names leaves every typeface unchanged.
		if (currentFilter.equals("Beginner")) {
			beginner.setTypeface(gothamBold);
			intermediate.setTypeface(gothamLight);
			advanced.setTypeface(gothamLight);
		} else if (currentFilter.equals("Intermediate")) {
			beginner.setTypeface(gothamLight);
			intermediate.setTypeface(gothamBold);
			advanced.setTypeface(gothamLight);
		} else if (currentFilter.equals("Advanced")) {
			beginner.setTypeface(gothamLight);
			intermediate.setTypeface(gothamLight);
			advanced.setTypeface(gothamBold);
		}
	}


	@Override
	public void onTokenRefreshed(String accessToken, Exception error) {
		// A failed refresh (null token) loads nothing, so the progress bar stays visible and the
		// list stays empty.
		if (accessToken != null) {
			this.loadVideos();
		}
	}


	/**
	 * Loads the playlist or all videos depending on the mode. The result arrives through the
	 * Playlist callbacks.
	 */
	private void loadVideos() {
		Log.w(TAG, "loadVideos");


		// Registration mode loads all videos just like the videos tab. The two differ only in the
		// adapter that renderVideoList picks.
		if (this.mode.equals(MODE_PLAYLIST_TAB)) {
			Log.w(TAG, "------ MainActivity.playlist.loadPlaylist");
			MainActivity.playlist.loadPlaylist((MainActivity) getActivity(), this);
		} else if (this.mode.equals(MODE_VIDEOS_TAB) || this.mode.equals(MODE_REGISTRATION)) {
			Log.w(TAG, "------ MainActivity.playlist.loadAllVideos");
			MainActivity.playlist.loadAllVideos((MainActivity) getActivity(), this);
		} else {
				// Any mode outside the three constants fails fast here and again in
				// renderVideoList.
				throw new Error("Unrecognized mode: " + this.mode);
		}

	}

	/**
	 * Callback from Playlist.
	 *
	 */
	@Override
	public void onPlaylistLoaded() {
		Log.w(TAG, "onPlaylistLoaded");
		renderVideoList();
	}

	/**
	 * Triggered when a change has been made to playlist. Updates the locally cached state of the
	 * playlist.
	 */
	@Override
	public void onPlaylistChanged() {
		Log.w(TAG, "onPlaylistChanged");
		// Only the caches are refreshed here, and the list on screen is not re-rendered.
		MainActivity.playlist.updatePlaylistCaches();
	}

	/**
	 * Callback from Playlist.
	 */
	@Override
	public void onVideosLoaded() {
		Log.w(TAG, "onVideosLoaded");
		renderVideoList();
	}

	/**
	 * Added so we can render the list from more than one state. Necessary because this function is
	 * part of a callback from Playlist, but it also needed when when orientation changes, which does
	 * not come from Playlist, it is generated from the system. Call this function from anything to
	 * update the video list in ui.
	 */
	private void renderVideoList() {
		Log.w(TAG, "----------------------------------------------renderVideoList");
		Activity activity = getActivity();
		if (activity != null) {
			// Playlist callbacks may arrive on another thread, so the adapter is swapped on the UI
			// thread. getView() is null if the view was torn down before the callback ran.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					View view = getView();
					if (view != null) {
						RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
						ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

						// Bind the recycler view to its adapter.
						if (mode.equals(MODE_VIDEOS_TAB)) {
							Log.w(TAG, "Using VideoRecyclerViewAdapter");
							// The videos tab reports playlist changes to this fragment. The
							// playlist and registration modes report to the listener passed to
							// getNewInstance.
							VideoRecyclerViewAdapter adapter = new VideoRecyclerViewAdapter("MODE_VIDEOS", VideoListFragment.this, recyclerView, MainActivity.playlist.getFilteredList(currentFilter), mListener, VideoListFragment.this);
							recyclerView.setAdapter(adapter);
						} else if (mode.equals(MODE_PLAYLIST_TAB)) {
							Log.w(TAG, "Using VideoRecyclerViewAdapter");
							VideoRecyclerViewAdapter adapter = new VideoRecyclerViewAdapter("MODE_PLAYLIST", VideoListFragment.this, recyclerView, MainActivity.playlist.playlistVideoItems, mListener, playlistCallbackListener);
							recyclerView.setAdapter(adapter);
						} else if (mode.equals(MODE_REGISTRATION)) {
							Log.w(TAG, "Using RegisterPlaylistRecyclerViewAdapter");
							RegisterPlaylistRecyclerViewAdapter adapter = new RegisterPlaylistRecyclerViewAdapter(VideoListFragment.this, recyclerView, MainActivity.playlist.getInitialPlaylistFromTag(currentFilter), mListener, playlistCallbackListener, currentFilter);
							recyclerView.setAdapter(adapter);
						} else {
							throw new Error("Unrecognized mode: " + mode);
						}

						progressBar.setVisibility(View.GONE); // hide progress bar.

						// scrollPos is written by onConfigChanged and used by the next render only.
						// 0 is skipped because a new adapter already starts at the top, and -1 is
						// skipped when nothing was visible.
						if (scrollPos > 0) {
							Log.w(TAG, "Restore scroll: " + scrollPos);
							recyclerView.scrollToPosition(scrollPos);
							scrollPos = 0;
						}
					} else {
						Log.w(TAG, "renderVideoList: View is null inside runOnUiThread");
					}
				}
			});
		} else {
			Log.w(TAG, "renderVideoList: activity is null, skip rendering recycler view");
		}
	}


	int scrollPos = 0;

	/**
	 * Called on Android orientation change. Without saving and restoring the scroll position,
	 * we would see the list automatically scroll to position 0 (top).
	 */
	public void onConfigChanged() {
		Log.w(TAG, "onConfigChanged()");
		View view = this.getView();
		if (view != null) {
			RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
			// The cast also holds for GridLayoutManager, which extends LinearLayoutManager.
			// findFirstVisibleItemPosition returns -1 when no item is visible.
			LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
			scrollPos = layoutManager.findFirstVisibleItemPosition();
			Log.w(TAG, "onConfigChanged() " + scrollPos);
		} else {
			Log.w(TAG, "onConfigChanged() view is null, can't set scrollPos");
		}
		// The list is fully reloaded on every orientation change.

		this.loadVideos();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Attaching to a host that doesn't implement OnFragmentInteractionListener fails
		// immediately instead of when an item is clicked.
		if (context instanceof OnFragmentInteractionListener) {
			mListener = (OnFragmentInteractionListener) context;
		} else {
			throw new RuntimeException(context.toString()
					+ " must implement OnListFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Adapters created after detach receive a null listener.
		mListener = null;
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mListener = null;
	}

	@Override
	public void onPlaylistSaved() {

	}
}
