/*
 * Builds its screen in code as a single ListView. The list holds one SharingIntents row, with
 * label, icon and package name, for every activity that resolves an ACTION_SEND intent of type
 * text/csv. The tapped row goes back through setResult before finish, so callers must start this
 * activity for a result. Leaving by back gives RESULT_CANCELED and no package.
 */
package com.cylalin.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cylalin.adapters.SharingIntentsAdapter;
import com.cylalin.model.SharingIntents;

import java.util.ArrayList;

/**
 * Lists the apps that take a CSV file and returns the chosen one's
 * "packageName".
 */
public class SharingOptionsDialog extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView lvApps = new ListView(this);
		setContentView(lvApps);

		Intent csvIntent = new Intent(Intent.ACTION_SEND);
		csvIntent.setType("text/csv");
		PackageManager pm = getPackageManager();
		// The list is final so the click listener can read it. List positions match its indices.
		final ArrayList<SharingIntents> apps = new ArrayList<SharingIntents>();
		for (ResolveInfo info : pm.queryIntentActivities(csvIntent, 0)) {
			apps.add(new SharingIntents(info.loadLabel(pm).toString(), info
					.loadIcon(pm), info.activityInfo.packageName));
		}
		lvApps.setAdapter(new SharingIntentsAdapter(this, apps));
		lvApps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent data = new Intent();
				// The caller reads the chosen package from the extra named packageName.
				data.putExtra("packageName", apps.get(position).getPackageName());
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}
}
