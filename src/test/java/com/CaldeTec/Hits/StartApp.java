/*
 * Drives the app inside Robolectric as a text console, and supplies the Device that the station
 * tests use as their Android system. main runs the run() test through JUnit. run starts the local
 * stream server and launches the app, then reads one command per line, hands it to a Device, lets
 * the app settle in real time and prints the screen. Device holds the shared state: a back stack
 * of activity controllers, service controllers keyed by class, the managed dialogs it has seen,
 * and counters of the toasts and sent intents already printed. Each user action finds its target,
 * acts on the top activity or dialog, then calls settle, which repeats step until the looper,
 * queued service starts, queued activity starts and finishing activities are all handled.
 */
package com.CaldeTec.Hits;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import standin.StreamServer;

/**
 * Runs the app in Robolectric with the stream stand-in and takes commands from stdin:
 * tap TEXT, longpress TEXT, menu ITEM, back, up, screenshot FILE, dump, quit (EOF quits).
 * Not a test (surefire runs *Test only); start it with the command in README.md.
 * Its Device plays the Android system's part, for the station tests too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	/**
	 * Runs this class as a JUnit test so the Robolectric runner sets up the Android environment.
	 * It prints each failure's trace and exits with 0 on success or 1 otherwise.
	 */
	public static void main(String[] args)
	{
		Result result = JUnitCore.runClasses(StartApp.class);
		for (Failure failure : result.getFailures())
		{
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception
	{
		StreamServer.ensureStarted();
		Device device = new Device();
		device.launch();
		System.out.println(device.screen());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		// The stack is checked before each read, so once the last activity has closed no further
		// command is read and run returns.
		while (device.top() != null && (line = in.readLine()) != null)
		{
			// Splits at the first space only, so "tap Station 1" keeps "Station 1" whole as the
			// argument. An empty line gives the command "", which only settles and reprints the
			// screen.
			String[] command = line.trim().split(" ", 2);
			String arg = command.length > 1 ? command[1].trim() : "";
			try
			{
				switch (command[0])
				{
					case "tap": device.tap(arg); break;
					case "longpress": device.longPress(arg); break;
					case "menu": device.menu(arg); break;
					case "back": device.back(); break;
					case "up": device.up(); break;
					// screenshot, dump and the usage text use continue, which skips settling and
					// reprinting; only the actions fall through to those steps.
					case "screenshot": device.screenshot(new File(arg)); System.out.println("saved " + arg); continue;
					case "dump": System.out.print(device.dump()); continue;
					case "quit": return;
					case "": break;
					default: System.out.println("commands: tap TEXT, longpress TEXT, menu ITEM, back, up, screenshot FILE, dump, quit"); continue;
				}
			}
			catch (IllegalArgumentException e)
			{
				// Device reports targets it cannot find or use with IllegalArgumentException. The
				// message is printed, and the loop still settles and shows the screen.
				System.out.println(e.getMessage());
			}
			// Uses settleLive rather than settle, so delayed posts and worker threads get real
			// time to run before the screen is printed.
			device.settleLive();
			System.out.println(device.top() != null ? device.screen() : "(app closed)");
		}
	}

	/** The Android system: a back stack of activities, started and bound services, the main looper. */
	public static class Device
	{
		/**
		 * Read when the Device is built, so a Device can only be built inside a running
		 * Robolectric environment.
		 */
		public final Application app = RuntimeEnvironment.getApplication();
		/** Intents for activities outside the app (the share sheet), in order. */
		public final List<Intent> sent = new ArrayList<>();
		/** Every intent a service was started with, in order. */
		public final List<Intent> serviceIntents = new ArrayList<>();
		/**
		 * The head of the deque is the visible activity; push, pop and peek all work at the head.
		 */
		private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
		/**
		 * Holds one long-lived controller per service class. startService reuses it, so every
		 * start reaches the same instance; shutdown destroys and clears all of them.
		 */
		private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
		/**
		 * Managed dialogs seen in the top activity's shadow, kept so that dismissRemovedDialogs
		 * can dismiss those that have dropped out of it.
		 */
		private final Set<Dialog> managedDialogs = new HashSet<>();
		/**
		 * The intent that AudioCacheService's binder is registered for. startService compares each
		 * started intent with it.
		 */
		private final Intent bindCache = new Intent(app, AudioCacheService.class);
		/**
		 * startId counts onStartCommand calls, so each call gets a new id starting from 1.
		 * toastsShown and sentShown mark how many toasts and sent intents screen() has already
		 * reported.
		 */
		private int startId, toastsShown, sentShown;
		/**
		 * Wall time of the last settleLive, used to advance the main looper's clock by the real
		 * time that has passed.
		 */
		private long lastSettle = System.currentTimeMillis();

		public Device()
		{
			// The players take any stream: prepared at once, never at its end.
			ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(86400000, 0));
			// The stations bind AudioService (and one binds AudioCacheService) in onStart: they get
			// these instances' binders.
			ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
			// The controller is kept so that audioService() returns the same instance whose binder
			// the stations get.
			services.put(AudioService.class, audio);
			// The binder comes from onBind of this created service, so a station bound to
			// AudioService talks to exactly the instance the tests inspect.
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
					audio.get().onBind(new Intent(AudioService.ACTION_START)));
			ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
			services.put(AudioCacheService.class, cache);
			// The cache binder is tied to this exact intent, which is why startService filters the
			// same intent out.
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache, bindCache.getComponent(),
					cache.get().onBind(bindCache));
		}

		public AudioService audioService()
		{
			// Throws NullPointerException after shutdown, because shutdown clears the services
			// map.
			return (AudioService) services.get(AudioService.class).get();
		}

		/** Starts the manifest's launcher activity. */
		public Activity launch()
		{
			// This only queues the start. settle drains it through step, which builds the activity
			// and pushes it, so top() is the launcher afterwards.
			app.startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
			settle();
			return top();
		}

		/**
		 * Closes the app as Android would: activities stopped and destroyed, services destroyed.
		 * Tests call it at their end, so no receiver of theirs outlives them in the shared
		 * LocalBroadcastManager of the next test.
		 */
		public void shutdown()
		{
			// Only the top activity is resumed, so only it is paused and stopped first. Those
			// below were already stopped by startActivity when they were covered.
			for (boolean top = true; !stack.isEmpty(); top = false)
			{
				ActivityController<? extends Activity> activity = stack.pop();
				if (top)
				{
					activity.pause().stop();
				}
				activity.destroy();
			}
			for (ServiceController<? extends Service> service : services.values())
			{
				service.destroy();
			}
			// After this, audioService() has no instance to return.
			services.clear();
		}

		public Activity top()
		{
			// Null once the stack is empty; run ends its loop on that.
			return stack.isEmpty() ? null : stack.peek().get();
		}

		/** Runs what is due on the main looper, started services and activities, until nothing is left. */
		public void settle()
		{
			// A step can queue more work, for example a click that starts a service. So steps
			// repeat until one reports nothing done.
			while (step())
			{
			}
		}

		/** settle() until the condition holds, letting worker threads (AsyncTasks, players) finish. */
		public void waitFor(BooleanSupplier condition)
		{
			// The timeout is wall time, not looper time, because worker threads run in real time.
			// Between rounds the thread sleeps 5 ms so they can post their results.
			long end = System.currentTimeMillis() + 5000;
			for (settle(); !condition.getAsBoolean(); settle())
			{
				if (System.currentTimeMillis() > end)
				{
					throw new AssertionError("timed out; the screen shows:\n" + screen());
				}
				sleep(5);
			}
		}

		/** For the interactive app: the app's clock follows real time, and workers get a moment to answer. */
		void settleLive()
		{
			long now = System.currentTimeMillis();
			// Advances the looper clock by the real time since the last call, capped at 10000 ms.
			// For example, 2500 ms between commands runs every post due within 2.5 s, while a
			// minute at the prompt moves the clock only 10 s.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(now - lastSettle, 10000)));
			lastSettle = now;
			long quietSince = now;
			// Keeps stepping until 300 ms pass with no step doing work. Each busy step restarts
			// that window, so workers that reply within it are still handled.
			while (System.currentTimeMillis() - quietSince < 300)
			{
				if (step())
				{
					quietSince = System.currentTimeMillis();
				}
				sleep(10);
			}
		}

		/**
		 * Returns true if anything ran: pending looper messages, a started service or activity, or
		 * a finished activity popped. settle uses this to decide whether to go round again.
		 */
		private boolean step()
		{
			dismissRemovedDialogs();
			boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
			shadowOf(Looper.getMainLooper()).idle();
			// Checked both before and after idling, since running the looper can remove a managed
			// dialog.
			dismissRemovedDialogs();
			// Service starts are drained after the looper ran, so starts made by its messages are
			// handled in this same step.
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true)
			{
				startService(intent);
			}
			// setup() of a pushed activity may queue further starts; this loop picks them up
			// before the step ends.
			for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; busy = true)
			{
				startActivity(intent);
			}
			// A finishing top is popped in Android's order: it is paused, the activity below is
			// restarted and resumed, and then the finished one is stopped and destroyed. Only one
			// is handled per step; the next round of settle handles any others.
			if (top() != null && top().isFinishing())
			{
				ActivityController<? extends Activity> finished = stack.pop();
				finished.pause();
				if (!stack.isEmpty())
				{
					stack.peek().restart().resume();
				}
				finished.stop().destroy();
				busy = true;
			}
			return busy;
		}

		// Robolectric's Activity.removeDialog only forgets a managed dialog; Android also dismisses it.
		private void dismissRemovedDialogs()
		{
			// dialogForId is the shadow's private map of managed dialogs by id, read through
			// reflection. With no activity the map is empty, so every remembered dialog is
			// dismissed.
			Map<Integer, Dialog> current = top() != null ? ReflectionHelpers.getField(shadowOf(top()), "dialogForId") : new HashMap<>();
			for (Iterator<Dialog> it = managedDialogs.iterator(); it.hasNext(); )
			{
				Dialog dialog = it.next();
				if (!current.containsValue(dialog))
				{
					dialog.dismiss();
					it.remove();
				}
			}
			// Remembering the current dialogs lets the next call see which of them were removed.
			managedDialogs.addAll(current.values());
		}

		// An IntentService handles each intent at once, on this thread; other services live on.
		@SuppressWarnings({"unchecked", "rawtypes"})
		private void startService(Intent intent)
		{
			// Robolectric lists a bind as a start; binding runs no onStartCommand.
			if (intent.filterEquals(bindCache))
			{
				return;
			}
			// Recorded before the service is handled, so serviceIntents keeps the order in which
			// the app asked for the starts.
			serviceIntents.add(intent);
			// load turns an unknown class name into IllegalArgumentException. The raw Class is
			// passed to both builders.
			Class cls = load(intent.getComponent().getClassName());
			if (IntentService.class.isAssignableFrom(cls))
			{
				// Each intent gets a fresh service that is created, given the intent and
				// destroyed, so nothing carries over between intents.
				Robolectric.buildIntentService(cls, intent).create().handleIntent().destroy();
			}
			else
			{
				ServiceController<? extends Service> service = services.get(cls);
				if (service == null)
				{
					// A service not registered in the constructor is built on its first start and
					// kept, so later starts reach the same instance.
					services.put(cls, service = Robolectric.buildService(cls).create());
				}
				// The flags passed are always 0. For example, the third start overall gets startId
				// 3, whichever service it is for.
				service.get().onStartCommand(intent, 0, ++startId);
			}
		}

		private void startActivity(Intent intent)
		{
			ComponentName component = intent.getComponent();
			// An intent with no component, or with one outside this package, is an implicit or
			// external start such as the share sheet. It is only recorded.
			if (component == null || !component.getPackageName().equals(app.getPackageName()))
			{
				sent.add(intent);
				return;
			}
			Class<? extends Activity> cls = load(component.getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> below = stack.peek();
			// With CLEAR_TOP and the class already on the stack, everything above that activity is
			// stopped and destroyed, and the activity is restarted rather than recreated. Without
			// a match, the intent falls through to a normal push.
			if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)
			{
				for (ActivityController<? extends Activity> existing : stack)
				{
					if (existing.get().getClass() == cls)
					{
						below.pause();
						while (stack.peek() != existing)
						{
							stack.pop().stop().destroy();
						}
						existing.restart().resume();
						return;
					}
				}
			}
			if (below != null)
			{
				below.pause();
			}
			// setup() runs create, start, postCreate, resume and visible, so the new activity is
			// resumed before the one below is stopped.
			stack.push(Robolectric.buildActivity(cls, intent).setup());
			if (below != null)
			{
				below.stop();
			}
		}

		public void tap(String text)
		{
			// Walks up from the matched view to the first clickable ancestor, much as a touch on a
			// child reaches its parent. A row directly inside an AdapterView gets an item click
			// with its position and id instead.
			for (View v = find(text); v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
			{
				if (v.isClickable())
				{
					v.performClick();
					settle();
					return;
				}
				if (v.getParent() instanceof AdapterView)
				{
					AdapterView<?> list = (AdapterView<?>) v.getParent();
					int position = list.getPositionForView(v);
					list.performItemClick(v, position, list.getItemIdAtPosition(position));
					settle();
					return;
				}
			}
			// Reached when no view on the path up to the root is clickable or a list row.
			throw new IllegalArgumentException("\"" + text + "\" cannot be tapped");
		}

		public void longPress(String text)
		{
			// Uses the same upward walk as tap, but has no AdapterView branch, so a list row
			// counts only if a view on its path is long-clickable.
			for (View v = find(text); v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
			{
				if (v.isLongClickable())
				{
					v.performLongClick();
					settle();
					return;
				}
			}
			throw new IllegalArgumentException("\"" + text + "\" cannot be long-pressed");
		}

		/** An options menu item by title, also inside the Repeat and Shuffle submenus. */
		public void menu(String title)
		{
			// The item is selected straight away, without first opening the submenu that holds it.
			select(findItem(optionsMenu(), title), title);
		}

		public void menu(int itemId)
		{
			// The resource entry name of the id names the item in the error message.
			select(optionsMenu() != null ? optionsMenu().findItem(itemId) : null, app.getResources().getResourceEntryName(itemId));
		}

		private void select(MenuItem item, String name)
		{
			// Invisible items count as absent, so a hidden action cannot be selected.
			if (item == null || !item.isVisible())
			{
				throw new IllegalArgumentException("no menu item \"" + name + "\"");
			}
			// Sent through onMenuItemSelected on the options panel, the path that leads to the
			// activity's onOptionsItemSelected.
			top().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
			settle();
		}

		public void back()
		{
			// A showing dialog takes the back press first; the activity gets it only when no
			// dialog shows.
			Dialog dialog = dialog();
			if (dialog != null)
			{
				dialog.onBackPressed();
			}
			else
			{
				top().onBackPressed();
			}
			settle();
		}

		public void up()
		{
			ActionBar bar = ((AppCompatActivity) top()).getSupportActionBar();
			// Up is allowed only when the action bar shows the home-as-up arrow. The press is then
			// sent as a RoboMenuItem with android.R.id.home.
			if ((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) == 0)
			{
				throw new IllegalArgumentException("no Up on this screen");
			}
			top().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
			settle();
		}

		/** The showing dialog on top, or null. */
		public Dialog dialog()
		{
			List<Dialog> dialogs = ShadowDialog.getShownDialogs();
			// Walks from the end of the list and returns the first dialog still showing, so
			// dismissed dialogs are skipped.
			for (int i = dialogs.size() - 1; i >= 0; i--)
			{
				if (dialogs.get(i).isShowing())
				{
					return dialogs.get(i);
				}
			}
			return null;
		}

		public Menu optionsMenu()
		{
			// Takes the first ActionMenuView found depth-first in the window. Returns null when
			// the window has none.
			ActionMenuView menuView = first(top().getWindow().getDecorView(), ActionMenuView.class);
			return menuView != null ? menuView.getMenu() : null;
		}

		/** What the screen shows: title, menu, texts and list rows, a dialog, toasts and sent texts since the last call. */
		public String screen()
		{
			StringBuilder s = new StringBuilder();
			ActionBar bar = ((AppCompatActivity) top()).getSupportActionBar();
			// The header line is "== title ==", with "   [up]" added when Up is available. A menu
			// line follows only if the menu has items, then the texts indented by two spaces and
			// dialog texts prefixed "  | ".
			s.append("== ").append(bar.getTitle()).append((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0 ? "   [up]" : "").append(" ==\n");
			Menu menu = optionsMenu();
			if (menu != null && menu.size() > 0)
			{
				s.append("menu: ").append(titles(menu)).append('\n');
			}
			texts(top().findViewById(android.R.id.content), s, "  ");
			Dialog dialog = dialog();
			if (dialog != null)
			{
				s.append("dialog:\n");
				texts(dialog.getWindow().getDecorView(), s, "  | ");
			}
			// The loop body runs at most once, because the counter jumps to the total after one
			// line. Several new toasts therefore show as one line with the latest text.
			for (; toastsShown < ShadowToast.shownToastCount(); toastsShown = ShadowToast.shownToastCount())
			{
				s.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
			}
			// Each new sent intent gets its own line, showing its EXTRA_TEXT.
			for (; sentShown < sent.size(); sentShown++)
			{
				s.append("sent: ").append(sent.get(sentShown).getStringExtra(Intent.EXTRA_TEXT)).append('\n');
			}
			return s.toString();
		}

		/** The view trees of the activity and a showing dialog, with ids, classes and texts. */
		public String dump()
		{
			StringBuilder s = new StringBuilder();
			// Unlike screen, this lists every view, hidden ones included with a gone or invisible
			// mark. The dialog's tree is prefixed with "dialog ".
			dump(top().getWindow().getDecorView(), s, "");
			if (dialog() != null)
			{
				dump(dialog().getWindow().getDecorView(), s, "dialog ");
			}
			return s.toString();
		}

		public void screenshot(File file) throws Exception
		{
			View decor = top().getWindow().getDecorView();
			// The bitmap takes the decor view's laid-out size.
			Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			decor.draw(canvas);
			if (dialog() != null)
			{
				View dialogDecor = dialog().getWindow().getDecorView();
				// The dialog is drawn over the activity, centred by shifting the canvas half the
				// size difference. For example, a 480 px wide screen with a 400 px wide dialog
				// shifts it 40 px right.
				canvas.translate((decor.getWidth() - dialogDecor.getWidth()) / 2f, (decor.getHeight() - dialogDecor.getHeight()) / 2f);
				dialogDecor.draw(canvas);
			}
			try (OutputStream out = new FileOutputStream(file))
			{
				// PNG is lossless, so the quality argument of 100 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}

		private View find(String text)
		{
			// Searches the showing dialog first, then the activity's window. If a list holds the
			// text off screen, it scrolls there, settles so the row gets laid out, and searches
			// again.
			View found = null;
			if (dialog() != null)
			{
				found = find(dialog().getWindow().getDecorView(), text);
			}
			if (found == null)
			{
				found = find(top().getWindow().getDecorView(), text);
			}
			if (found == null && scrollTo(top().getWindow().getDecorView(), text))
			{
				settle();
				found = find(top().getWindow().getDecorView(), text);
			}
			if (found == null)
			{
				// Thrown when neither the dialog nor the activity shows the text; in run, the
				// message is printed.
				throw new IllegalArgumentException("\"" + text + "\" is not on the screen");
			}
			return found;
		}

		// A list row further down is scrolled into view, as a user would.
		private static boolean scrollTo(View v, String text)
		{
			// Matches an adapter item through String.valueOf, so it finds rows whose item's
			// toString equals the text. setSelection then brings that row into view.
			if (v instanceof AdapterView)
			{
				AdapterView<?> list = (AdapterView<?>) v;
				for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
				{
					if (text.equals(String.valueOf(list.getAdapter().getItem(i))))
					{
						list.setSelection(i);
						return true;
					}
				}
			}
			// Recurses depth-first through the children and stops at the first list that had a
			// match.
			for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			{
				if (scrollTo(((ViewGroup) v).getChildAt(i), text))
				{
					return true;
				}
			}
			return false;
		}

		private static View find(View v, String text)
		{
			// A hidden view hides its whole subtree, so invisible or gone text is never matched.
			// The first match depth-first wins, with a parent checked before its children.
			if (!v.isShown())
			{
				return null;
			}
			if (text.equals(label(v)))
			{
				return v;
			}
			if (v instanceof ViewGroup)
			{
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				{
					View found = find(((ViewGroup) v).getChildAt(i), text);
					if (found != null)
					{
						return found;
					}
				}
			}
			return null;
		}

		// The text of a TextView, or the description of an image button.
		private static String label(View v)
		{
			// Empty text counts as no label, so such views are skipped by find and print nothing.
			CharSequence label = v instanceof TextView ? ((TextView) v).getText() : v instanceof ImageView ? v.getContentDescription() : null;
			return label != null && label.length() > 0 ? label.toString() : null;
		}

		private static void texts(View v, StringBuilder s, String indent)
		{
			if (!v.isShown())
			{
				return;
			}
			// Each attached child of a list or RecyclerView becomes one line: its texts joined
			// with " / ", marked "> " when the row is activated and "- " otherwise.
			if (v instanceof AdapterView || v instanceof RecyclerView)
			{
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				{
					StringBuilder row = new StringBuilder();
					texts(((ViewGroup) v).getChildAt(i), row, "");
					String marks = ((ViewGroup) v).getChildAt(i).isActivated() ? "> " : "- ";
					s.append(indent).append(marks).append(row.toString().trim().replace("\n", " / ")).append('\n');
				}
				return;
			}
			String label = label(v);
			if (label != null)
			{
				// Image labels are bracketed to set them apart from text. Multi-line text keeps
				// the indent on every line.
				s.append(indent).append(v instanceof ImageView ? "[" + label + "]" : label.replace("\n", "\n" + indent)).append('\n');
			}
			if (v instanceof ViewGroup)
			{
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				{
					texts(((ViewGroup) v).getChildAt(i), s, indent);
				}
			}
		}

		private void dump(View v, StringBuilder s, String indent)
		{
			// An id of 0 or below, such as View.NO_ID, prints nothing; a positive id is shown by
			// its resource entry name.
			String id = v.getId() > 0 ? app.getResources().getResourceEntryName(v.getId()) : "";
			s.append(indent).append(v.getClass().getSimpleName()).append(id.isEmpty() ? "" : " #" + id)
					.append(v.getVisibility() == View.VISIBLE ? "" : v.getVisibility() == View.GONE ? " gone" : " invisible")
					.append(label(v) != null ? " \"" + label(v).replace("\n", "\\n") + "\"" : "").append('\n');
			if (v instanceof ViewGroup)
			{
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				{
					// Each level of the tree adds two spaces of indent.
					dump(((ViewGroup) v).getChildAt(i), s, indent + "  ");
				}
			}
		}

		private static String titles(Menu menu)
		{
			StringBuilder s = new StringBuilder();
			for (int i = 0; i < menu.size(); i++)
			{
				MenuItem item = menu.getItem(i);
				if (item.isVisible())
				{
					// Lists visible items only, separated by commas, with a submenu's titles in
					// parentheses after its item, as in "A, B (C, D)".
					s.append(s.length() > 0 ? ", " : "").append(item.getTitle());
					if (item.hasSubMenu())
					{
						s.append(" (").append(titles(item.getSubMenu())).append(')');
					}
				}
			}
			return s.toString();
		}

		private static MenuItem findItem(Menu menu, String title)
		{
			for (int i = 0; menu != null && i < menu.size(); i++)
			{
				MenuItem item = menu.getItem(i);
				// An item matches by its own title or through its submenu. A hidden item is
				// skipped, along with anything found inside it.
				MenuItem found = title.equals(String.valueOf(item.getTitle())) ? item : item.hasSubMenu() ? findItem(item.getSubMenu(), title) : null;
				if (found != null && item.isVisible())
				{
					return found;
				}
			}
			return null;
		}

		private static <T> T first(View v, Class<T> cls)
		{
			// Searches depth-first, the view itself before its children; returns null when no view
			// of the class exists.
			if (cls.isInstance(v))
			{
				return cls.cast(v);
			}
			for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			{
				T found = first(((ViewGroup) v).getChildAt(i), cls);
				if (found != null)
				{
					return found;
				}
			}
			return null;
		}

		private static Class<?> load(String name)
		{
			try
			{
				return Class.forName(name);
			}
			catch (ClassNotFoundException e)
			{
				// An unknown class becomes IllegalArgumentException, so a command in run that
				// reaches it prints the message instead of ending the loop.
				throw new IllegalArgumentException(name + " is not built yet");
			}
		}

		private static void sleep(long millis)
		{
			try
			{
				Thread.sleep(millis);
			}
			catch (InterruptedException e)
			{
				// Restores the interrupt flag, so waiting goes on but the thread stays marked as
				// interrupted.
				Thread.currentThread().interrupt();
			}
		}
	}
}
