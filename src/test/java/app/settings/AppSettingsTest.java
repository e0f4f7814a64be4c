package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aSavedSettingIsReadBackAfterAReloadUnderItsReadersName() {
        AppSettings.loadSettings(context);
        // The settings screen writes the theme as setAppTheme; ThemeHelper reads getSavedThemeName.
        AppSettings.setAppTheme("pink");
        AppSettings.savePassword("1234");
        AppSettings.save(context);

        AppSettings.setAppTheme("blue");
        AppSettings.reloadSettings(context);

        assertEquals("pink", AppSettings.getSavedThemeName());
        assertEquals("1234", AppSettings.password(context));
    }

    @Test
    public void theProChecksAnswerNotBought() {
        AppSettings.loadSettings(context);
        assertFalse(AppSettings.isPro());
        assertFalse(AppSettings.isProVersion());
        assertFalse(AppSettings.isProPurchased());
        assertFalse(AppSettings.isAdFree());
    }
}
