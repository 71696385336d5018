package org.cocos2dx.lua;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenranix.lib.BaseMethod;
import com.fenranix.lib.SdkTestCase;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start, under Robolectric as its host: the replacement server, AppActivity, the
 * login panel opened as the game's script opens it, then the commands of -Dstart.commands
 * (separated by ';'), printing what shows after each. Commands: show, tap DRAWABLE,
 * type N TEXT, typecode N +COUNTRY MOBILE|EMAIL, dialog ok|cancel, pick N, back, codes,
 * call CLASS.METHOD ARG... (GameProxy, ChannelManager, UmengAdapter; string arguments).
 */
public class Start extends SdkTestCase {

    private int firedShown;
    private int logShown;

    @Test
    public void run() throws Exception {
        System.out.println("== AppActivity started; server at " + server.baseUrl());
        System.out.println("> GameProxy.openLogin() = " + com.fenranix.lib.provision.GameProxy.openLogin());
        settle();
        show();
        for (String command : System.getProperty("start.commands", "").split(";")) {
            command = command.trim();
            if (command.isEmpty()) continue;
            System.out.println("> " + command);
            String[] words = command.split(" ", 3);
            switch (words[0]) {
                case "tap": tap(words[1]); break;
                case "type": type(Integer.parseInt(words[1]), words.length > 2 ? words[2] : ""); break;
                case "dialog": pressDialog(words[1].equals("ok") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE); break;
                case "pick": pick(Integer.parseInt(words[1])); break;
                case "back": activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); break;
                case "codes": System.out.println(server.sentMessages()); break;
                case "typecode": type(Integer.parseInt(words[1]), server.lastCode(words[2])); break;
                case "call": call(command.substring(5).trim()); break;
                default: break;
            }
            pause();
            show();
        }
    }

    private void call(String line) throws Exception {
        String[] words = line.split(" ", 2);
        String target = words[0];
        String[] args = words.length > 1 ? words[1].split(" (?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)(?![^{]*})") : new String[0];
        String pkg = target.startsWith("GameProxy") ? "com.fenranix.lib.provision." : target.startsWith("Umeng") ? "org.cocos2dx.utils." : "org.cocos2dx.lua.";
        Class<?> type = Class.forName(pkg + target.substring(0, target.indexOf('.')));
        String name = target.substring(target.indexOf('.') + 1);
        for (Method method : type.getMethods()) {
            Class<?>[] params = method.getParameterTypes();
            if (!method.getName().equals(name) || params.length != args.length) continue;
            if (!Arrays.stream(params).allMatch(p -> p == String.class)) continue;
            System.out.println("  = " + method.invoke(null, (Object[]) args));
            return;
        }
        System.out.println("  no such call");
    }

    private static void pick(int item) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        list.performItemClick(list.getAdapter().getView(item, null, null), item, item);
        settle();
    }

    /** Gives the server's answers time to come back. */
    private static void pause() throws InterruptedException {
        for (int i = 0; i < 60; i++) {
            settle();
            Thread.sleep(20);
        }
    }

    private void show() {
        View top = topPanel();
        System.out.println("  panel: " + (top == null ? "none" : top.getClass().getSimpleName()));
        if (top != null) print(top);
        AlertDialog dialog = ShadowDialog.getLatestDialog() instanceof AlertDialog ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage()
                    + (dialog.getListView() != null && dialog.getListView().getAdapter() != null ? " items " + itemsOf(dialog) : ""));
        }
        for (; firedShown < fired.size(); firedShown++) System.out.println("  notification: " + fired.get(firedShown));
        java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logShown < logs.size(); logShown++) {
            ShadowLog.LogItem item = logs.get(logShown);
            if (!item.tag.equals("BaseMethod") && !item.tag.startsWith("View") && !item.tag.equals("Volley")) System.out.println("  log " + item.tag + ": " + item.msg);
        }
    }

    private static String itemsOf(AlertDialog dialog) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) out.append(dialog.getListView().getAdapter().getItem(i)).append(", ");
        return out.toString();
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof EditText) {
            System.out.println("    field " + fields().indexOf(view) + ": '" + ((EditText) view).getText() + "'" + (view.isEnabled() ? "" : " (fixed)"));
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("    text: " + ((TextView) view).getText());
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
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
