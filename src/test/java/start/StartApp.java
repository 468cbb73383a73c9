/*
 * Sets up a Robolectric app as the system would, then drives it as a user does. It sets the real
 * clock, gives sounds a fixed length, creates the manifest's providers and makes its services
 * bindable. Every screen is opened through launch, which covers or destroys the screen shown
 * before it. The static shown field always holds the top controller and is what launch and follow
 * share. follow keeps opening whatever activity the current one started. System properties pick
 * the first screen, its extras, the taps and the screenshot path. At the end, print writes the
 * tree of visible text.
 */
package start;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): opens the app under Robolectric as a user does, from its
 * launcher, or any activity given with -Dactivity=..., with extras -Dextras=key=value,key2=true.
 * It follows the activities that each one starts, taps the views named in -Dclick=id1,id2 (each tap
 * may lead to another screen), prints what the last screen shows and writes a PNG screenshot
 * (-Dscreenshot=file, default target/screen.png). Runs only when asked for with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A name that starts with a dot is relative to the app's package; for example,
        // .Activities.Act_home becomes gov.va.mobilehealth.ncptsd.aims.Activities.Act_home.
        String name = System.getProperty("activity", "gov.va.mobilehealth.ncptsd.aims.Activities.Act_splash");
        if (name.startsWith(".")) {
            name = "gov.va.mobilehealth.ncptsd.aims" + name;
        }
        // Robolectric's clock starts in 1970: show today's date, as a device would.
        SystemClock.setCurrentTimeMillis(java.time.Instant.now().toEpochMilli());
        // Robolectric's media player knows no file lengths: give every sound a few seconds, so that screens can play it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2400, 0));
        // Robolectric creates no provider on its own: create each one the manifest declares, as the system does at start.
        PackageInfo providers = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
        // providers is null when the manifest declares none, and the empty array then makes the
        // loop run zero times.
        for (ProviderInfo provider : providers.providers != null ? providers.providers : new ProviderInfo[0]) {
            @SuppressWarnings("unchecked")
            Class<? extends ContentProvider> type = (Class<? extends ContentProvider>) Class.forName(provider.name);
            // Passing the manifest's ProviderInfo to create gives the provider its declared
            // settings, such as its authority.
            Robolectric.buildContentProvider(type).create(provider);
        }
        // Robolectric binds no service on its own: hand each of the app's services to bindService, as the system would.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
        for (ServiceInfo service : info.services != null ? info.services : new ServiceInfo[0]) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(service.name);
            Intent bind = new Intent(app, type);
            // Registers the binder of a service that has been set up, so that a later bindService
            // call for this intent connects to it.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                    Robolectric.setupService(type).onBind(bind));
        }
        String launcher = "gov.va.mobilehealth.ncptsd.aims.Activities.Act_splash";
        if (!name.equals(launcher)) {
            // the app's process always starts at its launcher, which loads the tools and favourites
            launch(new Intent(app, Class.forName(launcher)));
            // Drops the first activity that the launcher started, so that follow does not open it
            // in place of the requested screen.
            shadowOf(app).getNextStartedActivity();
        }
        Intent intent = new Intent(app, Class.forName(name));
        String extras = System.getProperty("extras", "");
        // Pairs are split on commas and then at their first '=', so a value may contain '=' but
        // never a comma; pieces without '=', including the empty default, are skipped. For
        // example, start_new=true,count=3,name=a=b gives a boolean, an int and the string a=b.
        for (String pair : extras.split(",")) {
            if (pair.contains("=")) {
                String key = pair.substring(0, pair.indexOf('='));
                String value = pair.substring(pair.indexOf('=') + 1);
                // Only the exact lower-case words count as booleans; True, for example, stays a
                // string.
                if (value.equals("true") || value.equals("false")) {
                    intent.putExtra(key, Boolean.parseBoolean(value));
                } else if (value.matches("-?\\d+")) {
                    intent.putExtra(key, Integer.parseInt(value));
                } else {
                    intent.putExtra(key, value);
                }
            }
        }
        // follow then opens whatever the first screen started, for example splash starting home.
        Activity activity = follow(app, launch(intent));
        String clicks = System.getProperty("click", "");
        for (String id : clicks.split(",")) {
            if (id.isEmpty()) {
                continue;
            }
            // getIdentifier gives 0 for a name it does not know, and findViewById finds no view
            // for that, so a misspelt id ends the taps here.
            int resId = app.getResources().getIdentifier(id, "id", app.getPackageName());
            View view = activity.findViewById(resId);
            if (view == null) {
                System.out.println("no view " + id + " on " + activity.getClass().getSimpleName());
                // Stops at the first missing view, because later ids would be looked up on a
                // screen the user never reached.
                break;
            }
            System.out.println("tap " + id);
            view.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // A tap may start another activity, and follow moves to it so that the next id is
            // looked up on that screen.
            activity = follow(app, activity);
        }
        System.out.println("=== " + activity.getClass().getName());
        print(activity.getWindow().getDecorView(), "");
        View decor = activity.getWindow().getDecorView();
        // max(1, ...) keeps createBitmap from being given a width or height of zero, for example
        // when the decor view has not been laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File(System.getProperty("screenshot", "target/screen.png"));
        // getAbsoluteFile gives even a bare file name a parent folder, which mkdirs creates, such
        // as target, if it is missing.
        out.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screenshot: " + out.getAbsolutePath());
    }

    /**
     * The controller of the activity on top. Only launch sets it; it is null until the first
     * launch.
     */
    private static ActivityController<? extends Activity> shown;

    private static Activity launch(Intent intent) {
        if (shown != null) {
            // the screen below is covered; one that finished goes away
            shown.pause().stop();
            if (shown.get().isFinishing()) {
                shown.destroy();
            }
        }
        ActivityController<? extends Activity> controller;
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            controller = Robolectric.buildActivity(type, intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        controller.setup();
        // Runs what the lifecycle calls posted, so that any activity started during them is
        // recorded before follow reads it.
        shadowOf(Looper.getMainLooper()).idle();
        shown = controller;
        return controller.get();
    }

    /** Opens each activity that the current one started (as the system would), up to the last. */
    private static Activity follow(Application app, Activity current) {
        // At most ten hops, so activities that keep starting one another cannot loop forever.
        for (int i = 0; i < 10; i++) {
            Intent next = shadowOf(app).getNextStartedActivity();
            // Stops at no intent, an implicit intent, or one aimed at another package, none of
            // which launch could open; getNextStartedActivity has already consumed it, so it is
            // only printed.
            if (next == null || next.getComponent() == null
                    || !next.getComponent().getPackageName().equals(app.getPackageName())) {
                if (next != null) {
                    System.out.println("started outside the app: " + next);
                }
                return current;
            }
            System.out.println("opens " + next.getComponent().getShortClassName());
            current = launch(next);
        }
        return current;
    }

    private static void print(View view, String indent) {
        // Views that are invisible or gone are skipped along with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof Toolbar && ((Toolbar) view).getTitle() != null) {
            System.out.println(indent + "[title] " + ((Toolbar) view).getTitle());
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            String id = view.getId() != View.NO_ID && view.getId() > 0x7f000000
                    ? view.getResources().getResourceEntryName(view.getId()) : "";
            if (text != null && text.length() > 0) {
                // Checkable text views, such as switches and check boxes, add [on] or [off], and
                // line breaks become " / " so that each view prints on one line.
                String state = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? " [on]" : " [off]") : "";
                System.out.println(indent + text.toString().replace("\n", " / ") + state + (id.isEmpty() ? "" : "  (" + id + ")"));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Each level of children is indented by one more space.
                print(group.getChildAt(i), indent + " ");
            }
        }
    }
}
