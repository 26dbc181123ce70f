/*
 * Runs a script of commands against MainActivity and logs every change it can observe. start()
 * sends each line and then calls settle(), which runs step() on the main looper until the output
 * goes quiet. step() prints new Unity replies, popups and toasts, opens started activities onto
 * the screens stack and closes finished ones. It then has printLists walk the top screen's views.
 * The fields remember what has been printed already, so each item appears once. find() and step()
 * share the stack, whose top is the screen that a tap or type acts on.
 */
package com.kr.samguk.google;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.draviza.server.SdkServer;
import com.igaworks.liveops.IgawLiveOps;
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
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The game's start: plays Unity's part from a script (-Dscript=FILE, default start.txt) against
 * MainActivity under Robolectric with the SDK server stand-in on 127.0.0.1:18080. A line is
 * "<msgId> [payload]" (sent as Unity would), "tap <viewId>" (a click on the top screen, or on
 * its dialog) or "type <viewId> <text>" (the text of a field there); "#" starts a comment. Prints
 * the screens that open, what Unity receives, the popups shown and the rows of the top screen's lists.
 * Run: mvn -q test -Dtest=GameStart [-Dscript=FILE]
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
    /**
     * Used as a stack: push and peek work at the front, so peek gives the newest screen and
     * getLast gives MainActivity at the bottom, which is never popped.
     */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /**
     * Index of the next unprinted Unity message; the list is never cleared here, so this only
     * grows.
     */
    private int unitySeen = 0;
    /**
     * Compared by identity, so each toast is printed once.
     */
    private Toast toastSeen = null;
    private int popupsSeen = 0;
    /**
     * Joined rows per list id name, so a list is printed only when its text changes.
     */
    private final Map<String, String> listsSeen = new HashMap<>();

    @Test
    public void start() throws Exception {
        // A relative path is read from the working directory.
        String script = System.getProperty("script", "start.txt");
        SdkServer server = SdkServer.start(SdkServer.DEFAULT_PORT);
        try {
            screens.push(Robolectric.buildActivity(MainActivity.class).setup());
            System.out.println("screen: MainActivity");
            // getLast stays MainActivity however many screens are pushed later.
            MainActivity main = (MainActivity) screens.getLast().get();
            // Reads the whole script before the first command runs.
            for (String line : Files.readAllLines(Paths.get(script))) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                // Splits into at most two parts, so a payload keeps its inner spaces.
                String[] parts = line.split("\\s+", 2);
                String arg = parts.length > 1 ? parts[1] : "";
                if (parts[0].equals("tap")) {
                    View view = find(arg);
                    if (view != null) view.performClick();
                } else if (parts[0].equals("type")) {
                    // The view id, then the rest of the line as text; a line with no text clears
                    // the field.
                    String[] field = arg.split("\\s+", 2);
                    View view = find(field[0]);
                    // The id must name a TextView or a subclass such as EditText, or the cast
                    // throws.
                    if (view != null) ((TextView) view).setText(field.length > 1 ? field[1] : "");
                } else {
                    // Any other first word must be a message id; a non-number throws
                    // NumberFormatException and ends the run, with the server still stopped in
                    // finally.
                    main.OnUnityMessage(Integer.parseInt(parts[0]), arg);
                }
                // Each command settles before the next line runs, so a tap sees the screens that
                // the previous line opened.
                settle();
            }
        } finally {
            server.stop();
        }
    }

    /** The view with that id name on the top screen's open dialog, else on the screen, or null (printed). */
    private View find(String idName) {
        Activity top = screens.peek().get();
        // Ids are looked up by name in the top screen's package.
        int id = top.getResources().getIdentifier(idName, "id", top.getPackageName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may be dismissed or belong to an earlier screen, so only a showing one
        // is searched, with the screen as the fallback.
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        if (view == null) view = top.findViewById(id);
        if (view == null) {
            System.out.println("no view " + idName + " on " + top.getClass().getSimpleName());
        }
        return view;
    }

    /** Prints "list <viewId>: row | row" for each list under this view whose rows changed. */
    private boolean printLists(View view) {
        boolean changed = false;
        // A ListView without an id or adapter is not printed but falls through to the ViewGroup
        // branch, so lists nested inside it are still found.
        if (view instanceof ListView && view.getId() != View.NO_ID && ((ListView) view).getAdapter() != null) {
            ListView list = (ListView) view;
            StringBuilder rows = new StringBuilder();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // Each row is the string form of its adapter item: items "a" and "b" give "a | b".
                rows.append(i > 0 ? " | " : "").append(list.getAdapter().getItem(i));
            }
            String name = view.getResources().getResourceEntryName(view.getId());
            // An empty list equals the "" default, so it is not printed until it has rows.
            if (!rows.toString().equals(listsSeen.getOrDefault(name, ""))) {
                listsSeen.put(name, rows.toString());
                System.out.println("list " + name + ": " + rows);
                changed = true;
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // |= keeps walking every child after one has changed, so all changed lists print
                // in one pass.
                changed |= printLists(((ViewGroup) view).getChildAt(i));
            }
        }
        return changed;
    }

    /** Runs the main looper (its clock moving with real time), opens started screens and closes finished ones until nothing happens for 1.5 s (15 s at most). */
    private void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        long quietSince = System.currentTimeMillis();
        // Stops after 1500 ms without change or after 15 s in all. Each round advances the looper
        // 20 ms and sleeps 20 ms, so the looper's clock keeps pace with real time.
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
        // A shorter list means it was cleared elsewhere, so counting restarts at 0.
        if (IgawLiveOps.shownPopups.size() < popupsSeen) popupsSeen = 0;
        while (IgawLiveOps.shownPopups.size() > popupsSeen) {
            System.out.println("popup: " + IgawLiveOps.shownPopups.get(popupsSeen++));
            changed = true;
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != toastSeen) {
            toastSeen = toast;
            String text = ShadowToast.getTextOfLatestToast();
            // A toast with a custom view has no text here, so the text of its TextView is used
            // instead.
            if (text == null && toast.getView() instanceof TextView) text = ((TextView) toast.getView()).getText().toString();
            System.out.println("toast: " + text);
            changed = true;
        }
        // Takes one started activity per call; several are opened over successive rounds.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent != null) {
            changed = true;
            Class<? extends Activity> screen = screenClass(intent);
            if (screen == null) {
                // Implicit intents and targets that are not activities are printed, not opened.
                System.out.println("intent: " + intent);
            } else {
                screens.push(Robolectric.buildActivity(screen, intent).setup());
                System.out.println("screen: " + screen.getSimpleName());
            }
        }
        // Finished screens close from the top down, going through pause, stop and destroy in
        // order; the bottom screen stays even if it is finishing.
        while (screens.size() > 1 && screens.peek().get().isFinishing()) {
            ActivityController<? extends Activity> closed = screens.pop();
            closed.pause().stop().destroy();
            System.out.println("closed: " + closed.get().getClass().getSimpleName());
            changed = true;
        }
        // printLists comes first so it runs even when changed is already true; written as changed
        // || printLists(...), it would be skipped.
        return printLists(screens.peek().get().getWindow().getDecorView()) || changed;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> screenClass(Intent intent) {
        // Returns null for an implicit intent, an unknown class or a class that is not an
        // Activity.
        if (intent.getComponent() == null) return null;
        try {
            Class<?> c = Class.forName(intent.getComponent().getClassName());
            return Activity.class.isAssignableFrom(c) ? (Class<? extends Activity>) c : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
