/*
 * Runs the SDK interactively under Robolectric. The run installs Google Play and opens the login
 * panel, then reads ';'-separated commands from start.commands. After each command it lets queued
 * work settle, follows activities started or finished, and prints the top panel, any dialog, new
 * notifications and new log lines. launched mirrors Android's stack over AppActivity and current()
 * reads its top, so commands act on what a player would see. Assertion failures, missing words and
 * unknown classes are printed instead of thrown, so such a command does not end the run.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenranix.lib.AccountStore;
import com.fenranix.lib.ApiCallBack;
import com.fenranix.lib.BaseMethod;
import com.fenranix.lib.provision.GameProxy;
import com.fenranix.lib.provision.OnCreateExtra;
import com.fenranix.lib.provision.R;
import com.fenranix.lib.provision.account.AccountTestCase;
import com.fenranix.lib.provision.account.TopToastView;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start, under Robolectric as its host, on a device with Google Play: the
 * replacement server, AppActivity, the login panel opened as the game's script opens it, then
 * the commands of -Dstart.commands (separated by ';'), printing what shows after each. As Android
 * does, an activity the SDK starts is launched on top and the commands act on it; when it
 * finishes, the one below comes back. The commands are those of {@link #USAGE}; call takes
 * GameProxy, ProvisionApi, ChannelManager and UmengAdapter. A command that finds nothing, or
 * lacks a word, prints one line saying so and the run goes on.
 */
public class Start extends AccountTestCase {

    /**
     * Each entry starts with its command word and a space; run finds the entry by that prefix to
     * print the usage of a command that lacked a word.
     */
    private static final String USAGE = "show; tap DRAWABLE; type N TEXT; typecode N +COUNTRY MOBILE|EMAIL; dialog ok|cancel; "
            + "pick N; back; codes; openmail EMAIL; floattap; floatdrag X Y; permission CODE granted|denied; fetnet; "
            + "call CLASS.METHOD ARG...";

    /** Log tags of the host and the SDK's own chatter, left out of what is printed. */
    private static final java.util.List<String> QUIET_TAGS = Arrays.asList("BaseMethod", "Volley", "LifecycleMonitor",
            "WindowOnBackDispatcher", "OrientationEventListener", "OverlayConfig");

    /**
     * How many fired notifications and ShadowLog entries show has printed already, so each show
     * prints only from these indexes on.
     */
    private int firedShown;
    private int logShown;
    /** The activities launched over AppActivity, the top first. */
    private final Deque<ActivityController<? extends Activity>> launched = new ArrayDeque<>();
    /**
     * Each TopToastView is printed once, however many pauses see it.
     */
    private final Set<TopToastView> toastsShown = new HashSet<TopToastView>();

    @Test
    public void run() throws Exception {
        // Google Play is present for the whole run.
        installGooglePlay();
        System.out.println("== AppActivity started; server at " + server.baseUrl());
        System.out.println("> GameProxy.openLogin() = " + GameProxy.openLogin());
        settle();
        show();
        // With no start.commands the property is empty, split gives one empty string, and only the
        // opening show runs.
        for (String command : System.getProperty("start.commands", "").split(";")) {
            command = command.trim();
            if (command.isEmpty()) continue;
            System.out.println("> " + command);
            try {
                run(command);
            } catch (AssertionError e) {
                // The assertion's text, such as "no dialog shows", is the line printed.
                System.out.println("  " + e.getMessage());
            } catch (IndexOutOfBoundsException | NumberFormatException e) {
                // words[1] or words[2] past the end, or a failed parseInt, lands here; the usage
                // entry for the first word is printed, or all of USAGE when none matches, e.g.
                // "tap" alone prints "tap DRAWABLE".
                String word = command.split(" ")[0];
                System.out.println("  lacks a word or a number: " + Arrays.stream(USAGE.split("; ")).filter(u -> u.startsWith(word + " ")).findFirst().orElse(USAGE));
            } catch (ClassNotFoundException e) {
                // Class.forName in call throws this when the class word names nothing in the
                // chosen package.
                System.out.println("  no such call");
            }
            // pause lets answers arrive before followActivities looks for started or finished
            // activities, and show prints last so it sees the resulting top.
            pause();
            followActivities();
            show();
        }
    }

    private void run(String command) throws Exception {
        // At most three words, so the text of type keeps its spaces: "type 0 a b" types "a b".
        String[] words = command.split(" ", 3);
        switch (words[0]) {
            case "tap": tap(words[1]); break;
            // type N alone types an empty string.
            case "type": typeInto(Integer.parseInt(words[1]), words.length > 2 ? words[2] : ""); break;
            case "dialog":
                assertNotNull("no dialog shows", showingDialog());
                // Any word but ok presses the negative button.
                pressDialog(words[1].equals("ok") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE); break;
            case "pick":
                AlertDialog list = showingDialog();
                // The index is checked against the item count first, so the printed message names
                // the item.
                assertTrue("no list shows item " + words[1], list != null && list.getListView() != null
                        && Integer.parseInt(words[1]) < list.getListView().getAdapter().getCount());
                pick(Integer.parseInt(words[1])); break;
            case "back": back(); break;
            case "codes": System.out.println(server.sentMessages()); break;
            case "typecode":
                // words[2] is the rest of the line, so a country code and number separated by a
                // space stay one key for lastCode.
                assertNotNull("no code was sent to " + words[2], server.lastCode(words[2]));
                typeInto(Integer.parseInt(words[1]), server.lastCode(words[2])); break;
            case "openmail":
                assertNotNull("no mail went to " + words[1], mailLink(words[1]));
                // Prints the mail link and what get returns for it.
                System.out.println("  " + mailLink(words[1]) + " -> " + get(mailLink(words[1]))); break;
            // A touch that stays at (5, 5), where it went down, so no move is sent.
            case "floattap": floatTouch(5, 5); break;
            case "floatdrag": floatTouch(Integer.parseInt(words[1]), Integer.parseInt(words[2])); break;
            // The answer goes straight to the top activity for request code N, always for
            // READ_PHONE_STATE.
            case "permission": current().onRequestPermissionsResult(Integer.parseInt(words[1]), new String[]{"android.permission.READ_PHONE_STATE"},
                    new int[]{words[2].equals("granted") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}); break;
            case "fetnet": startOnFetnet(); break;
            // substring(5) drops "call " and keeps the rest, quotes and braces included.
            case "call": call(command.substring(5).trim()); break;
            // An unknown word does nothing; the state is still printed after it.
            default: break;
        }
    }

    private static void typeInto(int field, String text) {
        // The range check gives a readable message before type looks the field up.
        assertTrue("nothing shows field " + field, field >= 0 && field < fields().size());
        type(field, text);
    }

    /** The activity on top. */
    private Activity current() {
        // AppActivity when nothing is launched over it.
        return launched.isEmpty() ? activity : launched.peek().get();
    }

    /** Launches what was started and brings back the activity below one that finished, as Android does. */
    private void followActivities() throws Exception {
        while (true) {
            // A finished top is destroyed and popped, and the loop repeats, so a chain of finished
            // activities unwinds before new starts are launched.
            if (!launched.isEmpty() && current().isFinishing()) {
                System.out.println("  activity finished: " + current().getClass().getSimpleName());
                launched.pop().pause().stop().destroy();
                System.out.println("  activity: " + current().getClass().getSimpleName());
                continue;
            }
            // Started Intents are taken one at a time from the application's queue until it is
            // empty.
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent == null) return;
            // An Intent with no component is printed and never launched.
            if (intent.getComponent() == null) {
                System.out.println("  started: " + intent);
                continue;
            }
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup creates, starts and resumes the activity, and its controller goes on top of
            // launched.
            launched.push(Robolectric.buildActivity(type, intent).setup());
            System.out.println("  activity: " + type.getSimpleName());
            // Pausing after each launch lets the new activity's requests answer before the loop
            // looks again.
            pause();
        }
    }

    /** The back key, pressed and released on the dialog showing, else on the activity on top. */
    @Override
    protected void back() {
        // A showing dialog takes the key before the activity, as on a device; down and up are both
        // sent because handling may act on either.
        android.view.Window.Callback target = showingDialog() != null ? showingDialog() : current();
        target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
    }

    /** The dialog showing on an activity that is still there, or null. */
    private static AlertDialog showingDialog() {
        // The latest dialog stays known after it is dismissed or its activity destroyed, so both
        // are checked.
        AlertDialog dialog = ShadowDialog.getLatestDialog() instanceof AlertDialog ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
        Context owner = dialog == null ? null : dialog.getContext();
        while (owner instanceof android.content.ContextWrapper && !(owner instanceof Activity)) owner = ((android.content.ContextWrapper) owner).getBaseContext();
        return dialog != null && dialog.isShowing() && !((Activity) owner).isDestroyed() ? dialog : null;
    }

    /** A finger on the floating button: down, moved to (x, y) and lifted; prints where it docks. */
    private void floatTouch(int x, int y) {
        // Null until the SDK has added the floating button.
        View button = BaseMethod.floatView;
        if (button == null) {
            System.out.println("  no floating button");
            return;
        }
        touch(button, MotionEvent.ACTION_DOWN, 5, 5);
        // A move is sent only when the target differs from (5, 5), so floattap stays a plain tap.
        if (x != 5 || y != 5) touch(button, MotionEvent.ACTION_MOVE, x, y);
        touch(button, MotionEvent.ACTION_UP, x, y);
        settle();
        // The docked place is read from the layout margins after settle lets any docking run.
        RelativeLayout.LayoutParams place = (RelativeLayout.LayoutParams) button.getLayoutParams();
        System.out.println("  floating button at (" + place.leftMargin + ", " + place.topMargin + "), dock corner "
                + AccountStore.getInstance(current()).getDockCorner());
    }

    /** The SDK started as a FETnet build of the game starts it, with settings.xml's ids and keys. */
    private void startOnFetnet() {
        OnCreateExtra extra = new OnCreateExtra();
        extra.setPaymentChannel(OnCreateExtra.PaymentProvider.PROVIDER_FETNET);
        // Like FetnetTest's start, but on the top activity and with ids, keys and product ids from
        // the app's resources.
        GameProxy.onCreate(current(), current().getString(R.string.game_id), current().getString(R.string.game_key),
                current().getString(R.string.public_key),
                new ArrayList<String>(Arrays.asList(current().getResources().getStringArray(R.array.product_ids))), extra);
        System.out.println("  SDK started on " + GameProxy.createExtra.getPaymentChannel());
    }

    /**
     * Calls a public static method. A Context parameter takes the activity on top: the word
     * "activity" in its place picks the Context form where both forms exist. A string in double
     * quotes may hold spaces. An int parameter
     * takes a number, a HashMap a JSON object, an ApiCallBack one that prints the server's answer.
     */
    private void call(String line) throws Exception {
        String[] words = line.split(" ", 2);
        String target = words[0];
        // Splits on spaces outside double quotes and outside a {...} block: "\"a b\" {\"k\": 1}"
        // gives two arguments.
        String[] args = words.length > 1 ? words[1].split(" (?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)(?![^{]*})") : new String[0];
        // GameProxy and ProvisionApi resolve to com.fenranix.lib.provision, names starting Umeng
        // to org.cocos2dx.utils, and anything else to this package, e.g. ChannelManager.
        String pkg = target.startsWith("GameProxy") || target.startsWith("ProvisionApi") ? "com.fenranix.lib.provision."
                : target.startsWith("Umeng") ? "org.cocos2dx.utils." : "org.cocos2dx.lua.";
        // A target without a dot makes indexOf -1, and substring then throws an
        // IndexOutOfBoundsException, which run catches.
        Class<?> type = Class.forName(pkg + target.substring(0, target.indexOf('.')));
        String name = target.substring(target.indexOf('.') + 1);
        // The first pass needs the word activity for each Context parameter; the second lets a
        // Context parameter take the top activity unnamed. The first method found whose parameters
        // fit is invoked.
        for (boolean named : new boolean[]{true, false}) {
            for (Method method : type.getMethods()) {
                Object[] values = method.getName().equals(name) ? values(method.getParameterTypes(), args, named) : null;
                if (values == null) continue;
                // Invoked with a null target; a void method prints "= null".
                System.out.println("  = " + method.invoke(null, values));
                return;
            }
        }
        System.out.println("  no such call");
    }

    /** The arguments for those parameters, or null when the words don't fit them. */
    private Object[] values(Class<?>[] params, String[] args, boolean contextNamed) throws Exception {
        // next counts the words used.
        Object[] values = new Object[params.length];
        int next = 0;
        for (int i = 0; i < params.length; i++) {
            if (params[i] == Context.class) {
                // In the named pass the next word must be activity and is consumed; in the other
                // pass no word is used.
                if (contextNamed && (next == args.length || !args[next++].equals("activity"))) return null;
                values[i] = current();
            } else if (params[i] == ApiCallBack.class) {
                // Prints the info field of the server's answer whenever it arrives, possibly after
                // the call has returned.
                values[i] = new ApiCallBack() {
                    public void run() {
                        System.out.println("  answer: " + getInfo().get("info"));
                    }
                };
            } else if (next == args.length) {
                return null;
            } else if (params[i] == String.class) {
                // Surrounding double quotes are stripped: "\"a b\"" becomes a b.
                values[i] = args[next].matches("\".*\"") ? args[next].substring(1, args[next].length() - 1) : args[next];
                next++;
            } else if (params[i] == int.class && args[next].matches("-?\\d+")) {
                values[i] = Integer.parseInt(args[next++]);
            } else if (params[i] == HashMap.class && args[next].startsWith("{")) {
                // Every value is read as a string, so {"n":1} gives n mapped to "1".
                JSONObject json = new JSONObject(args[next++]);
                HashMap<String, String> map = new HashMap<String, String>();
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    map.put(key, json.getString(key));
                }
                values[i] = map;
            } else {
                return null;
            }
        }
        // Leftover words reject the method too, so the words must fill the parameters exactly.
        return next == args.length ? values : null;
    }

    /** Gives the server's answers time to come back; prints each floating message as it shows. */
    private void pause() throws InterruptedException {
        // Sixty rounds, each sleeping 20 ms, give at least 1.2 seconds for answers to arrive.
        for (int i = 0; i < 60; i++) {
            printToasts(current().getWindow().getDecorView());
            // The SDK's context is searched too and is cast to Activity, so it must be one here.
            printToasts(((Activity) BaseMethod.getContext()).getWindow().getDecorView());
            settle();
            Thread.sleep(20);
        }
    }

    private void printToasts(View view) {
        // add returns false for a view already printed, so each message prints once; its text is
        // the second child.
        if (view instanceof TopToastView && toastsShown.add((TopToastView) view)) {
            System.out.println("  floating message: " + ((TextView) ((TopToastView) view).getChildAt(1)).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printToasts(((ViewGroup) view).getChildAt(i));
        }
    }

    private void show() {
        View top = topPanel();
        System.out.println("  panel: " + (top == null ? "none" : top.getClass().getSimpleName()));
        if (top != null) print(top);
        AlertDialog dialog = showingDialog();
        if (dialog != null) {
            // A list dialog also prints its items.
            System.out.println("  dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage()
                    + (dialog.getListView() != null && dialog.getListView().getAdapter() != null ? " items " + itemsOf(dialog) : ""));
        }
        for (; firedShown < fired.size(); firedShown++) System.out.println("  notification: " + fired.get(firedShown));
        java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logShown < logs.size(); logShown++) {
            ShadowLog.LogItem item = logs.get(logShown);
            // Quiet tags and tags starting "View" are skipped, but logShown still moves past them.
            if (!QUIET_TAGS.contains(item.tag) && !item.tag.startsWith("View")) System.out.println("  log " + item.tag + ": " + item.msg);
        }
    }

    private static String itemsOf(AlertDialog dialog) {
        StringBuilder out = new StringBuilder();
        // Every item is followed by ", ", the last one too.
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) out.append(dialog.getListView().getAdapter().getItem(i)).append(", ");
        return out.toString();
    }

    private static void print(View view) {
        // An invisible view hides its whole subtree, so its children are never visited.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof EditText) {
            // The index printed is the N that type takes; a disabled field is marked fixed.
            System.out.println("    field " + fields().indexOf(view) + ": '" + ((EditText) view).getText() + "'" + (view.isEnabled() ? "" : " (fixed)"));
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("    text: " + ((TextView) view).getText());
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            // A drawable not made from a resource gives id 0 and prints nothing.
            int id = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            if (id != 0) System.out.println("    image: " + BaseMethod.getContext().getResources().getResourceEntryName(id));
        } else if (view.getClass().getSimpleName().equals("WebView")) {
            System.out.println("    web page: " + shadowOf((android.webkit.WebView) view).getLastLoadedUrl());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
