package app.settings;

import android.os.Build;

import androidx.biometric.BiometricPrompt;
import androidx.core.content.a_2;

import com.alvario.easyview.image.R;

import activity.BaseActivity;
import app.util.FileUtils;

import java.util.concurrent.Executor;

public class FingerprintAuth
{
	public interface AuthCallback
	{
		void onSuccess();
		void onFailure(int errorCode, String errString);
		void onError(int errorCode, String errString);
	}

	/**
	 * Authenticates the user using fingerprint.
	 */
	public boolean authenticate(final BaseActivity activity, final AuthCallback callback)
	{
		// Always returns false, and the result arrives later through callback. A null activity or
		// callback returns without any callback. Below API 16, or if setup throws, onFailure(0,
		// "") is called.
		if (activity == null)
			return false;

		if (callback == null)
			return false;

		try
		{
			if (Build.VERSION.SDK_INT < 16)
			{
				callback.onFailure(0, "");
				return false;
			}

			Executor executor = a_2.h(activity);

			BiometricPrompt biometricPrompt = new BiometricPrompt(activity, executor,
				new BiometricPrompt.a_2()
			{
				@Override
				public void c(BiometricPrompt.b_2 result)
				{
					super.c(result);

					if (callback != null)
						callback.onSuccess();
				}

				@Override
				public void a(int errCode, CharSequence errString)
				{
					super.a(errCode, errString);

					if (callback != null)
					{
						// Cancellation and unlisted errors go to onError. Missing biometrics,
						// missing or unavailable hardware and permanent lockout go to onFailure.
						if (errCode == BiometricPrompt.ERROR_CANCELED)
							callback.onError(errCode, errString.toString());
						else if (errCode == BiometricPrompt.ERROR_NO_BIOMETRICS || errCode == BiometricPrompt.ERROR_HW_NOT_PRESENT
							|| errCode == BiometricPrompt.ERROR_HW_UNAVAILABLE)
						{
							callback.onFailure(errCode, errString.toString());
						}
						else if (errCode == BiometricPrompt.ERROR_LOCKOUT_PERMANENT)
							callback.onFailure(errCode, errString.toString());
						else
							callback.onError(errCode, errString.toString());
					}
				}

				@Override public void b() { super.b(); }
			});

			// prompt texts
			BiometricPrompt.d_2 promptInfo = new BiometricPrompt.d_2.a_2().
				d(FileUtils.getStringRes(activity, R.string.fingerprint_title))
				.c(FileUtils.getStringRes(activity, R.string.fingerprint_memo))
				.b(FileUtils.getStringRes(activity, android.R.string.cancel)).a();

			// present the screen
			biometricPrompt.a(promptInfo);
		}
		catch (Exception ignored)
		{
			callback.onFailure(0, "");
		}

		return false;
	}
}
