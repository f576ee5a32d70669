// Stand-in for the slide-expandable list library (com.tjerkw.slideexpandable.library), written
// from the app's calls: told when a row's action area opens and closes.
package com.tjerkw.slideexpandable.library;

import android.view.View;

public interface ExpandListener {

	void onExpandStart(View v, int position);

	void onExpandEnd(View v, int position);

	void onExpandClose();
}
