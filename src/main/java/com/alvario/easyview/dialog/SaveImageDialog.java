/*
 * Asks for a PageScope (PAGE_CUR or PAGE_ALL) and an ArchiveType (IMAGE or ZIP) and reports them,
 * together with a Priority, to a SaveListener. The three choices live in static fields, so every
 * instance shares them and the short constructor reopens the dialog with the last values used.
 * Radio clicks write straight into those fields, and Save passes their current values to onSave.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.view.View;
import android.widget.RadioButton;

import com.alvario.easyview.ezview.ArchiveType;
import com.alvario.easyview.ezview.PageScope;
import com.alvario.easyview.ezview.Priority;
import com.alvario.easyview.image.R;
import activity.BaseActivity;

/** 
 * 이미지를 저장하는 대화상자입니다.
 */
public class SaveImageDialog extends BaseDialog {
	private static final DialogTheme theme = DialogTheme.DARK;
	private static PageScope rangeMode = PageScope.PAGE_CUR;
	private static ArchiveType typeMode = ArchiveType.IMAGE;
	/**
	 * No control in this dialog changes outputMode. It is set only by the full constructor and
	 * passed through to onSave.
	 */
	private static Priority outputMode = Priority.NORMAL;
	private final SaveListener listener;
	
	/**
	 * SaveImageDialog 생성자
	 *
	 * @param activity BaseActivity
	 * @param saveListener 이미지 저장 결과 콜백
	 */
	public SaveImageDialog(BaseActivity activity, SaveListener saveListener) {
		this(activity, rangeMode, typeMode, outputMode, saveListener);
	}
	
	/**
	 * Clicks update the static choice at once, so cancelling does not undo them. For example,
	 * picking ZIP and then pressing Cancel makes the next dialog built with the short constructor
	 * open with ZIP checked.
	 */
	private static void selectCurrentRange(View v) {
		rangeMode = PageScope.PAGE_CUR;
	}
	
	private static void selectAllRange(View v) {
		rangeMode = PageScope.PAGE_ALL;
	}
	
	private static void selectImageType(View v) {
		typeMode = ArchiveType.IMAGE;
	}
	
	private static void selectZipType(View v) {
		typeMode = ArchiveType.ZIP;
	}
	
	private void onSaveClicked(DialogInterface dialog, int which) {
		try {
			if (listener != null) listener.onSave(this, rangeMode, typeMode, outputMode);
		} catch (Exception ignored) {
		}
	}
	
	private void onCancelClicked(DialogInterface dialog, int which) {
		try {
			if (listener != null) listener.onCancel(this);
		} catch (Exception ignored) {
		}
	}
	
	private void onCancelled(DialogInterface dialog) {
		try {
			if (listener != null) listener.onCancel(this);
		} catch (Exception ignored) {
		}
	}
	
	/**
	 * SaveImageDialog 생성자
	 *
	 * @param activity BaseActivity
	 * @param imgRange 이미지 저장 범위
	 * @param imgType 이미지 저장 타입
	 * @param priority 이미지 저장 우선순위
	 * @param saveListener 이미지 저장 결과 콜백
	 */
	public SaveImageDialog(BaseActivity activity, PageScope imgRange, ArchiveType imgType, Priority priority, SaveListener saveListener) {
		super(activity, R.layout.dialog_save_image, 0, theme, false);
		// The arguments overwrite the static fields, so they also become the defaults for later
		// instances.
		rangeMode = imgRange;
		typeMode = imgType;
		outputMode = priority;
		listener = saveListener;
		// The four buttons are used without null checks, so the layout must contain all of them;
		// otherwise the setChecked calls below throw a NullPointerException.
		RadioButton rbCur = contentView.findViewById(R.id.rgSaveRange_Cur);
		RadioButton rbAll = contentView.findViewById(R.id.rgSaveRange_All);
		RadioButton rbImage = contentView.findViewById(R.id.rgSaveType_Image);
		RadioButton rbZip = contentView.findViewById(R.id.rgSaveType_Zip);
		rbCur.setChecked(rangeMode == PageScope.PAGE_CUR);
		rbAll.setChecked(rangeMode == PageScope.PAGE_ALL);
		rbCur.setOnClickListener(v -> selectCurrentRange(v));
		rbAll.setOnClickListener(v -> selectAllRange(v));
		rbImage.setChecked(typeMode == ArchiveType.IMAGE);
		rbZip.setChecked(typeMode == ArchiveType.ZIP);
		rbImage.setOnClickListener(v -> selectImageType(v));
		rbZip.setOnClickListener(v -> selectZipType(v));
		dialog = getBuilder()
			.setPositiveButton(R.string.save, (dialog, which) -> onSaveClicked(dialog, which))
			.setNegativeButton(android.R.string.cancel, (dialog, which) -> onCancelClicked(dialog, which))
			.setOnCancelListener(dialog -> onCancelled(dialog))
			.create();
		dialog.setView(contentView);
	}
	
	/** 
	 * 저장 Dialog 콜백 인터페이스
	 */
	public interface SaveListener {
		/**
		 * Receives the static range, type and priority values as they stand when Save is pressed.
		 */
		void onSave(SaveImageDialog dlg, PageScope imgRange, ArchiveType imgType, Priority outputMode);
		void onCancel(SaveImageDialog dlg);
	}
	
}
