// The start command on the host's stand-in (Robolectric): brings up the stand-in server, launches
// Splash as Android would, follows the intent it starts to the main screen, lets the feeds load and
// prints what the screen shows. Run: mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
// Its helpers drive the app the same way in the tests.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zallanex.fuzo.Futurezone;
import com.zallanex.fuzo.R;
import com.zallanex.fuzo.Splash;
import com.zallanex.fuzo.rss.RssItem;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** The splash screen of the last launch. */
    public static Splash splash;

    /** Splash, its ad answered, then the main screen it starts, with the front page loaded. */
    public static Futurezone launch() throws Exception {
        NewsServer.start();
        splash = Robolectric.buildActivity(Splash.class).setup().get();
        idle();
        Intent started = shadowOf(splash).getNextStartedActivity();
        if (started == null || !started.getComponent().getClassName().equals(Futurezone.class.getName())) {
            throw new AssertionError("Splash did not start the main screen");
        }
        Futurezone main = Robolectric.buildActivity(Futurezone.class, started).setup().get();
        await(() -> list(page(main, 0)) != null && list(page(main, 0)).getAdapter() != null);
        return main;
    }

    /** Runs the main thread's pending work. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until the condition holds (background work posts to it), at most 10 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        throw new AssertionError("timed out");
    }

    /** Waits for the AsyncTasks queued so far (the serial executor runs them in turn), then runs what they posted. */
    public static void settle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await(10, TimeUnit.SECONDS);
        idle();
    }

    /** The category pager's page, as FragmentPagerAdapter tags it. */
    public static Fragment page(Futurezone main, int page) {
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        return shown == null ? null : shown.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page);
    }

    public static ListView list(Fragment fragment) {
        return fragment == null || fragment.getView() == null ? null : (ListView) fragment.getView().findViewById(android.R.id.list);
    }

    @Test
    public void start() throws Exception {
        Futurezone main = launch();
        System.out.println("Screen: " + main.getActionBar().getTitle());
        ListAdapter rows = list(page(main, 0)).getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            RssItem item = (RssItem) rows.getItem(i);
            System.out.println(i + ": " + (rows.getItemViewType(i) == 1 ? "[ad row]" : item.getTitle() + " | " + item.getShortDescription()));
        }
    }
}
