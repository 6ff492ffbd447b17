package seema.sharma.dedo;

// Stand-in for the phone's Wi-Fi Direct service: Robolectric's shadow of WifiP2pManager, with the
// peer search that it lacks (it answers success, or the failure a test sets) and the config last
// connected to. The P2P broadcasts come only from the tests, as the phone's system would send them.

import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

@Implements(WifiP2pManager.class)
public class WifiDirectStandIn extends ShadowWifiP2pManager {
    private Integer discoveryFailure;
    private WifiP2pConfig lastConfig;

    public void setDiscoveryFailure(int reason) {
        discoveryFailure = reason;
    }

    public WifiP2pConfig getLastConfig() {
        return lastConfig;
    }

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        if (discoveryFailure == null) {
            listener.onSuccess();
        } else {
            listener.onFailure(discoveryFailure);
        }
    }

    @Override
    @Implementation
    protected void connect(WifiP2pManager.Channel channel, WifiP2pConfig config,
            WifiP2pManager.ActionListener listener) {
        lastConfig = config;
        super.connect(channel, config, listener);
    }
}
