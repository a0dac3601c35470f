/*
 * Lets the user pick a launcher activity and returns it as a shortcut result. onCreate starts the
 * system activity picker, filtered to main launcher entries, under request code 10.
 * onActivityResult turns the chosen intent into a shortcut icon, label and launch intent. The
 * activity finishes after every result, and RESULT_OK is set only when a choice was made.
 */
package jp.gr.java_conf.hdak.home.eco;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;

import java.util.List;

public class AppPicker extends Activity {

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 10) {
			if (resultCode == RESULT_OK){
				PackageManager pm = getPackageManager();
				List<ResolveInfo> activities = pm.queryIntentActivities(data, 0);
				ResolveInfo ri = activities.get(0);
				Intent intent = new Intent();

				Bitmap icon = DrawableBitmapHelper.toBitmap(ri.loadIcon(pm));
				int h = icon.getHeight();
				int w = icon.getWidth();
				// Side of the icon box in pixels; at density 2.0 this is 192.
				float iconSize = 96 * getResources().getDisplayMetrics().density;
				if (h > iconSize || w > iconSize) {
					float scaleW = iconSize / w;
					float scaleH = iconSize / h;
					// The smaller factor fits both sides into the box, keeping the aspect ratio; a
					// 384x192 icon in a 192 box gives scaleW 0.5 and scaleH 1, so 0.5 is used and
					// the result is 192x96.
					float scale = (scaleW < scaleH) ? scaleW : scaleH;
					Matrix mat = new Matrix();
					mat.postScale(scale, scale);
					icon = Bitmap.createBitmap(
							icon, 0, 0, w, h, mat, true);
				}

				intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
				intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, ri.loadLabel(pm));
				intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, data);
				setResult(RESULT_OK, intent);
			}
			finish();
		}else{
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent startIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);
		Intent selector = new Intent(Intent.ACTION_MAIN);
		selector.addCategory(Intent.CATEGORY_LAUNCHER);
		startIntent.putExtra(Intent.EXTRA_INTENT, selector);
		startIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.title_select_app));
		startActivityForResult(startIntent, 10);
	}
}
