package cn.dradeno.like3phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import cn.dradeno.like3phone.standin.DeviceStandInService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part of the Lakala device: makes the device stand-in the service that answers
 * action lkl_cloudpos_mid_service, as the device's own system service does.
 */
public final class DeviceHost {

    private DeviceHost() {
    }

    public static void register() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName device = new ComponentName(app, DeviceStandInService.class);
        // IfNotPresent, so calling register again does not add the service twice.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(device);
        shadowOf(app.getPackageManager()).addIntentFilterForService(device,
                new IntentFilter(DeviceStandInService.ACTION));
        // One binder is made here, and every bind to the component gets this same one.
        IBinder binder = Robolectric.setupService(DeviceStandInService.class)
                .onBind(new Intent(DeviceStandInService.ACTION));
        shadowOf(app).setComponentNameAndServiceForBindService(device, binder);
    }
}
