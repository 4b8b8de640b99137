/*
 * Hosts four tabs, each showing an activity started by its own intent: the log list, reasons,
 * status and settings. Each tab is labelled with a translated string and a drawable icon. The
 * first tab, the log list, is selected when the screen is created.
 */
package com.drarevan.mysmoklog;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TabHost;

public class MonitorActivity extends TabActivity {
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monitor);      
        
    	Resources res = getResources();
    	TabHost tabHost = getTabHost();
    	TabHost.TabSpec spec;
    	Intent intent;
    	intent = new Intent().setClass(this, LogPeriodList.class);
    	// The tag string passed to newTabSpec identifies the tab inside the TabHost. The label and
    	// icon come from resources.
    	spec = tabHost.newTabSpec("logs").setIndicator(getString(R.string.logs), res.getDrawable(R.drawable.cig)).setContent(intent);
        tabHost.addTab(spec); 
        
    	intent = new Intent().setClass(this, ReasonActivity.class);
    	spec = tabHost.newTabSpec("reasons").setIndicator(getString(R.string.reasons), res.getDrawable(R.drawable.facts)).setContent(intent);
        tabHost.addTab(spec);
        
    	intent = new Intent().setClass(this, StatusActivity.class);
    	spec = tabHost.newTabSpec("status").setIndicator(getString(R.string.status), res.getDrawable(R.drawable.status)).setContent(intent);
        tabHost.addTab(spec);
        
    	intent = new Intent().setClass(this, MonitorSetting.class);
    	spec = tabHost.newTabSpec("settings").setIndicator(getString(R.string.settings), res.getDrawable(R.drawable.settings)).setContent(intent);
        tabHost.addTab(spec);
        
        // Index 0 is the first tab added, so the log list is shown on open.
        tabHost.setCurrentTab(0);
        
	}
}
