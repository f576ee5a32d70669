package com.torvano.im.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.torvano.im.R;

/**
 * Shows one local picture (a chat photo) full screen; a tap closes it.
 */
public class ImageDetailsActivity extends Activity {

	private static final String KEY_PATH = "path";

	public static void startByPath(Context context, String path) {
		Intent i = new Intent(context, ImageDetailsActivity.class);
		i.putExtra(KEY_PATH, path);
		context.startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_details);
		String path = getIntent().getStringExtra(KEY_PATH);
		ImageView image = (ImageView) findViewById(R.id.image);
		// UIL decodes the file scaled down to the view, so a large photo does not run out of memory.
		ImageLoader.getInstance().displayImage("file://" + path, image);
		// The listener sits on the root layout, so a tap anywhere on it closes the screen.
		findViewById(R.id.layout).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
