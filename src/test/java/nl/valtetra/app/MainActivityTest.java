/*
 * Drives MainActivity through its real views against the ApiStub server that Launch.open starts,
 * then checks the status and route texts, the node list and the tunnel that the app leaves in the
 * ShadowGoBackend. Helpers type into fields and click buttons found by their label, and settle
 * must follow each click that starts io work, or assertions see the screen before the result is
 * posted. The ApiStub is static and shared by every test, so a test that changes a node's online
 * flag restores all six in a finally block.
 */
package nl.valtetra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wireguard.config.Peer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowVpnService;

import nl.valtetra.stubs.ShadowGoBackend;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    MainActivity a;

    /** The view under root that shows exactly this text, or null. */
    static TextView find(View root, String text) {
        // Matches only the whole displayed text, so "登录" does not match a longer label that
        // contains it.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        // Depth-first in child order, so the first matching view wins when a label appears twice.
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) { TextView t = find(((ViewGroup) root).getChildAt(i), text); if (t != null) return t; }
        return null;
    }
    TextView find(String text) { return find(a.findViewById(android.R.id.content), text); }
    /** Lets the io thread finish what it was given, then runs what it posted to the screen. */
    void settle() throws Exception { a.io.submit(() -> {}).get(); shadowOf(Looper.getMainLooper()).idle(); }
    /**
     * The login button is found again on each call, so this fails with a NullPointerException once
     * the login screen is gone.
     */
    void logIn(String email, String password) throws Exception { a.email.setText(email); a.password.setText(password); find("登录").performClick(); settle(); }
    void loggedIn() throws Exception { a = Launch.open(); logIn("demo@service.example", "demo1234"); }
    /**
     * The app's GoBackend runs as ShadowGoBackend, so its tunnel and config fields show what the
     * app last set up or took down.
     */
    ShadowGoBackend device() { return Shadow.extract(a.backend); }
    /** Connects with VPN consent already granted. */
    void connected() throws Exception { ShadowVpnService.setPrepareResult(null); a.power.performClick(); settle(); assertEquals("已连接", a.status.getText().toString()); }

    @Test public void opensOnLoginScreen() throws Exception {
        // The header is the first child of the first view under the content root, with the logo
        // image ahead of the title.
        a = Launch.open(); LinearLayout header = (LinearLayout) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertNotNull(((ImageView) header.getChildAt(0)).getDrawable()); assertNotNull(find(header, "VALTETRA"));
        assertEquals("邮箱", a.email.getHint().toString()); assertEquals("密码", a.password.getHint().toString()); assertNotNull(find("登录"));
    }

    @Test public void logsInOnlyWithBothFieldsAndTheRightPassword() throws Exception {
        a = Launch.open(); logIn("  ", "demo1234"); assertEquals("请输入邮箱和密码", a.status.getText().toString());
        a.status.setText(""); logIn("demo@service.example", ""); assertEquals("请输入邮箱和密码", a.status.getText().toString()); assertTrue(find("登录").isEnabled());
        logIn("demo@service.example", "wrong"); assertEquals("错误：邮箱或密码错误", a.status.getText().toString()); assertTrue(find("登录").isEnabled());
        // Surrounding spaces are trimmed from the email before login, since the account row shows
        // the bare address.
        logIn(" demo@service.example ", "demo1234"); assertNotNull(find("demo@service.example    ·    默认 3 台设备"));
    }

    @Test public void listsOnlineNodesAndChoosesOne() throws Exception {
        // Five rows for six nodes: node 3 is offline in the data, as the finally block in
        // switchesPastNodesThatFail restores it.
        loggedIn(); String[] codes = {"HK", "US", "SP", "◎", "↗"}; assertEquals(codes.length, a.list.getChildCount());
        for (int i = 0; i < codes.length; i++) assertEquals(codes[i], ((TextView) ((ViewGroup) a.list.getChildAt(i)).getChildAt(0)).getText().toString());
        assertEquals(0, a.selected); assertEquals("香港 01 · 中国香港", a.route.getText().toString());
        a.list.getChildAt(2).performClick(); assertEquals(2, a.selected); assertEquals("马德里 04 · 西班牙 马德里", a.route.getText().toString());
    }

    @Test public void connectsAfterVpnConsent() throws Exception {
        loggedIn(); a.power.performClick(); settle();
        // Without a preset prepare result the first click asks for VPN consent; returning
        // RESULT_OK to that request is what lets the connect finish.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null); settle();
        assertEquals("已连接", a.status.getText().toString()); assertEquals("线路：香港 01 · 外网可用", a.route.getText().toString());
        // The peer comes from the conf the server built for node 1, so the key and endpoint must
        // equal that node's data.
        Peer peer = device().config.getPeers().get(0); assertEquals(Launch.api.node(1).getString("public_key"), peer.getPublicKey().toBase64()); assertEquals("hk1.service.example:51820", peer.getEndpoint().get().toString());

        // A second login opens a fresh activity on the same server, and cancelled consent must
        // leave no tunnel.
        loggedIn(); a.power.performClick(); settle(); shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("未授权 VPN 权限", a.status.getText().toString()); assertTrue(a.power.isEnabled()); assertNull(device().tunnel);
    }

    @Test public void disconnectsWithThePowerButton() throws Exception {
        loggedIn(); connected(); a.power.performClick(); settle();
        assertEquals("未连接", a.status.getText().toString()); assertTrue(a.power.isEnabled()); assertNull(device().tunnel);
    }

    @Test public void switchesPastNodesThatFail() throws Exception {
        // Row 3 is node 5, because node 3 is skipped; marking it offline after the list is shown
        // makes its connect fail.
        loggedIn(); a.list.getChildAt(3).performClick(); Launch.api.node(5).put("online", false);
        try {
            // After the failure the app moves on to row 4 (node 6) and connects there.
            connected(); assertEquals(4, a.selected); assertEquals("线路：备用 06 · 外网可用", a.route.getText().toString());
            // The highlight follows the node actually connected, not the row that was clicked.
            assertEquals(MainActivity.SEL, ((GradientDrawable) a.list.getChildAt(4).getBackground()).getColor().getDefaultColor());
            // Disconnect first, so the next click is a fresh connect with every node offline.
            a.power.performClick(); settle(); for (int id = 1; id <= 6; id++) Launch.api.node(id).put("online", false);
            // The server's refusal message is shown after the app's own failure prefix.
            a.power.performClick(); settle(); assertEquals("连接失败：线路不可用", a.status.getText().toString()); assertTrue(a.power.isEnabled()); assertNull(device().tunnel);
        } finally { for (int id = 1; id <= 6; id++) Launch.api.node(id).put("online", id != 3); }
    }

    @Test public void logsOutAndTakesTheTunnelDown() throws Exception {
        loggedIn(); connected(); find("退出").performClick(); settle();
        // Logging out clears the token to an empty string, not null.
        assertNull(device().tunnel); assertNotNull(find("登录")); assertEquals("", a.token);
    }
}
