package com.TalvaVik.GorillaGraph;

import android.app.Activity;
import android.os.Bundle;

/**
 * Example of the host game's part: it makes its GorillaGraph on the native session, checks the
 * permissions and opens home.
 */
public class ExampleHostActivity extends Activity {
	GorillaGraph gorillaGraph;
	boolean hasPermissions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hasPermissions = GorillaGraph.hasRequiredPermissions(this);
		// The native core hands over its session pointer; the stand-in keeps one session, so 0 does.
		gorillaGraph = new GorillaGraph(this, 0) {};
		if(hasPermissions)
			gorillaGraph.home();
	}
}
