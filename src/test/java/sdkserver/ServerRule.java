package sdkserver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the SDK server stand-in on a free 127.0.0.1 port (the same one for each test) and points
 * the app's server setting (application meta-data stardust_res_API_HOST) at it; the server's key is
 * the app key setting.
 */
public class ServerRule extends ExternalResource {
    /** The port of the first server, reused by the later ones: the app reads its server setting once. */
    private static int port;
    public SdkServer server;

    @Override
    protected void before() throws Throwable {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        if (info.metaData == null) info.metaData = new Bundle();
        app.getApplicationInfo().metaData = info.metaData;
        server = new SdkServer(info.metaData.getString("stardust_res_APP_KEY", "")).start(port);
        port = server.port();
        info.metaData.putString("stardust_res_API_HOST", "127.0.0.1:" + server.port());
    }

    @Override
    protected void after() {
        server.stop();
    }
}
