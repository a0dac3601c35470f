/*
 * Lets the user place and size an app widget over a translucent screen and hands the result back
 * to the caller. onCreate reads the widget id, an int array of left, top, width and height, and
 * the orientation from the starting intent, then shows a live widget view at that spot. Touches
 * arrive through onTouch or through the host view's listener callbacks. onTouchDown, onTouchMove
 * and onTouchUp must run in that order because they share lastRawX/Y, startLeft/Top, bottomLimit
 * and isResizing. D-pad and number keys move and resize the frame the same way, and the options
 * menu offers a numeric position dialog and a grid setting kept in shared preferences. Each
 * finishing path puts X, Y, Width, Height and Orientation extras on the starting intent and
 * returns RESULT_OK.
 */
package jp.gr.java_conf.hdak.home.eco;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

// ウィジェット配置。
public class SelectPositionActivity extends Activity implements View.OnTouchListener, TouchWidgetHostView.TouchListener {
	/**
	 * Default shared preferences. They are read for HideStatusBar and the grid size, and written
	 * by the grid dialog.
	 */
	SharedPreferences prefs;
	
	/**
	 * Area the frame is placed in. A touch whose view id is mainWindow's counts as a touch outside
	 * the frame.
	 */
	RelativeLayout mainWindow;
	/**
	 * Hosted widget view, built as a TouchWidgetHostView in onCreate. Its getLeft/getTop give the
	 * frame's actual position.
	 */
	View widgetView;
	
	// ウィジェットサイズ。
	int widgetWidth, widgetHeight;
	
	// ウィジェット配置時のXY座標。
	int left, top;
	// タッチ操作開始時のXY座標。
	int startLeft, startTop;
	
	/**
	 * Last finger position in screen coordinates, after grid snapping. Each move is measured
	 * against it and then it is replaced.
	 */
	int lastRawX, lastRawY;
	/**
	 * Largest allowed bottom edge for the frame. It is recomputed at each touch-down and key
	 * event; see onTouchDown for the sum.
	 */
	int bottomLimit;
	
	// 配置グリッドのサイズ。
	int gridWidth = 1, gridHeight = 1;
	// 配置枠のサイズを調整する場合はtrue。
	boolean isResizing = false;
	
	/**
	 * Display density, set in onCreate. px truncates, so at density 2.75, px(48) is 132.
	 */
	private float density;
	private int px(int dp) {
		return (int)(dp * density);
	}
		
	// 配置用の座標を結果として返して終了する。
	final void finishForReturn() {
		// The result rides on the starting intent, so the extras it arrived with (Location, ID) go
		// back too, next to the new ones.
		Intent i = getIntent();
		i.putExtra("X", left);
		i.putExtra("Y", top);
		i.putExtra("Width", widgetWidth);
		i.putExtra("Height", widgetHeight);
		// Reports the orientation with the coordinates; onCreate locks the screen to the
		// orientation it was started with.
		i.putExtra("Orientation", getResources().getConfiguration().orientation);
		setResult(Activity.RESULT_OK, i);
		finish();
	}
	
	// 枠サイズ変更する場合の最小サイズ判定。
	private boolean isMinimumSize(final int newWidth, final int newHeight) {
		// The minimum is 48 dp on both sides.
		final int minWidth, minHeight;
		minWidth = px(48);
		minHeight = px(48);
		
		// True means the size is acceptable, that is both sides are at least 48 dp. At density 2 a
		// 100 by 95 pixel frame fails because 95 < 96.
		if (newWidth < minWidth || newHeight < minHeight) {
			return false;
		}
		return true;
	}
	
	// ラベル作成。
    private TextView genLabel(int textID, int width) {
		// Label with a fixed pixel width and centred text, so the dialog rows line up.
		TextView tv = new TextView(this);
		tv.setText(textID);
		tv.setWidth(width);
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		return tv;
    }
    
    // 数値入力エディットテキスト作成。
    private EditText genNumEdit(int init, int width) {
		EditText et = new EditText(this);
		et.setWidth(width);
		et.setInputType(InputType.TYPE_CLASS_NUMBER);
		// Nine digits always fit in an int.
		et.setFilters(new InputFilter[] {new InputFilter.LengthFilter(9)});
		et.setText(String.valueOf(init));
		et.selectAll(); // 全選択して入力しやすくする（わざわざ全部消さなくても上書き可能とする）
		return et;
    }
	
	// タッチ開始時に呼ばれる。
	@Override
	public final void onTouchDown(View v, MotionEvent event) {
		// Viewのローカル座標でなくAndroid端末の画面座標。
		int rawX = (int)event.getRawX(), rawY = (int)event.getRawY();
		// グリッドサイズが1より大きければグリッドに吸着させる。
		if (gridWidth > 1) {
			// タッチ座標をグリッドに吸着させる。
			int gridX = rawX / gridWidth * gridWidth;
			// Snapping is keyed on gridWidth alone. Integer division drops the remainder, so with
			// an 8 by 8 grid the point 203,101 becomes 200,96. gridHeight is checked on its own so
			// a zero height does not divide by zero.
			int gridY = gridHeight > 0 ? rawY / gridHeight * gridHeight : rawY;
			rawX = gridX;
			rawY = gridY;
		}
		
		// Screen size in pixels, used for the resize zone and for bottomLimit.
		Point ds = new Point();
		getWindowManager().getDefaultDisplay().getSize(ds);
		// 枠をタッチして枠サイズ調整するか判定。
		isResizing = false;
		// 枠幅が画面幅の3/4より大きい場合、枠右端の1/5である場合に枠サイズ調整するようにする。
		int resizable = 0;
		// Example: on a 1080 pixel wide screen the threshold is 1080/4*3 = 810. A 900 pixel frame
		// gets resizable = 900 - 180 = 720, so a touch more than 720 pixels in from the frame's
		// left edge resizes it.
		if (widgetWidth > ds.x / 4 * 3) {
			resizable = widgetWidth - (widgetWidth / 5);
			// 枠タッチされた座標が幅の1/5に入ってれば処理。
			final int xInView = (int)event.getX();
			if (v.getId() == widgetView.getId() && xInView > resizable) {
				isResizing = true;
			}
		}
		// 枠右端をタッチしたか、枠外をタッチした場合はサイズ調整。
		// mainWindowは枠外タッチされたことを意味する。
		if ((v.getId() == widgetView.getId() && isResizing)
				|| v.getId() == mainWindow.getId()) {
			//(半透過)。
			getWindow().getDecorView().setBackgroundColor(Color.parseColor("#88000088"));
			// Outside touches reach here with isResizing still false, so the flag is set for both
			// cases. startLeft/startTop then pin the frame's corner while its size changes.
			isResizing = true;
			// 枠位置。
			startLeft = widgetView.getLeft();
			startTop = widgetView.getTop();
		}
		// 画面下限端。
		final int controlerHeight = ds.y - mainWindow.getHeight();
		// mainWindow's bottom minus the screen height mainWindow does not cover. For example,
		// screen 1920 with mainWindow height 1800 and bottom 1800 gives 1800 - 120 = 1680.
		bottomLimit = mainWindow.getBottom() - controlerHeight;
		// The snapped start point is the reference for the first onTouchMove.
		lastRawX = rawX;
		lastRawY = rawY;
	}

	// タッチしたまま移動中。
	@Override
	public final boolean onTouchMove(View v, MotionEvent event) {
		// Viewのローカル座標でなくAndroid端末の画面座標。
		int rawX = (int)event.getRawX(), rawY = (int)event.getRawY();
		// グリッドサイズが1より大きければグリッドに吸着させる。
		if (gridWidth > 1) {
			// タッチ座標をグリッドに吸着させる。
			int gridX = rawX / gridWidth * gridWidth;
			int gridY = gridHeight > 0 ? rawY / gridHeight * gridHeight : rawY;
			rawX = gridX;
			rawY = gridY;
		}
		int moveX = lastRawX - rawX; // +なら左へ、-なら右へ。
		int moveY = lastRawY - rawY; // +なら上へ、-なら下へ。
		// Subtracting the delta moves the frame with the finger: a finger going 10 pixels right
		// gives moveX = -10, so left grows by 10. left and top are then clamped at 0, and top is
		// clamped so the bottom stays at or above bottomLimit.
		left -= moveX;
		top -= moveY;
		if (left < 0) {
			left = 0;
		}
		if (top < 0) {
			top = 0;
		}
		if (top + widgetHeight > bottomLimit) {
			top = bottomLimit - widgetHeight;
		}
		
		if (isResizing) {
			// 枠サイズ調整。
			int newWidth = widgetWidth - moveX;
			// Resizing reuses the same delta, so dragging right and down grows the frame. For
			// example, moveX = -10 turns a width of 300 into 310.
			int newHeight = widgetHeight - moveY;
			// Growth on both sides is always accepted. Any shrink, even on one side only, is
			// accepted only if both new sides are still at least 48 dp.
			if (newWidth >= widgetWidth && newHeight >= widgetHeight    // 拡大する方向
					|| isMinimumSize(newWidth, newHeight)) {

				widgetWidth = newWidth;
				widgetHeight = newHeight;
				// Fresh layout params with the start margins make the next layout pass draw the
				// new size at the same corner.
				RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(widgetWidth, widgetHeight);
				p.leftMargin = startLeft; // リサイズ中は左端位置は変えない。
				p.topMargin = startTop; // リサイズ中は上端位置は変えない。
				widgetView.setLayoutParams(p);
			}
		}
		else {
			// ドラッグして移動中。
			widgetView.layout(left, top, left + widgetWidth, top + widgetHeight);
		}
		
		// Stored even after a clamp or a rejected resize, so the next delta counts only the newest
		// finger movement.
		lastRawX = rawX;
		lastRawY = rawY;
		
		return true;
	}

	// タッチを終了した。
	@Override
	public final boolean onTouchUp(View v, MotionEvent event) {
		// A release that ends a drag returns the position at once. A release after a resize or an
		// outside touch keeps the screen open for more adjusting.
		if (!isResizing) {
			// 枠タッチして移動設定を終了した場合のみ配置処理。
			finishForReturn();
		}

		// Clears resize mode and restores the normal translucent background set in onCreate.
		isResizing = false;
		//(半透過)。
		getWindow().getDecorView().setBackgroundColor(Color.parseColor("#88000000"));
		
		// レイアウト位置を、次回移動前の位置にリセット。
		left = startLeft;
		top = startTop;
		
		return true;
	}
	
	/**
	 * True once a held key has produced a repeat, so that key's release does not also apply a
	 * single grid step. It is reset at every key-down.
	 */
	private boolean keyRepeating;
	
	// キー操作したときに呼ばれる(OnTouch相当)。
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		final int code = event.getKeyCode();
		final int action = event.getAction();
		final int repCount = event.getRepeatCount();
		
		Point ds = new Point();
		getWindowManager().getDefaultDisplay().getSize(ds);
		// 画面下限端。
		final int controlerHeight = ds.y - mainWindow.getHeight();
		// Same sum as in onTouchDown, so keys work even before any touch.
		bottomLimit = mainWindow.getBottom() - controlerHeight;
		
		// The corner is read from the view so that a size change below keeps the frame in place.
		startLeft = widgetView.getLeft();
		startTop = widgetView.getTop();
		int newWidth = widgetWidth;
		int newHeight = widgetHeight;

		boolean sizeChanged = false;
		
		if (action == KeyEvent.ACTION_DOWN) {
			keyRepeating = false;
			// Repeats step by the repeat count, which grows while the key is held. After three
			// repeats the frame has moved 1 + 2 + 3 = 6 pixels, so long holds speed up.
			if (repCount > 0) {
				if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
					keyRepeating = true;
					left += repCount;
					widgetView.layout(left, top, left + widgetWidth, top + widgetHeight);
				}
				else if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
					keyRepeating = true;
					left -= repCount;
					if (left < 0) {
						left = 0;
					}
					widgetView.layout(left, top, left + widgetWidth, top + widgetHeight);
				}
				else if (code == KeyEvent.KEYCODE_DPAD_DOWN) {
					keyRepeating = true;
					top += repCount;
					// 画面下限。
					if (top + widgetHeight > bottomLimit) {
						top = bottomLimit - widgetHeight;
					}
					widgetView.layout(left, top, left + widgetWidth, top + widgetHeight);
				}
				else if (code == KeyEvent.KEYCODE_DPAD_UP) {
					keyRepeating = true;
					top -= repCount;
					if (top < 0) {
						top = 0;
					}
					widgetView.layout(left, top, left + widgetWidth, top + widgetHeight);
				}
				// changeSize
				
				// 枠のサイズを小さくする。
				else if (code == KeyEvent.KEYCODE_2) {
					keyRepeating = true;
					// Key 2 lowers and 8 raises the height; 4 lowers and 6 raises the width. Only
					// newWidth/newHeight change here, and the check after the branches decides
					// whether they apply.
					newHeight -= repCount;
					sizeChanged = true;
				}
				else if (code == KeyEvent.KEYCODE_4) {
					keyRepeating = true;
					newWidth -= repCount;
					sizeChanged = true;
				}
				// 枠のサイズを大きくする。
				else if (code == KeyEvent.KEYCODE_6) {
					keyRepeating = true;
					newWidth += repCount;
					sizeChanged = true;
				}
				else if (code == KeyEvent.KEYCODE_8) {
					keyRepeating = true;
					newHeight += repCount;
					sizeChanged = true;
				}
			}
		}
		else if (action == KeyEvent.ACTION_UP) {
			// Returns the result the same way finishForReturn does. Returning true skips the
			// standard key dispatch for this event.
			if (code == KeyEvent.KEYCODE_DPAD_CENTER) {

				Intent i = getIntent();
				i.putExtra("X", left);
				i.putExtra("Y", top);
				i.putExtra("Width", widgetWidth);
				i.putExtra("Height", widgetHeight);
				i.putExtra("Orientation", getResources().getConfiguration().orientation);
				setResult(Activity.RESULT_OK, i);
				finish();
				return true;
			}
			else if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
				// A short press moves one grid step on release; with the default grid of 1 that is
				// one pixel.
				if (!keyRepeating) {
					left += gridWidth;
					widgetView.layout(left, top, left + widgetWidth, top + widgetHeight);
				}
			}
			else if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
				if (!keyRepeating) {
					left -= gridWidth;
					if (left < 0) {
						left = 0;
					}
					widgetView.layout(left, top, left + widgetWidth, top + widgetHeight);
				}
			}
			else if (code == KeyEvent.KEYCODE_DPAD_DOWN) {
				if (!keyRepeating) {
					top += gridHeight;
					if (top + widgetHeight > bottomLimit) {
						top = bottomLimit - widgetHeight;
					}
					widgetView.layout(left, top, left + widgetWidth, top + widgetHeight);
				}
			}
			else if (code == KeyEvent.KEYCODE_DPAD_UP) {
				if (!keyRepeating) {
					top -= gridHeight;
					if (top < 0) {
						top = 0;
					}
					widgetView.layout(left, top, left + widgetWidth, top + widgetHeight);
				}
			}
			// changeSize
			
			// 枠のサイズを小さくする。
			else if (code == KeyEvent.KEYCODE_2) {
				if (!keyRepeating) {
					newHeight -= gridHeight;
					sizeChanged = true;
				}
			}
			else if (code == KeyEvent.KEYCODE_4) {
				if (!keyRepeating) {
					newWidth -= gridWidth;
					sizeChanged = true;
				}
			}
			// 枠のサイズを大きくする。
			else if (code == KeyEvent.KEYCODE_6) {
				if (!keyRepeating) {
					newWidth += gridWidth;
					sizeChanged = true;
				}
			}
			else if (code == KeyEvent.KEYCODE_8) {
				if (!keyRepeating) {
					newHeight += gridHeight;
					sizeChanged = true;
				}
			}
		}
		
		// Same rule as touch resizing: growth on both sides is always accepted, otherwise both
		// sides must stay at least 48 dp. A rejected change leaves the frame as it was.
		if (sizeChanged
				&& (newWidth >= widgetWidth && newHeight >= widgetHeight    // 拡大する方向
				|| isMinimumSize(newWidth, newHeight))) {

			widgetWidth = newWidth;
			widgetHeight = newHeight;
			RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(widgetWidth, widgetHeight);
			p.leftMargin = startLeft; // リサイズ中は左端位置は変えない。
			p.topMargin = startTop; // リサイズ中は上端位置は変えない。
			widgetView.setLayoutParams(p);
		}
		
		// Every other key event, handled above or not, still goes through the standard Activity
		// dispatch.
		return super.dispatchKeyEvent(event);
	}

	// アクティビティ開始。
	@Override
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent i = getIntent();
		// Viewサイズなど向きを切り替えるとおかしくなるため、ここで縦横の向きを指定してやる。
		int orientation = i.getIntExtra("Orientation", -1);
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // アクションバー非表示。
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// 親アクティビティがステータスバー非表示の場合はこのアクティビティでも非表示にする。
		if (prefs.getBoolean("HideStatusBar", false)) {
	        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
        
    	// requestWindowFeature above has to run before setContentView, which Android enforces.
    	setContentView(R.layout.select_position);
		//(半透過)。
		getWindow().getDecorView().setBackgroundColor(Color.parseColor("#88000000"));
		
        // Must be set before px is used by resizing checks or the dialogs.
        density = getResources().getDisplayMetrics().density;
    	
		// Grid size saved by the grid dialog; the default of 1 by 1 means no snapping.
		gridWidth = prefs.getInt("GridWidth", 1);
		gridHeight = prefs.getInt("GridHeight", 1);
		
		mainWindow = findViewById(R.id.mainWindow2);

		// レイアウトをFullscreenに。
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
				WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
				WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

		RelativeLayout layout = findViewById(R.id.layoutRoot2);
		// Lets the root take the system bar insets as padding, since the translucent flags let the
		// window reach under the bars.
		layout.setFitsSystemWindows(true);

		// Location must hold at least four ints in the order left, top, width, height; if it is
		// missing, loc is null and the indexing throws.
		int[] loc = i.getIntArrayExtra("Location");
		left = loc[0];
		top = loc[1];
		widgetWidth = loc[2];
		widgetHeight = loc[3];
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(widgetWidth, widgetHeight);
		p.leftMargin = left;
		p.topMargin = top;

		// App widget id; the view is built from that widget's provider info.
		int id = i.getIntExtra("ID", -1);

		// AppWidgetを試験的に配置する。
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(id);
		// The cast holds because WidgetHost.onCreateView builds a TouchWidgetHostView.
		widgetView = (TouchWidgetHostView)(new WidgetHost(this)).createView(this, id, info);
		widgetView.setBackgroundResource(R.drawable.image_selected);
		widgetView.setLayoutParams(p);
		// タッチ設定。
		((TouchWidgetHostView)widgetView).listener = this;
		mainWindow.addView(widgetView);
		// タッチ処理設定。
		mainWindow.setOnTouchListener(this);
		widgetView.setOnTouchListener(this);
	} 

	// オプションメニューを選択した場合に呼ばれる。
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Item 1, added in onPrepareOptionsMenu, opens a dialog with X, Y, width and height
		// fields. X and Y come from the view itself; width and height come from the fields.
		if (item.getItemId() == 1) {
			final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(R.string.menu_pos_size);
			// 自由配置の座標調整。
			final LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			LinearLayout layX = new LinearLayout(this);
			layX.setOrientation(LinearLayout.HORIZONTAL);
			layX.addView(genLabel(R.string.item_X, px(50))); // 「X」
			final EditText setX = genNumEdit(widgetView.getLeft(), px(70));
			layX.addView(setX);
			layX.addView(genLabel(R.string.item_Y, px(50))); // 「Y」
			final EditText setY = genNumEdit(widgetView.getTop(), px(70));
			layX.addView(setY);
			LinearLayout layWH = new LinearLayout(this);
			layWH.setOrientation(LinearLayout.HORIZONTAL);
			layWH.addView(genLabel(R.string.item_W, px(50))); // 「幅」
			final EditText setW = genNumEdit(widgetWidth, px(70));
			layWH.addView(setW);
			layWH.addView(genLabel(R.string.item_H, px(50))); // 「高さ」
			final EditText setH = genNumEdit(widgetHeight, px(70));
			layWH.addView(setH);
			LinearLayout layExit = new LinearLayout(this);
			layExit.setOrientation(LinearLayout.HORIZONTAL);
			final CheckBox checkExit = new CheckBox(this);
			checkExit.setText(R.string.item_exit); // 適用後終了する。
			layExit.addView(checkExit);

			layout.addView(layX);
			layout.addView(layWH);
			layout.addView(layExit);
			
			dialog.setView(layout);
			dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface arg0, int arg1) {
					String value = setX.getText().toString();
					// An empty field keeps the current value.
					if (value.length() > 0) {
						left = Integer.parseInt(value);
					}
					value = setY.getText().toString();
					if (value.length() > 0) {
						top = Integer.parseInt(value);
					}
					value = setW.getText().toString();
					if (value.length() > 0) {
						widgetWidth = Integer.parseInt(value);
					}
					value = setH.getText().toString();
					if (value.length() > 0) {
						widgetHeight = Integer.parseInt(value);
						// Only the height is clipped, so the frame's bottom stays inside
						// mainWindow. For example, top 1500 with height 500 in an 1800 pixel tall
						// mainWindow becomes height 300.
						if (widgetHeight + top > mainWindow.getHeight()) {
							widgetHeight = mainWindow.getHeight() - top;
						}
					}
					// The typed corner goes in as margins, so the view moves there on the next
					// layout pass.
					RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(widgetWidth, widgetHeight);
					p.leftMargin = left;
					p.topMargin = top;
					widgetView.setLayoutParams(p);
					
					// With the box ticked, the new values are returned at once.
					if (checkExit.isChecked()) {
						finishForReturn();
					}
				}
			});
			dialog.show();
			return true;
		}
		else if (item.getItemId() == 2) {
			// Item 2 edits the grid step used by touch snapping and single key presses.
			final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(R.string.menu_grid); // グリッドサイズ
			final LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			LinearLayout lay = new LinearLayout(this);
			lay.setOrientation(LinearLayout.HORIZONTAL);
			lay.addView(genLabel(R.string.item_hor, px(40))); // 「横」
			final EditText setW = genNumEdit(gridWidth, px(70));
			lay.addView(setW);
			lay.addView(genLabel(R.string.item_vert, px(40))); // 「縦」
			final EditText setH = genNumEdit(gridHeight, px(70));
			lay.addView(setH);
			layout.addView(lay);
			
			dialog.setView(layout);
			dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface arg0, int arg1) {
					String value = setW.getText().toString();
					if (value.length() > 0) {
						// An empty field keeps the old step. A width of 1 or less turns touch
						// snapping off.
						gridWidth = Integer.parseInt(value);
					}
					value = setH.getText().toString();
					if (value.length() > 0) {
						gridHeight = Integer.parseInt(value);
					}
					// 次回用に記録しておく。
					SharedPreferences.Editor e = prefs.edit();
					e.putInt("GridWidth", gridWidth);
					e.putInt("GridHeight", gridHeight);
					// commit writes synchronously, so the next onCreate reads the new grid.
					e.commit();
				}
			});
			dialog.show();
			return true;
		}
		return false;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		// The menu is rebuilt on each opening with ids 1 and 2, the ones onOptionsItemSelected
		// checks.
		menu.clear();
		menu.add(0, 1, 0, R.string.menu_pos_size);
		menu.add(0, 2, 0, R.string.menu_grid);
		return true;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Sends touches from mainWindow and the widget view to the same handlers the host view
		// calls. DOWN and every action other than MOVE and UP are reported as consumed.
		boolean consume = true;
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			consume = onTouchMove(v, event);
		}
		else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			onTouchDown(v, event);
		}
		else if (event.getAction() == MotionEvent.ACTION_UP) {
			consume = onTouchUp(v, event);
		}
		return consume;
	}
}
