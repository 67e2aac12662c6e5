/*
 * Inflates the splash layout through a ContextThemeWrapper that puts AppTheme on the application.
 * It then checks that the layout's first child is a text view showing the app_name string. The
 * test fails if the app's layout, theme or string resources do not resolve.
 */
package com.galmetra.main;

import static org.junit.Assert.assertEquals;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import org.robolectric.RuntimeEnvironment;

import com.garvolix.galmetra.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's own layout inflates under the app's theme from the resource apk that aapt builds. */
@RunWith(RobolectricTestRunner.class)
public class LayoutInflationTest {
    @Test
    public void splashLayoutInflatesUnderAppTheme() {
        ContextThemeWrapper themed = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        View root = LayoutInflater.from(themed).inflate(R.layout.splashscreen, null);
        TextView title = (TextView) ((ViewGroup) root).getChildAt(0);
        assertEquals(themed.getString(R.string.app_name), title.getText().toString());
    }
}
