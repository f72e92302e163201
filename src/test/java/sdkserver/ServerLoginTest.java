package sdkserver;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.pm.PackageManager;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Login requests sent to the app's server setting in the SDK's form, envelope and encoding. */
@RunWith(RobolectricTestRunner.class)
public class ServerLoginTest {
    @Rule
    public ServerRule rule = new ServerRule();

    private JSONObject post(String path, String... kv) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String host = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString("stardust_res_API_HOST");
        FormBody.Builder form = new FormBody.Builder().add("time", "1700000000").add("did", "dev1");
        for (int i = 0; i < kv.length; i += 2) form.add(kv[i], kv[i + 1]);
        Request req = new Request.Builder().url("http://" + host + path).header("Accept-Language", "en-US").post(form.build()).build();
        return new JSONObject(new OkHttpClient().newCall(req).execute().body().string());
    }

    @Test
    public void registerLoginLinkAndUnlink() throws Exception {
        SdkServer s = rule.server;
        JSONObject reg = post("/sdk/user4/account_register", "package", s.encrypt("dev1"),
                "account_id", s.encrypt("player1"), "account_pwd", s.encrypt("secret1"));
        assertEquals(1, reg.getInt("ret"));
        assertEquals(2, post("/sdk/user4/account_login", "account_id", s.encrypt("player1"), "account_pwd", s.encrypt("wrong11")).getInt("ret"));
        assertEquals(4, post("/sdk/user4/account_register", "account_id", s.encrypt("player2"), "account_pwd", s.encrypt("x")).getInt("ret"));

        JSONObject login = post("/sdk/user1/login", "type", "account", "custom_token", reg.getJSONObject("content").getString("custom_token"));
        String cred = login.getJSONObject("content").getString("custom_token");
        assertEquals(reg.getJSONObject("content").getString("uid"), login.getJSONObject("content").getString("uid"));
        assertEquals(2, post("/sdk/user1/token", "token", reg.getJSONObject("content").getString("token")).getInt("ret"));

        assertEquals("fb", post("/sdk/user1/link", "token", cred, "type", "fb", "access_token", "fb-7").getJSONObject("content").getString("links"));
        JSONObject fb = post("/sdk/user1/login", "type", "fb", "access_token", "fb-7");
        assertEquals(login.getJSONObject("content").getString("uid"), fb.getJSONObject("content").getString("uid"));
        String token = fb.getJSONObject("content").getString("token");
        assertEquals("1700000000,1", post("/sdk/user/info", "token", token).getJSONObject("content").getString("data"));
        assertEquals("", post("/sdk/user1/unlink", "token", token, "type", "fb").getJSONObject("content").getString("links"));
    }
}
