package app.settings;

import android.content.pm.PackageManager;
import android.os.Build;

import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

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
		// "") is called; without a fingerprint sensor, onFailure(ERROR_HW_NOT_PRESENT, "").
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

			// A device without a fingerprint sensor reports missing hardware, so the password is
			// asked instead.
			if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT))
			{
				callback.onFailure(BiometricPrompt.ERROR_HW_NOT_PRESENT, "");
				return false;
			}
			Executor executor = ContextCompat.getMainExecutor(activity);

			BiometricPrompt biometricPrompt = new BiometricPrompt(activity, executor,
				new BiometricPrompt.AuthenticationCallback()
			{
				@Override
				public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result)
				{
					super.onAuthenticationSucceeded(result);

					if (callback != null)
						callback.onSuccess();
				}

				@Override
				public void onAuthenticationError(int errCode, CharSequence errString)
				{
					super.onAuthenticationError(errCode, errString);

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

				@Override public void onAuthenticationFailed() { super.onAuthenticationFailed(); }
			});

			// prompt texts
			BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder().
				setTitle(FileUtils.getStringRes(activity, R.string.fingerprint_title))
				.setDescription(FileUtils.getStringRes(activity, R.string.fingerprint_memo))
				.setNegativeButtonText(FileUtils.getStringRes(activity, android.R.string.cancel)).build();

			// present the screen
			biometricPrompt.authenticate(promptInfo);
		}
		catch (Exception ignored)
		{
			callback.onFailure(0, "");
		}

		return false;
	}
}
