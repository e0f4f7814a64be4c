package activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The base of every screen of the app (actMain, actOption, actPassDialog, actViewImage,
 * ReaderActivity): an AppCompatActivity, so that dialogs, the fingerprint prompt and the
 * activity result launchers can be hosted by any of them.
 */
public class BaseActivity extends AppCompatActivity {
}
