/*
 * Runs floating overlay windows for screen-share marking: a small movable control panel in one of
 * three layouts and, while marking, a full-screen canvas holding a MarkView. Taps on the panel
 * arrive in onClick, which switches layouts, picks tools, colours and widths, starts or stops
 * marking through ConfManager, or asks for a save. Strokes finished on a non-owner's canvas go out
 * through ConfManager, while the owner draws incoming marks through LocalBinder. Strokes and paint
 * are kept when the canvas is removed, so an orientation change, seen by OrientationWatcher and
 * handled on ServiceHandler, can rebuild both windows.
 */
package com.wh2007.meeting.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.q.g;
import com.example.wanghuimeeting.R;
import com.wh2007.base.c.a.TaskScheduler;
import com.wh2007.conf.room.ConfManager;
import com.wh2007.meeting.app.WHApp;
import com.wh2007.meeting.listener.ControlEvents;
import com.wh2007.meeting.ui.widgets.BackFrameLayout;
import com.wh2007.meeting.ui.widgets.FloatView;
import com.wh2007.mvp.cache.PathProvider;
import com.wh2007.oem.OemInfo;
import com.wh2007.open.handler.BaseHandler;
import com.wh2007.scrshare.mark.MarkMove;
import com.wh2007.scrshare.mark.MarkView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ScheduledFuture;

/**
 * Acts as the listener for its own panel, canvas, seek bar and MarkView, so every callback lands
 * on the fields below.
 */
public class FloatViewService extends Service
		implements FloatView.OnViewMoveListener, ControlEvents,
		FloatView.OnInsideViewClickListener, BackFrameLayout.OnBackPressListener, SeekBar.OnSeekBarChangeListener,
		MarkView.DrawViewListener {

	/**
	 * Created at the end of onCreate; OrientationWatcher posts message 64 to it, and onDestroy
	 * quits it.
	 */
	ServiceHandler handler;
	/**
	 * Set from WHApp in onCreate and cleared in onDestroy; while null, showFloatView, showCanvas
	 * and OrientationWatcher return early.
	 */
	WHApp app;
	/**
	 * SCREEN_ORIENTATION
	 */
	volatile int orientation;

	/**
	 * Handed out by onBind; null before onCreate sets it and after onDestroy.
	 */
	private LocalBinder binder;

	/**
	 * 窗口对象
	 */
	private WindowManager windowManager;
	/**
	 * The attached control panel; showFloatView removes the old one before adding a new one, so at
	 * most one panel is attached.
	 */
	private FloatView floatView;
	/**
	 * Full-screen canvas window, non-null only between showCanvas and removeCanvas.
	 */
	private BackFrameLayout canvasLayout;
	/**
	 * Set inside showCanvas; removeCanvas leaves it set, so it still refers to the last canvas's
	 * view after removal.
	 */
	private MarkView markView;
	/**
	 * 属性
	 */
	private WindowManager.LayoutParams layoutParams;

	/**
	 * userId and ownerId come from ConfManager.getSize and getPosition in onCreate; isOwner is
	 * their equality and decides whether this side draws received marks or sends its own strokes.
	 */
	private long userId;
	private long ownerId;
	private boolean isOwner;

	private Toast toast;

	/**
	 * Future for the OrientationWatcher task, cancelled in onDestroy.
	 */
	private ScheduledFuture scheduledTask;
	/**
	 * Time in ms of the last accepted save tap; zero means none yet.
	 */
	private long lastSaveTime;

	/**
	 * Stroke list taken from the MarkView by removeCanvas; the orientation handler drains it, and
	 * showCanvas clears it and hands it to the new MarkView.
	 */
	private List<MarkMove> markList;
	/**
	 * Paint taken from the old MarkView so showCanvas can restore its colour and both widths.
	 */
	private MarkView.MarkPaint paintParams;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Dispatches by view id: ll_spread opens the full menu and ll_pack collapses it. Start lets
	 * the owner open the canvas and set marking, while anyone else only calls requestMark. Stop
	 * shows the start panel and, for the owner, clears marking and calls stopMark. Tool buttons
	 * set MarkView mode and tool numbers and push that tool's width into the width controls.
	 */
	@Override
	public void onClick(View view) {
		boolean isLoop;
		ConfManager conf = ConfManager.getInstance();

		switch (view.getId()) {
			case R.id.ll_spread:
				showMenu();
				break;
			case R.id.ll_pack:
				showIncMenu();
				break;
			case R.id.ll_start_mark:
				if (null == conf) {
					return;
				}
				if (isOwner) {
					showCanvas();
					showIncMenu();
					conf.setMarking(true);
				} else {
					if (null == app) {
						return;
					}

					ConfManager confManager = ConfManager.getInstance();
					if (confManager == null) {
						return;
					}

					List<Long> uids = new ArrayList<>();
					uids.add(ownerId);

					// A non-owner sends requestMark here instead of opening a canvas.
					confManager.requestMark();
				}
				break;
			case R.id.ll_stop_mark:
				// showMarkView also removes the canvas, saving its strokes and paint.
				showMarkView();

				if (isOwner) {
					if (conf == null) {
						return;
					}

					conf.setMarking(false);
					ConfManager.getInstance().stopMark();

				}
				break;
			case R.id.ll_pen:
				selectTool(R.id.ll_pen);
				if (null == markView) {
					return;
				}

				// Tool numbers 2, 3 and 0 go with the pen, light pen and line buttons; only tool 3
				// uses the separate light width, as onProgressChanged shows.
				markView.setDrawingMode(0);
				markView.setDrawingTool(2);

				setPenWidth(markView.getDrawWidth());

				break;
			case R.id.ll_light_pen:
				selectTool(R.id.ll_light_pen);
				if (null == markView) {
					return;
				}

				markView.setDrawingMode(0);
				markView.setDrawingTool(3);

				setPenWidth(markView.getDrawLightWidth());
				break;
			case R.id.ll_line:
				selectTool(R.id.ll_line);
				if (null == markView) {
					return;
				}

				markView.setDrawingMode(0);
				markView.setDrawingTool(0);

				setPenWidth(markView.getDrawWidth());
				break;
			case R.id.ll_eraser:
				selectTool(R.id.ll_eraser);
				if (null == markView) {
					return;
				}

				// The eraser sets mode 2 only and leaves the tool and the width controls
				// unchanged.
				markView.setDrawingMode(2);
				break;
			case R.id.rl_red:
				setPenColor(Color.RED);
				break;
			case R.id.rl_orange:
				setPenColor(Color.rgb(255, 165, 0));
				break;
			case R.id.rl_yellow:
				setPenColor(Color.YELLOW);
				break;
			case R.id.rl_green:
				setPenColor(Color.rgb(0, 128, 0));
				break;
			case R.id.rl_blue:
				setPenColor(Color.BLUE);
				break;
			case R.id.rl_purple:
				setPenColor(Color.rgb(75, 0, 130));
				break;
			case R.id.rl_black:
				// Black is passed as 0, the key getColorBackground and setPenColor both treat as
				// black.
				setPenColor(0);
				break;
			case R.id.ll_save:
				isLoop = true;

				// A save is accepted on the first tap or when more than 1000 ms have passed since
				// the last accepted one; taps at t and t+600 ms give one save, and a tap at t+1200
				// gives another.
				if (0 != lastSaveTime) {
					long now = System.currentTimeMillis();
					if (now - lastSaveTime > 1000) {
						lastSaveTime = now;
					} else {
						isLoop = false;
					}
				} else {
					lastSaveTime = System.currentTimeMillis();
				}

				if (isLoop) {
					if (conf == null) {
						return;
					}

					showIncMenu();

					// Passes the mark directory and the current time in ms, as text, to
					// ConfManager.setTitle.
					conf.setTitle(getMarkDir(), String.valueOf(System.currentTimeMillis()));
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Sets up state in order: app, binder, window manager, orientation, user ids, then the panel's
	 * LayoutParams, the first panel, the handler and the watcher task. An early return when WHApp
	 * or ConfManager is missing leaves the later fields unset.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		app = WHApp.getInstance();
		if (app == null) {
			return;
		}
		binder = new LocalBinder();

		windowManager = (WindowManager) app.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

		// Stored as the baseline OrientationWatcher compares against.
		orientation = app.getResources().getConfiguration().orientation;

		ConfManager confMgr = ConfManager.getInstance();
		if (confMgr == null) {
			return;
		}

		userId = confMgr.getSize();
		ownerId = confMgr.getPosition();
		isOwner = userId == ownerId;

		if (app == null) {
			return;
		}

		layoutParams = new WindowManager.LayoutParams();

		// The overlay type is chosen by g's checks; showCanvas repeats this choice but tests
		// SDK_INT where this uses g.e().
		if (g.f()) {
			layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		} else {
			if (g.a()) {
				if (g.e()) {
					//noinspection deprecation
					layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
				} else {
					//noinspection deprecation
					layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
				}
			} else {
				//noinspection deprecation
				layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
			}
		}

		layoutParams.format = PixelFormat.TRANSPARENT;

		// FLAG_NOT_FOCUSABLE keeps key input away from the panel and lets touches outside it reach
		// the windows behind; the canvas params leave it out.
		layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		layoutParams.gravity = Gravity.START | Gravity.TOP;

		layoutParams.x = 0;
		// The panel starts at the left edge, at the display height minus g.a(app, 150f).
		layoutParams.y = windowManager.getDefaultDisplay().getHeight() - g.a(app, 150f);
		layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

		// The first panel shown is the start-marking one.
		showMarkView();

		handler = new ServiceHandler(this);
		// Hands an OrientationWatcher to TaskScheduler with 100L; the returned future is kept so
		// onDestroy can cancel it.
		scheduledTask = TaskScheduler.schedule(new OrientationWatcher(this), 100L);
	}

	@Override
	public void onDestroy() {
		// The watcher and handler are stopped before the windows go, so no rebuild runs during
		// teardown.
		scheduledTask.cancel(true);
		handler.quit();

		// An IllegalArgumentException from window removal is ignored so the fields below are still
		// cleared.
		try {
			showFloatView(0);
			removeCanvas();

			if (toast != null) {
				toast.cancel();
			}
			toast = null;
		} catch (IllegalArgumentException ignored) {
		}

		app = null;
		binder = null;

		layoutParams = null;
		windowManager = null;

		super.onDestroy();
	}

	/**
	 * Maps seek progress to half its value, rounded up: progress 7 gives 4 px and 8 gives 4. The
	 * result goes to the light width only while tool 3 is active, otherwise to the normal width.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
		int pro;
		if (i % 2 == 1) {
			pro = i / 2 + 1;
		} else {
			pro = i / 2;
		}

		if (null != widthText) {
			widthText.setText(getString(R.string.act_menu_screen_share_width)
					+ pro + getString(R.string.act_menu_screen_share_px));
		}

		if (null != markView) {
			if (markView.getDrawingTool() == 3) {
				markView.setDrawLightWidth(pro);
			} else {
				markView.setDrawWidth(pro);
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	private LinearLayout penLayout;
	private LinearLayout lightPenLayout;
	private LinearLayout lineLayout;
	private LinearLayout eraserLayout;
	private View colorView;
	private TextView widthText;
	private SeekBar widthSeekBar;

	/**
	 * Clears the selected state on all four tool buttons, then selects the one for id; an unknown
	 * id leaves none selected. The buttons are set by showMenu, and null ones are skipped.
	 */
	private void selectTool(int id) {
		if (null != penLayout) {
			penLayout.setSelected(false);
		}
		if (null != lightPenLayout) {
			lightPenLayout.setSelected(false);
		}
		if (null != eraserLayout) {
			eraserLayout.setSelected(false);
		}
		if (null != lineLayout) {
			lineLayout.setSelected(false);
		}

		switch (id) {
			case R.id.ll_pen:
				if (null == penLayout) {
					return;
				}

				penLayout.setSelected(true);
				break;
			case R.id.ll_light_pen:
				if (null == lightPenLayout) {
					return;
				}

				lightPenLayout.setSelected(true);
				break;
			case R.id.ll_line:
				if (null == lineLayout) {
					return;
				}
				lineLayout.setSelected(true);
				break;
			case R.id.ll_eraser:
				if (null == eraserLayout) {
					return;
				}

				eraserLayout.setSelected(true);
				break;
			default:
				break;
		}
	}

	/**
	 * Removes the panel, then adds a full-screen canvas whose BackFrameLayout reports Back to
	 * onBackPressed and whose MarkView reports strokes here. With saved paint, it restores colour
	 * and both widths and starts on tool 2 in mode 0. It leaves no panel attached, so callers show
	 * one afterwards.
	 */
	private void showCanvas() {
		showFloatView(0);

		if (null == windowManager) {
			return;
		}

		WindowManager.LayoutParams markLayoutParams = new WindowManager.LayoutParams();

		if (g.f()) {
			markLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		} else {
			if (g.a()) {

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
					//noinspection deprecation
					markLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
				} else {
					//noinspection deprecation
					markLayoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
				}

			} else {
				//noinspection deprecation
				markLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
			}
		}

		markLayoutParams.format = PixelFormat.TRANSPARENT;

		// Without FLAG_NOT_FOCUSABLE this window can take focus and key events.
		markLayoutParams.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

		markLayoutParams.width = WindowManager.LayoutParams.FILL_PARENT;
		markLayoutParams.height = WindowManager.LayoutParams.FILL_PARENT;

		if (null == app) {
			return;
		}

		canvasLayout = (BackFrameLayout) View.inflate(app.getApplicationContext(),
				R.layout.layout_float_canvas, null);
		windowManager.addView(canvasLayout, markLayoutParams);
		canvasLayout.setOnBackPressListener(this);

		markView = canvasLayout.findViewById(R.id.dv_canvas);
		markView.setOnDrawViewListener(this);

		if (null != markList) {
			markList.clear();
			markView.setListDrawMove(markList);
		}

		if (null != paintParams) {
			markView.setDrawingMode(0);
			markView.setDrawingTool(2);

			markView.setDrawColor(paintParams.getColor());

			// The light flag decides which width getStrokeWidth restores; getSecWidth restores the
			// other one.
			if (paintParams.isLight()) {
				markView.setDrawLightWidth((int) paintParams.getStrokeWidth());
				markView.setDrawWidth(paintParams.getSecWidth());
			} else {
				markView.setDrawWidth((int) paintParams.getStrokeWidth());
				markView.setDrawLightWidth(paintParams.getSecWidth());
			}
		}
	}

	/**
	 * Shows the collapsed panel with only the stop and expand buttons sent to onClick; for a
	 * non-owner the ll_inc container is marked selected.
	 */
	private void showIncMenu() {
		showFloatView(R.layout.layout_float_mark_inc);
		if (null == floatView) {
			return;
		}

		floatView.setOnViewMoveListener(this);
		floatView.setOnInsideViewClickListener(this);
		floatView.addInsideView(R.id.ll_stop_mark);
		floatView.addInsideView(R.id.ll_spread);

		if (!isOwner) {
			floatView.findViewById(R.id.ll_inc).setSelected(true);
		}
	}

	/**
	 * Shows the full tool menu, sends every button to onClick, caches the tool, colour and width
	 * views, and syncs them to the MarkView: pen selected, width text and seek bar at twice the
	 * width, and a colour swatch. Without a MarkView the controls are left unsynced.
	 */
	private void showMenu() {
		showFloatView(R.layout.layout_float_mark_menu);
		if (null == floatView) {
			return;
		}

		floatView.setOnViewMoveListener(this);
		floatView.setOnInsideViewClickListener(this);

		floatView.addInsideView(R.id.ll_stop_mark);
		floatView.addInsideView(R.id.ll_pack);
		floatView.addInsideView(R.id.ll_pen);
		floatView.addInsideView(R.id.ll_light_pen);
		floatView.addInsideView(R.id.ll_line);
		floatView.addInsideView(R.id.ll_eraser);
		floatView.addInsideView(R.id.ll_save);
		floatView.addInsideView(R.id.rl_red);
		floatView.addInsideView(R.id.rl_orange);
		floatView.addInsideView(R.id.rl_yellow);
		floatView.addInsideView(R.id.rl_green);
		floatView.addInsideView(R.id.rl_blue);
		floatView.addInsideView(R.id.rl_purple);
		floatView.addInsideView(R.id.rl_black);

		if (!isOwner) {
			floatView.findViewById(R.id.ll_menu).setSelected(true);
		}

		penLayout = floatView.findViewById(R.id.ll_pen);
		lightPenLayout = floatView.findViewById(R.id.ll_light_pen);
		lineLayout = floatView.findViewById(R.id.ll_line);
		eraserLayout = floatView.findViewById(R.id.ll_eraser);
		colorView = floatView.findViewById(R.id.view_color);
		widthText = floatView.findViewById(R.id.tv_pen_width);
		widthSeekBar = floatView.findViewById(R.id.sb_pen_width);
		// The listener is set before the setProgress calls below, so they can fire
		// onProgressChanged.
		widthSeekBar.setOnSeekBarChangeListener(this);

		if (null == markView || null == floatView || null == penLayout) {
			return;
		}

		selectTool(penLayout.getId());

		widthSeekBar.setProgress(markView.getDrawWidth() * 2);

		int width = markView.getDrawWidth();
		widthSeekBar.setProgress(width * 2);
		widthText.setText(getString(R.string.act_menu_screen_share_width)
				+ width + getString(R.string.act_menu_screen_share_px));

		colorView.setBackgroundResource(getColorBackground(markView.getDrawColor()));
	}

	/**
	 * Swaps in the start-marking panel and removes any canvas, keeping its strokes and paint in
	 * markList and paintParams.
	 */
	private void showMarkView() {
		showFloatView(R.layout.layout_float_mark);
		removeCanvas();

		if (null == floatView) {
			return;
		}

		floatView.setOnViewMoveListener(this);
		floatView.setOnInsideViewClickListener(this);

		floatView.addInsideView(R.id.ll_start_mark);

		if (!isOwner) {
			floatView.findViewById(R.id.ll_start_mark).setSelected(true);
		}
	}

	/**
	 * Saves the MarkView's stroke list and current paint, then detaches the canvas. canvasLayout
	 * is nulled in finally even when removal throws, so it stays non-null only between showCanvas
	 * and this call.
	 */
	private void removeCanvas() {
		if (null == windowManager) {
			return;
		}

		if (null == canvasLayout) {
			return;
		}

		if (null != markList) {
			markList.clear();
		}
		// markView is set whenever canvasLayout is, since showCanvas assigns both.
		markList = markView.getListDrawMove();

		paintParams = markView.getCurrentPaintParams();

		canvasLayout.setOnBackPressListener(null);

		try {
			windowManager.removeViewImmediate(canvasLayout);
		} catch (IllegalArgumentException ignored) {
		} finally {
			canvasLayout = null;
		}
	}

	/**
	 * Layout of the attached panel, or 0 when none; the orientation handler reads it to rebuild
	 * the same panel.
	 */
	private int currentLayoutId;

	/**
	 * Detaches the current panel and drops the cached menu views, then for a positive layoutId
	 * inflates that layout as a FloatView and adds it. Passing 0 only removes the panel. The
	 * shared layoutParams is reused, so a new panel keeps the last dragged position.
	 */
	private void showFloatView(int layoutId) {
		currentLayoutId = 0;

		if (null != widthSeekBar) {
			// The listener is removed first so the old seek bar no longer calls back into the
			// service.
			widthSeekBar.setOnSeekBarChangeListener(null);
			widthSeekBar = null;
		}
		penLayout = null;
		lightPenLayout = null;
		eraserLayout = null;
		colorView = null;
		widthText = null;

		if (null == windowManager) {
			return;
		}

		if (null != floatView) {
			floatView.clearInsideViews();
			floatView.setOnInsideViewClickListener(null);
			floatView.setOnViewMoveListener(null);

			try {
				windowManager.removeViewImmediate(floatView);
			} catch (IllegalArgumentException ignored) {
			}
			floatView = null;
		}

		if (layoutId <= 0) {
			return;
		}

		if (null == app) {
			return;
		}

		currentLayoutId = layoutId;
		floatView = (FloatView) View.inflate(app.getApplicationContext(), layoutId, null);
		windowManager.addView(floatView, layoutParams);
	}

	/**
	 * Adds the drag deltas to the shared panel position and truncates: x 100 moved by 12.7 becomes
	 * 112.
	 */
	@Override
	public void onViewMove(View v, float x, float y) {
		if (windowManager == null) {
			return;
		}

		layoutParams.x = (int) (layoutParams.x + x);
		layoutParams.y = (int) (layoutParams.y + y);
		windowManager.updateViewLayout(v, layoutParams);
	}

	/**
	 * Back on the canvas ends marking: shows the start panel, which removes the canvas, and only
	 * for the owner clears marking and calls stopMark.
	 */
	@Override
	public void onBackPressed() {
		showMarkView();

		if (!isOwner) {
			return;
		}

		if (null == app) {
			return;
		}

		ConfManager conf = ConfManager.getInstance();
		if (conf == null) {
			return;
		}

		conf.setMarking(false);
		ConfManager.getInstance().stopMark();
	}

	@Override
	public void onStrokeStarted() {

	}

	@Override
	public void onMarksChanged() {

	}

	/**
	 * Tags each finished stroke with this userId. Only a non-owner forwards it, and only for tool
	 * 0 or 2 with a non-null paint, through updateMarkInfo; tools 1 and 3 are dropped.
	 */
	@Override
	public void onStrokeFinished(MarkMove markInfo) {
		markInfo.setUserID(userId);

		markInfo.getEndX();
		markInfo.getEndY();

		if (isOwner) {
			return;
		}

		markInfo.getDrawingPath();

		int tool = markInfo.getDrawingTool();
		if (tool < 0 || tool > 3) {
			return;
		}

		if (null == markInfo.getPaint()) {
			return;
		}

		switch (tool) {
			case 0: {
				if (null == app) {
					return;
				}

				ConfManager conf = ConfManager.getInstance();
				if (conf == null) {
					return;
				}

				conf.updateMarkInfo(markInfo);
			}
			break;
			case 2: {
				if (null == app) {
					return;
				}

				ConfManager conf = ConfManager.getInstance();
				if (conf == null) {
					return;
				}

				conf.updateMarkInfo(markInfo);
			}
			break;

			default:
				break;
		}
	}

	/**
	 * Erased marks go through sendMark, which drops the owner's own marks.
	 */
	@Override
	public void onMarkErased(MarkMove markInfo) {
		sendMark(markInfo);
	}

	/**
	 * Maps a colour key to its round swatch drawable; the three negative literals pick green,
	 * purple and orange, and any other key falls back to red.
	 */
	private int getColorBackground(int color) {
		switch (color) {
			case 0:
				color = R.drawable.shape_round_black;
				return color;
			case Color.RED:
				color = R.drawable.shape_round_red;
				return color;
			case Color.BLUE:
				color = R.drawable.shape_round_blue;
				return color;
			case Color.YELLOW:
				color = R.drawable.shape_round_yellow;
				return color;
			case -16744448:
				color = R.drawable.shape_round_green;
				return color;
			case -11861886:
				color = R.drawable.shape_round_purple;
				return color;
			case -23296:
				color = R.drawable.shape_round_orange;
				return color;
			default:
				color = R.drawable.shape_round_red;
				return color;
		}
	}

	/**
	 * Updates the swatch when the menu is showing, then sets the MarkView colour for the seven
	 * known keys; any other key only turns the swatch red.
	 */
	private void setPenColor(int color) {
		if (null != colorView) {
			colorView.setBackgroundResource(getColorBackground(color));
		}

		if (null == markView) {
			return;
		}

		String colorS;
		switch (color) {
			case 0:
				colorS = "#000000";
				markView.setDrawColor(Color.parseColor(colorS));
				break;
			case Color.RED:
				colorS = "#FF0000";
				markView.setDrawColor(Color.parseColor(colorS));
				break;
			case Color.BLUE:
				colorS = "#0000FF";
				markView.setDrawColor(Color.parseColor(colorS));
				break;
			case Color.YELLOW:
				colorS = "#FFFF00";
				markView.setDrawColor(Color.parseColor(colorS));
				break;
			case -16744448:
				colorS = "#008000";
				markView.setDrawColor(Color.parseColor(colorS));
				break;
			case -11861886:
				colorS = "#4B0082";
				markView.setDrawColor(Color.parseColor(colorS));
				break;
			case -23296:
				colorS = "#FFA500";
				markView.setDrawColor(Color.parseColor(colorS));
				break;
			default:
				break;
		}
	}

	/**
	 * Forwards a mark to ConfManager.setMarkInfo, except that the owner skips marks carrying its
	 * own userId.
	 */
	private void sendMark(MarkMove markInfo) {
		ConfManager conf = ConfManager.getInstance();
		if (conf == null) {
			return;
		}

		if (isOwner) {
			if (markInfo.getUserID() == userId) {
				return;
			}

			markInfo.getUserID();

		}
		conf.setMarkInfo(markInfo);
	}

	//标注图片路径
	public String getMarkDir() {
		// Builds root, brand and "mark" into a path ending in a slash, adding one after the root
		// if missing: root "files" gives "files/<brand>/mark/". A null root is returned as null.
		String path = PathProvider.getRootPath();

		if (null != path) {
			char lastChar = path.charAt(path.length() - 1);
			if (lastChar != '/') {
				path += "/";
			}
			StringBuilder sb = new StringBuilder();
			sb.append(path).append(OemInfo.getBrand()).append('/').append("mark").append("/");
			path = sb.toString();
		}
		return path;

	}

	/**
	 * Shows a width in the menu and sets the seek bar to twice it, the inverse of
	 * onProgressChanged's halving: width 5 gives progress 10.
	 */
	private void setPenWidth(int width) {
		if (null != widthText) {
			widthText.setText(getString(R.string.act_menu_screen_share_width)
					+ width + getString(R.string.act_menu_screen_share_px));
		}

		if (null != widthSeekBar) {
			widthSeekBar.setProgress(width * 2);
		}
	}


	/**
	 * Runs the orientation rebuild for the service passed in as target.
	 */
	static class ServiceHandler extends BaseHandler {

		public ServiceHandler(FloatViewService service) {
			super(service);
		}

		@Override
		protected void beforeQuitLooper(Object target) {
			FloatViewService service = (FloatViewService) target;
		}

		@Override
		protected void handleMessage(Object target, Message msg, Bundle data) {
			FloatViewService service = (FloatViewService) target;

			switch (msg.what) {
				// screen orientation changed: rebuild canvas and float view
				case 64:
					// Read before removeCanvas and showCanvas, because showCanvas calls
					// showFloatView(0), which resets currentLayoutId to 0.
					int layoutId = service.currentLayoutId;
					if (null != service.canvasLayout) {
						service.removeCanvas();

						if (null != service.markList) {
							// Drains the saved strokes: null entries are dropped, and for the
							// owner each other one is resent through sendMark before removal, so
							// the new canvas starts empty.
							for (Iterator<MarkMove> it = service.markList.iterator(); it.hasNext(); ) {
								MarkMove markInfo = it.next();

								if (null == markInfo) {
									it.remove();
									continue;
								}

								if (service.isOwner) {
									service.sendMark(markInfo);
								}

								it.remove();
							}
						}

						service.showCanvas();
					}
					// Re-adds the saved panel; the switch below then rebuilds it through its show
					// method so its listeners and cached views are set again.
					service.showFloatView(layoutId);

					switch (layoutId) {
						case R.layout.layout_float_mark:
							service.showMarkView();
							break;
						case R.layout.layout_float_mark_menu:
							service.showMenu();
							break;
						case R.layout.layout_float_mark_inc:
							service.showIncMenu();
							break;
						default:
							break;
					}
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Lets a bound client drive the overlay; each method works on the same windows and fields as
	 * the click handlers.
	 */
	public class LocalBinder extends Binder {

		//移除标注
		public void hideCanvas() {
			// Non-owner only: removes the canvas and then the panel, leaving no window attached.
			if (isOwner) {
				return;
			}

			removeCanvas();
			showFloatView(0);
		}

		//标注网格显示
		public void showMarkCanvas() {
			// The canvas goes first because showCanvas removes the panel; the collapsed panel is
			// then added above it.
			showCanvas();
			showIncMenu();
		}

		public void showMarkOnly() {
			showMarkView();
		}

		//显示成员控制面板
		public void ensureFloatView() {
			// Non-owner only: brings back the start panel when no panel is attached.
			if (isOwner) {
				return;
			}

			if (null == floatView) {
				showMarkView();
			}
		}


		public void drawMark(long mark, MarkMove info) {
			// Owner only, and only while a canvas is attached: passes the canvas's negated
			// on-screen origin to fixPath, so an origin of (0, 48) gives fixPath(0, -48). Only
			// tools 0 and 2 are added to the MarkView.
			if (null == markView || !isOwner) {
				return;
			}

			if (null == markView || null == canvasLayout) {
				return;
			}

			int[] coordinate = new int[2];
			canvasLayout.getLocationOnScreen(coordinate);
			int lx = coordinate[0];
			int ty = coordinate[1];

			info.fixPath(-lx, -ty);

			switch (info.getDrawingTool()) {
				case 2:
					if (null != markView) {
						markView.addMark(info);
					}
					break;
				case 0:
					if (null != markView) {
						markView.addMark(info);
					}
					break;
				default:
					break;
			}
		}

		public void updateMarkPosition(long mark, long serverTime) {
			// Passes the mark id and server time to MarkView.removeMark; does nothing without a
			// MarkView.
			if (null != markView) {
				markView.removeMark(mark, serverTime);
			}
		}
	}
}
