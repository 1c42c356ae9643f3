/*
 * Checks the dialog's WebView client under Robolectric. An ordinary page URL is left to the
 * WebView and the dialog stays open. The happiness scheme's done URL is handled by the client and
 * dismisses the dialog.
 */
package com.ixvatro.DubaiHappinessMeter;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HappinessDialogTest {

    @Test
    public void surveyPageClosesTheDialogWhenDone() {
        HappinessDialog dialog = new HappinessDialog(Robolectric.buildActivity(Activity.class).setup().get());
        dialog.show();
        WebView web = dialog.getWebView();
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://survey.example/page2"));
        assertTrue(dialog.isShowing());
        // Returning true means the client consumed the URL instead of letting the WebView load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "happiness://done?rating=5"));
        assertFalse(dialog.isShowing());
    }
}
