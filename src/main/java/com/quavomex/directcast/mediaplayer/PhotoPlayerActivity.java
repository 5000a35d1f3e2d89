/*
 * Shows a set of photos in a swipeable pager and mirrors what is viewed on a cast receiver. The
 * photos come from a static ImageSource shared across instances, either set beforehand through
 * setSharedProvider or built from a cursor loader when the intent asks for it; the provider is
 * then pushed to the pager and to PhotoPlayService. The activity starts and binds that service in
 * onStart, unbinds it in onStop, and acts as its PlayerListener in between, posting every callback
 * through a Handler made in onCreate before touching views. Playing begins only when both the
 * binding and the provider exist, and whichever arrives last triggers it. Service slide changes
 * move the pager, and pages picked here seek the service. Zoom, spin, pinch and pan are sent to
 * the receiver as JSON data messages made of an operation plus params.
 */
package com.quavomex.directcast.mediaplayer;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.google.sample.castcompanionlibrary.cast.exceptions.CastException;
import com.google.sample.castcompanionlibrary.cast.exceptions.NoConnectionException;
import com.google.sample.castcompanionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.quavomex.directcast.CastApplication;
import com.quavomex.directcast.browser.CursorPhotoProvider;
import com.quavomex.directcast.browser.LoaderFactory;
import com.quavomex.directcast.common.ActivityTracker;
import com.quavomex.directcast.playable.MediaItem;
import com.quavomex.directcast.promotion.RedeemCodeHelper;
import com.quavomex.directcast.util.Utils;
import com.quavomex.directcast.litex.R;

public class PhotoPlayerActivity extends AppCompatActivity
		implements ViewPager.OnPageChangeListener,
        PhotoPlayService.PlayerListener, TouchImageView.TouchImageListener {

	private final static String TAG = "PhotoPlayerActivity";
	/**
	 * Fetched in onCreate and fetched again in onResume; the receiver commands, the menu route
	 * button and the UI counter all go through it.
	 */
	private VideoCastManager castManager;

	// Pager
	private CastPhotoViewPaper viewPager;
	private ImagePagerAdapter pagerAdapter;

	// Progress layer
	private LinearLayout progressLayer;

	// Play button
	private ImageView playButton;
	/**
	 * Overwritten in onCreate from the intent and cleared in onStop, so only a fresh launch that
	 * asks for it starts playing.
	 */
	private boolean shouldStartPlaying = true;
	/**
	 * Set by the first successful seek, so the service connection and the load callback do not
	 * both restart the show.
	 */
	private boolean slideShowStarted = false;

	// Playback service
	private PhotoPlayService.PlayerBinder playService;
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			playService = null;
			Log.d(TAG, "onServiceDisconnected");
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(TAG, "onServiceConnected");

			playService = (PhotoPlayService.PlayerBinder)service;
			playService.setPhotoProvider(sharedProvider);
			// Registering as listener lets service callbacks drive the progress layer, play button
			// and pager.
			playService.setListener(PhotoPlayerActivity.this);
			updatePlayButton();

			// Stopping first clears any show left running from an earlier screen. The current page
			// is then cast if the provider is ready; if it is not, the load callback does this
			// instead.
			if(shouldStartPlaying && !slideShowStarted) {
				playService.stopSlideShow();
				startSlideShowIfReady();
			}
		}
	};

	// ImageSource
	private static ImageSource sharedProvider;

	// Handler
	private Handler handler;
	// the loader of type 5 and its listener, unhooked at destroy: the cursor may outlive this
	// screen in the slide show that the service goes on with
	private Loader<Cursor> photoLoader;
	private Loader.OnLoadCompleteListener<Cursor> photoLoadListener;

    // Current rotation
    private float rotation = 0;
    /**
     * The page last spun, kept so onPageSelected can reset its rotation once the user moves away.
     */
    private TouchImageView rotatedImage;

	/**
	 * Must be called before the activity is created for that provider to be used without loading;
	 * onBackPressed clears it.
	 */
	public static void setSharedProvider(ImageSource provider) {
		sharedProvider = provider;
	}

	/**
	 * Returns true only when an asynchronous load has begun; onCreate passes the negation to
	 * ImagePagerAdapter. A null intent or an existing shared provider skips loading, and any other
	 * provider_type starts nothing.
	 */
	private boolean startLoading(Intent intent, Bundle savedStated) {

		// If there is already a sharedProvider, just use it.
		if(intent == null || sharedProvider != null) {
			return false;
		}

		int providerType = intent.getIntExtra("provider_type", 0);
		long providerId = intent.getLongExtra("provider_id", 0);
		int startPosition = intent.getIntExtra("initial_index", 0);
		String currentPath = intent.getStringExtra("current_path");
        Bundle currentLoaderBundle = intent.getBundleExtra("current_loader_bundle");

        // A saved current_index, which is the service's slide at save time, overrides the intent's
        // initial_index after recreation.
        if(savedStated != null && savedStated.containsKey("current_index")) {
			startPosition = savedStated.getInt("current_index");
		}

		Loader<Cursor> loader = null;
		switch (providerType) {
			case 5:
				loader = LoaderFactory.createImageLoader(this, currentLoaderBundle);
				// A final copy is needed because the anonymous listener can only capture
				// effectively final locals.
				final int finalStartPosition = startPosition;
				photoLoader = loader;
				loader.registerListener(0, photoLoadListener = new Loader.OnLoadCompleteListener<Cursor>() {
					@Override
					public void onLoadComplete(Loader<Cursor> tl, Cursor c) {
						Log.d(TAG, "onLoadComplete");
						// The new provider replaces the static one and goes to the adapter, the
						// pager and, if bound, the service; if the binding comes later,
						// onServiceConnected passes it on.
						sharedProvider = new CursorPhotoProvider(PhotoPlayerActivity.this, c, finalStartPosition);
						pagerAdapter.setSource(sharedProvider);
						viewPager.setCurrentItem(finalStartPosition);
						if(playService != null) {
							playService.setPhotoProvider(sharedProvider);
						}
						// The same gate as in onServiceConnected, so whichever of load and bind
						// finishes last starts the show, once.
						if(shouldStartPlaying && !slideShowStarted) {
							if(playService != null) {
								playService.stopSlideShow();
								playService.setPhotoProvider(sharedProvider);
							}
							startSlideShowIfReady();
						}
					}
				});
				loader.startLoading();
				return true;
		}
		return false;
	}

	//
	// Activity overrides
	//
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_photo);

		if(RedeemCodeHelper.isRedeemed(this)) {
			getSupportActionBar().setTitle(R.string.title_direct_cast_pro);
		}

		Intent intent = getIntent();
		// After a configuration change savedInstanceState is non-null, so a recreated screen never
		// autostarts.
		if (savedInstanceState == null &&
				intent != null &&
				intent.getBooleanExtra("should_start_playing", false)) {
			shouldStartPlaying = true;
		} else {
			shouldStartPlaying = false;
		}

		// Must run before the adapter is built, since its result is the adapter's third argument.
		boolean loading = startLoading(intent, savedInstanceState);

		castManager = CastApplication.getCastManager(this);

		progressLayer = (LinearLayout)findViewById(R.id.progressBarLayer);

		// Views
		viewPager = (CastPhotoViewPaper)findViewById(R.id.pager);
		pagerAdapter = new ImagePagerAdapter(
                this, sharedProvider, !loading, this);
		viewPager.setAdapter(pagerAdapter);
		// With a provider already present the pager opens at its position; otherwise the load
		// callback sets the position.
		if(sharedProvider != null) {
			viewPager.setCurrentItem(sharedProvider.getPosition());
		}
		viewPager.setOnPageChangeListener(this);

		ImageView prev = (ImageView)findViewById(R.id.previous);
		prev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewPager.arrowScroll(View.FOCUS_LEFT);
			}
		});
		ImageView next = (ImageView)findViewById(R.id.next);
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewPager.arrowScroll(View.FOCUS_RIGHT);
			}
		});

		playButton = (ImageView)findViewById(R.id.play);
		// Does nothing until the service is bound; the icon is refreshed right after the toggle.
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(playService != null) {
					playService.toggleSlideShow();
					updatePlayButton();
				}
			}
		});

		// Bind Zoom buttons
		ImageView zoomIn = (ImageView)findViewById(R.id.zoomIn);
		// Zooms both the receiver, by a step command, and the local view, by 1.1 here or 0.9 for
		// zoom out.
		zoomIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                zoom(true);
                TouchImageView imageView = currentImageView();
                if (imageView != null)
                    imageView.zoomBy(1.1f);
			}
		});
		ImageView zoomOut = (ImageView)findViewById(R.id.zoomOut);
		zoomOut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                zoom(false);
                TouchImageView imageView = currentImageView();
                if (imageView != null)
                    imageView.zoomBy(0.9f);
			}
		});

		// Bind spin buttons
		ImageView spinLeft = (ImageView)findViewById(R.id.spinLeft);
		// Rotation accumulates in 90-degree steps: two left clicks give -180. View.setRotation
		// needs Honeycomb, so older devices rotate only on the receiver.
		spinLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                spin(true);
                rotation -= 90;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    TouchImageView img = currentImageView();
                    rotatedImage = img;
                    if(img != null)
                        img.setRotation(rotation);
                }
			}
		});
		ImageView spinRight = (ImageView)findViewById(R.id.spinRight);
		spinRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                spin(false);
                rotation += 90;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    TouchImageView img = currentImageView();
                    rotatedImage = img;
                    if(img != null)
                        img.setRotation(rotation);
                }
			}
		});

		ActivityTracker.showAd(this);

        handler = new Handler();
	}

    /**
     * Finds the pager child for the current item by the position its page is tagged with. Returns
     * null if there is no provider, no item or no match.
     */
    TouchImageView currentImageView() {
        if(sharedProvider == null)
            return null;
        int cnt = viewPager.getChildCount();
        TouchImageView imageView = null;
        // The provider is asked for the current position first, so a position it has no item for
        // yields null before any child is searched.
        MediaItem targetItem = sharedProvider.getItem(viewPager.getCurrentItem());
        if (targetItem == null)
            return null;

        // Pages are tagged with their position as an Integer and matched by equals, so a tag of
        // any other type never matches.
        for(int i = 0; i < cnt; ++i) {
            View childView = viewPager.getChildAt(i);
            imageView = (TouchImageView) childView.findViewById(R.id.imgDisplay);
            if(Integer.valueOf(viewPager.getCurrentItem()).equals(childView.getTag())) {
                return imageView;
            }
        }
        return null;
    }

	/**
	 * Sends operation zoom with a direction of in or out. On either connection exception nothing
	 * is sent and nothing is retried.
	 */
	private void zoom(boolean zoomIn) {
        try {
            org.json.simple.JSONObject root = new org.json.simple.JSONObject();
            root.put("operation", "zoom");
            org.json.simple.JSONObject params = new org.json.simple.JSONObject();
            params.put("direction", zoomIn ? "in" : "out");
            root.put("params", params);
            castManager.sendDataMessage(root.toJSONString());
        } catch (TransientNetworkDisconnectionException e) {
        } catch (NoConnectionException e) {
            e.printStackTrace();
        }
	}

	/**
	 * Same shape as zoom, with operation spin and a direction of left or right.
	 */
	private void spin(boolean spinLeft) {
        try {
            org.json.simple.JSONObject root = new org.json.simple.JSONObject();
            root.put("operation", "spin");
            org.json.simple.JSONObject params = new org.json.simple.JSONObject();
            params.put("direction", spinLeft ? "left" : "right");
            root.put("params", params);
            castManager.sendDataMessage(root.toJSONString());
        } catch (TransientNetworkDisconnectionException e) {
        } catch (NoConnectionException e) {
            e.printStackTrace();
        }
	}

    /**
     * Uses the same zoom operation as zoom, but its params carry scaleFactor instead of direction,
     * so the receiver gets two param shapes under one operation.
     */
    private void sendZoom(float scale) {
        try {
            org.json.simple.JSONObject root = new org.json.simple.JSONObject();
            root.put("operation", "zoom");
            org.json.simple.JSONObject params = new org.json.simple.JSONObject();
            params.put("scaleFactor", scale);
            root.put("params", params);
            castManager.sendDataMessage(root.toJSONString());
        } catch (TransientNetworkDisconnectionException e) {
        } catch (NoConnectionException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends x and y exactly as given; onImagePanned does the scaling.
     */
    private void sendTranslate(float x, float y) {
        try {
            org.json.simple.JSONObject root = new org.json.simple.JSONObject();
            root.put("operation", "translate");
            org.json.simple.JSONObject params = new org.json.simple.JSONObject();
            params.put("x", x);
            params.put("y", y);
            root.put("params", params);
            castManager.sendDataMessage(root.toJSONString());
        } catch (TransientNetworkDisconnectionException e) {
        } catch (NoConnectionException e) {
            e.printStackTrace();
        }
    }

	/**
	 * Saves the service's index rather than the pager's, so startLoading resumes at the slide last
	 * played; nothing is saved while unbound.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if(playService != null) {
			savedInstanceState.putSerializable("current_index", playService.getCurrentIndex());
		}
	}

	/**
	 * Reads from the bound service, so playService must be non-null here; a stopped show also
	 * hides the progress layer.
	 */
	void updatePlayButton() {
		if(playService.isSlideShowRunning()) {
			playButton.setImageResource(R.drawable.button_stop);
		} else {
			playButton.setImageResource(R.drawable.button_play);
			progressLayer.setVisibility(View.GONE);
		}
	}

	/**
	 * Casts the page currently shown, not the next one. This is also called from onPageSelected,
	 * so each page the user swipes to is cast. It does not set the service's running flag, so
	 * without a running show only that photo plays.
	 */
	private void startSlideShowIfReady() {

		if(playService == null) {
			return;
		}

		if(sharedProvider == null) {
			return;
		}

		// seekToIndex returns true whenever the service has a provider, so the first call made
		// after the provider arrives marks the show started.
		if(playService.seekToIndex(viewPager.getCurrentItem()) && !slideShowStarted) {
			slideShowStarted = true;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.direct_cast_player_menu, menu);
		// Adds the cast route picker to the inflated menu.
		castManager.addMediaRouterButton(menu,
				R.id.direct_cast_media_route_menu_item);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = false;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				res = true;
				break;
		}
		return res;
	}

	/**
	 * Increments the cast library's UI counter on resume, matching the decrement in onPause.
	 */
	@Override
	protected void onResume() {
		com.google.sample.castcompanionlibrary.utils.LogUtils.LOGD(TAG, "onResume() was called");
		try {
			castManager = VideoCastManager.getInstance(this);
			if (null != castManager) {
				castManager.incrementUiCounter();
			}
		} catch (CastException e) {
		}
		super.onResume();

		ActivityTracker.resumeAd(this);
	}

	@Override
	protected void onPause() {
		castManager.decrementUiCounter();
		ActivityTracker.pauseAd(this);
		super.onPause();
	}

	/**
	 * Starting the service before binding keeps it alive after onStop unbinds, so a running show
	 * can go on while this screen is stopped.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Intent intent = new Intent(this, PhotoPlayService.class);
		startService(intent);
		bindService(intent, serviceConnection, BIND_AUTO_CREATE);
	}

	/**
	 * The listener is detached before unbinding so the service stops posting to these views, and
	 * clearing shouldStartPlaying keeps a later rebind from restarting the show.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		shouldStartPlaying = false;
		if(playService != null)
			playService.setListener(null);
		unbindService(serviceConnection);
	}

	@Override
	protected void onDestroy() {
		ActivityTracker.destroyAd(this);
		super.onDestroy();
		if(pagerAdapter != null) {
			pagerAdapter.destroy();
		}
		if(photoLoader != null) {
			photoLoader.unregisterListener(photoLoadListener);
			photoLoader.stopLoading();
		}
	}

	//
	// ViewPager.OnPageChangeListener implementations
	//

    boolean ignorePageChange = false;
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	/**
	 * A page chosen here seeks the service to it and clears any rotation left on the previous
	 * page. The field is reset on all API levels; only the view reset needs Honeycomb.
	 */
	@Override
	public void onPageSelected(int position) {
        if(!ignorePageChange) {
            startSlideShowIfReady();

            if(rotation != 0 && rotatedImage != null) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    rotatedImage.setRotation(0);
                }
                rotation = 0;
                rotatedImage = null;
            }
        }
    }

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	//
	// PhotoPlayService event handler
	//
    @Override
    public void onSlideChanged(final int index) {
        // Posted to the handler so the pager is moved on the thread that created it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // While set, page-selection handling in onPageSelected is skipped.
                ignorePageChange = true;
                // setCurrentItem calls onPageSelected synchronously when the page changes, so
                // setting the flag just around it keeps a service-driven move from seeking the
                // service back to the same slide.
                viewPager.setCurrentItem(index, true);
                ignorePageChange = false;
            }
        });
    }

	@Override
	public void showLoading() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				progressLayer.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public void hideLoading() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				progressLayer.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void showError(String error) {
		// The error text is not shown; a fixed connection-error toast is used instead, and the
		// play button is refreshed.
		handler.post(new Runnable() {
			@Override
			public void run() {
				progressLayer.setVisibility(View.GONE);
				updatePlayButton();
				Utils.showLongToastRes(PhotoPlayerActivity.this, R.string.connection_error);
			}
		});
	}

	@Override
	public void onPlaybackStopped() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				progressLayer.setVisibility(View.GONE);
				updatePlayButton();
			}
		});
	}

	//
	// Back key pressed
	//
	@Override
	public void onBackPressed() {
		// The provider is dropped in both the service and the static field, so the service keeps
		// nothing from this screen and the next launch loads again.
		if(playService != null) {
			playService.stopSlideShow();
			playService.setPhotoProvider(null);
		}
		sharedProvider = null;
		super.onBackPressed();
	}

    /**
     * Each pinch step forwards its scale factor to the receiver.
     */
    @Override
    public void onImageScaled(float scaleFactor) {
        Log.d(TAG, "Image scaled: " + scaleFactor);
        sendZoom(scaleFactor);
    }

    @Override
    public void onImagePanned(PointF pt0, RectF bounds0) {
        Log.d(TAG, "Image panned: " + pt0);
        // The pan point is scaled by 100 before sending: (0.25, 0.5) is sent as x 25, y 50.
        sendTranslate(pt0.x * 100, pt0.y * 100);
    }
}
