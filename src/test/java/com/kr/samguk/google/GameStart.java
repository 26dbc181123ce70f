package com.kr.samguk.google;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.draviza.server.SdkServer;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import static org.robolectric.Shadows.shadowOf;

/**
 * The game's start: plays Unity's part from a script (-Dscript=FILE, default start.txt) against
 * MainActivity under Robolectric with the SDK server stand-in on 127.0.0.1:18080. A line is
 * "<msgId> [payload]" (sent as Unity would) or "tap <viewId>" (a click on the top screen, or on
 * its dialog); "#" starts a comment. Prints the screens that open and what Unity receives.
 * Run: mvn -q test -Dtest=GameStart [-Dscript=FILE]
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private int unitySeen = 0;
    private Toast toastSeen = null;

    @Test
    public void start() throws Exception {
        String script = System.getProperty("script", "start.txt");
        SdkServer server = SdkServer.start(SdkServer.DEFAULT_PORT);
        try {
            screens.push(Robolectric.buildActivity(MainActivity.class).setup());
            System.out.println("screen: MainActivity");
            MainActivity main = (MainActivity) screens.getLast().get();
            for (String line : Files.readAllLines(Paths.get(script))) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                String[] parts = line.split("\\s+", 2);
                String arg = parts.length > 1 ? parts[1] : "";
                if (parts[0].equals("tap")) {
                    tap(arg);
                } else {
                    main.OnUnityMessage(Integer.parseInt(parts[0]), arg);
                }
                settle();
            }
        } finally {
            server.stop();
        }
    }

    private void tap(String idName) {
        Activity top = screens.peek().get();
        int id = top.getResources().getIdentifier(idName, "id", top.getPackageName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        if (view == null) view = top.findViewById(id);
        if (view == null) {
            System.out.println("no view " + idName + " on " + top.getClass().getSimpleName());
        } else {
            view.performClick();
        }
    }

    /** Runs the main looper (its clock moving with real time), opens started screens and closes finished ones until nothing happens for 1.5 s (15 s at most). */
    private void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 1500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (step()) quietSince = System.currentTimeMillis();
            Thread.sleep(20);
        }
    }

    private boolean step() {
        boolean changed = false;
        while (UnityPlayer.messages.size() > unitySeen) {
            System.out.println("unity <- " + UnityPlayer.messages.get(unitySeen++));
            changed = true;
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != toastSeen) {
            toastSeen = toast;
            String text = ShadowToast.getTextOfLatestToast();
            if (text == null && toast.getView() instanceof TextView) text = ((TextView) toast.getView()).getText().toString();
            System.out.println("toast: " + text);
            changed = true;
        }
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent != null) {
            changed = true;
            Class<? extends Activity> screen = screenClass(intent);
            if (screen == null) {
                System.out.println("intent: " + intent);
            } else {
                screens.push(Robolectric.buildActivity(screen, intent).setup());
                System.out.println("screen: " + screen.getSimpleName());
            }
        }
        while (screens.size() > 1 && screens.peek().get().isFinishing()) {
            ActivityController<? extends Activity> closed = screens.pop();
            closed.pause().stop().destroy();
            System.out.println("closed: " + closed.get().getClass().getSimpleName());
            changed = true;
        }
        return changed;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> screenClass(Intent intent) {
        if (intent.getComponent() == null) return null;
        try {
            Class<?> c = Class.forName(intent.getComponent().getClassName());
            return Activity.class.isAssignableFrom(c) ? (Class<? extends Activity>) c : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
