/*
 * Starts one screen of the app the way the launcher would, with its audio services really running,
 * then prints its title, visible texts and web page addresses and saves a PNG of it. It queries
 * the package's launcher activities, and the one whose class name is the package name plus the
 * screen property gets the launch intent. Binder registrations come before the activity starts.
 * Afterwards, the playlist-manager services that the activity started are run synchronously, so
 * the printed views show loaded playlists.
 */
package com.mivorio.dev710560.app838249;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts one screen as the launcher does, prints what it shows and draws it to target/<screen>.png. Not a test (the
 * plain test run skips it): mvn -q test -Dtest=StartScreen -Dscreen=Website624082
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartScreen {

	@Test
	public void start() throws Exception {
		// With no property it falls back to Website624082; for example, -Dscreen=Audio370743 picks
		// that activity instead.
		String screen = System.getProperty("screen", "Website624082");
		Context context = RuntimeEnvironment.getApplication();
		PackageManager pm = context.getPackageManager();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		Intent intent = null;
		for (ResolveInfo info : pm.queryIntentActivities(launcher, 0)) {
			System.out.println("launcher entry: " + info.loadLabel(pm) + " -> " + info.activityInfo.name);
			// The match is on the fully qualified class name, so the property must be the exact
			// simple class name.
			if (info.activityInfo.name.equals(context.getPackageName() + "." + screen)) {
				// Keeps the launcher's action and category, drops the package restriction, targets
				// the matched class and adds the flags that a launcher start uses.
				intent = new Intent(launcher).setPackage(null).setClassName(info.activityInfo.packageName, info.activityInfo.name)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			}
		}
		if (intent == null) {
			throw new IllegalArgumentException("No launcher entry for screen " + screen);
		}
		// An audio screen binds AudioService and AudioCacheService and has its playlist manager load its playlist: both run for real.
		AudioService audio = Robolectric.buildService(AudioService.class).create().get();
		// Registers the real AudioService binder so the activity's bindService to that component
		// connects to a working service.
		shadowOf((Application) context).setComponentNameAndServiceForBindService(new ComponentName(context, AudioService.class), audio.onBind(null));
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		// Uses the intent-specific registration so that a bind intent for AudioCacheService
		// resolves to this instance's binder.
		shadowOf((Application) context).setComponentNameAndServiceForBindServiceForIntent(new Intent(context, AudioCacheService.class), new ComponentName(context, AudioCacheService.class), cache.onBind(null));
		// Robolectric needs the activity class itself, so the matched name is loaded by reflection
		// and checked to be an Activity.
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls, intent).setup().visible().get();
		ShadowLooper.idleMainLooper();
		// Drains the queue of started services, idling the main looper after each one so that work
		// it posts, or services it starts, are seen before the next one is taken.
		for (Intent started; (started = shadowOf((Application) context).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
			// Only services whose class name ends in _PlaylistManager are run; other started
			// services are dropped.
			if (started.getComponent().getClassName().endsWith("_PlaylistManager")) {
				Service manager = Robolectric.buildService(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class)).create().get();
				// Calls onHandleIntent on this thread by reflection, not through the service's own
				// delivery, so the playlist is loaded before anything is printed.
				Method handle = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(manager, started);
			}
		}

		System.out.println("screen: " + screen);
		System.out.println("title: " + activity.getTitle());
		View decor = activity.getWindow().getDecorView();
		print(decor);

		int width = context.getResources().getDisplayMetrics().widthPixels;
		int height = context.getResources().getDisplayMetrics().heightPixels;
		// The decor is measured and laid out at the configured display size (360x640 dp at xhdpi,
		// so 720x1280 pixels) before drawing, so the bitmap shows the real layout.
		decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The target directory must already exist, since FileOutputStream does not create missing
		// directories.
		File png = new File("target", screen + ".png");
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture: " + png.getAbsolutePath());
	}

	/**
	 * Walks the view tree depth first, printing non-empty TextView text and the last URL loaded
	 * into each WebView. A view that is not VISIBLE is skipped along with all its children.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("text: " + ((TextView) view).getText());
		} else if (view instanceof WebView) {
			System.out.println("web page: " + shadowOf((WebView) view).getLastLoadedUrl());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
