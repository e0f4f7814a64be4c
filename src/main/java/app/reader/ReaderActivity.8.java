package app.reader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import com.alvario.easyview.ezview.TEzViewText;
import com.alvario.easyview.ezview.FindListController;
import com.alvario.easyview.ezview.ContentType;
import com.alvario.easyview.ezview.ViewState;
import com.alvario.easyview.image.R;

import activity.BaseActivity;
import app.util.CatalogEntry;
import app.util.StringStore;
import app.util.ActivityLauncher;
import app.util.FileUtils;
import app.util.SpeechSynthesizer;
import app.util.Debouncer;
import app.util.TextBuffer;

import app.settings.AppSettings;
import app.settings.BannerAdManager;
import app.settings.LaunchAction;
import app.settings.StoragePaths;

import encoding.TextEncoding;

import app.action.ActionHandler;

import app.queue.QueueType;
import app.queue.ScreenUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimerTask;

public class ReaderActivity extends BaseActivity
{
// Open a menu for the word-wrap settings, then pick one option
	public void onWordWrapTypeClick(View view)
	{
		FileUtils.showPopupMenu(view, FileUtils.getStringArray2(activity, R.array.arrWordWrapType), item -> onWordWrapSelected(item));
	}

	/**
	 * Drives text-to-speech for the open text. Engine events come back as handler messages, and
	 * the spoken position is kept in ttsPosition.
	 */
	public class SpeechController
	{
		public boolean active = false;

		private SpeechSynthesizer ttsEngine = null;

		public int ttsPosition = -1;
		public String ttsLanguage = "";
		public long ttsTimestamp = 0;

		private final SpeechSynthesizer.SpeechListener ttsListener = new SpeechSynthesizer.SpeechListener()
		{
			@Override
			public void onSpeechDone(String utteranceId, int percent)
			{
				try
				{
					AppSettings.applyScreenState(activity, wakeLock, coordinatorLayout, true);
					// Any percent at or below 100 is sent as 100, so 40 becomes 100 while 150
					// passes through unchanged.
					if (percent <= 100) percent = 100;
					sendHandlerMessageArgs(99992, percent);
				}
				catch (Exception ignored)
				{
					// The handler still gets this message with 100 when the screen-state call
					// throws, so a finished utterance is never dropped.
					sendHandlerMessageArgs(99992, 100);
				}
			}

			@Override
			public void onStop()
			{
				sendHandlerMessage(99993);
			}

			@Override
			public void onPause()
			{
				sendHandlerMessage(99995);
			}

			@Override
			public void onLanguageSet(boolean languageSet) { }
			@Override
			public void onLanguageUnavailable()
			{
				sendHandlerMessage(99999);
			}
		};

		public SpeechController(BaseActivity a)
		{
		}

		public void bind(BaseActivity a)
		{
			try
			{
				// The engine is created once and reused, while the listener is set again on each
				// bind. If creation fails the engine stays null and every later call falls through
				// its null check.
				if (ttsEngine == null) ttsEngine = new SpeechSynthesizer(a);
				ttsEngine.setSpeechListener(ttsListener);
			}
			catch (Exception e)
			{
				ttsEngine = null;
			}
		}

		public void pause(Context context)
		{
			try
			{
				if (isActive())
				{
					FileUtils.showToastResource(activity, R.string.msg_tts_pause);
					stopEngine();
					setSpeakerMode(false);
				}
				updateTtsIcons(false);
			}
			catch (Exception ignored) { }
		}

		public void resume(Context context)
		{
			try
			{
				if (!isActive())
				{
					updateTtsIcons(false);
					return;
				}

				FileUtils.showToastResource(activity, R.string.msg_tts_resume);
				updateTtsIcons(true);
				// prepareFile replaces ttsPosition with the saved position for this file, so the
				// check below applies to that saved value.
				prepareFile(context, getTextViewer().getFileName());
				if (ttsPosition < 0) ttsPosition = getTextViewer().getTTS_beg();

				// The saved position is kept only if it lies on the visible page. With currPos
				// 1200 and nextPos 1800, 1750 is kept, while 1800 or 1100 resets to -1.
				if (ttsPosition >= 0)
				{
					int currPos = getTextViewer().getLineStart(-1);
					int nextPos = getTextViewer().getLineStart(getTextViewer().getRow() + getTextViewer().getPageLine());
					if ((ttsPosition < currPos) || (ttsPosition >= nextPos)) ttsPosition = -1;
				}
				getTextViewer().setTTS_beg(ttsPosition);
				setSpeakerMode(true);
				if (!speakCurrent(context))
					sendHandlerMessage(99999);
				else sendHandlerMessageArgs(99992, 200);
			}
			catch (Exception ignored) { }
		}

		public boolean isActive()
		{
			return active;
		}

		public boolean isEngineReady()
		{
			return ((ttsEngine != null) && ttsEngine.isReady());
		}

		public boolean isEnginePlaying()
		{
			try
			{
				boolean result = false;
				if ((ttsEngine != null) && isActive() && isEngineReady())
					result = ttsEngine.isSpeaking();
				return result;
			}
			catch (Exception ignored) { return false; }
		}

		public void start(Context context)
		{
			try
			{
				// Nothing happens when the engine is not ready: no toast, and active stays
				// unchanged.
				if (!isEngineReady()) return;

				// The toast shows only on the change from inactive to active.
				if (!isActive())
				{
					FileUtils.showToastResource(activity, R.string.msg_tts_start);
				}

				setActive(true);
				updateTtsIcons(true);

				getTextViewer().redrawAndReset(false);
				prepareFile(context, getTextViewer().getFileName());

				if (!speakCurrent(context)) sendHandlerMessage(99999);
				else sendHandlerMessageArgs(99992, 200);
			}
			catch (Exception ignored) { }
		}

		public void stop(Context context)
		{
			try
			{
				// The toast depends on being active, but the remaining stop steps always run.
				if (isActive()) FileUtils.showToastResource(activity, R.string.msg_tts_stop);
				stopEngine();
				getTextViewer().redrawAndReset(true);
				setActive(false);
				ttsPosition = -1;
				ttsTimestamp = 0;
				updateTtsIcons(false);
				refreshClock();

				// Clear saved speech state
				ttsPosition = -1;
				clearState(context);

				// destroy clears the saved state again and stops the engine but keeps it, so a
				// later start can reuse it.
				destroy();
			}
			catch (Exception ignored) { }
		}

		public void release()
		{
			try
			{
				clearState(activity);
				// Shutting down and nulling the engine lets a later bind create a fresh one.
				if (ttsEngine != null) ttsEngine.shutdown();
				ttsEngine = null;
			}
			catch (Exception ignored) { }
		}

		public void destroy()
		{
			try
			{
				clearState(activity);
				if (ttsEngine != null) ttsEngine.stop();
			}
			catch (Exception ignored) { }
		}

		public void prepareFile(Context context, String fileName)
		{
			try
			{
				StoragePaths.loadingActive = false;
				AppSettings.applyScreenState(activity, wakeLock, coordinatorLayout, true);
				ttsPosition = AppSettings.getSavedPosition(context, fileName);
			}
			catch (Exception ignored) { }
		}

		public void speakPage(Context context, int pageIndex)
		{
			StoragePaths.loadingActive = false;
			AppSettings.applyScreenState(activity, wakeLock, coordinatorLayout, true);
			AppSettings.speakPageText(context, getTextViewer(), pageIndex);
		}

		public boolean speakCurrent(Context context)
		{
			try
			{
				// Returns false when the engine is missing or not ready, or when audio focus is
				// refused.
				if ((ttsEngine == null) || !isEngineReady()) return false;
				return ttsEngine.requestAudioFocus(context);
			}
			catch (Exception ignored) { }
			return false;
		}

		public void setActive(boolean value)
		{
			active = value;
		}

		public void setPitch(int value)
		{
			try
			{
				if ((ttsEngine != null) && isEngineReady())
					ttsEngine.setPitch(value);
			}
			catch (Exception ignored) { }
		}

		public void setRate(int value)
		{
			try
			{
				if ((ttsEngine != null) && isEngineReady())
					ttsEngine.setSpeechRate(value);
			}
			catch (Exception ignored) { }
		}

		public void restart(Context context, boolean showDialog)
		{
			try
			{
				if (!isEngineReady()) return;
				ttsEngine.setUpListener(context);
				showLanguageDialog(context, showDialog);
			}
			catch (Exception ignored) { }
		}

		public void applyVoice()
		{
			try
			{
				if ((ttsEngine != null) && isEngineReady())
				{
					int voice = AppSettings.getTtsListening();
					ttsEngine.setListening(voice);
				}
			}
			catch (Exception ignored) { }
		}

		// Apply the saved TTS language, or show a dialog to pick one
		public void showLanguageDialog(Context context, boolean showChoice)
		{
			try
			{
				StoragePaths.loadingActive = false;
				getTextViewer().redrawAndReset(false);

				List<String> arrayList = null;
				// Without showChoice, the saved language is applied straight to the engine and no
				// dialog is shown.
				if (!showChoice)
				{
					if (AppSettings.getTtsLanguage().isEmpty())
						AppSettings.setTtsLanguage(AppSettings.getDefaultTtsLanguage());
					AppSettings.saveSettings(activity);
					if ((ttsEngine != null) && isEngineReady())
					{
						ttsEngine.stopSpeaking();
						ttsEngine.setSpeechListener(ttsListener);
						try
						{
							ttsEngine.setLanguage(AppSettings.getTtsLanguage(), false);
						}
						catch (Exception ignored) { }
						sendHandlerMessageArgs(99991, 200);
						try
						{
							ttsEngine.setPitch(AppSettings.getTtsPitch());
							ttsEngine.setSpeechRate(AppSettings.getTtsRate());
						}
						catch (Exception ignored) { }
						applyVoice();
					}
					return;
				}

				// Collect language settings
				arrayList = FileUtils.getStringArray2(context, R.array.arrTTS_Lang);
				// Index 0 of the list is kept as an empty entry. A null resource list becomes just
				// [""]; an empty resource list gets no blank and stays empty.
				if (arrayList == null)
				{
					arrayList = new ArrayList<>();
					arrayList.add("");
				}
				else
				{
					if ((arrayList.size() > 0) && !arrayList.get(0).isEmpty())
						arrayList.add(0, "");
				}

				List<String> subList = new ArrayList<>();
				// getAvailableLanguages needs API level 21 (Lollipop); older devices list only the
				// resource languages.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				{
					Set<Locale> langSet = null;
					try
					{
						if ((ttsEngine != null) && isEngineReady())
							langSet = ttsEngine.getEngine().getAvailableLanguages();
					}
					catch (Exception ignored) {}
					if (langSet != null)
					{
						for (Locale locale : langSet)
						{
							try
							{
								// Only results of 1 or more pass; 0 and negative results are
								// skipped.
								if (ttsEngine.getEngine().isLanguageAvailable(locale) < 1) continue;
								String s = locale.getLanguage();
								// Only one- or two-letter language codes are listed, so "en" is
								// kept and a three-letter code is skipped.
								if (s.isEmpty() || (s.length() > 2)) continue;
								// Codes already in the resource list or collected from an earlier
								// locale are not added twice.
								if (!arrayList.contains(s) && !subList.contains(s))
									subList.add(s);
							}
							catch (Exception ignored) { }
						}
					}
				}

				if ((arrayList.size() <= 0) && (subList.size() <= 0)) return;
				StringStore stringStore = new StringStore();
				for (int i = 0; i < subList.size(); i++)
					stringStore.put(getLanguageName(subList.get(i)), subList.get(i));

				int subStart = 0;
				// subStart is 0, so 5 resource entries plus 3 engine languages give an array of 8.
				String[] languageList = new String[arrayList.size() + stringStore.size() + subStart];
				// subList is rebuilt so that subList.get(i) is the code behind languageList[i];
				// onLanguagePicked looks up the picked row by that shared index.
				try { subList.clear(); }
				catch (Exception ignored) { }
				for (int i = 0; i < arrayList.size(); i++)
				{
					languageList[i + subStart] = getLanguageName(arrayList.get(i));
					subList.add(arrayList.get(i));
				}
				for (int i = 0; i < stringStore.size(); i++)
				{
					languageList[arrayList.size() + subStart + i] = stringStore.getKeyAt(i);
					subList.add(stringStore.valueAtIndex(i));
				}

				// Compute the index to select the current language
				int selection = 0;
				if (ttsLanguage == null || ttsLanguage.isEmpty())
					ttsLanguage = AppSettings.getTtsLanguage();
				// The loop starts at 1 so the blank entry at 0 is never matched and stays the
				// default selection when no code equals ttsLanguage.
				for (int i = 1; i < subList.size(); i++)
				{
					if (!ttsLanguage.isEmpty() && !subList.get(i).isEmpty())
					{
						if (subList.get(i).equals(ttsLanguage))
						{
							selection = i;
							break;
						}
					}
				}

				AlertDialog.Builder builder = FileUtils.createDialogBuilder(context);
				// Pick one language to use as the TTS language
				builder.setSingleChoiceItems(
						languageList,
						selection,
						(dialog, which) -> onLanguagePicked(subList, dialog, which))
						.setOnCancelListener(dlg -> onDialogCancelled(dlg));

				AlertDialog dialog = builder.create();
				if (dialog == null) return;
				try
				{
					// Both picking an item and cancelling end in a dismiss, so the saved language
					// is applied to the engine on either path.
					dialog.setOnDismissListener(dlg -> onDialogDismissed(dlg));
					if (dialog.getWindow() != null)
						dialog.getWindow().setBackgroundDrawableResource(R.color.popup_background);
				}
				catch (Exception ignored) { }
				try { dialog.show(); }
				catch (Exception ignored) { }
			}
			catch (Exception ignored) { }
		}

		private static void onDialogCancelled(DialogInterface dialog)
		{
		}

		private void onDialogDismissed(DialogInterface dialog)
		{
			try
			{
				// Save the TTS language
				if (AppSettings.getTtsLanguage().isEmpty())
					AppSettings.setTtsLanguage(AppSettings.getDefaultTtsLanguage());
				AppSettings.saveSettings(activity);
				// Apply the TTS language to the engine
				if ((ttsEngine != null) && isEngineReady())
				{
					ttsEngine.stopSpeaking();
					ttsEngine.setSpeechListener(ttsListener);
					try
					{
						ttsEngine.setLanguage(AppSettings.getTtsLanguage(), false);
					}
					catch (Exception ignored) { }
					sendHandlerMessageArgs(99991, 200);
					try
					{
						ttsEngine.setPitch(AppSettings.getTtsPitch());
						ttsEngine.setSpeechRate(AppSettings.getTtsRate());
					}
					catch (Exception ignored) { }
					applyVoice();
				}
			}
			catch (Exception ignored) { }
		}
		private void onLanguagePicked(List<String> subList, DialogInterface dialog, int which)
		{
			try
			{
				// which indexes subList, which runs parallel to the labels shown in the dialog.
				ttsLanguage = subList.get(which);
				AppSettings.setTtsLanguage(ttsLanguage);
				AppSettings.saveSettings(activity);
			}
			catch (Exception ignored) { }
			// Dismiss runs even if saving threw, so the dismiss listener still applies the
			// language.
			dialog.dismiss();
		}

		public void stopEngine()
		{
			try
			{
				StoragePaths.loadingActive = false;
				if ((ttsEngine != null) && isEngineReady())
					ttsEngine.stopSpeaking();
			}
			catch (Exception ignored) { }
		}

		public void setSpeakerMode(boolean mode)
		{
			try
			{
				if ((ttsEngine != null) && isEngineReady())
					ttsEngine.setReady(mode);
			}
			catch (Exception ignored) { }
		}

		public void speakText(String text)
		{
			try
			{
				if (!isEngineReady()) return;
				StoragePaths.loadingActive = false;
				AppSettings.applyScreenState(activity, wakeLock, coordinatorLayout, true);
				if ((ttsEngine != null) && isEngineReady())
					ttsEngine.speak(text);
			}
			catch (Exception ignored) { }
		}

		public void onUtteranceDone(Context context)
		{
			try
			{
				if (!isEngineReady()) return;

				AppSettings.applyScreenState(activity, wakeLock, coordinatorLayout, true);
				// The text is read from ttsPosition before the error flag is checked; the flag set
				// by this read decides whether speech ends.
				String speakString = getTextViewer().readPageAloud(ttsPosition);

				// No more text to speak
				if (getTextViewer().getTTS_error()) sendHandlerMessage(99993);
				else
				{
					// Update the position
					ttsPosition = getTextViewer().getTTS_beg();
					speakPage(context, ttsPosition);

					// Move to that page
					try
					{
						int start = getTextViewer().findLineIndex(getTextViewer().getTTS_beg(), false, false);
						int end = getTextViewer().findLineIndex(getTextViewer().getTTS_end(), false, false);
						// The page moves only when the spoken range starts above the top row or
						// ends at or past the last visible row. With row 40 and pageLine 20, a
						// start of 38 or an end of 60 triggers goToPage.
						if ((start < getTextViewer().getRow()) || (end >= (getTextViewer().getRow() + getTextViewer().getPageLine())))
							getTextViewer().goToPage(getTextViewer().findLineIndex(getTextViewer().getTTS_beg(), false, false), false);
					}
					catch (Exception ignored) { }

					// Redraw the page
					try
					{
						getTextViewer().selectedIndex = -1;
						getTextViewer().refreshPage(false, false);
					}
					catch (Exception ignored) { }

					// Save the current position
					try
					{
						if (ttsPosition >= 0)
						{
							StoragePaths.loadingActive = false;
							CatalogEntry curFile = CatalogEntry.parse(getTextViewer().getFileName());
							if (curFile != null)
							{
								int index = getTextViewer().getLineIndex(ttsPosition);
								// The bookmark stores the start of the line holding ttsPosition,
								// not the exact character offset.
								curFile.setPage(getTextViewer().getLineStart(index));
								AppSettings.saveBookmark(activity, curFile.toString(), false, true);
							}
						}
					}
					catch (Exception ignored) { }

					// Update the TTS position and speak again
					try
					{
						// The next utterance starts where this one ended. speakText runs after
						// this step, so the next onUtteranceDone reads on from here.
						ttsPosition = getTextViewer().getTTS_end();
						SpeechSynthesizer.setMaxLength(AppSettings.getTtsMaxLength());
					}
					catch (Exception ignored) { }

					speakText(speakString);
				}
				refreshClock();
			}
			catch (Exception ignored) { }
		}

		// Clear the saved settings after stop speaking
		public void clearState(Context context)
		{
			StoragePaths.loadingActive = false;
			AppSettings.clearSpeechState(context);
		}
	}

	public void adjustMarginBottom(int value)
	{
		try
		{
			// value is a delta added to the current setting. The value read back from the viewer
			// is what gets saved.
			getTextViewer().setMarginBottom(getTextViewer().getMarginBottom() + value);
			AppSettings.saveMarginBottom(getTextViewer().getMarginBottom());
			AppSettings.saveSettings(activity);
			refreshSettingsViews();
		}
		catch (Exception ignored) { }
	}

	public void adjustMarginSplit(int value)
	{
		try
		{
			AppSettings.postWorkingMessage(ReaderActivity.this, handler, R.string.msg_alarm_working, 2000);
			getTextViewer().setMarginSplit(getTextViewer().getMarginSplit() + value);
			AppSettings.saveMarginSplit(getTextViewer().getMarginSplit());
			AppSettings.saveSettings(activity);
			refreshSettingsViews();
			AppSettings.clearWorkingMessage();
		}
		catch (Exception ignored) { }
	}

	public void adjustMarginTop(int value)
	{
		try
		{
			getTextViewer().setMarginTop(getTextViewer().getMarginTop() + value);
			AppSettings.saveMarginTop(getTextViewer().getMarginTop());
			AppSettings.saveSettings(activity);
			refreshSettingsViews();
		}
		catch (Exception ignored) { }
	}

	public void adjustMarginWidth(int value)
	{
		try
		{
			AppSettings.postWorkingMessage(ReaderActivity.this, handler, R.string.msg_alarm_working, 2000);
			getTextViewer().setMarginWidth(getTextViewer().getMarginWidth() + value);
			AppSettings.saveMarginWidth(getTextViewer().getMarginWidth());
			AppSettings.saveSettings(activity);
			refreshSettingsViews();
			AppSettings.clearWorkingMessage();
		}
		catch (Exception ignored) { }
	}

	public void adjustFontScale(int value)
	{
		try
		{
			// The working message is posted before the relayout and cleared once the new value is
			// saved.
			AppSettings.postWorkingMessage(ReaderActivity.this, handler, R.string.msg_alarm_working, 2000);
			getTextViewer().setFontScale(getTextViewer().getFontScale() + value);
			AppSettings.saveFontScale(getTextViewer().getFontScale());
			AppSettings.saveSettings(activity);
			refreshSettingsViews();
			AppSettings.clearWorkingMessage();
		}
		catch (Exception ignored) { }
	}

	public void adjustFontSize(float value)
	{
		try
		{
			AppSettings.postWorkingMessage(ReaderActivity.this, handler, R.string.msg_alarm_working, 2000);
			getTextViewer().setFontSize(getTextViewer().getFontSize() + value);
			AppSettings.saveFontSize(getTextViewer().getFontSize());
			AppSettings.saveSettings(activity);
			refreshSettingsViews();
			AppSettings.clearWorkingMessage();
		}
		catch (Exception ignored) { }
	}

	public void adjustLineSpace(int value)
	{
		try
		{
			getTextViewer().setLineSpace(getTextViewer().getLineSpace() + value);
			AppSettings.saveLineSpace(getTextViewer().getLineSpace());
			AppSettings.saveSettings(activity);
			refreshSettingsViews();
		}
		catch (Exception ignored) { }
	}

	private void onPauseHook()
	{
	}

	private void onStopHook()
	{
	}

	void onBackHook()
	{
	}

	private static void dismissDialog(DialogInterface dialog)
	{
	}

	private void onDestroyHook()
	{
	}

	public String getEncodingName(boolean checking)
	{
		try
		{
			final List<String> list = FileUtils.getStringArray2(this, R.array.arrEncodeType);
			// An empty resource list returns "".
			if (list.size() <= 0) return "";

			// In checking mode with automatic encoding, the first entry is returned. Otherwise the
			// entry is picked by the value of bidiModeValue.
			if (checking && (getTextViewer().encodeType == TextEncoding.ttAuto))
				return list.get(0);
			else return list.get(getTextViewer().bidiModeValue.getValue());
		}
		catch (Exception ignored) { }
		return "";
	}

	public boolean searchText(String newText, boolean forward)
	{
		// Null or empty text returns false. Any other text returns true, even before anything is
		// found.
		if ((newText == null) || newText.isEmpty()) return false;
		// A new query, a change of direction, or no stored query resets findIndex to -1, so the
		// search restarts from the current page.
		if ((searchForward != forward) || (filePath.isEmpty()) || (!filePath.equals(newText)))
		{
			searchForward = forward;
			filePath = newText;
			findIndex = -1;
		}

		if (findIndex < 0)
		{
			stopSearch();
			// The search begins at the start of the first visible row.
			findIndex = getTextViewer().getLineStart(getTextViewer().getRow());
			getTextViewer().clearBlockInfo();
			// Set the search item
			getViewController().setAccelString(filePath);
			getViewController().clearResults();
			// Update the view display
			getViewController().invalidateView();
		}

		return true;
	}

	public boolean findText(boolean forward)
	{
		try
		{
			EditText editText = findViewById(R.id.edFindText);
			if (editText == null) return false;
			String accelString = editText.getText().toString();
			return searchText(accelString, forward);
		}
		catch (Exception ignored) { }
		return false;
	}

	public boolean openFile()
	{
		try
		{
			final String fileName = ViewState.searchText;
			final int index = ViewState.selectedIndex;
			// The pending request is read and then cleared, so it is used at most once even if
			// opening fails below.
			ViewState.reset();
			if (getTextViewer() == null) return false;
			if ((fileName == null) || fileName.isEmpty())
				return false;
			getTextViewer().cancelScrollTimer();
			getTextViewer().cancelScrollTimer();
			// A file is not opened while another load is in progress.
			if (getTextViewer().isLoading())
				return false;

			CatalogEntry item;
			try
			{
				item = CatalogEntry.parse(StoragePaths.resolvePath(this, fileName));
				File file = new File(item.getName());
				ScreenUtil.beginQueue();
				ScreenUtil.enqueue(QueueType.OPEN, new TimerTask() {
					private void finishLoad(TextBuffer tailText, List tailIndexList, String path, int position)
					{
						try
						{
							if (getTextViewer() == null) return;
							getTextViewer().loadText(tailText, tailIndexList, path, position);
						}
						catch (Exception e)
						{
							AppSettings.showErrorCode(2114);
						}
						finally
						{
							// The loading flag is cleared and onFileLoaded is called even when
							// loadText throws.
							if (getTextViewer() != null)
							{
								getTextViewer().setLoading(false);
								getTextViewer().onFileLoaded();
							}
						}
					}

					@Override
					public void run()
					{
						try
						{
							if (getTextViewer() == null) return;

							if (getTextViewer().isLoading()) return;
							TextBuffer tailText = new TextBuffer();
							List tailIndexList = new ArrayList();
							getTextViewer().setLoading(false);
							if (getTextViewer().loadFile(tailText, tailIndexList, fileName, index))
							{
								try
								{
									// The loaded text is handed to the viewer on the UI thread.
									activity.runOnUiThread(() -> {
										finishLoad(tailText, tailIndexList, fileName, index);
									});
								}
								catch (Exception e)
								{
									if (getTextViewer() != null)
										getTextViewer().setLoading(false);
									AppSettings.showErrorCode(2114);
								}
							}
							else
							{
								// A failed load discards the partial buffers but still calls
								// onFileLoaded.
								tailText.clearText();
								tailIndexList.clear();

								getTextViewer().onFileLoaded();
							}
						}
						catch (Exception e) { }
					}
				});
				ScreenUtil.endQueue();
			}
			catch (Exception e)
			{
				// The view is notified when the path cannot be parsed or the load cannot be
				// queued.
				getTextViewer().sendViewMessage(900201);
				return false;
			}
			return true;
		}
		catch (Exception ignored) { }
		return false;
	}

	private final BaseActivity activity = this;

	private PowerManager.WakeLock wakeLock = null;
	private CoordinatorLayout coordinatorLayout = null;
	private boolean loading = false;
	private Handler handler = null;
	private ActionHandler fileLoader = null;

	private TEzViewText reader = null;
	private LinearLayout menuLayout;

	private String textColor = "#FF000000";
	private long lastTime = 0L;
	private String lastText = "";

	private Typeface typeface = null;
	private LaunchAction exitAction = LaunchAction.VIEW_EXIT;
	private int autoMode = TextEncoding.ttAuto.getValue();

	private LinearLayout bottomLayer = null;
	private int lastOrientation = -1;

	private String currentEncoding = "";
	private String filePath = "";
	private boolean searchForward = true;
	public int findIndex = 0;

	private final ContentType viewType = ContentType.TEXT;

	private final List<View> viewList = new ArrayList<>();

	private final SpeechController actionHandler = new SpeechController(this);

	private Thread loaderThread = null;
	private final BannerAdManager viewHelper = new BannerAdManager(this);
	private final ActivityLauncher activityLauncher = new ActivityLauncher(this);
	private final Debouncer cache = new Debouncer(3000);
	private final FindListController menuHandler = new FindListController(this);
}
