/*
 * Runs the game activity under Robolectric as an interactive session: run() reads commands line by
 * line and dispatches each to the bridge, a reflective Stardust_SDK call, a view click or text
 * entry, back, a timed wait or a screen dump. After each command settle() idles the main looper
 * and report() prints what changed. The activities list is a stack with the front activity last,
 * and the other fields remember what was already printed and whether an outside app is in front.
 */
package com.cocos.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import com.cocos.lib.JsbBridge;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import sdkserver.ServerRule;

/**
 * The start command (README "Start"), not a test: AppActivity under Robolectric with the SDK server
 * stand-in, playing the script's and the user's part from a file or standard input.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Rule
    public ServerRule rule = new ServerRule();

    /**
     * Controllers of live activities, newest last; top(), back() and onTop() treat the last entry
     * as the front activity, and report() pushes and pops entries.
     */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * The window report() printed last, or null; top() uses it as the front window while it is
     * showing.
     */
    private Dialog dialog;
    /**
     * Counts of toasts and log items already printed, so report() prints only new ones.
     */
    private int toasts, logs;
    /**
     * True while an outside app opened by a link is in front; the next back resumes the top
     * activity instead of pressing back.
     */
    private boolean away;

    public static void main(String[] args) {
        // The input path reaches the instance JUnit creates through a system property; an empty
        // value means standard input.
        System.setProperty("start.input", args.length > 0 ? args[0] : "");
        for (Failure f : JUnitCore.runClasses(Start.class).getFailures()) System.out.println(f.getTrace());
        // Exits with status 0 even when the run failed; failures show only as printed traces.
        System.exit(0);
    }

    @Test
    public void run() throws Exception {
        rule.server.log = System.out;
        // a phone has a device id (the host gives none)
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f1e2d3c4b5a6978");
        System.out.println("activity com.cocos.game.AppActivity");
        activities.add(Robolectric.buildActivity(AppActivity.class).setup());
        String file = System.getProperty("start.input", "");
        BufferedReader in = new BufferedReader(file.isEmpty() ? new InputStreamReader(System.in) : new FileReader(file));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped, so scripts can hold comments.
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            // Splits only at the first whitespace run: "type name Alice Smith" gives the command
            // "type" and the argument "name Alice Smith".
            String[] w = line.split("\\s+", 2);
            String arg = w.length > 1 ? w[1] : "";
            try {
                // The prefix lengths 12 and 13 strip "PlatformSDK." and "Stardust_SDK.", leaving
                // the method name; type splits its argument once more into view name or text and
                // the text to set, so a single word throws and is printed like any error.
                if (w[0].startsWith("PlatformSDK.")) JsbBridge.sendToNative(w[0].substring(12), arg);
                else if (w[0].startsWith("Stardust_SDK.")) sdk(w[0].substring(13), arg);
                else if (w[0].equals("tap")) view(arg).performClick();
                else if (w[0].equals("type")) ((TextView) view(arg.split("\\s+", 2)[0])).setText(arg.split("\\s+", 2)[1]);
                else if (w[0].equals("back")) back();
                else if (w[0].equals("wait")) {
                    // Seconds may be fractional: "wait 1.5" gives 1500 ms.
                    long ms = (long) (Double.parseDouble(arg) * 1000);
                    Thread.sleep(Math.min(ms, 10000)); // the wall clock too (the store guide counts on it), up to 10 s
                    // The looper advances by the full amount even when the sleep was capped, so
                    // "wait 30" sleeps 10 s but runs 30 s of posted work.
                    ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
                }
                else if (w[0].equals("screen")) screen(top(), "");
                else System.out.println("? PlatformSDK.<method> [json], Stardust_SDK.<method> [args], tap, type, back, wait, screen");
            } catch (Exception e) {
                // Reflective calls wrap the thrown error in InvocationTargetException, so its
                // cause is printed; every error is printed and the session goes on with the next
                // line.
                Throwable c = e instanceof InvocationTargetException ? e.getCause() : e;
                System.out.println("! " + c + (c.getStackTrace().length > 0 ? " at " + c.getStackTrace()[0] : ""));
            }
            // Runs after failed commands too, so what they left on screen still gets reported.
            settle();
            // Reading stops once every activity has finished, e.g. after back on the last one.
            if (activities.isEmpty()) break;
        }
    }

    /** Runs the main looper until the app's background work (requests to the server) has come back. */
    private void settle() throws Exception {
        // Ten rounds of idle, report and a 50 ms sleep, about half a second, give background
        // threads time to post results to the main looper.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            report();
            Thread.sleep(50);
        }
    }

    /** Prints each dialog, activity and toast shown since the last call. */
    private void report() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        Dialog d = null; // the top window: the latest dialog still showing over the top activity
        // Walks shown dialogs from newest to oldest and takes the first still showing over the top
        // activity, so a dialog left on a covered activity is not printed.
        for (int i = shown.size() - 1; d == null && i >= 0; i--) if (shown.get(i).isShowing() && onTop(shown.get(i))) d = shown.get(i);
        // Printed only when it differs from the window printed last, so the same dialog does not
        // repeat after each command.
        if (d != dialog && d != null && d.isShowing()) System.out.println("dialog " + texts(d.getWindow().getDecorView(), new StringBuilder()).trim());
        dialog = d;
        // Only the latest toast text is printed, so two toasts within one round show as one line.
        if (ShadowToast.shownToastCount() > toasts) System.out.println("toast " + ShadowToast.getTextOfLatestToast());
        toasts = ShadowToast.shownToastCount();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        // Resumes at the index kept in the logs field, which the local list of the same name
        // shadows.
        for (; this.logs < logs.size(); this.logs++) {
            ShadowLog.LogItem l = logs.get(this.logs);
            // the message up to the first stack frame, on one line
            String m = l.msg.replaceAll("(?s)(\n\tat [^\n]*).*", "$1").replace("\n", " | ");
            // Error-level items print with the first frame of their throwable; lower levels print
            // only for the analytics tag.
            if (l.type >= Log.ERROR) System.out.println("log E/" + l.tag + " " + m + (l.throwable == null ? "" : " " + l.throwable + " at " + l.throwable.getStackTrace()[0]));
            else if ("FirebaseAnalytics".equals(l.tag)) System.out.println("analytics " + m);
        }
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            System.out.println("activity " + (i.getComponent() != null ? i.getComponent().getClassName() : i.getAction() + " " + i.getData()));
            // An intent with data but no component counts as a link opened by another app: the top
            // activity pauses and away is set, and later links do this again only after back
            // clears away.
            if (i.getComponent() == null && i.getData() != null && !away && !activities.isEmpty()) {
                // another app opens the link (store, browser) in front of the game; back returns to it
                activities.get(activities.size() - 1).pause();
                away = true;
            } else if (i.getComponent() != null) {
                try {
                    // An intent naming a class builds and sets up that activity with the intent
                    // and pushes it as the new top; a class that cannot be loaded is printed and
                    // skipped.
                    activities.add(Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup());
                } catch (Exception e) {
                    System.out.println("! " + e);
                }
            }
        }
        // Pops finished activities from the top only, so one finishing under a live activity stays
        // until those above it are gone.
        while (!activities.isEmpty() && activities.get(activities.size() - 1).get().isFinishing()) {
            ActivityController<? extends Activity> c = activities.remove(activities.size() - 1);
            System.out.println("finished " + c.get().getClass().getName());
            c.pause().stop().destroy();
        }
    }

    /** A dialog is in front only while the activity it belongs to is the top activity. */
    private boolean onTop(Dialog d) {
        // Dialog contexts may be wrappers; unwrapping base contexts finds the owning activity, and
        // a non-activity context never matches.
        Context c = d.getContext();
        while (!(c instanceof Activity) && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
        return !activities.isEmpty() && c == activities.get(activities.size() - 1).get();
    }

    private View view(String textOrId) {
        // Searches the top window depth-first for a view whose resource entry name or shown text
        // equals the argument; the first match wins.
        View v = find(top(), textOrId);
        if (v == null) throw new IllegalArgumentException("no view " + textOrId + " on the top window");
        return v;
    }

    private View top() {
        if (dialog != null && dialog.isShowing()) return dialog.getWindow().getDecorView();
        return activities.get(activities.size() - 1).get().getWindow().getDecorView();
    }

    private void back() {
        // Returning from an outside app only resumes the top activity; no back press reaches the
        // app.
        if (away) {
            away = false;
            activities.get(activities.size() - 1).resume();
            return;
        }
        if (dialog != null && dialog.isShowing()) dialog.onBackPressed();
        else activities.get(activities.size() - 1).get().onBackPressed();
    }

    private static String name(View v) {
        // Views without an id give an empty name; an id with no resource entry makes this throw,
        // which screen() and find() catch.
        return v.getId() == View.NO_ID ? "" : v.getResources().getResourceEntryName(v.getId());
    }

    private static String texts(View v, StringBuilder sb) {
        // Collects each visible non-empty TextView's text depth-first in brackets: a title and a
        // button give "[Title] [OK] ".
        if (v.isShown() && v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append('[').append(((TextView) v).getText()).append("] ");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
        return sb.toString();
    }

    private static void screen(View v, String indent) {
        String id = "";
        try {
            id = name(v);
        } catch (Exception e) {
            id = "#" + v.getId();
        }
        System.out.println(indent + v.getClass().getSimpleName() + " " + id + (v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "")
            + (v instanceof WebView ? " " + shadowOf((WebView) v).getLastLoadedUrl() : "") + (v.isShown() ? "" : " (hidden)"));
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) screen(((ViewGroup) v).getChildAt(i), indent + "  ");
    }

    private static View find(View v, String textOrId) {
        try {
            // Name matching comes first, and a view whose name cannot be resolved is still checked
            // by text and searched through its children.
            if (name(v).equals(textOrId)) return v;
        } catch (Exception ignored) {
        }
        // Only shown TextViews match by text, so hidden labels with the same wording are skipped.
        if (v.isShown() && v instanceof TextView && ((TextView) v).getText().toString().equals(textOrId)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), textOrId);
            if (f != null) return f;
        }
        return null;
    }

    /** A direct call of the SDK API: args are JSON values or plain words; each callback prints code, message and data. */
    private static void sdk(String method, String arg) throws Exception {
        List<Object> args = new ArrayList<>();
        // The argument is read as a sequence of JSON values: 5 true "a b" {"x":1} gives four
        // arguments, and a bare word such as Alice becomes a String.
        JSONTokener t = new JSONTokener(arg);
        while (t.more()) args.add(t.nextValue());
        Method best = null;
        for (Method m : com.pridavo.sdk.Stardust_SDK.class.getMethods()) {
            // Only public static methods of that name are candidates, since getMethods lists
            // public ones and invoke gets no receiver.
            if (!m.getName().equals(method) || !Modifier.isStatic(m.getModifiers())) continue;
            int plain = 0, callbacks = 0;
            boolean fits = true;
            for (Class<?> p : m.getParameterTypes()) {
                // Interface parameters outside java.util get printing callbacks and use no
                // argument; every other parameter takes the next argument in order and must fit
                // its type.
                if (p.isInterface() && !p.getName().startsWith("java.util")) callbacks++;
                else if (plain < args.size() && fits(args.get(plain++), p)) continue;
                else fits = false;
            }
            // Every argument must be used; the first fitting method is kept unless a later fitting
            // one has exactly one callback, which replaces it, so among several such overloads the
            // last listed wins.
            if (fits && plain == args.size() && (best == null || callbacks == 1)) best = m;
        }
        if (best == null) throw new NoSuchMethodException("Stardust_SDK." + method + " with " + args.size() + " args");
        Class<?>[] types = best.getParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0, a = 0; i < types.length; i++) {
            Class<?> p = types[i];
            // Slots are filled in parameter order with a counting only argument slots, so
            // callbacks may sit anywhere in the signature.
            values[i] = p.isInterface() && !p.getName().startsWith("java.util") ? callback(method, p) : value(args.get(a++), p);
        }
        Object r = best.invoke(null, values);
        if (best.getReturnType() != void.class) System.out.println("= " + r);
    }

    private static Object callback(String method, Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, m, a) -> {
            // Object's own methods are answered here so the proxy can be compared, hashed and
            // printed without logging a call: identity equals, identity hash and "callback" as its
            // text.
            if (m.getDeclaringClass() == Object.class) return m.getName().equals("equals") ? proxy == a[0] : m.getName().equals("hashCode") ? System.identityHashCode(proxy) : "callback";
            StringBuilder sb = new StringBuilder("callback " + method);
            // Arguments are labelled by position, first as code, second as msg and the rest as
            // data, e.g. "callback login code=0 msg=ok".
            for (int i = 0; a != null && i < a.length; i++) sb.append(i == 0 ? " code=" : i == 1 ? " msg=" : " data=").append(a[i]);
            System.out.println(sb);
            // Callbacks whose method returns a value, such as Kotlin lambdas whose invoke returns
            // Object, get Unit back.
            return m.getReturnType() == void.class ? null : kotlin.Unit.INSTANCE;
        });
    }

    private static boolean fits(Object v, Class<?> p) {
        // Numeric primitives and Number types take only JSON numbers; && binds tighter than ||, so
        // boolean is left to the next check.
        if (p.isPrimitive() && p != boolean.class || Number.class.isAssignableFrom(p)) return v instanceof Number;
        if (p == boolean.class || p == Boolean.class) return v instanceof Boolean;
        // A parameter a Map can be passed to takes a JSON object, and one a List can be passed to
        // takes a JSON array.
        if (p.isAssignableFrom(java.util.Map.class)) return v instanceof JSONObject;
        if (p.isAssignableFrom(java.util.List.class)) return v instanceof JSONArray;
        // A String parameter accepts any argument, as its text; a JSON object fits any
        // non-interface class, built from its fields in value().
        if (p == String.class || v instanceof JSONObject && !p.isInterface() && !p.isPrimitive()) return true;
        // an options class made from one word, e.g. Stardust_LbUserUpdateOptions(name)
        try { return v instanceof String && p.getConstructor(String.class) != null; } catch (NoSuchMethodException e) { return false; }
    }

    private static Object value(Object v, Class<?> p) throws Exception {
        // Numbers are narrowed to the parameter type, so 2.9 passed for an int becomes 2.
        if (p == int.class || p == Integer.class) return ((Number) v).intValue();
        if (p == long.class || p == Long.class) return ((Number) v).longValue();
        if (p == double.class || p == Double.class) return ((Number) v).doubleValue();
        if (p == boolean.class || p == Boolean.class) return v;
        // Only the top level is converted; nested JSON values stay org.json objects inside the map
        // or list.
        if (p.isAssignableFrom(java.util.Map.class)) {
            java.util.Map<String, Object> map = new java.util.HashMap<>();
            for (java.util.Iterator<String> k = ((JSONObject) v).keys(); k.hasNext(); ) {
                String n = k.next();
                map.put(n, ((JSONObject) v).get(n));
            }
            return map;
        }
        if (p.isAssignableFrom(java.util.List.class)) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) v).length(); i++) list.add(((JSONArray) v).get(i));
            return list;
        }
        if (v instanceof JSONObject && p != String.class) {
            // an options class: its constructor over all its fields, each from the key of its name
            List<java.lang.reflect.Field> fields = new ArrayList<>();
            // Non-static fields in the order getDeclaredFields lists them give both the
            // constructor's parameter types and the argument order.
            for (java.lang.reflect.Field f : p.getDeclaredFields()) if (!Modifier.isStatic(f.getModifiers())) fields.add(f);
            Object[] a = new Object[fields.size()];
            for (int i = 0; i < a.length; i++) {
                // Missing keys and JSON null both give null; other values are converted for the
                // field's type, so nested options objects are built the same way.
                Object f = ((JSONObject) v).opt(fields.get(i).getName());
                a[i] = f == null || f == JSONObject.NULL ? null : value(f, fields.get(i).getType());
            }
            // Needs a public constructor whose parameter types equal the field types in that
            // order; otherwise getConstructor throws and run() prints it.
            return p.getConstructor(fields.stream().map(java.lang.reflect.Field::getType).toArray(Class[]::new)).newInstance(a);
        }
        if (p.isEnum()) return Enum.valueOf(p.asSubclass(Enum.class), (String) v);
        if (p != String.class) return p.getConstructor(String.class).newInstance(v);
        // JSON null becomes null; any other value is passed as its text, so 5 gives "5".
        return v == JSONObject.NULL ? null : String.valueOf(v);
    }
}
