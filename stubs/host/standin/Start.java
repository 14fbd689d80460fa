/*
 * The start: the host's part under Robolectric, and no more. It installs the Connection Manager
 * stand-in with two simulated printers, launches the manifest's launcher activity, lets the main
 * looper run and prints what the screen shows.
 *
 *   mvn -B -q test-compile exec:exec@start
 */
package standin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Host.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exits with 0 only when every test passed and 1 otherwise, so a script can check the
        // run's status.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35)
    public static class Host {
        @Test
        public void run() throws Exception {
            ConnectionManagerStandIn connectionManager = new ConnectionManagerStandIn();
            connectionManager.addPrinter("AC:3F:A4:10:20:30", "Warehouse printer", "XXQLJ1234567");
            connectionManager.addPrinter("AC:3F:A4:40:50:60", "Office printer", "XXQLJ7654321");
            connectionManager.installOnHost();
            // a device with no managed configuration answers an empty bundle, not null
            RestrictionsManager restrictions = (RestrictionsManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.RESTRICTIONS_SERVICE);
            shadowOf(restrictions).setApplicationRestrictions(new Bundle());

            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            // Runs the tasks queued on the main looper during setup, so the printed screen
            // includes work the activity posted rather than ran at once.
            shadowOf(Looper.getMainLooper()).idle();

            System.out.println("== " + launch.getComponent().getShortClassName() + " ==");
            if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
                System.out.println("toolbar: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
            }
            print(activity.getWindow().getDecorView(), "");
        }

        /** Prints the visible texts and tabs of the view tree, indented inside the named containers. */
        private static void print(View view, String indent) {
            if (!view.isShown()) {
                return;
            }
            // A tab strip prints one line per tab and stops there, so the texts inside the tabs
            // are not printed a second time.
            if (view instanceof TabLayout) {
                TabLayout tabs = (TabLayout) view;
                for (int i = 0; i < tabs.getTabCount(); i++) {
                    System.out.println(indent + "tab: " + tabs.getTabAt(i).getText()
                            + (tabs.getSelectedTabPosition() == i ? " (selected)" : ""));
                }
                return;
            }
            String name = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
            String childIndent = indent;
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println(indent + (name.isEmpty() ? "" : name + ": ") + ((TextView) view).getText());
            } else if (name.endsWith("Container")) {
                System.out.println(indent + "[" + name + "]");
                childIndent = indent + "  ";
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    print(group.getChildAt(i), childIndent);
                }
            }
        }
    }
}
