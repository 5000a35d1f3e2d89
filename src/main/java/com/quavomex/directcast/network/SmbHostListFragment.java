/*
 * Shows one list that mixes SMB hosts stored in the database with UPnP media servers found on the
 * network, and lets the user add, edit, delete and open them. onStart binds the UPnP service; once
 * it connects, the registry listener and a ContentDirectory search feed devices into HostAdapter
 * through the UI thread. HostAdapter.reload rebuilds the list from the database, then re-adds
 * known devices, and it runs after every save or delete. Rows draw thumbnails through an
 * ImageFetcher whose memory cache is set up in onActivityCreated and closed in onPause.
 */
package com.quavomex.directcast.network;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.quavomex.directcast.MainActivity;
import com.quavomex.directcast.image.ImageFetcher;
import com.quavomex.directcast.image.ImageCache.ImageCacheParams;
import com.quavomex.directcast.database.DatabaseHelper;
import com.quavomex.directcast.litex.R;
import com.quavomex.directcast.network.samba.SmbHostInfo;
import com.quavomex.directcast.network.samba.SmbPropertiesDialog;
import com.quavomex.directcast.network.upnp.UpnpDeviceItem;
import com.quavomex.directcast.promotion.RedeemCodeHelper;
import com.quavomex.directcast.util.Utils;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.jupnp.model.message.header.ServiceTypeHeader;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.registry.DefaultRegistryListener;
import org.jupnp.registry.Registry;

public class SmbHostListFragment extends ListFragment implements SmbPropertiesDialog.OnHostInfoSavedListener {
	/**
	 * Holds both stored SmbHostInfo rows and UpnpDeviceItem rows; it is created in
	 * onActivityCreated.
	 */
	HostAdapter adapter;
	/**
	 * Set only while the service is bound; addExistingDevices and onStop check it for null before
	 * use.
	 */
	private AndroidUpnpService upnpService;
	/**
	 * Created on the main thread in onActivityCreated, so addDevice can post adapter changes to
	 * that thread from the registry's callback threads.
	 */
	Handler handler;
	private DeviceListener deviceListener = new DeviceListener();
	protected ImageFetcher imageFetcher;

	/**
	 * Turns each registry event into addDevice or removeDevice: discovery start counts as an add,
	 * and discovery failure counts as a removal only while the fragment is attached.
	 */
	protected class DeviceListener extends DefaultRegistryListener {

		@Override
		public void remoteDeviceDiscoveryStarted(Registry registry, final RemoteDevice device) {
			addDevice(device);
		}

		@Override
		public void remoteDeviceDiscoveryFailed(Registry registry, final RemoteDevice device, final Exception ex) {
			if (getActivity() != null)
				removeDevice(device);
		}

		@Override
		public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
			addDevice(device);
		}        

		@Override
		public void remoteDeviceRemoved(Registry registry, final RemoteDevice device) {
			removeDevice(device);
		}

		@Override
		public void localDeviceAdded(Registry registry, LocalDevice device) {
			addDevice(device);
		}

		@Override
		public void localDeviceRemoved(Registry registry, LocalDevice device) {
			removeDevice(device);
		}

		/**
		 * Only devices that are fully hydrated and offer a ContentDirectory service are shown;
		 * others are logged and dropped. The list change is posted because ArrayAdapter updates
		 * its views.
		 */
		public void addDevice(Device device) {
			final UpnpDeviceItem item = new UpnpDeviceItem(device);
			Log.d("NetworkServerList", item.getTitle());

			if (device.isFullyHydrated() && device.findService(new UDAServiceType("ContentDirectory")) != null) {
				handler.post(new Runnable(){
					@Override
					public void run() {
						// getPosition matches by equals, so a device that is announced again
						// replaces its old row in the same place instead of appearing twice. Under
						// canUseLevelTwo its checked flag is carried over from the old row.
						int position = adapter.getPosition(item);
						if (position >= 0) {
							if (RedeemCodeHelper.canUseLevelTwo(getActivity()))
								item.setChecked(((UpnpDeviceItem)adapter.getItem(position)).isChecked());

							adapter.remove(item);
							adapter.insert(item, position);
						} else {
							// Under canUseLevelTwo a new device is marked checked whenever the
							// list already holds a row, and onListItemClick then shows a prompt
							// instead of opening it. Example: one stored SMB host gives a count of
							// 1, so the next server found is checked.
							if (RedeemCodeHelper.canUseLevelTwo(getActivity()) && adapter.getCount() >= 1)
								item.setChecked(true);

							adapter.add(item);
						}
					}
				});
			}
		}

		/**
		 * Builds a fresh item only to match the existing row by equals. It is skipped when the
		 * fragment is detached, because getActivity is needed to reach the UI thread.
		 */
		public void removeDevice(Device device) {
			final UpnpDeviceItem item = new UpnpDeviceItem(device);
			if (getActivity() != null) {
				Log.d("NetworkServerList", item.getTitle());
				getActivity().runOnUiThread(new Runnable(){
					@Override
					public void run() {
						adapter.remove(item);
					}
				});
			}        		
		}
	}

	/**
	 * Replays the devices the registry already knows, since the listener only hears about later
	 * changes. It does nothing until the service has connected.
	 */
	private void addExistingDevices() {
		if (upnpService != null && deviceListener != null)
			for (Device device : upnpService.getRegistry().getDevices()) {
				deviceListener.addDevice(device);
			}
	}    

	private ServiceConnection serviceConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			upnpService = (AndroidUpnpService) service;
			// The listener is added before the replay so no device registered between the two
			// steps is missed; a device seen twice just replaces its own row.
			upnpService.getRegistry().addListener(deviceListener);
			addExistingDevices();

			// Search asynchronously for content directory services, they will respond soon
			upnpService.getControlPoint().search(new ServiceTypeHeader(new UDAServiceType("ContentDirectory")));
		}

		public void onServiceDisconnected(ComponentName className) {
			upnpService = null;
		}
	};    

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getListView().setBackgroundColor(Color.WHITE);
		setListShown(true);

		// Constructing the adapter reloads it at once. The service is normally not bound yet here,
		// so only stored hosts load, and devices arrive when the service connects.
		adapter = new HostAdapter(getActivity()); 

		setListAdapter(adapter);

		setHasOptionsMenu(true);
		setEmptyText(getString(R.string.no_samba_host_found));

		registerForContextMenu(getListView()); 

		handler = new Handler();

		// Thumbnails come straight from each NetworkItem rather than from a URL, and each image
		// that is set is sized to 62 by 62 through AQuery.
		imageFetcher = new ImageFetcher(getActivity()) {
			@Override
			protected Bitmap processBitmap(Object data) {
				return ((NetworkItem)data).getThumbnail();
			}

			@Override
			protected void setImageDrawable(ImageView imageView, Drawable drawable) {
				imageView.setImageDrawable(drawable);

				AQuery aq = new AQuery(imageView);
				aq.width(62).height(62);
			}
		};

		// Thumbnails are cached in memory only, with a memory size percent of 0.25 and the disk
		// cache off; the samba icon shows until a thumbnail is ready.
		ImageCacheParams cacheParams = new ImageCacheParams(getActivity(), "thumbs");
		cacheParams.setMemCacheSizePercent(0.25f);
		cacheParams.diskCacheEnabled = false;

		imageFetcher.setLoadingImage(R.drawable.samba);
		imageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
		imageFetcher.setImageFadeIn(false);		
	}    

	/**
	 * reload clears the items and refills them, and getView reuses rows through a ViewHolder
	 * stored in the view tag.
	 */
	private class HostAdapter extends ArrayAdapter<NetworkItem> {
		Context context;

		public HostAdapter(Context context) {
			super(context, 0); 
			this.context = context;
			reload();
		}

		public void reload() {
			clear();

			// Stored hosts are added at once. Devices are added through handler posts, so they
			// always land after the hosts.
			for (SmbHostInfo host: DatabaseHelper.getInstance(context).getSmbHosts()) {
				add(host);
			}

			addExistingDevices();       		
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final NetworkItem info = getItem(position);
			ViewHolder holder;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.file_row, null);
				holder = new ViewHolder();
				holder.thumbnailView = (ImageView)convertView.findViewById(R.id.imageView1);
				holder.titleView = (TextView)convertView.findViewById(R.id.textView1);
				holder.subtitleView = (TextView)convertView.findViewById(R.id.textView2);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}

			AQuery aq = new AQuery(convertView);

			// The placeholder is set first so a recycled row does not show the previous item's
			// thumbnail while loadImage works.
			aq.id(holder.thumbnailView).image(R.drawable.samba);
			aq.id(holder.titleView).text(info.getTitle());
			aq.id(holder.subtitleView).text(info.getSubtitle());

			imageFetcher.loadImage(info, holder.thumbnailView);

			return convertView;
		}

		private class ViewHolder {
			ImageView thumbnailView;
			TextView titleView;
			TextView subtitleView;
		};
	}        

	@Override
	public void onStart() {
		super.onStart();
		// BIND_AUTO_CREATE starts the service if needed, and serviceConnection then fills in the
		// devices.
		getActivity().bindService(new Intent(getActivity(), AndroidUpnpServiceImpl.class), serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onStop() {
		super.onStop();
		// The listener is removed before unbinding so that registry events stop reaching a stopped
		// fragment.
		if (upnpService != null)
			upnpService.getRegistry().removeListener(deviceListener);
		getActivity().unbindService(serviceConnection);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Clears the early-exit flag set in onPause, and the refresh redraws rows, which asks
		// loadImage for their thumbnails again.
		imageFetcher.setExitTasksEarly(false);

		adapter.notifyDataSetChanged();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Tells background image work to stop early and closes the memory cache while the fragment
		// is not in the foreground.
		imageFetcher.setPauseWork(false);
		imageFetcher.setExitTasksEarly(true);
		imageFetcher.closeCache();
	}    

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.samba_host_context, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Both actions use the position of the long-pressed row. Edit and delete act only on
		// stored hosts and ignore UPnP devices.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

		switch (item.getItemId()) {
		case R.id.edit:
			editHost(info.position);
			return true;
		case R.id.delete:
			deleteHost(info.position);
			return true;
		default:
			return super.onContextItemSelected(item);
		}		
	}

	private void editHost(int position) {
		NetworkItem item = adapter.getItem(position);
		if (item instanceof SmbHostInfo) {
			SmbPropertiesDialog dialog = SmbPropertiesDialog.newInstance((SmbHostInfo)item);
			// Targeting this fragment lets the dialog report a save through onHostInfoSaved.
			dialog.setTargetFragment(this, 0);
			dialog.show(getFragmentManager(), "smb_properties");        		
		}
	}

	/**
	 * Asks for confirmation first. The stored host is deleted by its lastSeen value, then the list
	 * is rebuilt from the database.
	 */
	private void deleteHost(int position) {
		NetworkItem item = adapter.getItem(position);
		if (item instanceof SmbHostInfo) {
			final SmbHostInfo hostInfo = (SmbHostInfo)item;

			AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
			alertDialog.setTitle(getString(R.string.delete_title));
			alertDialog.setMessage(getString(R.string.delete_confirm));
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == AlertDialog.BUTTON_POSITIVE) {
						DatabaseHelper.getInstance(getActivity()).deleteSmbHost(hostInfo.lastSeen);
						adapter.reload();
					}
				}
			});
			alertDialog.show();
		}
	}	

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.samba, menu);
	}    

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
		case R.id.action_add:
			addHost();
			result = true;
			break;
		default:
			result = false;
			break;                
		}

		return result;
	}

	/**
	 * Under canUseLevelTwo a new host can be added only to an empty list; with one or more rows of
	 * any kind a toast is shown instead. Passing null opens a blank dialog for a new host.
	 */
	private void addHost() {
		if (RedeemCodeHelper.canUseLevelTwo(getActivity()) && adapter.getCount() >= 1)
			Utils.showLongToastRes(getActivity(), R.string.lite_samba_prompt);
		else {
			SmbPropertiesDialog dialog = SmbPropertiesDialog.newInstance(null);
			dialog.setTargetFragment(this, 0);
			dialog.show(getFragmentManager(), "smb_properties");
		}
	}

	@Override
	public void onHostInfoSaved(SmbHostInfo hostInfo) {
		DatabaseHelper dbHelper = DatabaseHelper.getInstance(getActivity());
		// A lastSeen of zero marks a host that was never stored, so it is inserted; any other
		// value updates the stored row that has that key.
		if (hostInfo.lastSeen == 0) {
			dbHelper.insertSmbHost(hostInfo);
		} else
			dbHelper.updateSmbHost(hostInfo);

		adapter.reload();
	}    

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// SMB hosts open directly. A UPnP device opens unless canUseLevelTwo holds and the row was
		// marked checked when it was added.
		NetworkItem item = adapter.getItem(position);
		if (item instanceof SmbHostInfo) {
			((MainActivity)getActivity()).openSmbHost((SmbHostInfo)item);
		} else if (item instanceof UpnpDeviceItem) {
			if (RedeemCodeHelper.canUseLevelTwo(getActivity()) && ((UpnpDeviceItem)item).isChecked())
				Utils.showLongToastRes(getActivity(), R.string.lite_samba_prompt);
			else
				((MainActivity)getActivity()).openDevice((UpnpDeviceItem)item);        	
		}
	}
}
