/*
 * Robolectric checks of the base module's log files and network tracking. The first test installs
 * a recording default handler and then CrashHandler, crashes a named thread, and reads crash.txt.
 * It then writes one info log and one error log and waits until each reaches run.txt or
 * exception.txt. The second registers a NetworkReceiver listener, changes the active network
 * through Robolectric's ConnectivityManager shadow, and checks that each broadcast adds one report
 * and updates NetworkReceiver's state. Both tests poll with StubPlatform.waitFor because the
 * writes and reports arrive asynchronously.
 */
package com.oblafen.base;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.oblafen.base.log.LogHelper;
import com.oblafen.base.log.LogType;
import com.oblafen.base.network.NetworkReceiver;
import com.oblafen.base.utils.StorageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.oblafen.zwsh.StubPlatform.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The log files (crash, run, exception) and the network state NetworkReceiver keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class LogAndNetworkTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Where LogWrite keeps the logs.
     */
    private File logFile(String name) {
        // Picks the same directory as the app for the current storage state: the external files
        // dir "log" when external storage is mounted, and filesDir/log otherwise.
        File dir = StorageUtils.isExternalStorageMounted() ? app.getExternalFilesDir("log") : new File(app.getFilesDir(), "log");
        return new File(dir, name);
    }

    private static String read(File file) throws Exception {
        // A missing file reads as "". A waitFor that calls contains() on it keeps polling rather
        // than throwing before the first write.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    @Test
    public void crashRunAndExceptionLogsAreWritten() throws Exception {
        // the handler before it stands in for Bugly's, which would end the test process
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new CopyOnWriteArrayList<>();
        // Installed before CrashHandler.initialize, so this recorder is the handler CrashHandler
        // finds as the existing default. The check on handedOn then shows the crash was passed on
        // to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handedOn.add(throwable));
        try {
            CrashHandler.initialize(app);
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("门口机测试崩溃");
            }, "crash-test");
            crashing.start();
            // The uncaught exception is handled on the dying thread before it ends, so join also
            // waits for the handler.
            crashing.join();
        } finally {
            // Restored in finally, so a failing assertion does not leave the recorder installed
            // for later tests.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
        assertEquals("门口机测试崩溃", handedOn.get(0).getMessage());
        // Read right after join without polling, so the crash log has to be written while the
        // handler runs.
        String crash = read(logFile("crash.txt"));
        assertTrue(crash, crash.contains("异常线程 crash-test"));
        assertTrue(crash, crash.contains("java.lang.IllegalStateException: 门口机测试崩溃"));

        LogHelper.i(LogType.Call, "CallFlow", "来电已接听");
        LogHelper.e(LogType.Login, "LoginFlow", "登录失败");
        // Ordinary logs are polled for instead of read at once.
        waitFor("run log", () -> read(logFile("run.txt")).contains("来电已接听"));
        waitFor("exception log", () -> read(logFile("exception.txt")).contains("登录失败"));
        // Info entries go only to run.txt and error entries go to exception.txt. Each line carries
        // the LogType name, two spaces, the tag and a colon, as in "Call  CallFlow:".
        assertTrue(read(logFile("run.txt")).contains("Call  CallFlow:"));
        assertFalse(read(logFile("run.txt")).contains("登录失败"));
        assertTrue(read(logFile("exception.txt")).contains("Login  LoginFlow:"));
    }

    @Test
    public void connectivityBroadcastUpdatesTheNetworkState() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        List<Boolean> reported = new CopyOnWriteArrayList<>();
        NetworkReceiver.Listener listener = (isConnected, info) -> reported.add(isConnected);
        // Registering reports the current state once, before any broadcast, hence the first report
        // of true while Robolectric's default network is up.
        NetworkReceiver.addNetworkChangeListenerByMain(listener);
        try {
            waitFor("first report", () -> reported.size() == 1);
            assertEquals(true, reported.get(0));

            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
            // Each CONNECTIVITY_ACTION broadcast makes NetworkReceiver read the active network
            // again. The size checks show that exactly one report arrives per broadcast.
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            waitFor("lost", () -> reported.size() == 2);
            assertEquals(false, reported.get(1));
            assertFalse(NetworkReceiver.isConnected());
            assertFalse(NetworkReceiver.getCurNetworkInfo().isConnected());

            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            waitFor("back", () -> reported.size() == 3);
            assertEquals(true, reported.get(2));
            assertTrue(NetworkReceiver.isConnected());
            // The type check shows the stored NetworkInfo is the new mobile one, not the earlier
            // Wi-Fi one.
            assertEquals(ConnectivityManager.TYPE_MOBILE, NetworkReceiver.getCurNetworkInfo().getType());
        } finally {
            // NetworkReceiver's listeners are static, so this one is removed to keep it from
            // seeing other tests' broadcasts.
            NetworkReceiver.removeListener(listener);
        }
    }
}
