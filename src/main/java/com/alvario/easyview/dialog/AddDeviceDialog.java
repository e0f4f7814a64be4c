/*
 * Shows a form for creating or editing one server entry of a chosen protocol and passes the result
 * to a listener. The constructor seeds a ServerInfo, using a fresh one with a per-protocol default
 * port when none is given. It copies that entry into the inflated views, shows or hides field
 * groups per protocol, wires the buttons and builds the AlertDialog from the builder BaseDialog
 * prepared. On OK, readDevice rebuilds a new ServerInfo from the views and onOkClick hands it to
 * AddDeviceListener.onSave, closing only when onSave accepts it.
 */
package com.alvario.easyview.dialog;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvario.easyview.image.R;

import activity.BaseActivity;
import app.util.FileUtils;
import app.util.ServerInfo;
import app.util.ServerInfo.Protocol;

public class AddDeviceDialog extends BaseDialog {
	/**
	 * Callbacks for the dialog's outcome. onSave returns true to let the dialog close; false keeps
	 * it open so the user can correct the form. onCancel runs on the cancel button and on a system
	 * cancel such as a back press.
	 */
	public interface AddDeviceListener {
		boolean onSave(AddDeviceDialog dialog, ServerInfo device);

		void onCancel(AddDeviceDialog dialog);
	}

	private static final DialogTheme DEFAULT_THEME = DialogTheme.DARK;

	/**
	 * Entry being edited, or null for a new one. The constructor replaces null with a fresh entry,
	 * and onOkClick overwrites this field with whatever readDevice returns, including null.
	 */
	private ServerInfo device = null;
	private Protocol deviceType = Protocol.FTP;
	private final AddDeviceListener deviceListener;

	@SuppressLint("InflateParams")
	public AddDeviceDialog(BaseActivity context, ServerInfo newFtp, Protocol deviceType, int index, AddDeviceListener deviceListener) {
		// Banner id 0 makes BaseDialog hide the banner area, and false sets ListHelper's flag to
		// false while the dialog is open. This five-argument form also installs the listener that
		// dismisses the dialog when the content view's focus changes.
		super(context, R.layout.dialog_host_add, 0, DEFAULT_THEME, false);

		this.deviceListener = deviceListener;

		this.device = newFtp;
		this.deviceType = deviceType;

		// Throwaway entry, used only to get the protocol's display name for the caption.
		ServerInfo tmp = new ServerInfo();
		tmp.setProtocol(deviceType);
		String captionHead = tmp.getProtocolName() + " " + FileUtils.getStringRes(context, R.string.add);

		String title;
		String seq;
		// For a new entry, SFTP gets port 22, WebDAV 80 and SMB/SMB2 0, while other protocols keep
		// the port ServerInfo starts with.
		if (device == null) {
			device = new ServerInfo();
			device.setProtocol(this.deviceType);

			if (this.deviceType == Protocol.SFTP) {
				device.setPort(22);
			} else if ((this.deviceType == Protocol.SMB) || (this.deviceType == Protocol.SMB2)) {
				device.setPort(0);
			} else if (this.deviceType == Protocol.WEBDAV) {
				device.setPort(80);
			}
			title = captionHead;
			seq = "";
		} else {
			// When editing, the title is the protocol name, the edit string, ": " and the entry's
			// host. seq carries the existing name, so readDevice keeps it instead of generating a
			// timestamp.
			captionHead = tmp.getProtocolName() + " " + FileUtils.getStringRes(context, R.string.edit);

			title = captionHead + ": "+ device.getHost();
			seq = device.getName();
		}

		// The in-layout title is hidden but still filled; the visible title is the one passed to
		// the builder below.
		FileUtils.hideView(contentView.findViewById(R.id.txtDeviceTitle));
		FileUtils.setTextIfChanged(contentView.findViewById(R.id.txtDeviceTitle), title);

		FileUtils.setTextIfChanged(contentView.findViewById(R.id.txtDeviceSeq), seq);

		// readDevice reverses this mapping: the name field holds the host, the host field holds
		// the URL and the password field holds the label. The port is shown as its decimal string.
		FileUtils.setTextIfChanged(contentView.findViewById(R.id.edDeviceName), device.getHost());
		FileUtils.setTextIfChanged(contentView.findViewById(R.id.edDeviceHost), device.getUrl());
		FileUtils.setTextIfChanged(contentView.findViewById(R.id.edDevicePort), "" + device.getPort());
		FileUtils.setTextIfChanged(contentView.findViewById(R.id.edDeviceUserID), device.getAccount());
		FileUtils.setTextIfChanged(contentView.findViewById(R.id.edDeviceUserPW), device.getLabel());
		FileUtils.setTextIfChanged(contentView.findViewById(R.id.edDeviceInitPath), device.getPath());

		FileUtils.setSpinnerSelection(contentView.findViewById(R.id.spinDeviceEncode), device.getEncodingCode());

		// The passive checkbox mirrors isEnabled and the anonymous checkbox mirrors isPassiveMode;
		// readDevice writes them back to the same properties.
		FileUtils.setChecked(contentView.findViewById(R.id.chkDevicePassive), device.isEnabled());

		FileUtils.setChecked(contentView.findViewById(R.id.chkDeviceAnonymous), device.isPassiveMode());

		// FTP and SFTP show every group, and SFTP hides only the passive box. SMB and WebDAV hide
		// the anonymous box and the options row. Both OneDrive types hide all input groups and fix
		// the URL. Any other protocol keeps the layout's default visibility.
		if ((this.deviceType == Protocol.FTP) || (this.deviceType == Protocol.SFTP)) {
			FileUtils.showView(contentView.findViewById(R.id.layout_Host));
			FileUtils.showView(contentView.findViewById(R.id.layout_HostHelp));
			FileUtils.showView(contentView.findViewById(R.id.layout_UserPass));
			FileUtils.showView(contentView.findViewById(R.id.chkDeviceAnonymous));
			FileUtils.showView(contentView.findViewById(R.id.layout_InitPath));
			FileUtils.showView(contentView.findViewById(R.id.layout_HostOption));

			FileUtils.setTextRes(contentView.findViewById(R.id.txtHost_Help), R.string.ftp_host_help);
			FileUtils.setTextRes(contentView.findViewById(R.id.txtDeviceInitPath), R.string.ftp_init_path);

			if (this.deviceType == Protocol.FTP) {
				FileUtils.showView(contentView.findViewById(R.id.chkDevicePassive));
				FileUtils.setViewEnabled(contentView.findViewById(R.id.spinDeviceEncode), true);
			} else {
				FileUtils.hideView(contentView.findViewById(R.id.chkDevicePassive));
				FileUtils.setViewEnabled(contentView.findViewById(R.id.spinDeviceEncode), true);
			}
		} else if ((this.deviceType == Protocol.SMB) || (this.deviceType == Protocol.SMB2)) {
			FileUtils.showView(contentView.findViewById(R.id.layout_Host));
			FileUtils.showView(contentView.findViewById(R.id.layout_HostHelp));
			FileUtils.showView(contentView.findViewById(R.id.layout_UserPass));
			FileUtils.hideView(contentView.findViewById(R.id.chkDeviceAnonymous));
			FileUtils.showView(contentView.findViewById(R.id.layout_InitPath));
			FileUtils.hideView(contentView.findViewById(R.id.layout_HostOption));

			FileUtils.setTextRes(contentView.findViewById(R.id.txtHost_Help), R.string.ftp_host_help_smb);
			FileUtils.setTextRes(contentView.findViewById(R.id.txtDeviceInitPath), R.string.ftp_share_path);
		} else if (this.deviceType == Protocol.WEBDAV) {
			FileUtils.showView(contentView.findViewById(R.id.layout_Host));
			FileUtils.showView(contentView.findViewById(R.id.layout_HostHelp));
			FileUtils.showView(contentView.findViewById(R.id.layout_UserPass));
			FileUtils.hideView(contentView.findViewById(R.id.chkDeviceAnonymous));
			FileUtils.showView(contentView.findViewById(R.id.layout_InitPath));
			FileUtils.hideView(contentView.findViewById(R.id.layout_HostOption));

			FileUtils.setTextRes(contentView.findViewById(R.id.txtHost_Help), R.string.ftp_host_help);
			FileUtils.setTextRes(contentView.findViewById(R.id.txtDeviceInitPath), R.string.ftp_init_path);
		} else if (this.deviceType == Protocol.ONEDRIVE) {
			FileUtils.hideView(contentView.findViewById(R.id.layout_Host));
			FileUtils.hideView(contentView.findViewById(R.id.layout_HostHelp));
			FileUtils.hideView(contentView.findViewById(R.id.layout_UserPass));
			FileUtils.hideView(contentView.findViewById(R.id.chkDeviceAnonymous));
			FileUtils.hideView(contentView.findViewById(R.id.layout_InitPath));
			FileUtils.hideView(contentView.findViewById(R.id.layout_HostOption));

			FileUtils.setTextRes(contentView.findViewById(R.id.txtHost_Help), R.string.ftp_host_help);
			FileUtils.setTextRes(contentView.findViewById(R.id.txtDeviceInitPath), R.string.ftp_init_path);

			// The host field was filled before this branch, so it is refreshed to show the fixed
			// URL; readDevice reads the URL back from this field.
			device.setUrl("onedrive");
			FileUtils.setTextIfChanged(contentView.findViewById(R.id.edDeviceHost), device.getUrl());
		} else if (this.deviceType == Protocol.ONEDRIVE_BIZ) {
			FileUtils.hideView(contentView.findViewById(R.id.layout_Host));
			FileUtils.hideView(contentView.findViewById(R.id.layout_HostHelp));
			FileUtils.hideView(contentView.findViewById(R.id.layout_UserPass));
			FileUtils.hideView(contentView.findViewById(R.id.chkDeviceAnonymous));
			FileUtils.hideView(contentView.findViewById(R.id.layout_InitPath));
			FileUtils.hideView(contentView.findViewById(R.id.layout_HostOption));

			FileUtils.setTextRes(contentView.findViewById(R.id.txtHost_Help), R.string.ftp_host_help);
			FileUtils.setTextRes(contentView.findViewById(R.id.txtDeviceInitPath), R.string.ftp_init_path);

			device.setUrl("onebiz");
			FileUtils.setTextIfChanged(contentView.findViewById(R.id.edDeviceHost), device.getUrl());
		}

		Button btn = contentView.findViewById(R.id.btnDeviceAdd_Cancel);
		if (btn!=null) {
			btn.setOnClickListener(this::onCancelClick);
		}

		btn = contentView.findViewById(R.id.btnDeviceAdd_Ok);
		if (btn!=null) {
			// The lambda captures the activity so readDevice can show toasts.
			btn.setOnClickListener(v -> onOkClick(context, v));
		}

		TextView txt = contentView.findViewById(R.id.txtHost_Help_Button);
		if (txt!=null) {
			txt.setOnClickListener(this::onHelpClick);
		}

		// The dialog field must be assigned here, because BaseDialog.show does nothing while it is
		// null. The cancel listener fires on a system cancel such as a back press, not on
		// dismiss().
		dialog = getBuilder()
				.setTitle(title)
				.setOnCancelListener(this::onDialogCancel)
				.create();

		dialog.setView(contentView);

		// The close icon dismisses the dialog without calling onCancel, unlike the cancel button.
		ImageButton btnList = contentView.findViewById(R.id.btnFolderListClose);
		if (btnList!=null) {
			btnList.setOnClickListener(this::onCloseClick);
		}
	}

	/**
	 * Builds a new ServerInfo from the current views and returns null if a view is missing, a
	 * required field is empty, the name field holds a forbidden character, or anything throws.
	 * Only the forbidden-character case shows a toast; the other failures return silently. The
	 * protocol comes from deviceType, not from the views.
	 */
	private ServerInfo readDevice(BaseActivity context) {
		try {
			ServerInfo newDevice = new ServerInfo();

			newDevice.setProtocol(deviceType);

			TextView textView = contentView.findViewById(R.id.txtDeviceSeq);
			if (textView == null) {
				return null;
			}
			newDevice.setName(textView.getText().toString());

			// An empty sequence or "0" is replaced by a fresh timestamp, which is how a new entry
			// gets its name.
			if ((newDevice.getName().isEmpty() || newDevice.getName().equals("0"))) {
				newDevice.setName(ServerInfo.currentTimestamp());
			}

			EditText edit = contentView.findViewById(R.id.edDeviceName);
			if ((edit == null) || (edit.getText().toString().isEmpty())) {
				return null;
			}
			newDevice.setHost(edit.getText().toString());

			// Rejects any slash or a leading or trailing #. For example, "home/nas" fails here,
			// "nas#" fails the trailing check below, and "nas" passes.
			String s = edit.getText().toString();
			if (s.startsWith("/") || s.startsWith("#") || s.contains("/")) {
				FileUtils.showToastResource(context, R.string.msg_invalid_char);
				return null;
			}

			s = FileUtils.lastChar(s);
			if (!s.isEmpty() && (s.equals("/") || s.equals("#"))) {
				FileUtils.showToastResource(context, R.string.msg_invalid_char);
				return null;
			}

			edit = contentView.findViewById(R.id.edDevicePort);
			if (edit == null) {
				return null;
			}
			// Parsing the port text is left to setPortString; any exception from it ends in the
			// catch, which returns null.
			newDevice.setPortString(edit.getText().toString());

			edit = contentView.findViewById(R.id.edDeviceInitPath);
			if (edit == null) {
				return null;
			}
			newDevice.setPath(edit.getText().toString());

			CheckBox chk = contentView.findViewById(R.id.chkDeviceAnonymous);
			if (chk == null) {
				return null;
			}
			newDevice.setPassiveMode(chk.isChecked());

			edit = contentView.findViewById(R.id.edDeviceUserID);
			if (edit == null) {
				return null;
			}
			// Account and password are both required unless the anonymous box, stored as passive
			// mode, is checked.
			if ((!newDevice.isPassiveMode()) && (edit.getText().toString().isEmpty())) {
				return null;
			}
			newDevice.setAccount(edit.getText().toString());

			edit = contentView.findViewById(R.id.edDeviceUserPW);
			if (edit == null) {
				return null;
			}
			if ((!newDevice.isPassiveMode()) && (edit.getText().toString().isEmpty())) {
				return null;
			}

			newDevice.setLabel(edit.getText().toString());

			Spinner spin = contentView.findViewById(R.id.spinDeviceEncode);
			if (spin == null) {
				return null;
			}
			// The encoding is stored as the spinner's item position.
			newDevice.setEncodingCode(spin.getSelectedItemPosition());

			chk = contentView.findViewById(R.id.chkDevicePassive);
			if (chk == null) {
				return null;
			}
			newDevice.setEnabled(chk.isChecked());

			// The host field must be non-empty even when hidden; for the OneDrive types the
			// constructor fills it with a fixed value.
			EditText edHost = contentView.findViewById(R.id.edDeviceHost);
			if ((edHost == null) || (edHost.getText().toString().isEmpty())) {
				return null;
			}
			newDevice.setUrl(edHost.getText().toString());

			return newDevice;
		}catch (Exception e){
			return null;
		}
	}

	/**
	 * Notifies the listener, then dismisses. dismiss() does not fire the cancel listener, so
	 * onCancel runs once on this path.
	 */
	private void onCancelClick(View view) {
		try {
			if (deviceListener != null) {
				deviceListener.onCancel(this);
			}
		}catch (Exception e){
		}
		if (dialog!=null) {
			dialog.dismiss();
		}
	}

	/**
	 * Without a listener the dialog just closes and the form is never read. With one, a null read
	 * or a false onSave leaves the dialog open. An exception from the listener is swallowed and
	 * the dialog still closes.
	 */
	private void onOkClick(BaseActivity context, View view) {
		try {
			if (deviceListener != null) {
				device = readDevice(context);
				if (device == null) {
					return;
				}

				if (!deviceListener.onSave(this, device)) {
					return;
				}
			}
		}catch (Exception e){
		}
		if (dialog!=null) {
			dialog.dismiss();
		}
	}

	/**
	 * Opens a protocol-specific help page; protocols without one, such as the OneDrive types, fall
	 * back to the app home string.
	 */
	private void onHelpClick(View view) {
		try {
			String url = FileUtils.getStringRes(view.getContext(), R.string.app_home);

			if (deviceType==Protocol.FTP) {
				url = FileUtils.getStringRes(view.getContext(), R.string.help_url_ftp);
			} else if (deviceType==Protocol.SFTP) {
				url = FileUtils.getStringRes(view.getContext(), R.string.help_url_sftp);
			} else if ((deviceType==Protocol.SMB) || (deviceType==Protocol.SMB2)) {
				url = FileUtils.getStringRes(view.getContext(), R.string.help_url_smb);
			} else if (deviceType==Protocol.GDRIVE) {
				url = FileUtils.getStringRes(view.getContext(), R.string.help_url_gdrive);
			} else if (deviceType==Protocol.DROPBOX) {
				url = FileUtils.getStringRes(view.getContext(), R.string.help_url_dropbox);
			} else if (deviceType==Protocol.WEBDAV) {
				url = FileUtils.getStringRes(view.getContext(), R.string.help_url_webdav);
			}

			FileUtils.openUrl(view.getContext(), url);
		} catch (Exception e) {
		}
	}

	/**
	 * Runs only for system cancels. The dialog is already closing, so the listener is the only
	 * thing notified.
	 */
	private void onDialogCancel(DialogInterface dialogInterface) {
		try {
			if (deviceListener != null) {
				deviceListener.onCancel(this);
			}
		}catch (Exception e){
		}
	}

	private void onCloseClick(View view) {
		try {
			dialog.dismiss();
		}catch (Exception e){
		}
	}

}
