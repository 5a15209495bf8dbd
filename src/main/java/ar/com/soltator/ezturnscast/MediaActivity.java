/*
 * Lets the user pick between two media sources held in a ViewPager: image input at page 0 and a
 * YouTube link at page 1. The toolbar's action view shows the icon and label of the current page,
 * and tapping it opens a popup that switches pages. Page changes then refresh the action view.
 * Stored YouTube video IDs choose the starting page. When the screen finishes, the page left
 * selected decides whether UserDataStore disables the first stored ID or sets the second one.
 */
package ar.com.soltator.ezturnscast;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import mediainput.ImageInputFragment;
import app.videoinput.YoutubeLinkFragment;

import ar.com.soltator.ezturnscast.utils.UserDataStore;

public class MediaActivity extends SplashGateActivity
{
	/**
	 * The page order here (images, then video) must match the index-based arrays in
	 * updateActionViewIcon and showMediaTypeMenu, and the literal page 1 used in onCreate and
	 * onPause.
	 */
	private static class MediaPagerAdapter extends FragmentPagerAdapter
	{
		private final Fragment[] fragments;

		MediaPagerAdapter (FragmentManager fragmentManager)
		{
			// With this behavior only the visible page's fragment is moved to the resumed state;
			// the other page stays started but not resumed.
			super (fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);

			fragments = new Fragment[] {
					new ImageInputFragment (),
					new YoutubeLinkFragment ()
			};
		}

		@Override public int getCount ()
		{
			return (fragments . length);
		}

		@Override public Object instantiateItem (ViewGroup container, int position)
		{
			Fragment fragment = (Fragment) super.instantiateItem (container, position);
			// The FragmentManager may hand back a fragment it already holds or restored, instead
			// of the one built in the constructor. Storing it keeps getItem on the live instance,
			// whose tag onRequestPermissionsResult depends on.
			fragments [position] = fragment;
			return (fragment);
		}

		@Override public Fragment getItem (int position)
		{
			return (fragments [position]);
		}
	}

	private MediaPagerAdapter pagerAdapter;
	private ViewPager pager;
	private MenuItem actionMenuItem;

	/**
	 * Needs actionMenuItem, which onCreateOptionsMenu sets. Both arrays are indexed by the current
	 * page, so page 1 gives the YouTube icon and the use_video label.
	 */
	private void updateActionViewIcon ()
	{
		final int [] actionViewIcons = {
				R.drawable.ic_gallery_white,
				R.drawable.ic_youtube_white
		};
		final int [] typeLabels = {
				R.string.use_images,
				R.string.use_video
		};

		ImageView iconView = actionMenuItem . getActionView () . findViewById (R.id.img_media_icon);
		TextView typeText = actionMenuItem . getActionView () . findViewById (R.id.tv_media_type);
		int pagerItem = pager . getCurrentItem ();

		iconView . setImageResource (actionViewIcons [pagerItem]);
		typeText.setText (typeLabels [pagerItem]);
	}

	@SuppressLint ("RestrictedApi")
	private void showMediaTypeMenu (View actionView)
	{
		// The themed wrapper makes the popup use the PopupMenu style, not the activity's theme.
		Context wrapper = new ContextThemeWrapper (this, R.style.PopupMenu);
		PopupMenu popup = new PopupMenu (wrapper, actionView);

		popup.setOnMenuItemClickListener (new PopupMenu.OnMenuItemClickListener ()
		{
			@Override public boolean onMenuItemClick (MenuItem item)
			{
				// These page indexes follow the adapter's fragment order.
				int currentItemUseImages = 0;
				int currentItemUseVideo = 1;
				boolean itemWasSelected = false;

				switch (item . getItemId ())
				{
					case R.id.menu_use_images:
						pager . setCurrentItem (currentItemUseImages);
						itemWasSelected = true;
						break;

					case R.id.menu_use_video:
						pager . setCurrentItem (currentItemUseVideo);
						itemWasSelected = true;
						break;
				}

				// Unknown item IDs leave the page alone and return false, so the event is not
				// consumed.
				if (itemWasSelected)
				{
					updateActionViewIcon ();
				}

				return (itemWasSelected);
			}
		});

		popup . getMenuInflater () . inflate (R.menu.media_type_actions, popup.getMenu ());

		Menu menu = popup . getMenu ();
		int currentPagerItem = pager . getCurrentItem ();
		int [] menuItemIDs = {
				R.id.menu_use_images,
				R.id.menu_use_video
		};
		// Checks the entry that matches the current page; for example, page 1 maps to
		// menu_use_video.
		MenuItem selectedItem = menu . findItem (menuItemIDs [currentPagerItem]);

		selectedItem . setChecked (true);

		// The helper displays the popup's own menu with icons forced visible. This needs the
		// restricted MenuBuilder and MenuPopupHelper classes, hence the lint suppression.
		MenuPopupHelper menuPopupHelper = new MenuPopupHelper (wrapper, (MenuBuilder) popup.getMenu (), actionView);

		menuPopupHelper . setForceShowIcon (true);
		menuPopupHelper . show ();
	}

	@Override public void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult (requestCode, resultCode, data);
	}

	@Override protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		setContentView (R.layout.activity_media);

		Toolbar myToolbar = findViewById (R.id.toolbar);

		setSupportActionBar (myToolbar);

		myToolbar.setLogo (R.drawable.actionbar_media);

		pagerAdapter = new MediaPagerAdapter (getSupportFragmentManager ());
		pager = findViewById (R.id.view_pager);
		pager.setAdapter (pagerAdapter);
		pager.addOnPageChangeListener (new ViewPager.SimpleOnPageChangeListener ()
		{
			@Override public void onPageSelected (int position)
			{
				// Page changes can fire before the options menu exists, while actionMenuItem is
				// still null.
				if (actionMenuItem != null)
				{
					updateActionViewIcon ();
				}
			}
		});

		if (UserDataStore.instance != null)
		{
			Pair<String, String> ytVideoIds = UserDataStore.instance.getYtVideoIds ();
			// A stored first ID opens the screen on the video page.
			if (ytVideoIds . first != null)
			{
				pager . setCurrentItem (1);
			}
		}
	}

	@Override public boolean onCreateOptionsMenu (Menu menu)
	{
		// Clearing first stops repeated calls from adding the menu items twice.
		menu . clear ();

		getMenuInflater () . inflate (R.menu.menu_media, menu);

		actionMenuItem = menu . findItem (R.id.media_menu_item);
		actionMenuItem.getActionView ().setOnClickListener (new View.OnClickListener ()
		{
			@Override public void onClick (View view)
			{
				showMediaTypeMenu (actionMenuItem . getActionView ());
			}
		});

		// The icon is set here as well, because a page chosen in onCreate fired its page-change
		// event before this menu item existed.
		updateActionViewIcon ();

		return (true);
	}

	@Override protected void onPause ()
	{
		// Runs only when the activity is finishing, not on every pause. If a first ID is stored
		// but the images page is showing, that ID is disabled. Otherwise, if a second ID is stored
		// and the video page is showing, the second ID is set with a null second argument.
		if (isFinishing ())
		{
			if (UserDataStore.instance != null)
			{
				Pair<String, String> ytVideoIds = UserDataStore.instance.getYtVideoIds ();

				if (ytVideoIds.first != null && pager.getCurrentItem () != 1) {
					UserDataStore.instance.disableYtVideo (ytVideoIds.first, null);
				}
				else if (ytVideoIds.second != null && pager.getCurrentItem () == 1) {
					UserDataStore.instance.setYtVideoId (ytVideoIds.second, null);
				}
			}
		}

		super.onPause ();
	}

	@Override public void onRequestPermissionsResult (int requestCode, String [] permissions, int [] grantResults)
	{
		super.onRequestPermissionsResult (requestCode, permissions, grantResults);

		// Forwards the permission result to the current page's fragment, found through its tag.
		// Nothing is forwarded if no fragment has that tag.
		int currentItem = pager.getCurrentItem ();
		String currentTag = pagerAdapter . getItem (currentItem) . getTag ();
		FragmentManager fragmentManager = getSupportFragmentManager ();
		Fragment fragment = fragmentManager.findFragmentByTag (currentTag);

		if (fragment != null) {
			fragment.onRequestPermissionsResult (requestCode, permissions, grantResults);
		}
	}
}
