package seema.sharma.dedo;

import static android.content.ContentValues.TAG;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.net.InetAddress;

public class MainActivity extends AppCompatActivity {
     private static final int RECORD_REQUEST_CODE = 101;
    private static final int RECORD_REQUEST_CODE1 = 102;
    private static final int RECORD_REQUEST_CODE2 = 103;
    private static final int RECORD_REQUEST_CODE3 = 104;
    private static final int RECORD_REQUEST_CODE4 = 105;
    private static final int RECORD_REQUEST_CODE5 = 106;
    private static final int RECORD_REQUEST_CODE6 = 107;
    private static final int RECORD_REQUEST_CODE7 = 108;


    private File fileToSend;
    private WifiP2pDevice targetDevice;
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
     static InetAddress clientip;
     String ip;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "Permission\tto\trecord\tdenied");

            makeRequest();
        }
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "Permission\tto\twrite\tdenied");

            makeRequest1();
        }
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_WIFI_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "Permission\tto\trec\tdenied");

            makeRequest2();
        }
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CHANGE_WIFI_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "Permission\tto\trec\tdenied");

            makeRequest3();
        }
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CHANGE_NETWORK_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "Permission\tto\trec\tdenied");

            makeRequest4();
        }
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.INTERNET)
                != PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "Permission\tto\trec\tdenied");

            makeRequest5();
        }
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_NETWORK_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "Permission\tto\trec\tdenied");

            makeRequest6();
        }
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "Permission\tto\trec\tdenied");

            makeRequest7();
        }




    }
    protected void makeRequest() {

        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                RECORD_REQUEST_CODE);

    }

    protected void makeRequest1() {

        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                RECORD_REQUEST_CODE1);

    }
    protected void makeRequest2() {

        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_WIFI_STATE},
                RECORD_REQUEST_CODE2);

    }
    protected void makeRequest3() {

        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.CHANGE_WIFI_STATE},
                RECORD_REQUEST_CODE3);

    }

    protected void makeRequest4() {

        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.CHANGE_NETWORK_STATE},
                RECORD_REQUEST_CODE4);

    }
    protected void makeRequest5() {

        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.INTERNET},
                RECORD_REQUEST_CODE5);

    }
    protected void makeRequest6() {

        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_NETWORK_STATE},
                RECORD_REQUEST_CODE6);

    }

    protected void makeRequest7() {

        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                RECORD_REQUEST_CODE7);

    }


}
