package nl.valtetra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** The view under root that shows exactly this text, or null. */
    static TextView find(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) { TextView t = find(((ViewGroup) root).getChildAt(i), text); if (t != null) return t; }
        return null;
    }

    @Test public void opensOnLoginScreen() {
        MainActivity a = Launch.open(); View root = a.findViewById(android.R.id.content);
        LinearLayout header = (LinearLayout) ((ViewGroup) ((ViewGroup) root).getChildAt(0)).getChildAt(0);
        assertNotNull(((ImageView) header.getChildAt(0)).getDrawable()); assertNotNull(find(header, "VALTETRA"));
        assertEquals("邮箱", a.email.getHint().toString()); assertEquals("密码", a.password.getHint().toString()); assertNotNull(find(root, "登录"));
    }
}
