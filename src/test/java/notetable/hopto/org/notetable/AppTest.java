package notetable.hopto.org.notetable;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import notetable.stubs.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Base of the tests: the stand-ins with fresh seed data, and the steps that the tests share. */
@RunWith(AppTestRunner.class)
public abstract class AppTest {

    private static final AtomicInteger tasksRunning = new AtomicInteger();
    private static final AtomicReference<Throwable> taskFailure = new AtomicReference<>();

    @Before
    public void startStandIns() throws Exception {
        StandInServer.start();
        // The app's background tasks each get a thread, and are counted so that settle() can wait for
        // them; a task that throws (on a device, a crash) fails the test there.
        taskFailure.set(null);
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            tasksRunning.incrementAndGet();
            new Thread(() -> {
                try {
                    task.run();
                } catch (Throwable e) {
                    taskFailure.compareAndSet(null, e);
                } finally {
                    tasksRunning.decrementAndGet();
                }
            }).start();
        });
    }

    @After
    public void noCallWentInCleartext() {
        assertEquals("index.php calls over plain http", new ArrayList<String>(), StandInServer.cleartextCalls);
    }

    /** Logs in through the login screen and returns the intent that it starts. */
    static Intent logIn(String email, String password) throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        whileServerWaits(() -> login.findViewById(R.id.email_sign_in_button).performClick());
        return shadowOf(login).getNextStartedActivity();
    }

    /** Opens the activity that the intent names, as the app would, and lets it load. */
    static <T extends Activity> T open(Intent intent) throws Exception {
        T activity = start(intent);
        settle();
        return activity;
    }

    private static <T extends Activity> T start(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Waits for the app's background tasks, and runs on the main thread what they hand it. */
    static void settle() throws InterruptedException {
        do {
            for (int i = 0; tasksRunning.get() > 0 && i < 1000; i++) {
                Thread.sleep(10);
            }
            ShadowLooper.idleMainLooper();
        } while (tasksRunning.get() > 0);
        if (taskFailure.get() != null) {
            throw new AssertionError("a background task failed", taskFailure.get());
        }
    }

    /**
     * Takes the step while the server's stand-in holds back its answers (it answers one call at a
     * time, under its class's lock), and fails if the step waited for them: a screen that calls the
     * server from the main thread would freeze until the stand-in let go, after 5 s.
     */
    static <T> T whileServerWaits(Callable<T> step) throws Exception {
        CountDownLatch holding = new CountDownLatch(1);
        CountDownLatch stepDone = new CountDownLatch(1);
        boolean[] waited = {false};
        Thread server = new Thread(() -> {
            synchronized (StandInServer.class) {
                holding.countDown();
                try {
                    waited[0] = !stepDone.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        server.start();
        holding.await();
        T result = step.call();
        stepDone.countDown();
        server.join();
        assertFalse("the main thread waited for the server", waited[0]);
        settle();
        return result;
    }

    /** Opens the activity as open() does, checking that it opens without waiting for the server. */
    static <T extends Activity> T openWhileServerWaits(Intent intent) throws Exception {
        return whileServerWaits(() -> start(intent));
    }

    /** The list that the tab's fragment shows. */
    static RecyclerView list(AppCompatActivity activity, Class<? extends Fragment> tab) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(fragment)) {
                return fragment.getView().findViewById(R.id.recycler_view);
            }
        }
        throw new AssertionError("no tab " + tab.getSimpleName());
    }

    /** The row that the list's adapter makes for a position. */
    static View row(RecyclerView list, int position) {
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Waits for the background tasks, and returns the text of the latest toast. */
    static String awaitToast() throws InterruptedException {
        settle();
        return ShadowToast.getTextOfLatestToast();
    }
}
