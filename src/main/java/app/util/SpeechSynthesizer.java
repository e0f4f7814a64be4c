/*
 * Wraps the Android TextToSpeech engine. The constructor starts the engine asynchronously, and
 * onInit marks the wrapper initialized and ready. setUpListener must then run to build the
 * utterance parameters and attach progress callbacks that report finished speech to the
 * SpeechListener. setLanguage or applyLocale picks a locale, and speak formats text through two
 * TextBuffers before queueing it. Audio focus on Android O and later is requested separately, and
 * focus loss reaches the listener only while listening is on. maxLength and lastLength are static
 * and shared by every instance.
 */
package app.util;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Locale;

public class SpeechSynthesizer {
	public static interface SpeechListener {
		public void onLanguageSet(boolean firstTime);
		public void onLanguageUnavailable();
		public void onPause();
		public void onStop();
		public void onSpeechDone(String text, int length);
	}

	/**
	 * Holds the raw text; FileUtils.formatText writes its output into spokenBuffer, and that
	 * output is what gets spoken.
	 */
	private final TextBuffer sentenceBuffer = new TextBuffer();
	private final TextBuffer spokenBuffer = new TextBuffer();
	private AudioManager audioManager = null;
	private TextToSpeech tts = null;
	/**
	 * Base id built in setUpListener; each speak appends the current milliseconds so every
	 * utterance has its own id.
	 */
	private String utteranceId = "";
	/**
	 * Last applied percent values; -1 means none yet, so the first valid setter call always passes
	 * the equality check.
	 */
	private int pitch = -1;
	private int rate = -1;
	private boolean ready = false;
	private boolean speaking = false;
	private String currentText = "";
	private SpeechListener listener = null;
	private boolean focusRequested = false;
	private AudioFocusRequest audioFocusRequest = null;
	private boolean listening = false;
	private Bundle params = null;
	private boolean initialized = false;
	private static int maxLength = 300;
	/**
	 * Value passed to onSpeechDone: maxLength, or 0 when the text has no trailing breaks.
	 */
	private static int lastLength = maxLength;

	public SpeechSynthesizer(Context context) {
		try {
			currentText = "";
			initialized = false;
			// Initialization is asynchronous, so isReady stays false until onInit runs.
			tts = new TextToSpeech(context, status -> onInit(status));
		} catch (Exception e) {
			initialized = false;
		}
	}

	public static int getMaxLength() {
		return maxLength;
	}

	private void onInit(int status) {
		try {
			if (status == TextToSpeech.SUCCESS) {
				initialized = true;
				setReady(true);
			} else {
				initialized = false;
				setReady(false);
			}
		} catch (Exception e) {
			initialized = false;
		}
	}

	/**
	 * Every focus change clears focusRequested so the next requestAudioFocus builds a new request;
	 * a transient loss maps to onPause, a permanent loss to onStop, and gains are ignored.
	 */
	private void onAudioFocusChange(int focusChange) {
		focusRequested = false;
		if (! listening) return;

		try {
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
				if (isSpeaking() && listener != null) {
					listener.onPause();
				}
			} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
				if (isSpeaking() && listener != null) {
					listener.onStop();
				}
			}
		} catch (Exception ignored) {}
	}

	/**
	 * Clamps to 0..2000, for example -5 becomes 0, 2500 becomes 2000 and 300 stays 300.
	 */
	public static void setMaxLength(int length) {
		if (length < 0) length = 0;
		maxLength = length > 2000 ? 2000 : length;
	}

	public void speak(String text) {
		speakInternal(text, TextToSpeech.QUEUE_FLUSH);
	}

	public void stopSpeaking() {
		// Cleared before the engine stops, so isSpeaking reads false at once, without waiting for
		// engine callbacks.
		speaking = false;
		abandonAudioFocus();

		TextToSpeech engine = tts;
		if (engine == null) return;

		try {
			engine.stop();
		} catch (Exception ignored) {
		}
	}

	/**
	 * After this the engine is null, so isReady and isSpeaking stay false; only the constructor
	 * creates an engine, so the instance cannot speak again.
	 */
	public void shutdown() {
		speaking = false;
		abandonAudioFocus();

		TextToSpeech engine = tts;
		if (engine == null) return;

		try {
			engine.stop();
			engine.shutdown();
			tts = null;
		} catch (Exception e) {
		}

		tts = null;

		try {
			if (params != null) params.clear();
		} catch (Exception e) {
		}

		params = null;
	}

	public void stop() {
		stopSpeaking();
	}

	public boolean isReady() {
		if (tts == null) ready = false;
		return ready;
	}

	public TextToSpeech getEngine() {
		return tts;
	}

	/**
	 * Must run before speak so params carries the utterance id, built from the context's hash code
	 * and package name; if the engine is null the exception is swallowed after params is set, and
	 * no callbacks are attached.
	 */
	public void setUpListener(Context context) {
		try {
			currentText = "";
			int appId = context.hashCode();
			String packageName = context.getPackageName();
			utteranceId = appId + "-" + packageName;

			params = new Bundle();
			params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);

			tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
				@Override
				public void onAudioAvailable(String utteranceId, byte[] audio) {
					try {
						super.onAudioAvailable(utteranceId, audio);
					} catch (Exception ignored) {
					}
				}

				@Override
				public void onBeginSynthesis(String utteranceId, int sampleRateInHz, int audioFormat, int channelCount) {
					try {
						super.onBeginSynthesis(utteranceId, sampleRateInHz, audioFormat, channelCount);
					} catch (Exception ignored) {
					}
				}

				// Only completion notifies the listener, passing the last spoken text and the
				// static lastLength; errors and stops only update state.
				@Override
				public void onDone(String utteranceId) {
					try {
						onSpeakingChanged(false);
						if (listener != null) listener.onSpeechDone(currentText, lastLength);
					} catch (Exception ignored) {
					}
				}

				@Override
				public void onError(String utteranceId) {
					try {
						onSpeakingChanged(false);
					} catch (Exception ignored) {
					}
				}

				@Override
				public void onRangeStart(String utteranceId, int start, int end, int frame) {
					try {
						super.onRangeStart(utteranceId, start, end, frame);
					} catch (Exception ignored) {
					}
				}

				@Override
				public void onStart(String utteranceId) {
					try {
						onSpeakingChanged(true);
					} catch (Exception ignored) {
					}
				}

				@Override
				public void onStop(String utteranceId, boolean interrupted) {
					try {
						onSpeakingChanged(false);
						super.onStop(utteranceId, interrupted);
					} catch (Exception ignored) {
					}
				}

				@Override
				public void onError(String utteranceId, int errorCode) {
					try {
						onSpeakingChanged(false);
						super.onError(utteranceId, errorCode);
					} catch (Exception ignored) {
					}
				}
			});
		} catch (Exception ignored) {
		}
	}

	public boolean isInitialized() {
		return initialized;
	}

	private void onSpeakingChanged(boolean speaking) {
	}

	/**
	 * Reflects the flag set by speakInternal and the stop methods; a missing engine forces it
	 * false.
	 */
	public boolean isSpeaking() {
		if (tts == null) {
			speaking = false;
			return false;
		}

		return speaking;
	}

	private void abandonAudioFocus() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

		try {
			if (audioManager != null && audioFocusRequest != null) {
				audioManager.abandonAudioFocusRequest(audioFocusRequest);
			}
		} catch (Exception ignored) {
		}

		audioFocusRequest = null;
		focusRequested = false;
	}

	/**
	 * Below Android O focus is not requested and true is returned. focusRequested stops duplicate
	 * requests, returning true while an earlier one is held. Delayed gain is accepted, so a
	 * delayed result keeps focusRequested set but returns false. An exception also returns true.
	 */
	public boolean requestAudioFocus(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return true;
		}

		try {
			if (audioManager == null) {
				audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			}

			if (focusRequested) return true;
			focusRequested = true;

			AudioAttributes attributes = new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_MEDIA)
					.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
					.build();

			AudioManager.OnAudioFocusChangeListener focusChangeListener = focusChange -> {
				onAudioFocusChange(focusChange);
			};

			AudioFocusRequest focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
					.setAudioAttributes(attributes)
					.setAcceptsDelayedFocusGain(true)
					.setOnAudioFocusChangeListener(focusChangeListener)
					.build();

			audioFocusRequest = focusRequest;
			int result = audioManager.requestAudioFocus(focusRequest);
			if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) focusRequested = false;
			return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		} catch (Exception e) {
			focusRequested = false;
		}

		return true;
	}

	/**
	 * Ready can never be true without an engine, and clearing ready also clears speaking.
	 */
	public void setReady(boolean ready) {
		if (tts == null) ready = false;
		this.ready = ready;
		if (! ready) speaking = false;
	}

	/**
	 * Maps seven codes to Locale constants and passes other codes to forLanguageTag on Lollipop
	 * and later; "ZH" gives SIMPLIFIED_CHINESE, while "pt" on an older device, an empty code, or a
	 * null one (its toLowerCase throws) falls back to the default locale.
	 */
	public boolean setLanguage(String language, boolean firstTime) {
		Locale locale = null;

		try {
			language = language.toLowerCase();

			if (! language.isEmpty()) {
				switch (language) {
					case "ko":
						locale = Locale.KOREAN;
						break;
					case "en":
						locale = Locale.ENGLISH;
						break;
					case "ja":
						locale = Locale.JAPANESE;
						break;
					case "zh":
						locale = Locale.SIMPLIFIED_CHINESE;
						break;
					case "fr":
						locale = Locale.FRENCH;
						break;
					case "de":
						locale = Locale.GERMAN;
						break;
					case "it":
						locale = Locale.ITALIAN;
						break;
					default:
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							locale = Locale.forLanguageTag(language);
						}
				}
			} else {
				locale = Locale.getDefault();
			}
		} catch (Exception ignored) {}

		if (locale == null) locale = Locale.getDefault();
		return applyLocale(locale, firstTime);
	}

	/**
	 * Any engine result except LANG_MISSING_DATA counts as success, marks the wrapper ready and
	 * calls onLanguageSet. A null engine throws into the failure path, which clears ready, stops
	 * speech and calls onLanguageUnavailable. GlobalState is set to -90 during the attempt and 0
	 * on success.
	 */
	public boolean applyLocale(Locale locale, boolean firstTime) {
		try {
			GlobalState.setCurrent(-90);

			if (locale == null) {
				locale = Locale.getDefault();
			}

			if (tts.setLanguage(locale) != TextToSpeech.LANG_MISSING_DATA) {
				GlobalState.setCurrent(0);
				setReady(true);
				if (listener != null) listener.onLanguageSet(firstTime);
				return true;
			}

			GlobalState.setCurrent(-90);
		} catch (Exception ignored) {
		}

		try {
			setReady(false);

			if (tts != null) {
				onSpeakingChanged(false);
				tts.stop();
			}

			if (listener != null) listener.onLanguageUnavailable();
		} catch (Exception ignored) {
		}

		return false;
	}

	public void setListener(SpeechListener listener) {
		this.listener = listener;
	}

	/**
	 * Takes a percent from 50 to 200, so 150 sets 1.5; out-of-range or unchanged values are
	 * dropped, and so are calls made before the engine is ready, which are not applied later.
	 */
	public void setPitch(int pitch) {
		if (! isReady()) return;
		TextToSpeech engine = tts;
		if (engine == null) return;
		if (pitch < 50) return;
		if (pitch > 200) return;
		if (this.pitch == pitch) return;
		this.pitch = pitch;
		float value = pitch / 100.0F;

		try {
			engine.setPitch(value);
		} catch (Exception e) {
		}
	}

	/**
	 * Same rules as setPitch with a 50 to 500 percent range; 250 sets 2.5.
	 */
	public void setSpeechRate(int rate) {
		if (! isReady()) return;
		TextToSpeech engine = tts;
		if (engine == null) return;
		if (rate < 50) return;
		if (rate > 500) return;
		if (this.rate == rate) return;
		this.rate = rate;
		float speed = rate / 100.0F;

		try {
			engine.setSpeechRate(speed);
		} catch (Exception e) {
		}
	}

	public void setListening(boolean listening) {
		this.listening = listening;
	}

	/**
	 * Skipped before Lollipop or while not ready. If formatting throws, the unformatted text is
	 * still spoken. speaking is set before the engine call and cleared only if that call throws.
	 */
	private void speakInternal(String text, int queueMode) {
		try {
			if (FileUtils.isBeforeLollipop()) return;
			if (! isReady()) return;
			lastLength = getMaxLength();
			currentText = text;
			sentenceBuffer.setText(text);

			if (FileUtils.countTrailingBreaks(sentenceBuffer) <= 0) {
				lastLength = 0;
			}

			text = FileUtils.formatText(spokenBuffer, sentenceBuffer).trim();
		} catch (Exception e) {
		}

		try {
			speaking = true;
			String targetId = utteranceId + "-" + System.currentTimeMillis();
			tts.speak(text, queueMode, params, targetId);
		} catch (Exception e) {
			speaking = false;
		}
	}
}
