/*
 * Base for the Robolectric app tests. Once per class it copies the server data tree into DATA and
 * starts the servers on that copy, so editData changes only the copy. Before each test it installs
 * the device; after each one it stops any VPN and clears ADHelper's statics, which would otherwise
 * carry over between tests in the same JVM. next and loadServers walk the app from screen to
 * screen, failing if the expected activity does not start in time.
 */
package com.dalviria.kiwivpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.dalviria.kiwivpn.activity.LoaderActivity;
import com.dalviria.kiwivpn.activity.StartVpnActivity;
import com.dalviria.kiwivpn.device.Device;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.StandInEngine;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

/** Runs the app on the stand-in device, with the stand-in servers answering from a copy of their data. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * A fresh copy is written under target, so edits never touch the stubs/server/data source.
     */
    protected static final File DATA = new File("target/stand-in/test-data");

    @BeforeClass
    public static void startServers() throws IOException {
        Path source = new File("stubs/server/data").toPath();
        // Files.walk yields each directory before its contents, so the directories exist by the
        // time their files are copied.
        try (var files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path copy = DATA.toPath().resolve(source.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(copy);
                } else {
                    // REPLACE_EXISTING overwrites files left by an earlier class, so every class
                    // starts from the source data.
                    Files.copy(file, copy, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        Device.startServers(DATA);
    }

    @AfterClass
    public static void stopServers() {
        Device.stopServers();
    }

    @Before
    public void installDevice() throws Exception {
        Device.install();
    }

    @After
    public void resetApp() {
        // Stops any VPN a test left running, so the next test does not start connected.
        StandInEngine engine = Robolectric.setupService(OpenVPNService.class).getManagement();
        if (engine != null) {
            engine.stopVPN(false);
        }
        ADHelper.connectedServer = null;
        ADHelper.isConnected = false;
        // Each test starts disconnected, with no ad ids, whatever the previous test left.
        ADHelper.serverIP = ADHelper.serverCity = ADHelper.serverSessions = ADHelper.textHostName = ADHelper.serverPing = ADHelper.serverSpeed = null;
        ADHelper.AMBanner = ADHelper.AMNative = ADHelper.AMInterstitial = ADHelper.FBInterstitial = ADHelper.ANInterstitial = null;
    }

    /** Replaces one line of a stand-in data file (in the copy the servers answer from). */
    protected static void editData(String file, String line, String replacement) throws IOException {
        Path path = DATA.toPath().resolve(file);
        String text = Files.readString(path, StandardCharsets.UTF_8);
        // Fails with the missing line as the message rather than writing the file unchanged; every
        // occurrence gets replaced.
        assertTrue(line, text.contains(line));
        Files.writeString(path, text.replace(line, replacement), StandardCharsets.UTF_8);
    }

    protected static void waitFor(String what, BooleanSupplier condition) {
        // Gives up after 15000 ms, and the message names what was awaited.
        assertTrue("waited for " + what, Device.runUntil(condition, 15000));
    }

    /** Waits for the app to start an activity, checks which, and opens it as the device does. */
    protected static <T extends Activity> T next(Class<T> type) throws Exception {
        // A one-element array, because the lambda cannot assign a local variable.
        Intent[] next = new Intent[1];
        waitFor(type.getSimpleName(), () -> (next[0] = Device.nextStarted()) != null);
        assertNotNull(next[0].getComponent());
        // Checks the started activity by its full class name, so a wrong screen fails here and not
        // at the cast.
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        return type.cast(Device.open(next[0]));
    }

    /** Downloads the stand-in server list through the loader, as after the splash. */
    protected static StartVpnActivity loadServers() throws Exception {
        // setup() runs create, start and resume, which begins the download; the loader then starts
        // StartVpnActivity.
        Robolectric.buildActivity(LoaderActivity.class).setup();
        return next(StartVpnActivity.class);
    }
}
