package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for an Android device, so a person can use the app from a terminal (the README's start
 * command). main starts the stand-in servers, then runs the app under Robolectric through its JUnit
 * runner: the launcher activity opens and each command read from standard input acts on the screen
 * (see Screen), after which the main looper runs until the work settles and the screen is printed.
 * It plays the rest of the device: a small activity stack, the photos of a folder as MediaStore
 * images (MediaStoreProvider), the location fix, and a browser for open http(s) URIs. Its screen
 * is tall, so that lists show all their rows without scrolling.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class Device {

    private static final int STEP_MS = 25;
    private static final int QUIET_MS = 600;
    private static final int MAX_SETTLE_MS = 8000;

    private final List<ActivityController<? extends Activity>> mStack = new ArrayList<ActivityController<? extends Activity>>();
    private final Set<ActivityController<? extends Activity>> mStopped = new HashSet<ActivityController<? extends Activity>>();
    private ActivityController<? extends Activity> mResumed;
    private Application mApp;
    /** The URI of the last intent that left the app, for open without a URI. */
    private String mLastLeft;

    public static void main(String[] args) throws Exception {
        server.LifePicsServer.start(Integer.getInteger("device.lifepics.port", 8765));
        server.SocialServer.start(Integer.getInteger("device.social.port", 8766));
        if (args.length > 0) {
            System.setProperty("device.photos", new File(args[0]).getAbsolutePath());
            if (!new File(args[0]).isDirectory()) {
                System.out.println("(no folder " + args[0] + ": the device has no photos)");
            }
        }
        Result result = new JUnitCore().run(Device.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void use() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        PackageManager pm = mApp.getPackageManager();
        String[] permissions = pm.getPackageInfo(mApp.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        if (permissions != null) {
            // Every permission the manifest requests is granted before launch, so the app never
            // sees the runtime permission prompt Android shows for dangerous permissions.
            shadowOf(mApp).grantPermissions(permissions);
        }
        String photos = System.getProperty("device.photos");
        MediaStoreProvider.register(photos == null ? null : new File(photos));

        Intent launch = pm.getLaunchIntentForPackage(mApp.getPackageName());
        if (launch == null) {
            throw new IllegalStateException("The manifest names no launcher activity");
        }
        launch(launch);
        settle();
        System.out.print(Screen.render(top()));

        boolean echo = System.console() == null;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        while (!mStack.isEmpty()) {
            System.out.print("> ");
            System.out.flush();
            String line = in.readLine();
            if (line == null || line.trim().equals("quit")) {
                System.out.println(line == null ? "" : echo ? "quit" : "");
                break;
            }
            line = line.trim();
            if (echo) {
                System.out.println(line);
            }
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            try {
                if (!command(line)) {
                    continue;
                }
            } catch (Throwable t) {
                // The device's own complaints are IllegalArgumentExceptions; anything else is the app's.
                System.out.println("! " + t);
                if (!(t instanceof IllegalArgumentException) || !t.getStackTrace()[0].getClassName().startsWith("device.")) {
                    t.printStackTrace();
                }
            }
            settle();
            if (mStack.isEmpty()) {
                System.out.println("The app has no activity left; the device stops.");
            } else {
                System.out.print(Screen.render(top()));
            }
        }
    }

    //region Commands
    /** Acts on one command line; false when it names no command. */
    private boolean command(String line) throws Exception {
        String[] words = line.split("\\s+", 2);
        String arg = words.length > 1 ? words[1] : "";
        Activity top = top();
        switch (words[0]) {
            case "tap":
                Screen.tap(top, arg, false);
                break;
            case "longtap":
                Screen.tap(top, arg, true);
                break;
            case "swipe":
                Screen.swipe(top, arg);
                break;
            case "type": {
                String[] parts = arg.split(" ", 2);
                EditText field = Screen.editText(top, parts[0]);
                field.requestFocus();
                // There is no keyboard: characters are appended to the text directly, so no key
                // events reach the view.
                for (char c : (parts.length > 1 ? parts[1] : "").toCharArray()) {
                    field.getText().append(c);
                    field.setSelection(field.length());
                    shadowOf(Looper.getMainLooper()).idle();
                }
                break;
            }
            case "enter": {
                EditText field = Screen.editText(top, arg);
                int action = field.getImeOptions() & EditorInfo.IME_MASK_ACTION;
                field.onEditorAction(action == EditorInfo.IME_ACTION_UNSPECIFIED || action == EditorInfo.IME_ACTION_NONE
                        ? EditorInfo.IME_ACTION_DONE : action);
                break;
            }
            case "back":
                if (!Screen.backOnDialog(top)) {
                    top.onBackPressed();
                }
                break;
            case "up":
                if (!Screen.hasUp(top)) {
                    System.out.println("! There is no Up button on this screen.");
                } else {
                    shadowOf(top).clickMenuItem(android.R.id.home);
                }
                break;
            case "menu":
                Screen.menu(top, arg);
                break;
            case "wait":
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (Double.parseDouble(arg) * 1000)));
                break;
            case "location":
                setLocation(arg.split("\\s+"));
                break;
            case "open":
                open(arg.isEmpty() && mLastLeft != null ? mLastLeft : arg);
                break;
            default:
                System.out.println("! Commands: tap <text or id>[#n], longtap <text or id>[#n], swipe <id> left|right, type <id> <text>, enter <id>, "
                        + "back, up, menu <id>, wait <seconds>, location <lat> <lon>, open [uri], quit");
                return false;
        }
        return true;
    }

    private void setLocation(String[] latLon) {
        LocationManager manager = (LocationManager) mApp.getSystemService(Application.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location fix = new Location(provider);
            fix.setLatitude(Double.parseDouble(latLon[0]));
            fix.setLongitude(Double.parseDouble(latLon[1]));
            // Both providers get the same point at the same moment, with fixed accuracies of 10
            // and 50 metres, where a device's providers report on their own.
            fix.setAccuracy(provider.equals(LocationManager.GPS_PROVIDER) ? 10 : 50);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(manager).simulateLocation(fix);
        }
    }

    /**
     * A browser for http(s): follows http redirects, and hands a redirect to another scheme back in
     * as a VIEW intent, as does any other URI.
     */
    private void open(String uri) throws Exception {
        // Only http(s) is fetched, and the body is printed as text, cut at 300 characters; no page
        // is rendered and no script runs.
        for (int hops = 0; uri.startsWith("http:") || uri.startsWith("https:"); hops++) {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setInstanceFollowRedirects(false);
            int status = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            if (status / 100 == 3 && location != null && hops < 10) {
                uri = URI.create(uri).resolve(location).toString();
                System.out.println("(browser: " + status + " redirect to " + uri + ")");
                continue;
            }
            InputStream body = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = body == null ? "" : new String(body.readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("(browser shows " + status + ": " + (text.length() > 300 ? text.substring(0, 300) + "..." : text) + ")");
            return;
        }
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }
    //endregion

    //region Activity stack
    private Activity top() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).get();
    }

    /** Takes the activities the app started and the ones that finished; true when anything changed. */
    private boolean follow() {
        boolean changed = false;
        Intent intent;
        while ((intent = shadowOf(mApp).getNextStartedActivity()) != null) {
            launch(intent);
            changed = true;
        }
        for (int i = mStack.size() - 1; i >= 0; i--) {
            if (mStack.get(i).get().isFinishing()) {
                // Finished activities are destroyed without passing on a result: onActivityResult
                // is never called on the one below, unlike on Android.
                remove(i, true);
                changed = true;
            }
        }
        if (!mStack.isEmpty() && mResumed != mStack.get(mStack.size() - 1)) {
            resumeTop();
            changed = true;
        }
        return changed;
    }

    private void launch(Intent intent) {
        PackageManager pm = mApp.getPackageManager();
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = pm.resolveActivity(intent, 0);
            component = info == null ? null : new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        // An intent that no activity of this app handles is only printed and its URI kept; Android
        // would start the other app, or throw ActivityNotFoundException when nothing handles it.
        if (component == null || !component.getPackageName().equals(mApp.getPackageName())) {
            System.out.println("(leaves the app: " + intent.getAction() + " " + intent.getData() + ")");
            mLastLeft = intent.getData() == null ? mLastLeft : intent.getData().toString();
            return;
        }
        Class<? extends Activity> type;
        ActivityInfo info;
        try {
            type = Class.forName(component.getClassName(), true, mApp.getClassLoader()).asSubclass(Activity.class);
            info = pm.getActivityInfo(component, 0);
        } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
            throw new IllegalArgumentException("No activity " + component.getClassName(), e);
        }
        intent.setComponent(component);
        // Only singleTop is honoured; singleTask and singleInstance activities start as new
        // instances here, where Android would bring the existing one forward.
        boolean singleTop = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
                || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        int existing = -1;
        for (int i = 0; i < mStack.size(); i++) {
            if (mStack.get(i).get().getClass() == type) {
                existing = i;
            }
        }
        // Flags other than CLEAR_TOP and SINGLE_TOP, such as NEW_TASK or CLEAR_TASK, are ignored:
        // there is one stack, and CLEAR_TASK does not empty it as on Android.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && existing >= 0) {
            while (mStack.size() - 1 > existing) {
                mStack.get(mStack.size() - 1).get().finish();
                remove(mStack.size() - 1, false);
            }
            if (!singleTop) {
                mStack.get(existing).get().finish();
                remove(existing, false);
                existing = -1;
            }
        }
        if (existing >= 0 && existing == mStack.size() - 1 && singleTop) {
            ActivityController<? extends Activity> controller = mStack.get(existing);
            if (controller == mResumed) {
                controller.pause();
                mResumed = null;
            }
            controller.newIntent(intent);
            resumeTop();
            return;
        }
        ActivityController<? extends Activity> below = mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
        if (below != null && below == mResumed) {
            below.pause();
            mResumed = null;
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        mStack.add(controller);
        mResumed = controller;
        if (below != null && mStopped.add(below)) {
            below.stop();
        }
    }

    private void resumeTop() {
        ActivityController<? extends Activity> controller = mStack.get(mStack.size() - 1);
        if (mStopped.remove(controller)) {
            controller.restart();
        }
        controller.resume();
        mResumed = controller;
    }

    /** Ends the activity at index i; when it was resumed, the one below can come back before it stops. */
    private void remove(int i, boolean resumeBelow) {
        ActivityController<? extends Activity> controller = mStack.remove(i);
        if (controller == mResumed) {
            controller.pause();
            mResumed = null;
            if (resumeBelow && !mStack.isEmpty() && !mStack.get(mStack.size() - 1).get().isFinishing()) {
                resumeTop();
            }
        }
        if (!mStopped.remove(controller)) {
            controller.stop();
        }
        controller.destroy();
    }
    //endregion

    /**
     * Runs the main looper, letting the clock and wall time pass together, until no work has
     * arrived for QUIET_MS (and no progress dialog shows), or MAX_SETTLE_MS has passed.
     */
    private void settle() throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        int quiet = 0;
        for (int waited = 0; waited < MAX_SETTLE_MS; waited += STEP_MS) {
            boolean arrived = !looper.isIdle();
            try {
                looper.idleFor(Duration.ofMillis(STEP_MS));
                arrived |= follow();
                Screen.computeScrolls(mStack.isEmpty() ? null : top().getWindow().getDecorView());
            } catch (RuntimeException e) {
                System.out.println("! app error: " + e);
                e.printStackTrace();
                arrived = true;
            }
            quiet = arrived ? 0 : quiet + STEP_MS;
            if (quiet >= QUIET_MS && !Screen.busy(top())) {
                return;
            }
            Thread.sleep(STEP_MS);
        }
    }
}
