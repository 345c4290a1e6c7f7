/*
 * Turns the top activity's screen into plain text and carries out menu picks, taps, long taps,
 * back presses and swipes on it, all from the current view tree and Robolectric's record of shown
 * dialogs. Both reading and acting look only at what is visible. When a dialog is showing, find
 * and tap search only the topmost dialog.
 */
package device;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the device stand-in (see Device): reads the top activity's screen as text (action bar
 * title, Up, tabs and menu item ids; the visible views with their id names, images with their
 * size, list rows by position; the dialogs showing) and acts on it as a touch would. A showing
 * dialog is modal: taps go to it.
 */
final class Screen {

    private static final Pattern NTH = Pattern.compile("(.*)#(\\d+)");

    private Screen() {
    }

    //region Reading
    static String render(Activity activity) {
        StringBuilder out = new StringBuilder("== ").append(activity.getClass().getSimpleName());
        ActionBar bar = actionBar(activity);
        if (bar != null) {
            out.append(" | \"").append(bar.getTitle()).append('"').append(hasUp(activity) ? " | Up" : "");
            List<String> items = new ArrayList<String>();
            Menu menu = optionsMenu(activity);
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).isVisible()) {
                    items.add(idName(activity.getResources(), menu.getItem(i).getItemId()));
                }
            }
            out.append(items.isEmpty() ? "" : " | menu: " + String.join(", ", items));
            if (bar.getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS) {
                out.append("\n  tabs:");
                for (int i = 0; i < bar.getTabCount(); i++) {
                    boolean selected = bar.getSelectedTab() == bar.getTabAt(i);
                    out.append(selected ? " *" : " ").append(bar.getTabAt(i).getText()).append(selected ? "*" : "");
                }
            }
        }
        out.append('\n');
        views(activity.findViewById(android.R.id.content), "  ", false, out);
        for (Dialog dialog : dialogs(activity)) {
            out.append("-- dialog\n");
            views(dialog.getWindow().getDecorView(), "  ", false, out);
        }
        return out.toString();
    }

    /** Prints the visible views; images only when clickable, in a row or (images) in a pager page. */
    private static void views(View view, String indent, boolean images, StringBuilder out) {
        if (!shown(view)) {
            return;
        }
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            out.append(indent).append(name(view, "list")).append(list.getCount()).append(" rows\n");
            for (int i = 0; i < list.getChildCount(); i++) {
                StringBuilder row = new StringBuilder();
                leaves(list.getChildAt(i), row);
                out.append(indent).append("  [").append(list.getPositionForView(list.getChildAt(i))).append(']').append(row).append('\n');
            }
            if (list.getChildCount() < list.getCount()) {
                out.append(indent).append("  (").append(list.getCount() - list.getChildCount()).append(" rows off the screen)\n");
            }
        } else if (view instanceof ViewPager) {
            ViewPager pager = (ViewPager) view;
            int count = pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
            out.append(indent).append(name(view, "pager")).append("page ").append(pager.getCurrentItem()).append(" of ").append(count).append('\n');
            for (int i = 0; i < pager.getChildCount(); i++) {
                views(pager.getChildAt(i), indent + "  ", true, out);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), indent, images, out);
            }
        } else {
            String text = describe(view, images || view.isClickable());
            if (text != null) {
                out.append(indent).append(text).append('\n');
            }
        }
    }

    /** A row on one line: its visible leaves, images by id. */
    private static void leaves(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                leaves(((ViewGroup) view).getChildAt(i), out);
            }
        } else {
            String text = describe(view, idName(view) != null);
            if (text != null) {
                out.append(' ').append(text);
            }
        }
    }

    /** Visible, and when a pager's page, the one it has scrolled to. */
    private static boolean shown(View view) {
        return view != null && view.getVisibility() == View.VISIBLE && !(view.getParent() instanceof ViewPager
                && view.getLeft() - ((View) view.getParent()).getPaddingLeft() != ((View) view.getParent()).getScrollX());
    }

    /** What drawing a frame does for scrolling views here: scrolls under way move on with the clock. */
    static void computeScrolls(View view) {
        if (view != null) {
            view.computeScroll();
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                computeScrolls(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static String describe(View view, boolean showImage) {
        String text = null;
        if (view instanceof TextView) {
            String value = ((TextView) view).getText().toString().replace("\n", "\\n");
            if (view instanceof EditText) {
                CharSequence hint = ((TextView) view).getHint();
                text = "<" + value + ">" + (value.isEmpty() && hint != null ? " (hint: " + hint + ")" : "");
            } else if (view instanceof CompoundButton) {
                text = (((CompoundButton) view).isChecked() ? "(x) " : "( ) ") + value;
            } else if (view instanceof Button) {
                text = "[" + value + "]";
            } else if (!value.trim().isEmpty()) {
                text = "\"" + value + "\"";
            }
        } else if (view instanceof ImageView && showImage && ((ImageView) view).getDrawable() != null) {
            Drawable image = ((ImageView) view).getDrawable();
            text = image.getIntrinsicWidth() > 0 ? "[image " + image.getIntrinsicWidth() + "x" + image.getIntrinsicHeight() + "]" : "[image]";
        } else if (view instanceof ProgressBar) {
            ProgressBar bar = (ProgressBar) view;
            text = bar.isIndeterminate() ? "(busy)" : "(progress " + bar.getProgress() + "/" + bar.getMax() + ")";
        }
        return text == null ? null : name(view, "") + text + (enabled(view) ? "" : " (disabled)");
    }

    private static String name(View view, String otherwise) {
        String id = idName(view);
        return id != null ? id + ": " : otherwise.isEmpty() ? "" : otherwise + ": ";
    }

    /** A view is enabled when it and the ancestors up to the one that takes its taps are. */
    private static boolean enabled(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (!v.isEnabled()) {
                return false;
            }
            if (v.isClickable() || v.getParent() instanceof AdapterView) {
                return true;
            }
        }
        return true;
    }

    static String idName(View view) {
        return idName(view.getResources(), view.getId());
    }

    private static String idName(Resources resources, int id) {
        if (id == View.NO_ID || (id >>> 24) == 0) {
            return null;
        }
        try {
            return resources.getResourceEntryName(id);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    static List<Dialog> dialogs(Activity activity) {
        List<Dialog> shown = new ArrayList<Dialog>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && (dialog.getOwnerActivity() == null || dialog.getOwnerActivity() == activity)) {
                shown.add(dialog);
            }
        }
        return shown;
    }

    /** True while a progress dialog shows: work is still under way. */
    static boolean busy(Activity activity) {
        for (Dialog dialog : activity == null ? new ArrayList<Dialog>() : dialogs(activity)) {
            if (dialog instanceof ProgressDialog) {
                return true;
            }
        }
        return false;
    }

    private static ActionBar actionBar(Activity activity) {
        ActionBar bar = activity instanceof AppCompatActivity ? ((AppCompatActivity) activity).getSupportActionBar() : null;
        return bar != null && bar.isShowing() ? bar : null;
    }

    static boolean hasUp(Activity activity) {
        ActionBar bar = actionBar(activity);
        return bar != null && (bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    /** The options menu as the activity and its fragments build it now. */
    private static Menu optionsMenu(Activity activity) {
        RoboMenu menu = new RoboMenu(activity);
        if (activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu)) {
            activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        } else {
            menu.clear();
        }
        return menu;
    }
    //endregion

    //region Acting
    static void menu(Activity activity, String id) {
        Menu menu = actionBar(activity) == null ? new RoboMenu() : optionsMenu(activity);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible() && id.equals(idName(activity.getResources(), item.getItemId()))) {
                if (!item.isEnabled()) {
                    throw new IllegalArgumentException(id + " is disabled");
                }
                activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                return;
            }
        }
        throw new IllegalArgumentException("No menu item " + id + " on this screen");
    }

    static boolean backOnDialog(Activity activity) {
        List<Dialog> shown = dialogs(activity);
        if (shown.isEmpty()) {
            return false;
        }
        shown.get(shown.size() - 1).onBackPressed();
        return true;
    }

    static EditText editText(Activity activity, String id) {
        View view = find(activity, id, -1);
        if (!(view instanceof EditText)) {
            throw new IllegalArgumentException(id + " is no text field");
        }
        return (EditText) view;
    }

    /**
     * Taps (or long-taps) the match of "text or id[#n]"; for a list's own id, #n is its row n, which
     * takes the tap itself when it listens for it, as under a finger, else the list does.
     */
    static void tap(Activity activity, String spec, boolean longTap) {
        Matcher m = NTH.matcher(spec);
        String target = m.matches() ? m.group(1) : spec;
        int n = m.matches() ? Integer.parseInt(m.group(2)) : -1;
        ActionBar bar = actionBar(activity);
        if (bar != null && bar.getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS && dialogs(activity).isEmpty()) {
            for (int i = 0; i < bar.getTabCount(); i++) {
                if (target.equalsIgnoreCase(String.valueOf(bar.getTabAt(i).getText()))) {
                    bar.getTabAt(i).select();
                    return;
                }
            }
        }
        View view = find(activity, target, n);
        if (view instanceof AdapterView && n >= 0) {
            AdapterView<?> list = (AdapterView<?>) view;
            view = list.getChildAt(n - list.getFirstVisiblePosition());
            if (view == null) {
                throw new IllegalArgumentException("Row " + n + " of " + target + " is not on the screen");
            }
        }
        // The tap calls performClick or performLongClick directly and sends no touch events, so
        // touch listeners never see it, unlike a real finger.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (longTap ? v.isLongClickable() : v.isClickable()) {
                if (!v.isEnabled()) {
                    throw new IllegalArgumentException(spec + " is disabled");
                }
                if (longTap) {
                    v.performLongClick();
                } else {
                    v.performClick();
                }
                return;
            }
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                itemClick(list, v, list.getPositionForView(v), longTap);
                return;
            }
        }
        throw new IllegalArgumentException("Nothing at " + spec + " takes a " + (longTap ? "long tap" : "tap"));
    }

    /** Moves the pager one page, as a swipe would: left shows the next page, right the one before. */
    static void swipe(Activity activity, String spec) {
        String[] parts = spec.split("\\s+");
        View view = find(activity, parts[0], -1);
        if (!(view instanceof ViewPager) || parts.length < 2 || !parts[1].matches("left|right")) {
            throw new IllegalArgumentException("swipe takes a pager's id and left or right");
        }
        ViewPager pager = (ViewPager) view;
        // The page moves through setCurrentItem with smooth scrolling, not through a drag, so no
        // touch events reach the pager.
        pager.setCurrentItem(pager.getCurrentItem() + (parts[1].equals("left") ? 1 : -1), true);
    }

    private static void itemClick(AdapterView<?> list, View row, int position, boolean longTap) {
        long id = list.getItemIdAtPosition(position);
        if (!longTap) {
            list.performItemClick(row, position, id);
        } else if (list.getOnItemLongClickListener() != null) {
            list.getOnItemLongClickListener().onItemLongClick(list, row, position, id);
        } else {
            throw new IllegalArgumentException("The rows of " + idName(list) + " take no long tap");
        }
    }

    /**
     * The match of id or text on the screen (the topmost dialog when one shows), n from 0; with no
     * whole match, texts that contain it match.
     */
    private static View find(Activity activity, String target, int n) {
        List<Dialog> shown = dialogs(activity);
        View root = shown.isEmpty() ? activity.findViewById(android.R.id.content) : shown.get(shown.size() - 1).getWindow().getDecorView();
        List<View> matches = new ArrayList<View>();
        collect(root, target, false, matches);
        if (matches.isEmpty()) {
            collect(root, target, true, matches);
        }
        if (matches.isEmpty()) {
            throw new IllegalArgumentException("Nothing on the screen matches " + target);
        }
        if (n >= 0 && !(matches.get(0) instanceof AdapterView)) {
            if (n >= matches.size()) {
                throw new IllegalArgumentException(matches.size() + " matches of " + target + ": #0 to #" + (matches.size() - 1));
            }
            return matches.get(n);
        }
        return matches.get(0);
    }

    /** Views with the id name or the text (ignoring case); part: texts that contain it. */
    private static void collect(View view, String target, boolean part, List<View> matches) {
        if (!shown(view)) {
            return;
        }
        String text = view instanceof TextView ? ((TextView) view).getText().toString().trim().toLowerCase(Locale.ROOT) : null;
        String wanted = target.toLowerCase(Locale.ROOT);
        if ((!part && target.equals(idName(view))) || (text != null && (part ? text.contains(wanted) : text.equals(wanted)))) {
            matches.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), target, part, matches);
            }
        }
    }
    //endregion
}
