/*
 * Browses one Google Drive account as a list. A folder's children are fetched 25 at a time on
 * background tasks and appended as the user scrolls near the end. Opening a folder pushes its id
 * on backStack, goBack returns to the previous folder, and the search text adds a title filter to
 * the query. Every reload goes through openFolder, which clears the list and the paging state
 * before loadNextPage starts a fetch; a counter of started loads lets only the newest fetch update
 * the list. Long-pressing a file queues it, and long-pressing a folder queues its children.
 */
package com.quavomex.directcast.cloud.googledrive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.sample.castcompanionlibrary.utils.LogUtils;
import com.quavomex.directcast.util.HostSettings;
import com.quavomex.directcast.CastApplication;
import com.quavomex.directcast.cloud.CloudStoreInfo;
import com.quavomex.directcast.common.BackHandler;
import com.quavomex.directcast.common.CastFragmentBase;
import com.quavomex.directcast.common.ItemListController;
import com.quavomex.directcast.mediaplayer.ImageSource;
import com.quavomex.directcast.util.Utils;
import com.quavomex.directcast.litex.R;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class GoogleDriveFragment extends CastFragmentBase 
	implements AdapterView.OnItemLongClickListener, 
			   BackHandler {

	private static final String TAG = LogUtils.makeLogTag(GoogleDriveFragment.class);
	
	FileAdapter adapter;		// The main file list adapter.
	
	/**
	 * True from the start of a page fetch until the newest fetch delivers; it blocks
	 * scroll-triggered loads and item taps.
	 */
	private boolean loading = false;
	private int pageLoads = 0;	// counts the loads started: only the latest one's page is shown
	
	/**
	 * Empty means no title filter; it is restored from saved state and set by the search
	 * callbacks.
	 */
	private String searchFilter = "";
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ListView list = getListView();
		
		list.setFastScrollEnabled(true);
		
		list.setLongClickable(true);
		list.setOnItemLongClickListener(this);
				
		setEmptyText(getString(R.string.no_file_found));
		hasMore = true;
		adapter = new FileAdapter(getActivity());
		setListAdapter(adapter);
		
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (!loading) {
				
					// Prefetches when the last visible row is within five of the end: first 10 and
					// 12 visible with 25 loaded gives 27 > 25. A null nextPageToken means no
					// further page is known.
					if (nextPageToken != null &&
							firstVisibleItem + visibleItemCount + 5 > totalItemCount) {
						
						loadNextPage();
					}
				}
			} 
        });

		// The credential must exist before openFolder below, since each page fetch asks it for a
		// token.
		credential = GoogleAccountCredential.usingOAuth2(getActivity(), 
				Arrays.asList(new String[]{DriveScopes.DRIVE_READONLY}));
		
		Bundle arguments = getArguments();
		if (arguments != null) {
			CloudStoreInfo info = arguments.getParcelable("store_info");
			if (info == null) {
				Utils.showShortToastRes(getActivity(), R.string.operation_failed);
			}
			else {
				storeId = info.storeId;
				JSONObject configuration = (JSONObject)JSONValue.parse(info.getConfiguration());
				accountName = (String)configuration.get("accountName");
				// "root" is Drive's alias for the account's root folder, so loadNextPage skips its
				// About request.
				rootFolderId = "root";

				// A restored folder and filter take precedence, so recreation reopens the folder
				// that was shown.
				if (savedInstanceState != null) {
					if (savedInstanceState.getString("current") != null)
						currentFolderId = savedInstanceState.getString("current");
					if (savedInstanceState.getString("filter") != null)
						searchFilter = savedInstanceState.getString("filter");
				}
				
				if (currentFolderId == null)
					currentFolderId = rootFolderId;				
				
				credential.setSelectedAccountName(accountName);
				
				drive =
						new Drive.Builder(AndroidHttp.newCompatibleTransport(), new com.google.api.client.json.jackson2.JacksonFactory(), credential).setRootUrl(HostSettings.get("drive", Drive.DEFAULT_ROOT_URL))
								.build();
							
				// Pushes the starting folder so goBack has a bottom entry.
				openFolder(currentFolderId, true);
				
			}
		}
	}
	
	
	GoogleAccountCredential credential;	
	/**
	 * Cleared once a fetch returns no files or fails, which stops loadNextPage until openFolder
	 * resets it.
	 */
	private boolean hasMore;
	private Drive drive;
	private long storeId;
	private String accountName;
	/**
	 * Drive page token for the next page of the current listing; null before the first page and
	 * after the last.
	 */
	private String nextPageToken;
	private String rootFolderId;
	private String currentFolderId;
	
	@Override
	protected ImageSource getPhotoItem(int index){
		// Hands on the adapter's list itself, not a copy, with the tapped index.
		return new ItemListController(adapter.getItems(), index, true) {
		};
	}
	
	@Override
	public int getProviderType() {
		return 105;
	}

	@Override
	public long getProviderId() {
		return this.storeId;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("current", currentFolderId);
		outState.putString("filter", searchFilter);
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {
		// getName returns the Drive id, which loadFolder uses as the parent in its query.
		DriveFile file = (DriveFile)this.adapter.getItem(position);
		if (file.isDirectory()) {
			loadFolder(file.getName());
		}
		else {
			addItemToQueue(file, 105, this.storeId);
		}
		return true;
	}

	/**
	 * Fetches every page of the folder's direct children, with no page size set, and passes them
	 * all to addAllToQueue; subfolders are included as items, not descended into.
	 */
	private void loadFolder(final String folderId) {
		new AsyncTask<Void, Void, List<DriveFile>>() {
			protected List<DriveFile> doInBackground(Void... args) {
				try {
					List<DriveFile> results = new ArrayList<DriveFile>();
					Drive.Files.List listRequest = drive.files().list();

		            listRequest.setQ("('" + folderId + "' in parents) and trashed=false");

					do {
						try {
							FileList files = listRequest.execute();

							for (File file : files.getItems()) {
								results.add(new DriveFile(file, credential.getToken(), drive));
							}
							listRequest.setPageToken(files.getNextPageToken());
						} catch (IOException e) {
							System.out.println("An error occurred: " + e);
							// A failing page ends the loop by clearing the token, so the files
							// already read are still queued.
							listRequest.setPageToken(null);
						}
					} while (listRequest.getPageToken() != null &&
							listRequest.getPageToken().length() > 0);
					return results;
				} catch (IOException  | GoogleAuthException e) {
					// A failure building the request or getting the token returns null, and
					// nothing is queued.
					return null;
				}
			}

			protected void onPostExecute(List<DriveFile> results) {
				showFiles(results);
			}

			protected void showFiles(List<DriveFile> files) {
				if (files != null) {
					addAllToQueue(files, 105, storeId);
				}
			}
		}.execute();
	}
	
	/**
	 * Any exception, such as a null activity after detaching, is swallowed.
	 */
	private void setProgressVisible(boolean visible) {
		try {
			getActivity().setProgressBarIndeterminateVisibility(visible);
		}
		catch (Exception e) {
			// Ignore.
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		if (loading)
			setProgressVisible(false);
	}
	
	@Override
	public void onListItemClick(ListView list, View v, int index, long id) {
		// Taps are ignored while a page is loading.
		if (!loading) {
			DriveFile file = (DriveFile) adapter.getItem(index);
			if (file.isDirectory())
				openFolder(file.getFileId(), true);
			else {
				playWithConfirmation(file, index);
			}
		}
	}

	@Override
	public boolean goBack() {
		// The top of backStack is the folder shown: pop it and reopen the one beneath without
		// pushing it again, e.g. [root, A, B] becomes [root, A] and A opens. Returning false when
		// only one entry remained lets the host handle Back.
		if (backStack.empty())
			return false;
		backStack.pop();
		if (backStack.empty())
			return false;
		openFolder(backStack.peek(), false);
		return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 2:
				// consent given: the folder whose loading stopped for it loads again
				if (resultCode == Activity.RESULT_OK) {
					openFolder(currentFolderId, false);
				}
				break;
		}
	}
	
	private void openFolder(String folderId, boolean pushStack) {
		// Pushes only when the id differs from the top, so reopening the current folder does not
		// duplicate it.
		if (pushStack && (backStack.empty() || !backStack.peek().equals(folderId)))
			backStack.push(folderId);
		currentFolderId = folderId;
		// Paging restarts from the first page on every open, including a search change.
		hasMore = true;
		nextPageToken = null;
		// Before onActivityCreated creates the adapter, only the state is set.
		if (adapter != null) {
			adapter.clear();
			loadNextPage();
		}
	}
	
	/**
	 * Each call fetches one page of currentFolderId with searchFilter on a background task;
	 * pageLoad records this call's number so a result arriving after a newer load has started is
	 * dropped.
	 */
	private void loadNextPage() {
		if (hasMore) {
			loading = true;
			final int pageLoad = ++pageLoads;
			setEmptyText(getString(R.string.loading));
			if (getActivity() != null) {
				setProgressVisible(true);
			
				new AsyncTask<Void, Void, List<DriveFile>>() {
				   protected List<DriveFile> doInBackground(Void... args) {
				     
					   try {
					        // Runs only if no root id was set yet, asking the About endpoint for
					        // it.
					        if (rootFolderId == null) {
					        	About about = drive.about().get().execute();
					        	rootFolderId = about.getRootFolderId();
					        }
					        if (currentFolderId == null)
					        	currentFolderId = rootFolderId;
					        
					     // Now look in that directory for files.
					      Drive.Files.List fileRequest = drive.files().list();
					      fileRequest.setMaxResults(25);
					      String query = "('" + currentFolderId + "' in parents) and trashed=false"; 
					      if (searchFilter != null && !"".equals(searchFilter)) {
					    	  // Escape backslashes and quotes for the Drive query syntax.
					    	  String escapedFilter = searchFilter.replace("\\", "\\\\").replace("'", "\\'");
					    	  query += " and (title contains '" + escapedFilter + "')";
					      }
					      
					      fileRequest.setQ(query);
					      
					      if (nextPageToken != null && !nextPageToken.isEmpty())
					    	  fileRequest.setPageToken(nextPageToken);
					      
						  FileList files = fileRequest.execute();
					      List<File> items = files.getItems();
					      
					        String accessToken = credential.getToken();
					        
					        List<DriveFile> result = new LinkedList<DriveFile>();
					        for (File item : items) {
					        	DriveFile file = new DriveFile(item, accessToken, drive);
					        	// matchesFilter may drop files locally, so a page can yield fewer
					        	// than 25 items.
					        	if (matchesFilter(file, null))
					        		result.add(file);
					        }
					        
					        // The token advances only for a non-empty page of the newest load, so
					        // a stale fetch cannot move the paging of a folder opened since.
					        if (!items.isEmpty() && pageLoad == pageLoads)
					        	nextPageToken = files.getNextPageToken();
					        
					        return result;
				        }
				        catch (UserRecoverableAuthIOException e) {
				            // Opens the consent screen with request code 2, which onActivityResult
				            // handles; this page yields null.
				            startActivityForResult(e.getIntent(), 2);
				        }
				        catch (IOException e) {
				        	Log.d(TAG, e.getMessage(), e);
				        	// Clearing the token stops scroll-triggered paging for this folder.
				        	nextPageToken = null;
				        }
				        catch (GoogleAuthException e) {
				        	Log.d(TAG, e.getMessage(), e);
				        	nextPageToken = null;
				        }
				      return null;
				   }

				   protected void onPostExecute(List<DriveFile> results) {
					   showResults(results);
				   }

				   protected void showResults(List<DriveFile> results) {
					   try {
					   // Only the newest load updates state; a stale one leaves loading for the
					   // newest to clear.
					   if (getActivity() != null && pageLoad == pageLoads) {
						   loading = false;
						   setEmptyText(getString(R.string.no_file_found));
						    if (getActivity() != null) {
								setProgressVisible(false);
								// A null or empty page ends paging by clearing hasMore.
								if (results == null || results.isEmpty()) { 
									hasMore = false;
								}
								else {
									setListShown(true);
									adapter.addItems(results);
								}			
						    }
					   	}
					    } catch (IllegalStateException e) {
					    	// Fragment is no longer attached.
					    }
				   }
				 }.execute();
			}
		}
	}
	
	@Override
	public boolean onQueryTextSubmit(String query) {
		searchFilter = query;
		// Reopens the same folder without pushing it, so the filter applies from the first page.
		openFolder(currentFolderId, false);
		return true;
	}
	
	@Override
	public boolean onQueryTextChange(String newText) {
		if (getActivity() != null) {
			searchFilter = newText;
			// Only clearing the text reloads; other edits wait for submit.
			if (newText == null || "".equals(newText)) {
				openFolder(currentFolderId, false);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Holds the rows of the current folder in load order, appended page by page and emptied by
	 * openFolder.
	 */
	class FileAdapter extends BaseAdapter {

		List<DriveFile> items = new LinkedList<DriveFile>();
		Context context;

		public FileAdapter(Context context) {
			this.context = context;
		}

		public void addItems(List<DriveFile> items) {
			this.items.addAll(items);
			notifyDataSetChanged();
		}
		
		public List<DriveFile> getItems() {
			// Returns the live list, which getPhotoItem passes on.
			return items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int index) {
			return items.get(index);
		}

		private class ViewHolder {
			ImageView iconView;
			TextView titleView;
			TextView subtitleView;
		};

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are reused through a ViewHolder stored as the view's tag, avoiding repeated
			// findViewById.
			if (convertView == null) {
				convertView = View.inflate(getActivity(),
						R.layout.file_row, null);
				holder = new ViewHolder();
				holder.iconView = (ImageView) convertView
						.findViewById(R.id.imageView1);
				holder.titleView = (TextView) convertView
						.findViewById(R.id.textView1);
				holder.subtitleView = (TextView) convertView
						.findViewById(R.id.textView2);
	
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			AQuery wrapper = new AQuery(convertView);
			
			DriveFile file = (DriveFile) getItem(position);
			String fileType = file.getMimeType();
			// A row with no MIME type, audio or any unmatched type gets a fixed icon, and so do
			// folders; video and image rows load thumbnails with placeholder bitmaps.
			if (Utils.isEmpty(fileType)) {
				wrapper.id(holder.iconView).image(R.drawable.file);
			} else {
				if (fileType.equals("application/vnd.google-apps.folder")) {
					wrapper.id(holder.iconView).image(R.drawable.folder);
				} else if (fileType.startsWith("video")) {
					imageLoader.loadImage(file, holder.iconView, CastApplication.getVideoBitmap());
				} else if (fileType.startsWith("audio")) {
					wrapper.id(holder.iconView).image(R.drawable.music);
				} else if (fileType.startsWith("image")) {
					imageLoader.loadImage(file, holder.iconView, CastApplication.getEmptyPhotoBitmap());
				} else {
					wrapper.id(holder.iconView).image(R.drawable.file);
				}
			}

			holder.titleView.setText(file.getTitle());
			// The subtitle shows the formatted size, or is empty for folders.
			holder.subtitleView.setText(file.getDetails());
			
			return convertView;
		}

		public void clear() {
			items.clear();
			notifyDataSetChanged();
		}
	}
}
