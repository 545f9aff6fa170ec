/*
 * A WireGuard VPN client whose screens are built in code. The login form posts credentials to a
 * JSON API. The returned bearer token is used to fetch the online nodes, and a dashboard then lets
 * the user pick a node and toggle the tunnel. Network calls and tunnel changes run on one
 * background executor, while views are built and changed on the UI thread through runOnUiThread.
 * Connecting walks the online nodes in turn from the chosen one: for each it requests a config,
 * raises the tunnel and probes for internet access until one works. The token, ids, data,
 * selected, connectStart and verifying fields are shared between the executor and the UI thread.
 */
package nl.valtetra.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import com.wireguard.android.backend.Backend;
import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Statistics;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each screen is rebuilt from scratch and set as the content view, so the view fields below point
 * at whichever screen was built last.
 */
public final class MainActivity extends Activity {
    /**
     * Base URL for the account API, which a JVM system property can override; request appends
     * paths such as /api/v1/login to it.
     */
    static final String API = System.getProperty("valtetra.api", "https://api.service.example");
    /**
     * Probe endpoints used by waitForInternet; a 2xx or 3xx reply from either one counts as
     * reachable internet.
     */
    static final String CHECK = System.getProperty("valtetra.check", "https://connectivitycheck.gstatic.com/generate_204"), TRACE = System.getProperty("valtetra.trace", "https://1.1.1.1/cdn-cgi/trace");
    /**
     * One thread runs all logins, node loads and tunnel changes in submission order, so a connect
     * attempt and a toggle-off never overlap.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Parallel lists that loadNodes clears and fills together: ids.get(i) is the node id sent to
     * /api/v1/connect, and data.get(i) is the JSON shown on card i.
     */
    final ArrayList<Integer> ids = new ArrayList<>();
    final ArrayList<JSONObject> data = new ArrayList<>();
    Backend backend;
    String token = "", account = "";
    /**
     * selected is the highlighted card and connectStart is where connect begins its rotation; -1
     * means no choice yet.
     */
    int selected = -1, connectStart = -1;
    /**
     * Set while connect tests nodes, because the tunnel goes up and down during testing and
     * renderState must not show those changes. Volatile because the executor writes it and the UI
     * thread reads it.
     */
    volatile boolean verifying = false;
    Config pending;
    EditText email, password;
    Button power; TextView status, route; LinearLayout list;
    static final int BG = Color.rgb(7, 21, 39), CARD = Color.rgb(18, 42, 76), SEL = Color.rgb(7, 40, 48), GREEN = Color.rgb(19, 222, 112);
    /**
     * The backend tracks the tunnel by this object, and every state change it reports is passed to
     * renderState on the UI thread.
     */
    final Tunnel tunnel = new Tunnel() { public String getName() { return "VALTETRA"; } public void onStateChange(State state) { runOnUiThread(() -> renderState(state)); } };

    /**
     * The backend is created before any screen, because the header, toggle and up() all query it.
     */
    @Override public void onCreate(Bundle b) { super.onCreate(b); backend = new GoBackend(this); showLogin(); }
    /**
     * shutdown lets a task that is already queued finish but accepts no new ones.
     */
    @Override protected void onDestroy() { io.shutdown(); super.onDestroy(); }
    /**
     * Converts dp to pixels with rounding; at density 2.0, dp(20) gives 40 px.
     */
    int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    TextView text(String s, int sp, int color) { TextView t = new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(color); return t; }
    /**
     * A stroke color of 0 means no border. Otherwise the border is always 1 dp wide.
     */
    GradientDrawable bg(int color, int radius, int strokeColor) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radius)); if (strokeColor != 0) d.setStroke(dp(1), strokeColor); return d; }
    /**
     * Must run after v has been added to a parent, since it casts the existing layout params to
     * margin params.
     */
    void margin(View v, int top, int bottom) { ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams(); p.topMargin = dp(top); p.bottomMargin = dp(bottom); v.setLayoutParams(p); }
    LinearLayout page() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); l.setPadding(dp(20), dp(24), dp(20), dp(20)); l.setBackgroundColor(BG); return l; }

    LinearLayout header(boolean dashboard) {
        LinearLayout h = new LinearLayout(this); h.setGravity(Gravity.CENTER_VERTICAL);
        ImageView mark = new ImageView(this); mark.setImageResource(R.drawable.dr_logo); h.addView(mark, new LinearLayout.LayoutParams(dp(38), dp(38)));
        TextView brand = text("VALTETRA", 20, Color.WHITE); brand.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(0, dp(44), 1); bp.leftMargin = dp(10); brand.setGravity(Gravity.CENTER_VERTICAL); h.addView(brand, bp);
        // Logout stops the tunnel in the background only if it is up, then clears the token and
        // returns to the login screen without waiting for the stop.
        if (dashboard) { TextView exit = text("退出", 14, Color.rgb(150, 173, 205)); exit.setGravity(Gravity.CENTER); exit.setOnClickListener(x -> { if (up()) io.execute(() -> { try { backend.setState(tunnel, Tunnel.State.DOWN, null); } catch (Exception ignored) {} }); token = ""; showLogin(); }); h.addView(exit, new LinearLayout.LayoutParams(dp(54), dp(44))); }
        return h;
    }

    /**
     * The secret flag switches between password masking and email input type; both fields are
     * single-line.
     */
    EditText input(String hint, boolean secret) { EditText e = new EditText(this); e.setHint(hint); e.setTextSize(16); e.setSingleLine(); e.setTextColor(Color.WHITE); e.setHintTextColor(Color.rgb(113, 139, 175)); e.setPadding(dp(16), 0, dp(16), 0); e.setBackground(bg(Color.rgb(14, 34, 61), 12, Color.rgb(42, 70, 108))); e.setInputType(secret ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS); return e; }

    /**
     * Rebuilds the login screen and points email, password and status at its new views.
     */
    void showLogin() {
        LinearLayout l = page(); l.addView(header(false)); l.addView(new Space(this), new LinearLayout.LayoutParams(1, dp(64)));
        TextView t = text("欢迎使用 VALTETRA", 27, Color.WHITE); t.setTypeface(Typeface.DEFAULT_BOLD); l.addView(t); TextView sub = text("登录账号后选择线路即可安全连接", 14, Color.rgb(145, 166, 196)); l.addView(sub); margin(sub, 8, 28);
        email = input("邮箱", false); password = input("密码", true); l.addView(email, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(54))); margin(email, 0, 14); l.addView(password, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(54))); margin(password, 0, 18);
        Button login = new Button(this); login.setText("登录"); login.setTextColor(Color.WHITE); login.setTextSize(16); login.setAllCaps(false); login.setBackground(bg(Color.rgb(12, 105, 232), 12, 0)); l.addView(login, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(54))); status = text("", 13, Color.rgb(255, 105, 115)); l.addView(status); margin(status, 14, 0);
        login.setOnClickListener(v -> login(login)); setContentView(l);
    }

    void login(Button b) {
        // The email is trimmed but the password is not; if either is empty, it stops here before
        // any request is made.
        account = email.getText().toString().trim(); if (account.isEmpty() || password.length() == 0) { status.setText("请输入邮箱和密码"); return; }
        // On success the button stays disabled, because loadNodes replaces the whole screen. On
        // failure it is re-enabled and the server's message is shown. The credentials are sent
        // with the device id and a manufacturer and model name.
        b.setEnabled(false); b.setText("登录中…"); io.execute(() -> { try { JSONObject body = new JSONObject().put("email", account).put("password", password.getText().toString()).put("device_id", deviceId()).put("device_name", Build.MANUFACTURER + " " + Build.MODEL).put("platform", "android"); token = new JSONObject(request("POST", "/api/v1/login", body.toString(), null)).getString("token"); loadNodes(); } catch (Exception e) { runOnUiThread(() -> { b.setEnabled(true); b.setText("登录"); error(e); }); } });
    }

    /**
     * Runs on the executor and keeps only nodes whose online flag is true, so card positions match
     * list positions. A thrown error here reaches login's catch block.
     */
    void loadNodes() throws Exception { JSONArray a = new JSONArray(request("GET", "/api/v1/nodes", null, token)); ids.clear(); data.clear(); for (int i = 0; i < a.length(); i++) { JSONObject n = a.getJSONObject(i); if (n.optBoolean("online")) { ids.add(n.getInt("id")); data.add(n); } } runOnUiThread(this::dashboard); }

    /**
     * Builds the dashboard and preselects the first node, so the power button can connect at once;
     * with an empty list nothing is preselected.
     */
    void dashboard() {
        LinearLayout l = page(); l.addView(header(true)); power = new Button(this); power.setText("⏻"); power.setTextSize(42); power.setTextColor(Color.rgb(155, 173, 199)); power.setBackground(bg(Color.rgb(15, 39, 72), 60, Color.rgb(29, 62, 108))); LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(dp(112), dp(112)); pp.gravity = Gravity.CENTER_HORIZONTAL; pp.topMargin = dp(34); l.addView(power, pp);
        status = text("未连接", 19, Color.WHITE); status.setTypeface(Typeface.DEFAULT_BOLD); status.setGravity(Gravity.CENTER); l.addView(status); margin(status, 14, 0); route = text("选择线路后点击连接", 13, Color.rgb(137, 160, 191)); route.setGravity(Gravity.CENTER); l.addView(route); margin(route, 8, 28);
        // The trailing weighted Space pushes the account line to the bottom, which works because
        // the ScrollView fills the viewport.
        TextView label = text("选择线路", 14, Color.rgb(160, 181, 210)); l.addView(label); margin(label, 0, 10); list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); l.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); for (int i = 0; i < data.size(); i++) addCard(i, data.get(i)); if (!data.isEmpty()) select(0); l.addView(new Space(this), new LinearLayout.LayoutParams(1, 0, 1));
        TextView user = text(account + "    ·    默认 3 台设备", 12, Color.rgb(126, 153, 190)); user.setGravity(Gravity.CENTER); l.addView(user); margin(user, 16, 2); power.setOnClickListener(x -> toggle());
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.addView(l); setContentView(scroll);
    }

    /**
     * The index captured by the click listener is the node's position in both data and ids.
     */
    void addCard(int index, JSONObject n) {
        LinearLayout c = new LinearLayout(this); c.setGravity(Gravity.CENTER_VERTICAL); c.setPadding(dp(16), dp(12), dp(16), dp(12)); c.setBackground(bg(CARD, 13, Color.rgb(35, 66, 105)));
        TextView flag = text(code(n.optString("region")), 17, Color.WHITE); flag.setTypeface(Typeface.DEFAULT_BOLD); flag.setGravity(Gravity.CENTER); c.addView(flag, new LinearLayout.LayoutParams(dp(48), dp(50)));
        LinearLayout info = new LinearLayout(this); info.setOrientation(LinearLayout.VERTICAL); TextView name = text(n.optString("name"), 16, Color.WHITE); name.setTypeface(Typeface.DEFAULT_BOLD); info.addView(name); info.addView(text(n.optString("region"), 12, Color.rgb(150, 173, 205))); c.addView(info, new LinearLayout.LayoutParams(0, dp(50), 1));
        c.addView(text("●", 16, GREEN), new LinearLayout.LayoutParams(dp(24), dp(50))); list.addView(c, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(76))); margin(c, 0, 10); c.setOnClickListener(x -> select(index));
    }

    /**
     * Maps region text to a short badge by substring, checked in order; for example, a region
     * containing 香港 gives HK, and unmatched regions get a generic symbol.
     */
    String code(String r) { return r.contains("香港") ? "HK" : r.contains("美国") ? "US" : r.contains("西班牙") ? "SP" : r.contains("备用") ? "↗" : "◎"; }

    /**
     * Restyles every card and gives only the chosen one the green border. The route line changes
     * only while the tunnel is down, so a live connection's route text stays in place.
     */
    void select(int index) { selected = index; for (int i = 0; i < list.getChildCount(); i++) list.getChildAt(i).setBackground(bg(i == index ? SEL : CARD, 13, i == index ? GREEN : Color.rgb(35, 66, 105))); if (!up()) route.setText(data.get(index).optString("name") + " · " + data.get(index).optString("region")); }

    /**
     * If the tunnel is up, this only takes it down and leaves re-enabling the button to
     * renderState. Otherwise it needs a selection and records it as connectStart.
     * VpnService.prepare returns null once consent exists, and connect then runs directly;
     * otherwise the consent activity is started with request code 50.
     */
    void toggle() { power.setEnabled(false); io.execute(() -> { try { if (backend.getState(tunnel) == Tunnel.State.UP) { verifying = false; backend.setState(tunnel, Tunnel.State.DOWN, null); return; } int start = selected; if (start < 0) throw new Exception("请选择线路"); connectStart = start; verifying = true; runOnUiThread(() -> { status.setText("连接中…"); status.setTextColor(Color.WHITE); }); Intent intent = VpnService.prepare(this); if (intent != null) runOnUiThread(() -> startActivityForResult(intent, 50)); else connect(); } catch (Exception e) { verifying = false; error(e); runOnUiThread(() -> power.setEnabled(true)); } }); }

    /**
     * A denied consent, or any other request code, takes the else branch, which clears verifying
     * and re-enables the button.
     */
    @Override protected void onActivityResult(int code, int result, Intent data) { super.onActivityResult(code, result, data); if (code == 50 && result == RESULT_OK) io.execute(this::connect); else { verifying = false; status.setText("未授权 VPN 权限"); power.setEnabled(true); } }

    // Tries every online node, starting from the chosen one, until one actually reaches the internet.
    void connect() {
        // With no nodes the loop never runs, and the generic no-node error below is reported.
        int total = data.size(); Exception lastError = null;
        for (int offset = 0; offset < total; offset++) {
            // Wraps around the list; with 4 nodes and connectStart 2, the order tried is 2, 3, 0,
            // 1.
            int index = (connectStart + offset) % total;
            try {
                JSONObject json = data.get(index);
                runOnUiThread(() -> { status.setText("正在验证线路…"); route.setText("测试 " + json.optString("name") + " · " + (index == connectStart ? "首选线路" : "自动切换")); });
                JSONObject body = new JSONObject().put("node_id", ids.get(index));
                // Asks the server for a fresh config for this node; an error reply throws, and the
                // catch moves on to the next node.
                JSONObject resp = new JSONObject(request("POST", "/api/v1/connect", body.toString(), token));
                pending = Config.parse(new BufferedReader(new StringReader(resp.getString("conf"))));
                // A tunnel left up from a previous step is taken down first, so the UP call below
                // starts from DOWN with the new config.
                if (backend.getState(tunnel) == Tunnel.State.UP) backend.setState(tunnel, Tunnel.State.DOWN, null);
                backend.setState(tunnel, Tunnel.State.UP, pending);
                // On success the loop ends: the working node becomes the selection, and verifying
                // is cleared before renderState so the real state is shown.
                if (waitForInternet()) { selected = index; verifying = false; runOnUiThread(() -> { select(index); renderState(Tunnel.State.UP); }); return; }
                lastError = new Exception("线路未完成握手");
                // A node that fails the probe has its tunnel taken down before the next node is
                // tried.
                backend.setState(tunnel, Tunnel.State.DOWN, null);
            } catch (Exception e) { lastError = e; try { backend.setState(tunnel, Tunnel.State.DOWN, null); } catch (Exception ignored) {} }
        }
        // If no node was tried, a generic "no usable node" error is used. The status line names the
        // last error.
        verifying = false; if (lastError == null) lastError = new Exception("没有可用线路"); Exception failure = lastError;
        // The failure message is shown in red, and the button is re-enabled so the user can retry.
        runOnUiThread(() -> { status.setText("连接失败：" + failure.getMessage()); status.setTextColor(Color.rgb(255, 105, 115)); route.setText("当前网络无法建立 VPN，请切换 Wi-Fi/移动数据后重试"); power.setEnabled(true); });
    }

    /**
     * Polls for up to 18 s with 1.8 s sleeps, which gives about ten rounds; each round can take
     * longer while probes wait on their 3.5 s timeouts. An interrupt returns false and restores
     * the interrupt flag.
     */
    boolean waitForInternet() { long deadline = System.currentTimeMillis() + 18000; while (System.currentTimeMillis() < deadline) { if (probe(CHECK) || probe(TRACE) || tunnelHasTraffic()) return true; try { Thread.sleep(1800); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return false; } } return false; }
    /**
     * Fallback when both probes fail: more than 1024 bytes both received and sent through the
     * tunnel counts as working, and any error counts as not working.
     */
    boolean tunnelHasTraffic() { try { Statistics s = backend.getStatistics(tunnel); return s.totalRx() > 1024 && s.totalTx() > 1024; } catch (Exception e) { return false; } }
    /**
     * A timestamp parameter, joined with ? or & as the URL needs, plus disabled caching, keeps a
     * cached answer from passing the probe; the trace URL becomes …/trace?t=<millis>. Any
     * exception, or a code outside 200–399, means failure.
     */
    boolean probe(String url) { HttpURLConnection c = null; try { c = (HttpURLConnection) new URL(url + (url.contains("?") ? "&" : "?") + "t=" + System.currentTimeMillis()).openConnection(); c.setConnectTimeout(3500); c.setReadTimeout(3500); c.setUseCaches(false); c.setRequestProperty("Connection", "close"); int code = c.getResponseCode(); return code >= 200 && code < 400; } catch (Exception ignored) { return false; } finally { if (c != null) c.disconnect(); } }

    /**
     * Any backend error counts as not up.
     */
    boolean up() { try { return backend.getState(tunnel) == Tunnel.State.UP; } catch (Exception e) { return false; } }
    void renderState(Tunnel.State state) {
        // While verifying, the tunnel changes caused by node testing are hidden behind the
        // verifying text, and the button stays disabled.
        boolean connected = state == Tunnel.State.UP; if (verifying) { status.setText("正在验证线路…"); power.setEnabled(false); return; }
        status.setText(connected ? "已连接" : "未连接"); status.setTextColor(Color.WHITE); power.setTextColor(connected ? GREEN : Color.rgb(155, 173, 199));
        power.setBackground(bg(connected ? Color.rgb(8, 49, 54) : Color.rgb(15, 39, 72), 60, connected ? GREEN : Color.rgb(29, 62, 108))); power.setEnabled(true);
        // The route line names the node only when connected with a valid selection.
        if (connected && selected >= 0) route.setText("线路：" + data.get(selected).optString("name") + " · 外网可用");
    }
    /**
     * Falls back to a random UUID when ANDROID_ID is null, so each call then returns a different
     * id.
     */
    String deviceId() { String v = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID); return v == null ? UUID.randomUUID().toString() : v; }
    /**
     * Posts to the UI thread so the executor can call it; status is null-checked because it may
     * not exist yet.
     */
    void error(Exception e) { runOnUiThread(() -> { if (status != null) { status.setText("错误：" + e.getMessage()); status.setTextColor(Color.rgb(255, 105, 115)); } }); }

    /**
     * Sends an optional JSON body with an optional bearer token. It returns the body as text for
     * codes below 400 and throws for codes of 400 and above.
     */
    String request(String method, String path, String body, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(API + path).openConnection(); c.setRequestMethod(method); c.setConnectTimeout(12000); c.setReadTimeout(15000); c.setRequestProperty("Content-Type", "application/json"); if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        // The body is written as UTF-8 only when one is given; GET calls pass null.
        if (body != null) { c.setDoOutput(true); try (OutputStream out = c.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); } }
        // Error bodies must be JSON or empty. The message comes from "message", then "error", then a
        // fixed fallback.
        int code = c.getResponseCode(); String raw; try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) { raw = in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8); } finally { c.disconnect(); } if (code >= 400) { JSONObject e = raw.isEmpty() ? new JSONObject() : new JSONObject(raw); throw new Exception(e.optString("message", e.optString("error", "请求失败"))); } return raw;
    }
    /**
     * Copies in 8 KB chunks until read returns a count that is not positive, which includes -1 at
     * end of stream.
     */
    byte[] readAll(InputStream in) throws IOException { ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] b = new byte[8192]; int n; while ((n = in.read(b)) > 0) out.write(b, 0, n); return out.toByteArray(); }
}
