/*
 * Browses a UPnP media server's ContentDirectory folder by folder and lets the user play items or
 * queue them. The device UDN comes from the fragment arguments; onStart binds the UPnP service,
 * and once it connects the device is looked up and the current folder loaded. navigateTo clears
 * the list, sends an asynchronous Browse action and posts the parsed results back to the UI
 * thread, while the visited folder ids are kept on backStack for goBack. Search text filters
 * items, not folders, on each reload, and a long press queues a file or every item of a folder.
 */
package com.quavomex.directcast.network.upnp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.quavomex.directcast.CastApplication;
import com.quavomex.directcast.common.BackHandler;
import com.quavomex.directcast.common.CastFragmentBase;
import com.quavomex.directcast.common.ItemListController;
import com.quavomex.directcast.litex.R;
import com.quavomex.directcast.mediaplayer.ImageSource;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.model.types.UDN;
import org.jupnp.support.contentdirectory.callback.Browse;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;

public class UpnpFileBrowser extends CastFragmentBase implements AdapterView.OnItemLongClickListener, BackHandler {
	/**
	 * Id of the folder on screen; "0" is the ContentDirectory root. It survives recreation through
	 * onSaveInstanceState.
	 */
	private String contentId = "0";
	/**
	 * Read from the device_udn argument. While it is null, the service connection loads nothing.
	 */
	private String udn;
	/**
	 * Current search text, which matchesFilter applies to items on the next load.
	 */
	private String query;
	/**
	 * Resolved from the registry when the service connects. navigateTo and enqueueFolder stop
	 * early while it is null.
	 */
	private Device device;
	private Handler handler;
	private ItemAdapter adapter;
	private AndroidUpnpService upnpService;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		ListView list = getListView();
		list.setFastScrollEnabled(true);
		list.setLongClickable(true);
		list.setOnItemLongClickListener(this);

		adapter = new ItemAdapter(getActivity());

		setEmptyText(getString(R.string.no_file_found));
		setListAdapter(adapter);
		// The list stays in its loading state until the first Browse result or failure posts back.
		setListShown(false);

		handler = new Handler();

		Bundle args = getArguments();

		if (args != null && args.containsKey("device_udn")) {
			udn = args.getString("device_udn");

			// A saved folder id is restored only when device arguments exist, so a recreated
			// fragment reopens the folder the user was in.
			if (savedInstanceState != null && savedInstanceState.getString("content_id") != null)
				contentId = savedInstanceState.getString("content_id");

			Log.d("UPnPFileBrowser", "onActivityCreated");
		}
	}

	private ServiceConnection upnpConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder iBinder) {
			Log.d("UPnPFileBrowser", "onServiceConnected");
			upnpService = (AndroidUpnpService) iBinder;
			if (udn != null) {
				// With true, only root devices are searched. If the server is not in the registry
				// yet, nothing is loaded.
				device = upnpService.getRegistry().getDevice(new UDN(udn), true);

				if (device != null) {
					// push is true so the first folder shown becomes the bottom entry of the back
					// stack.
					navigateTo(contentId, true);
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			upnpService = null;
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		getActivity().bindService(new Intent(getActivity(), AndroidUpnpServiceImpl.class), upnpConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onStop() {
		super.onStop();
		getActivity().unbindService(upnpConnection);
	}    

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString("content_id", contentId);        
	}       

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Reloads the current folder with the new query, without adding a back-stack entry.
		this.query = query;
		navigateTo(contentId, false);
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		boolean result = false;

		if (getActivity() != null) {
			// Every change updates the query, but only clearing it triggers a reload; other typing
			// waits for submit. Changes are ignored while the fragment is detached.
			query = newText;

			if (newText == null || "".equals(newText)) {
				navigateTo(contentId, false);
				result = true;
			}
		}

		return result;
	}    

	@Override
	protected ImageSource getPhotoItem(int position) {
		// Passes the adapter's own item list and the tapped position to ItemListController.
		return new ItemListController(adapter.getItems(), position, true) {};
	}

	/**
	 * Items are added and cleared under lock. notifyEnabled lets a batch of addItem calls skip the
	 * refresh after each item, and the caller then switches it back on and notifies once.
	 */
	class ItemAdapter extends BaseAdapter {

		List<UpnpMediaFile> items = new LinkedList<UpnpMediaFile>();
		Context context;
		private boolean notifyEnabled = true;
		private final Object lock = new Object();            

		public ItemAdapter(Context context){
			this.context = context;
		}

		public List<UpnpMediaFile> getItems() {
			return items;
		}

		public void addItem(UpnpMediaFile item) {
			synchronized(lock) {
				items.add(item);
			}

			if (notifyEnabled) {
				notifyDataSetChanged();
			}
		}

		public void setNotifyEnabled(boolean notifyEnabled) {
			this.notifyEnabled = notifyEnabled;
		}

		public void clearItems() {
			synchronized(lock) {
				items.clear();
			}

			if (notifyEnabled) {
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final UpnpMediaFile item = (UpnpMediaFile)getItem(position);
			ItemViewHolder holder;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.file_row, null);
				holder = new ItemViewHolder();
				holder.thumbnailView = (ImageView)convertView.findViewById(R.id.imageView1);
				holder.titleView = (TextView)convertView.findViewById(R.id.textView1);
				holder.subtitleView = (TextView)convertView.findViewById(R.id.textView2);
				convertView.setTag(holder);
			} else {
				holder = (ItemViewHolder)convertView.getTag();
			}

			AQuery aq = new AQuery(convertView);
			// Folders get the folder icon. Files pick an icon or a loaded thumbnail by MIME
			// prefix, with a video or empty-photo bitmap shown while loading.
			if (item.container) {
				aq.id(holder.thumbnailView).image(R.drawable.folder);
			} else if (item.getMimeType().startsWith("video")) {
				imageLoader.loadImage(item, holder.thumbnailView, CastApplication.getVideoBitmap());
			} else if (item.getMimeType().startsWith("audio")) {
				aq.id(holder.thumbnailView).image(R.drawable.music);
			} else if (item.getMimeType().startsWith("image")) {
				imageLoader.loadImage(item, holder.thumbnailView, CastApplication.getEmptyPhotoBitmap());
			}            

			aq.id(holder.titleView).text(item.getTitle());
			aq.id(holder.subtitleView).text(item.getDetails());

			return convertView;
		}

		private class ItemViewHolder {
			ImageView thumbnailView;
			TextView titleView;
			TextView subtitleView;
		};
	};

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {    	
		// A folder is opened and its id pushed; a file goes to playWithConfirmation with its
		// position.
		UpnpMediaFile item = (UpnpMediaFile)adapter.getItem(position);

		if (item.isDirectory())
			navigateTo(item.path, true);
		else
			playWithConfirmation(item, position);

	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// A file is queued on its own with provider type 106, the same value getProviderType
		// returns; a folder is browsed and queued whole. Returning true consumes the press so no
		// normal click follows.
		UpnpMediaFile item = (UpnpMediaFile)adapter.getItem(position);

		if (item.isDirectory())
			enqueueFolder(item.path);
		else
			addItemToQueue(item, 106, 0L);

		return true;
	}    

	/**
	 * Browses the folder's direct children without showing them. Only items with a first resource
	 * are queued: subfolders are skipped, the search filter is not applied, and failures are
	 * ignored.
	 */
	private void enqueueFolder(String folderId) {
		if (device == null)
			return;

		Service service = device.findService(new UDAServiceType("ContentDirectory"));   
		if (service != null) {
			upnpService.getControlPoint().execute(new Browse(service, folderId, BrowseFlag.DIRECT_CHILDREN) {

				@Override
				public void received(ActionInvocation actionInvocation, DIDLContent didl) {
					List<Item> items = didl.getItems();
					final List<UpnpMediaFile> files = new ArrayList<>();

					for (Item item : items) {
						UpnpMediaFile upnpFile = new UpnpMediaFile();
						upnpFile.path = item.getId();
						upnpFile.title = item.getTitle();
						upnpFile.container = false;

						Res mainRes = item.getFirstResource();
						if (mainRes != null) {
							upnpFile.url = mainRes.getValue();
							if (mainRes.getProtocolInfo() != null)
								upnpFile.mimeType = mainRes.getProtocolInfo().getContentFormat();

							files.add(upnpFile);							
						}
					}

					// Queue changes are posted to the UI thread because Browse callbacks arrive
					// off it.
					handler.post(new Runnable(){
						@Override
						public void run() {
							addAllToQueue(files, 106, 0L);
						}
					});
				}

				@Override
				public void updateStatus(Status status) {
				}

				@Override
				public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
				}
			});
		}
	}

	/**
	 * The top of backStack is the folder on screen, so it is popped and the folder beneath is
	 * reloaded without a push. Returns false when nothing is left, so the caller handles back
	 * itself. Example: [0, A, B] pops B and shows A; [0] pops to empty and returns false.
	 */
	@Override
	public boolean goBack() {
		boolean result = false;

		if (backStack.empty()) {
			result = false;
		} else {
			backStack.pop();

			if (backStack.empty())
				result = false;
			else {
				String contentId = backStack.peek();

				navigateTo(contentId, false);
				result = true;
			}
		}

		return result;
	}

	@Override
	public int getProviderType() {
		return 106;
	}    

	private void navigateTo(String contentId, boolean push) {
		Log.d("UPnPFileBrowser", "navigateTo: " + contentId);

		if (adapter == null)
			return;

		// The list is cleared before any check, so every early return below leaves it empty.
		adapter.clearItems();

		if (getActivity() == null || getView() == null)
			return;

		// setListShown can throw IllegalStateException; if it does, the load is abandoned.
		try {
			setListShown(false);
		} catch(IllegalStateException ex) {
			return;
		}

		if (device == null)
			return;

		if (push) {
			// The id is pushed unless it already tops the stack, so reloading the same folder
			// never duplicates an entry. Example: [0, A] with A stays [0, A].
			if (backStack.isEmpty() || !backStack.peek().equals(contentId)) {
				backStack.push(contentId);
			}
		}
		// contentId is updated before the service check, so saved state names this folder even if
		// the Browse never runs.
		this.contentId = contentId;

		if (upnpService == null) {
			Log.d("UPnPFileBrowser", "upnpService is null");
			return;
		}

		Service service = device.findService(new UDAServiceType("ContentDirectory"));   
		if (service != null) {
			upnpService.getControlPoint().execute(new Browse(service, contentId, BrowseFlag.DIRECT_CHILDREN) {

				@Override
				public void received(ActionInvocation actionInvocation, DIDLContent didl) {
					List<Container> containers = didl.getContainers();
					// the list is filled on the UI thread, which draws it
					final List<UpnpMediaFile> files = new ArrayList<>();

					// Folders are listed first and are never filtered by the query.
					for (Container container : containers) {                    		
						UpnpMediaFile upnpFile = new UpnpMediaFile();
						upnpFile.path = container.getId();
						upnpFile.title = container.getTitle();

						files.add(upnpFile);
					}

					List<Item> items = didl.getItems();
					for (Item item : items) {
						UpnpMediaFile upnpFile = new UpnpMediaFile();
						upnpFile.path = item.getId();
						upnpFile.title = item.getTitle();
						upnpFile.container = false;

						// The first resource is the media itself; later ones are thumbnails or subtitles
						boolean main = true;
						for (Res res : item.getResources()) {                			
							String mimeType = null;
							if (res.getProtocolInfo() != null)
								mimeType = res.getProtocolInfo().getContentFormat();

							if (main) {
								upnpFile.summary = res.getDuration();
								upnpFile.mimeType = mimeType;
								upnpFile.url = res.getValue();

								main = false;
							} else if (mimeType != null && mimeType.startsWith("image")) {
								upnpFile.alternateUrls.add(res.getValue());
							} else if (mimeType != null && mimeType.equals("application/x-srt")) {
								upnpFile.subtitleUrl = res.getValue();
							}
						}

						if (matchesFilter(upnpFile, query))
							files.add(upnpFile);
					}

					handler.post(new Runnable(){
						@Override
						public void run() {
							// The fragment may have been detached while the Browse ran; the result
							// is then dropped.
							if (getActivity() == null || getView() == null)
								return;

							try {
								setListShown(true);
							} catch (IllegalStateException ex) {
								return;
							}

							// Notifications are off during the batch, so the list redraws once
							// rather than once per file.
							adapter.setNotifyEnabled(false);
							for (UpnpMediaFile file : files)
								adapter.addItem(file);
							adapter.setNotifyEnabled(true);
							adapter.notifyDataSetChanged();
						}
					});          
				}

				@Override
				public void updateStatus(Status status) {
				}

				@Override
				public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
					// the list leaves its loading state and says the folder could not be read
					handler.post(new Runnable(){
						@Override
						public void run() {
							// The failure message is shown only if the fragment still has its
							// activity and view.
							if (getActivity() == null || getView() == null)
								return;

							setEmptyText(getString(R.string.operation_failed));
							setListShown(true);
						}
					});
				}
			});
		}
	}
}
