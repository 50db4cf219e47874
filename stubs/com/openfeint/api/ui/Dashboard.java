// Stand-in for the OpenFeint SDK (com.openfeint.api.ui.Dashboard): a plain screen with the local
// player and the number of unlocked achievements. Back closes it.
package com.openfeint.api.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.openfeint.internal.OpenFeintInternal;

public class Dashboard extends Activity {
	public static void open() {
		Context ctx = OpenFeintInternal.getInstance().getContext();
		Intent intent = new Intent(ctx, Dashboard.class);
		// Started from the application, as the SDK did; it joins the game's task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		OpenFeintInternal ofi = OpenFeintInternal.getInstance();
		TextView tv = new TextView(this);
		tv.setText(String.format("OpenFeint\n%s\nAchievements: %d", OpenFeintInternal.LOCAL_PLAYER_NAME, ofi.getUnlockedCount()));
		setContentView(tv);
	}
}
