/*
 * Drives MainActivity through Wi-Fi Direct peer search, connecting, the group owner and client
 * handshake, file transfer and its error cases. P2P events reach the app as broadcasts sent
 * through the application. WifiDirectStandIn records the last connect config and can force
 * discovery to fail. Services the activity starts are pulled from Robolectric's record and run by
 * runService, and the two sides talk over real loopback sockets. For that reason, awaitAccept and
 * awaitStatus poll across threads while idling the main looper.
 */
package seema.sharma.dedo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.io.DataOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WifiDirectStandIn.class)
public class WifiDirectTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * This one application receives every broadcast and records every started service that the
     * helpers read.
     */
    private final Application application = RuntimeEnvironment.getApplication();

    @Test
    public void searchListsPeersAndTappingOneConnectsToIt() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Reaches the shadow behind the activity's WifiP2pManager so the test can read the connect
        // config and set a discovery failure.
        WifiDirectStandIn wifi = Shadow.extract(activity.getSystemService(Context.WIFI_P2P_SERVICE));
        activity.findViewById(R.id.search).performClick();
        assertEquals("Searching for peers", status(activity));

        broadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST,
                new WifiP2pDeviceList(new ArrayList<>(Arrays.asList(
                        device("Phone A", "02:00:00:00:00:0a"), device("Phone B", "02:00:00:00:00:0b"))))));
        ListView peers = activity.findViewById(R.id.peers);
        assertEquals(2, peers.getAdapter().getCount());
        String second = (String) peers.getAdapter().getItem(1);
        // The test does not fix the list order. Whichever name sits at index 1 is the one tapped,
        // and the other must be at index 0.
        assertEquals(second.equals("Phone A") ? "Phone B" : "Phone A", peers.getAdapter().getItem(0));

        // Taps row 1 with no view, then runs posted main-thread work so the connect call reaches
        // the shadow.
        peers.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // For example, if the tapped row is "Phone B", the config must carry 02:00:00:00:00:0b.
        assertEquals(second.equals("Phone A") ? "02:00:00:00:00:0a" : "02:00:00:00:00:0b",
                wifi.getLastConfig().deviceAddress);
        assertEquals("Connecting to " + second, status(activity));

        // From here on, discoverPeers calls onFailure with BUSY, and the status must show that
        // reason code.
        wifi.setDiscoveryFailure(WifiP2pManager.BUSY);
        activity.findViewById(R.id.search).performClick();
        assertEquals("Search failed, reason " + WifiP2pManager.BUSY, status(activity));
    }

    @Test
    public void handshakeTellsTheGroupOwnerTheOtherPhonesAddress() throws Exception {
        // clientip is static and outlives earlier tests. Clearing it lets the last assertion prove
        // that this handshake set it.
        MainActivity.clientip = null;
        ActivityController<MainActivity> owner = Robolectric.buildActivity(MainActivity.class).setup();
        connect(true);
        assertEquals("Connected, group owner: yes", status(owner.get()));
        assertEquals("yes", runService(ServerService.class).getStringExtra("initial"));
        owner.pause();
        // Waits until a thread blocks in ServerSocket.accept, so the client started next has
        // something to connect to.
        awaitAccept();

        MainActivity other = Robolectric.buildActivity(MainActivity.class).setup().get();
        connect(false);
        assertEquals("Connected, group owner: no", status(other));
        assertEquals("yes", runService(ClientService.class).getStringExtra("initial"));

        awaitStatus(other, "All File Transfer Completed Successfully");
        // The owner's expected text starts with a space and the match is exact, so that space is
        // part of the expected status.
        awaitStatus(owner.get(), " All File Transfer Completed Successfully");
        // Both sides run on loopback, so the address the owner records for the other phone is
        // loopback.
        assertEquals(InetAddress.getLoopbackAddress(), MainActivity.clientip);
    }

    @Test
    public void filesSentFromOnePhoneArriveWholeInTheOthersDownloadFolder() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        byte[] content = new byte[10000];
        // The fixed seed 7 gives the same 10000 bytes on every run.
        new Random(7).nextBytes(content);
        File full = folder.newFile("full.bin");
        Files.write(full.toPath(), content);
        // A zero-length file checks that an empty transfer still creates the file.
        File empty = folder.newFile("empty.txt");

        ActivityController<MainActivity> receiver = Robolectric.buildActivity(MainActivity.class).setup();
        receiver.get().findViewById(R.id.receive).performClick();
        int port = runService(ServerService.class).getIntExtra("port", 0);
        awaitAccept();
        try (Socket otherPhone = new Socket(InetAddress.getLoopbackAddress(), port)) {
            DataOutputStream header = new DataOutputStream(otherPhone.getOutputStream());
            // A malformed header: a byte of 2, then "ten" where a number is expected. The expected
            // status below is the message Java's number parsing gives for "ten".
            header.writeByte(2);
            header.writeUTF("ten");
            header.flush();
            // Bounds the read to 10 s, so a receiver that never closes fails the test instead of
            // hanging it.
            otherPhone.setSoTimeout(10000);
            assertEquals(-1, otherPhone.getInputStream().read()); // a bad header ends the receive
        }
        awaitStatus(receiver.get(), "For input string: \"ten\"");

        // This second receive needs the same port, so the failed receive must have closed its
        // listening socket.
        receiver.get().findViewById(R.id.receive).performClick(); // the port is free again
        Intent serverIntent = runService(ServerService.class);
        // A plain receive carries "no", unlike the handshake's "yes", and saves into the public
        // Downloads folder.
        assertEquals("no", serverIntent.getStringExtra("initial"));
        assertEquals(downloads, serverIntent.getSerializableExtra("saveLocation"));
        receiver.pause();
        awaitAccept();

        MainActivity sender = Robolectric.buildActivity(MainActivity.class).setup().get();
        connect(false);
        // Connecting as client first starts the handshake service. Popping it unrun makes the next
        // started service the one the send button starts.
        shadowOf(application).getNextStartedService(); // the handshake, not run here
        ((EditText) sender.findViewById(R.id.files)).setText(full + "#" + empty);
        sender.findViewById(R.id.send).performClick();
        assertEquals("no", runService(ClientService.class).getStringExtra("initial"));

        awaitStatus(sender, "All File Transfer Completed Successfully");
        awaitStatus(receiver.get(), " All File Transfer Completed Successfully");
        // Received files keep their source names inside Downloads.
        assertArrayEquals(content, Files.readAllBytes(new File(downloads, "full.bin").toPath()));
        assertEquals(0, Files.readAllBytes(new File(downloads, "empty.txt").toPath()).length);
        // Both progress bars must reach 100, the sender's and the receiver's.
        assertEquals(100, ((ProgressBar) sender.findViewById(R.id.progress)).getProgress());
        assertEquals(100, ((ProgressBar) receiver.get().findViewById(R.id.progress)).getProgress());
    }

    @Test
    public void sendStartsNothingWithoutPathsOrConnectionAndShowsTheServicesError() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.send).performClick();
        assertEquals("Type the paths of the files to send", status(activity));
        assertNull(shadowOf(application).getNextStartedService());

        // This file is never created, so opening it must fail.
        String missing = new File(folder.getRoot(), "missing.bin").getPath();
        ((EditText) activity.findViewById(R.id.files)).setText(missing);
        activity.findViewById(R.id.send).performClick();
        assertEquals("Not connected to a peer", status(activity));
        assertNull(shadowOf(application).getNextStartedService());

        connect(false);
        // The handshake intent's port is where the client connects. The test listens there itself,
        // acting as the other phone.
        int port = shadowOf(application).getNextStartedService().getIntExtra("port", 0); // the handshake
        try (ServerSocket otherPhone = new ServerSocket(port)) {
            activity.findViewById(R.id.send).performClick();
            runService(ClientService.class);
            // The expected text is the platform's message for opening a missing file, shown as the
            // status.
            awaitStatus(activity, missing + " (No such file or directory)");
            Socket sent = otherPhone.accept();
            sent.setSoTimeout(10000);
            sent.getInputStream().readAllBytes(); // the header, then the connection ends
        }

        // A default WifiP2pInfo has groupFormed false, which the activity must treat as a
        // disconnect and then refuse to send.
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, new WifiP2pInfo()));
        assertEquals("Disconnected", status(activity));
        activity.findViewById(R.id.send).performClick();
        assertEquals("Not connected to a peer", status(activity));
        assertNull(shadowOf(application).getNextStartedService());
    }

    private static WifiP2pDevice device(String name, String address) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = name;
        device.deviceAddress = address;
        return device;
    }

    private static String status(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    private void broadcast(Intent intent) {
        application.sendBroadcast(intent);
        // sendBroadcast only queues delivery, and idling runs the receivers so the next assertion
        // sees their effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // the group is formed, the group owner on loopback
    private void connect(boolean groupOwner) {
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = groupOwner;
        // Using loopback for the owner lets both phones, run in this one process, reach each
        // other.
        info.groupOwnerAddress = InetAddress.getLoopbackAddress();
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info));
    }

    // runs the next service the app started, on its own worker thread as Android would
    private Intent runService(Class<? extends Service> service) {
        // Pops the oldest recorded service start. The class check catches a service started in an
        // unexpected order.
        Intent intent = shadowOf(application).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        // Calls onCreate, then onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
        return intent;
    }

    // the other phone's user waits until ServerService listens
    private static void awaitAccept() throws InterruptedException {
        // Allows up to 600 rounds of 100 ms, about 60 s, scanning every thread's stack for a frame
        // in ServerSocket.accept.
        for (int tries = 0; tries < 600; tries++) {
            for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                for (StackTraceElement frame : stack) {
                    if (frame.getClassName().equals("java.net.ServerSocket") && frame.getMethodName().equals("accept")) {
                        return;
                    }
                }
            }
            Thread.sleep(100);
        }
        fail("ServerService never listened");
    }

    private static void awaitStatus(MainActivity activity, String expected) throws InterruptedException {
        // Uses the same 60 s bound. Idling the main looper each round lets status updates posted
        // from worker threads run.
        for (int tries = 0; tries < 600 && !expected.equals(status(activity)); tries++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(expected, status(activity));
    }
}
