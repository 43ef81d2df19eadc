/*
 * Drives the connection-progress area of an existing activity screen, using the progress bar,
 * cancel button, message text and web link button that the constructor looks up, with one message
 * loaded per layout state. selectLayout switches these views for a DlgLay state, and showInitial
 * returns them to the information text. The only real Dialog is the cancel confirmation opened by
 * the cancel button, which reports a confirmed cancel through the Listener.
 */
package jp.co.ralvivia.rd.dispaudio.app.helpnet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import jp.ne.taldevo.helpcall.R;

/**
 * 処理中に表示するダイアログ
 */
public class ConnectingDialog {
	/** コンテキスト */
	private Context mCtxt;
	
	/** 表示用ダイアログ */
	private Dialog mDialog;
	
	/** プログレスバー */
	private ProgressBar mProgBar;
	/** キャセルボタン */
	private Button mCancelButton;
	/** ヘルプネットURLを開くボタン */
	private Button mHelpnetButton;
	/** テキストメッセージ */
	private TextView mMessageText;
	
	/** 初期表示用文字列 */
	private CharSequence mResStrInformation;
	
	/**
	 * Message text per layout; LAY_INVALID and LAY_CONFIRM have no entry.
	 */
	private Map<DlgLay, String> mResStrSet = new HashMap<DlgLay, String>();
	private Map<DlgLay, View> mLaySet = new HashMap<DlgLay, View>();

	/** 現在のレイアウト */
	private DlgLay mCurLay;


	/**
	 * 処理中ダイアログのインスタンスを生成して返す
	 */
	public ConnectingDialog(Activity activity) {
		// The views must already exist in the activity's content view, so construct this after
		// setContentView.
		mCtxt = activity;
		
		mProgBar = (ProgressBar)activity.findViewById(R.id.progressBar);
		mCancelButton = (Button)activity.findViewById(R.id.cancelButton);
		mMessageText = (TextView)activity.findViewById(R.id.messageText);
		mHelpnetButton = (Button)activity.findViewById(R.id.toHelpnetButton);
		
		mResStrInformation = mCtxt.getResources().getString(R.string.information);

		mResStrSet.put(DlgLay.LAY_CONNECTING, mCtxt.getResources().getString(R.string.dialog_mes_connectiong));
		// Cancelable reuses the connecting text, so moving from connecting to cancelable changes
		// only the cancel button.
		mResStrSet.put(DlgLay.LAY_CANCELABLE, mCtxt.getResources().getString(R.string.dialog_mes_connectiong));
		mResStrSet.put(DlgLay.LAY_CANCELING, mCtxt.getResources().getString(R.string.canceling));
		mResStrSet.put(DlgLay.LAY_CANCELED, mCtxt.getResources().getString(R.string.canceled));
		mResStrSet.put(DlgLay.LAY_SEND, mCtxt.getResources().getString(R.string.dialog_mes_sending));
		mResStrSet.put(DlgLay.LAY_CONNECT_FAILED, mCtxt.getResources().getString(R.string.dialog_mes_error_connect));
		
		mProgBar.setVisibility(View.INVISIBLE);
		mCancelButton.setVisibility(View.INVISIBLE);
		mCancelButton.setText(R.string.cancel_btn);
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCancelConfirm();
			}
		});

		final String url = activity.getResources().getString(R.string.helpnet_url);
		mHelpnetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// URLへjump可能か
		        Uri uri = Uri.parse(url);
		        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		        PackageManager packageManager = activity.getPackageManager();

		        // The browser is started only when some activity can handle the URL; otherwise the
		        // click does nothing.
		        int count = packageManager.queryIntentActivities(intent, 0).size();
		        if (count > 0) {			// 可能ならブラウザを立ち上げる。
		        	activity.startActivity(intent);
		        }
			}
		});

	}

	/** 表示レイアウトを選択する */
	public void selectLayout(DlgLay lay) {

		// Sending changes only the message; visibility, the web button and mCurLay keep their
		// previous values.
		if (DlgLay.LAY_SEND == lay) {
			setText(DlgLay.LAY_SEND);
			return;
		}
		mMessageText.setText(mResStrSet.get(lay));
		// For example, LAY_CANCELING keeps the progress bar visible and the cancel button hidden,
		// while LAY_CONNECT_FAILED hides both.
		mProgBar.setVisibility((lay == DlgLay.LAY_CANCELED || lay == DlgLay.LAY_CONNECT_FAILED  ?
				View.INVISIBLE : View.VISIBLE));
		mCancelButton.setVisibility(lay == DlgLay.LAY_CANCELABLE ? View.VISIBLE : View.INVISIBLE);
		// Every layout chosen here disables the web button, and only showInitial enables it again.
		mHelpnetButton.setEnabled(false);
		
		// Each registered layout view is visible only while its layout is the one selected;
		// layouts without a view are skipped.
		for(DlgLay dlgLay : DlgLay.values()){
			if(dlgLay == DlgLay.LAY_INVALID)
				continue;
			
			View view = mLaySet.get(dlgLay);
			if (view == null)
				continue;
			view.setVisibility(dlgLay == lay ? View.VISIBLE : View.INVISIBLE);
		}
		
		mCurLay = lay;
	}
	
	/** キャンセル確認ダイアログ表示 */
	private void showCancelConfirm() {
		// Kept in mDialog so that isShowing and show can query or reshow it, and showInitial can
		// dismiss it.
		mDialog = new AlertDialog.Builder(mCtxt)
			.setMessage(R.string.dialog_mes_confirm_cancel)
			.setCancelable(false)
			.setPositiveButton(R.string.dialog_cancel_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Uses the listener from setListener, which must be set before the user
					// confirms.
					mListener.onCancelDecided();
				}
			})
			.setNegativeButton(R.string.dialog_cancel_no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only hides the alert; mDialog still references it, so show() can display it
					// again.
					dialog.cancel();
				}
			})
			.show();
	}

	/** 表示状態を取得 */
	public boolean isShowing() {
		if (mDialog == null)
			return false;
		
		return mDialog.isShowing();
	}
	
	/** 表示 */
	public boolean show() {
		if (mDialog != null && ! mDialog.isShowing()) {
			mDialog.show();
			return true;
		}

		return false;
	}
	
	public void setText(DlgLay lay) {
		mMessageText.setText(mResStrSet.get(lay));
	}
	
	/** 初期表示 */
	public void showInitial() {
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}

		mCurLay = DlgLay.LAY_INVALID;

		mMessageText.setText(mResStrInformation);
		mProgBar.setVisibility(View.INVISIBLE);
		mCancelButton.setVisibility(View.INVISIBLE);
		
		mHelpnetButton.setEnabled(true);
	}
	
	/**
	 * Returns null before any selectLayout or showInitial call and LAY_INVALID after showInitial;
	 * LAY_SEND does not change it.
	 */
	public DlgLay getCurrentLayout() {
		return mCurLay;
	}

	/** ユーザ操作を通知するリスナ */
	private Listener mListener;

	public static interface Listener {
		/** キャセルボタン押下通知 */
		void onCancelDecided();
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}


	public enum DlgLay {
		LAY_INVALID,
		LAY_CONNECTING,
		LAY_CANCELABLE,
		LAY_CONFIRM,
		LAY_CANCELING,
		LAY_CANCELED,
		LAY_CONNECT_FAILED,
		LAY_SEND,
	}
}
