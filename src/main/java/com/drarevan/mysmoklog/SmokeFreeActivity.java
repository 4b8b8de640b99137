/*
 * Hosts four tabs, each running its own activity: targets, wish items, status and settings. Only
 * the targets tab gets an extra, a where clause matching today's year, month and day. The tab
 * shown first comes from an index passed in the launching Intent's extras.
 */
package com.drarevan.mysmoklog;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TabHost;

import java.util.Calendar;

public class SmokeFreeActivity extends TabActivity {
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_smoke_free);

		Resources res = getResources();
		TabHost tabHost = getTabHost();

		TabHost.TabSpec spec;
		Intent intent;

		Calendar c = Calendar.getInstance();
		// Calendar.MONTH counts from 0, so the third month, returned as 2, is written as month=3.
		String where = String.format("year=%d and month=%d and day=%d",
				c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
				c.get(Calendar.DAY_OF_MONTH));

		intent = new Intent().setClass(this, TargetList.class);
		// Hands the where clause to TargetList under this key.
		intent.putExtra("com.drarevan.mysmoklog.sqlcmd", where);

		spec = tabHost
				.newTabSpec("today")
				.setIndicator(getString(R.string.targets),
						res.getDrawable(R.drawable.target)).setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, WishItemList.class);
		spec = tabHost
				.newTabSpec("logs")
				.setIndicator(getString(R.string.wishitems),
						res.getDrawable(R.drawable.wish_item))
				.setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, StatusActivity.class);
		spec = tabHost
				.newTabSpec("status")
				.setIndicator(getString(R.string.status),
						res.getDrawable(R.drawable.status)).setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, SmokeFreeSetting.class);
		spec = tabHost
				.newTabSpec("settings")
				.setIndicator(getString(R.string.settings),
						res.getDrawable(R.drawable.settings))
				.setContent(intent);
		tabHost.addTab(spec);

		// The order of the addTab calls fixes the meaning: 0 targets, 1 wish items, 2 status, 3
		// settings.
		int index = getIntent().getExtras().getInt("com.drarevan.mysmoklog.tabIndex");
		
		tabHost.setCurrentTab(index);
	}
}
