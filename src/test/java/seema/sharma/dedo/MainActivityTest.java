package seema.sharma.dedo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.CHANGE_NETWORK_STATE, Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_FINE_LOCATION};

    @Test
    public void startsOnItsScreenAndAsksForEachPermissionNotGranted() {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        // Android lets one request run at a time, so each permission is left ungranted alone.
        for (int k = 0; k < PERMISSIONS.length; k++) {
            application.grantPermissions(PERMISSIONS);
            application.denyPermissions(PERMISSIONS[k]);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertTrue(activity.findViewById(R.id.peers) instanceof ListView);
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertArrayEquals(new String[]{PERMISSIONS[k]}, request.requestedPermissions);
            assertEquals(101 + k, request.requestCode);
        }
    }
}
