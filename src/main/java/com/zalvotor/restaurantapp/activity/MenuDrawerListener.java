/*
 * Slides the main content and the drawer content together as the left drawer opens. When the
 * drawer opens, the menu scroll bar is hidden if the menu fits without scrolling.
 */
package com.zalvotor.restaurantapp.activity;

import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.cake.order.merchant.R;

class MenuDrawerListener implements DrawerLayout.DrawerListener {

	final MainActivity activity;
	final LinearLayout contentFrame;
	final LinearLayout drawerContent;
	
	MenuDrawerListener(MainActivity activity, LinearLayout contentFrame, LinearLayout drawerContent) {
		this.activity = activity;
		this.contentFrame = contentFrame;
		this.drawerContent = drawerContent;
	}
	
	@Override
	public void onDrawerStateChanged(int newState) {		
	}
	
	@Override
	public void onDrawerSlide(View view, float slideOffset) {
		// With a drawer 400 pixels wide at half open (slideOffset 0.5), the content frame's left
		// edge moves to 200. The drawer content's left edge goes to 300 * 0.5 = 150 and reaches 0
		// when fully open.
		float moveFactor = (activity.leftDrawer.getWidth() * slideOffset);
		int mainMoveFactor = (int) (0.75 * activity.leftDrawer.getWidth());
		contentFrame.setLeft((int) moveFactor);
		drawerContent.setLeft((int) (mainMoveFactor * (1 - slideOffset)));
	}
	
	@Override
	public void onDrawerOpened(View view) {
		Log.i(activity.screenName, "Menu: open");
		ScrollView menu_view = (ScrollView) activity.findViewById(R.id.scroll_view_menu);
		LinearLayout scroll_view_container = (LinearLayout) activity.findViewById(R.id.scroll_view_container);
		int menuViewHeight = menu_view.getHeight();
		int menuViewContainerHeight = scroll_view_container.getHeight();
		// A container no taller than the scroll view leaves nothing to scroll.
		if (menuViewContainerHeight <= menuViewHeight) {
			menu_view.setVerticalScrollBarEnabled(false);
		}
	}
	
	@Override
	public void onDrawerClosed(View view) {
		Log.i(activity.screenName, "Menu: close");
	}

}
