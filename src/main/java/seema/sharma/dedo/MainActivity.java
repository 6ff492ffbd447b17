/*
 * Main screen of a Wi-Fi Direct file-sharing app: it asks for its permissions one at a time, finds
 * and connects to peers, and starts ServerService to receive files or ClientService to send them.
 * When a group forms, the owner runs ServerService and the other phone runs ClientService, both in
 * "yes" mode. That handshake brings the other phone's address back to the owner through
 * clientIpReceiver and into clientip. Afterwards the Receive button starts ServerService in "no"
 * mode, saving into Downloads, and the Send button starts ClientService in "no" mode with the
 * typed paths. Both services report through TransferResultReceiver, which updates the status line
 * and the progress bar on the main thread.
 */
package seema.sharma.dedo;

import static android.content.ContentValues.TAG;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayDeque;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {
     private static final int READ_STORAGE_REQUEST_CODE = 101;
    private static final int WRITE_STORAGE_REQUEST_CODE = 102;
    private static final int WIFI_STATE_REQUEST_CODE = 103;
    private static final int CHANGE_WIFI_STATE_REQUEST_CODE = 104;
    private static final int CHANGE_NETWORK_STATE_REQUEST_CODE = 105;
    private static final int INTERNET_REQUEST_CODE = 106;
    private static final int NETWORK_STATE_REQUEST_CODE = 107;
    private static final int LOCATION_REQUEST_CODE = 108;
    /**
     * Both services use this single port, for the handshake and for transfers in either direction.
     */
    private static final int PORT = 8988;


    private File fileToSend;
    private WifiP2pDevice targetDevice;
    /**
     * Copies wifiInfo.groupFormed from the latest connection broadcast; the Send button refuses to
     * start while it is false.
     */
    private boolean connectedAndReadyToSendFile;
    private boolean filePathProvided;
    private boolean transferActive;
    private WifiP2pManager wifiManager;
    private WifiP2pInfo wifiInfo;
    private WifiP2pManager.Channel wifichannel;
   private BroadcastReceiver wifiClientReceiver;
   private IntentFilter wifiClientReceiverIntentFilter;
     private Intent serverServiceIntent;
     private Intent clientServiceIntent;
     /**
      * Set by clientIpReceiver after the handshake on the group owner. It stays null on the other
      * phone, and until the handshake ends, and being static it lasts as long as the process does.
      */
     static InetAddress clientip;
     String ip;
    /**
     * Kept in the same order as the list's rows, so a clicked row's position indexes straight into
     * it.
     */
    private ArrayList<WifiP2pDevice> peerDevices = new ArrayList<>();
    private ListView peers;
    private EditText files;
    private TextView status;
    private ProgressBar progress;
    /**
     * Each service has its own receiver, but both update the same status line and progress bar.
     */
    private final ResultReceiver serverResult = new TransferResultReceiver();
    private final ResultReceiver clientResult = new TransferResultReceiver();
    // Android runs one permission request at a time: the others wait here for its answer
    private final ArrayDeque<Runnable> permissionRequests = new ArrayDeque<>();




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "Permission\tto\trecord\tdenied");

            // Only permissions that are missing get queued, and the checks run in this order, so
            // the prompts appear in the same order.
            permissionRequests.add(this::requestReadStorage);
        }
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "Permission\tto\twrite\tdenied");

            permissionRequests.add(this::requestWriteStorage);
        }
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_WIFI_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "Permission\tto\trec\tdenied");

            permissionRequests.add(this::requestWifiState);
        }
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CHANGE_WIFI_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "Permission\tto\trec\tdenied");

            permissionRequests.add(this::requestChangeWifiState);
        }
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CHANGE_NETWORK_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "Permission\tto\trec\tdenied");

            permissionRequests.add(this::requestChangeNetworkState);
        }
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.INTERNET)
                != PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "Permission\tto\trec\tdenied");

            permissionRequests.add(this::requestInternet);
        }
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_NETWORK_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "Permission\tto\trec\tdenied");

            permissionRequests.add(this::requestNetworkState);
        }
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "Permission\tto\trec\tdenied");

            permissionRequests.add(this::requestLocation);
        }
        // Starts the chain of requests; every answer that reaches onRequestPermissionsResult calls
        // this again until the queue is empty.
        requestNextPermission();
        peers = findViewById(R.id.peers);
        files = findViewById(R.id.files);
        status = findViewById(R.id.status);
        progress = findViewById(R.id.progress);

        wifiManager = (WifiP2pManager) getSystemService(WIFI_P2P_SERVICE);
        // The main looper passed here makes the P2P callbacks run on the UI thread, so they can
        // update views directly.
        wifichannel = wifiManager.initialize(this, getMainLooper(), null);
        wifiClientReceiver = new WiFiClientBroadcastReceiver();
        wifiClientReceiverIntentFilter = new IntentFilter();
        // Only these two actions are registered, and WiFiClientBroadcastReceiver relies on that by
        // treating every action other than peers-changed as a connection change.
        wifiClientReceiverIntentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        wifiClientReceiverIntentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        // Carries the address from ServerService's handshake. It stays registered for the
        // activity's whole life, whereas wifiClientReceiver follows resume and pause.
        LocalBroadcastManager.getInstance(this).registerReceiver(clientIpReceiver, new IntentFilter("intentKey"));

        findViewById(R.id.search).setOnClickListener(v ->
                wifiManager.discoverPeers(wifichannel, showInStatus("Searching for peers", "Search failed, reason ")));
        peers.setOnItemClickListener((parent, view, position, id) -> {
            targetDevice = peerDevices.get(position);
            WifiP2pConfig config = new WifiP2pConfig();
            config.deviceAddress = targetDevice.deviceAddress;
            // onSuccess means the request was accepted; the group itself shows up later through
            // the connection-changed broadcast.
            wifiManager.connect(wifichannel, config,
                    showInStatus("Connecting to " + targetDevice.deviceName, "Connection failed, reason "));
        });
        findViewById(R.id.receive).setOnClickListener(v -> {
            // Receive mode waits for incoming files and saves them into the public Downloads
            // directory, which travels to the service as a Serializable File extra.
            serverServiceIntent = serverIntent("no").putExtra("saveLocation",
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
            startService(serverServiceIntent);
        });
        findViewById(R.id.send).setOnClickListener(v -> {
            String paths = files.getText().toString().trim();
            // The trimmed text must not be empty; several files are typed as one string separated
            // by '#', which ClientService splits.
            filePathProvided = !paths.isEmpty();
            if (!filePathProvided) {
                status.setText("Type the paths of the files to send");
            } else if (!connectedAndReadyToSendFile) {
                status.setText("Not connected to a peer");
            } else {
                // clientip matters only when this phone is the group owner; the other phone sends
                // to the owner's address taken from wifiInfo.
                clientServiceIntent = clientIntent("no").putExtra("fileToSend", paths).putExtra("clientip", clientip);
                startService(clientServiceIntent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on resume and dropped on pause, so peer and connection changes that happen
        // while paused are not shown until a later broadcast.
        registerReceiver(wifiClientReceiver, wifiClientReceiverIntentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(wifiClientReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(clientIpReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code is not checked; each answer, granted or refused, moves on to the next
        // queued request.
        requestNextPermission();
    }

    private void requestNextPermission() {
        // poll returns null on an empty queue, which ends the chain.
        Runnable next = permissionRequests.poll();
        if (next != null) {
            next.run();
        }
    }

    /**
     * initial selects the mode, "yes" for the address handshake and "no" for a real transfer, and
     * ServerService tests it with contains.
     */
    private Intent serverIntent(String initial) {
        return new Intent(this, ServerService.class).putExtra("port", PORT).putExtra("initial", initial)
                .putExtra("serverResult", serverResult);
    }

    /**
     * wifiInfo is the value from the latest connection broadcast, from which ClientService reads
     * isGroupOwner and groupOwnerAddress.
     */
    private Intent clientIntent(String initial) {
        return new Intent(this, ClientService.class).putExtra("port", PORT).putExtra("initial", initial)
                .putExtra("wifiInfo", wifiInfo).putExtra("clientResult", clientResult);
    }

    /**
     * Turns the outcome of a P2P request into status text; on failure the framework's reason code
     * is appended as a number after the failure text.
     */
    private WifiP2pManager.ActionListener showInStatus(final String success, final String failure) {
        return new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                status.setText(success);
            }

            @Override
            public void onFailure(int reason) {
                status.setText(failure + reason);
            }
        };
    }

    // Peers found and connection changes, from the phone's Wi-Fi Direct service
    private class WiFiClientBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(intent.getAction())) {
                WifiP2pDeviceList list = intent.getParcelableExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST);
                // Building the adapter from this same new list keeps row positions and peerDevices
                // indexes in step.
                peerDevices = new ArrayList<>(list.getDeviceList());
                ArrayList<String> names = new ArrayList<>();
                for (WifiP2pDevice device : peerDevices) {
                    names.add(device.deviceName);
                }
                peers.setAdapter(new ArrayAdapter<>(MainActivity.this, android.R.layout.simple_list_item_1, names));
                return;
            }
            // The connection broadcast carries the group info; groupFormed false means no group,
            // and sending stays blocked until a group forms again.
            wifiInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
            connectedAndReadyToSendFile = wifiInfo.groupFormed;
            if (!connectedAndReadyToSendFile) {
                status.setText("Disconnected");
                return;
            }
            status.setText("Connected, group owner: " + (wifiInfo.isGroupOwner ? "yes" : "no"));
            // handshake: the group owner learns the other phone's address
            if (wifiInfo.isGroupOwner) {
                // The owner listens, so that the other phone's first connection reveals its
                // address; every broadcast that reports a formed group starts this again.
                serverServiceIntent = serverIntent("yes");
                startService(serverServiceIntent);
            } else {
                // The other phone connects to the owner and sends a short greeting, and nothing
                // more is exchanged.
                clientServiceIntent = clientIntent("yes");
                startService(clientServiceIntent);
            }
        }
    }

    // ServerService tells the group owner the other phone's address: "/" then the address
    private final BroadcastReceiver clientIpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String client = intent.getStringExtra("client");
            // Keeps the part after the first '/'; if the string had no '/', indexOf gives -1, so
            // the start is 0 and the whole string is kept.
            ip = client.substring(client.indexOf('/') + 1);
            try {
                // A literal address parses without a name lookup; if parsing fails, clientip keeps
                // its previous value.
                clientip = InetAddress.getByName(ip);
            } catch (UnknownHostException e) {
                Log.i(TAG, "bad client address " + client);
            }
        }
    };

    // Messages of both services, on the main thread: "progress/NN" or text for the status line
    private class TransferResultReceiver extends ResultReceiver {
        TransferResultReceiver() {
            // A Handler on the main looper makes onReceiveResult run on the UI thread, although
            // the services send from their worker threads.
            super(new Handler(Looper.getMainLooper()));
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultData == null) {
                return; // the service has ended
            }
            String message = resultData.getString("message");
            // Example: "progress/81" sets the bar to 81, and the services cap the figure at 100.
            if (message != null && message.startsWith("progress/")) {
                progress.setProgress(Integer.parseInt(message.substring("progress/".length())));
            } else {
                // Every other message, including exception text, replaces the status line; a null
                // message leaves it empty.
                status.setText(message);
            }
        }
    }
    /**
     * Each of these request methods asks for a single permission, and the answer comes back
     * through onRequestPermissionsResult.
     */
    protected void requestReadStorage() {

        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                READ_STORAGE_REQUEST_CODE);

    }

    protected void requestWriteStorage() {

        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                WRITE_STORAGE_REQUEST_CODE);

    }
    protected void requestWifiState() {

        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_WIFI_STATE},
                WIFI_STATE_REQUEST_CODE);

    }
    protected void requestChangeWifiState() {

        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.CHANGE_WIFI_STATE},
                CHANGE_WIFI_STATE_REQUEST_CODE);

    }

    protected void requestChangeNetworkState() {

        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.CHANGE_NETWORK_STATE},
                CHANGE_NETWORK_STATE_REQUEST_CODE);

    }
    protected void requestInternet() {

        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.INTERNET},
                INTERNET_REQUEST_CODE);

    }
    protected void requestNetworkState() {

        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_NETWORK_STATE},
                NETWORK_STATE_REQUEST_CODE);

    }

    /**
     * Queued last by onCreate, so when it is missing this is the final prompt.
     */
    protected void requestLocation() {

        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                LOCATION_REQUEST_CODE);

    }


}
