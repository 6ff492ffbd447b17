/*
 * Checks that MainActivity, built with only INTERNET granted, shows a ListView for peers and asks
 * for every other permission in PERMISSIONS one request at a time. Each request is answered as
 * granted before the next one is checked. The request codes are expected to be 101 plus the
 * permission's index in the array.
 */
package seema.sharma.dedo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The order here is the order in which requests are expected, and each request code comes from
     * the index. Reordering this array changes which code each permission must carry.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.CHANGE_NETWORK_STATE, Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_FINE_LOCATION};

    @Test
    public void startsOnItsScreenAndAsksForEachPermissionNotGrantedInTurn() {
        // Granted before setup, so the activity should not ask for it. The loop skips its index 5,
        // so the expected codes run 101 to 105, then 107 and 108, and 106 never appears.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.findViewById(R.id.peers) instanceof ListView);
        // Android runs one request at a time, so each waits for the answer to the one before
        for (int k = 0; k < PERMISSIONS.length; k++) {
            if (PERMISSIONS[k].equals(Manifest.permission.INTERNET)) {
                continue;
            }
            // Each granted answer leads to the next request, so the last recorded request must be
            // the one for PERMISSIONS[k].
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertArrayEquals(new String[]{PERMISSIONS[k]}, request.requestedPermissions);
            assertEquals(101 + k, request.requestCode);
            // Returns the intent the request started as a RESULT_OK result carrying the requested
            // name and a granted status. This answers that request so the next one can follow.
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED}));
        }
    }
}
