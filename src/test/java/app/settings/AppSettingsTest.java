/*
 * Robolectric tests of the static AppSettings store, each run against the application context and
 * calling loadSettings before anything is read. The first test checks that a saved value survives
 * a reload, which discards a later unsaved change. The other two check that every pro query
 * answers false by default. They also check that neither a stored preference flag nor a restored
 * backup line makes pro bought, and that only the test override hides the options screen's
 * purchase layout.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import com.alvario.easyview.image.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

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

        // Changed after save and not saved again, so the reload must discard it and give back
        // pink, not blue.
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

    @Test
    public void neitherAStoredFlagNorARestoredBackupBuysThePro() throws Exception {
        // Written straight into the preferences before loadSettings runs, as if it had been stored
        // earlier; commit writes it at once.
        context.getSharedPreferences("easyview_settings", Context.MODE_PRIVATE).edit().putBoolean("pro_purchased", true).commit();
        File backup = File.createTempFile("EasyView_", ".ezvcfg");
        // A one-line backup file setting the same key to true.
        Files.write(backup.toPath(), "pro_purchased\tb\ttrue\n".getBytes());
        AppSettings.loadSettings(context);
        // The restore reports success, so the file was read, yet the flag still stays false below.
        assertTrue(AppSettings.restoreConfig(context, backup.getPath(), true, new DisplayFlags(true)));
        assertFalse(AppSettings.isProPurchased());

        // The settings screen offers the purchase until it is bought (a test's own call here).
        com.alvario.easyview.actOption option = Robolectric.setupActivity(com.alvario.easyview.actOption.class);
        assertEquals(View.VISIBLE, option.findViewById(R.id.layout_ProBuy).getVisibility());
        // A new activity is set up after the override, so the screen is built with pro counted as
        // bought.
        AppSettings.setProPurchasedForTest(true);
        try {
            option = Robolectric.setupActivity(com.alvario.easyview.actOption.class);
            assertNotEquals(View.VISIBLE, option.findViewById(R.id.layout_ProBuy).getVisibility());
        } finally {
            // Cleared in finally so the static override cannot leak into later tests, even when
            // the assertion fails.
            AppSettings.setProPurchasedForTest(false);
        }
    }
}
