package jp.co.ralvivia.rd.dispaudio.app.helpnet;

/** 親アクティビティ実行クラスインターフェース */
public interface ExecOnActivity {
	/**
	 * ダイアログを表示
	 * @param msgId 表示するレイアウト
	 * @param btnListener ユーザ操作を通知するリスナ
	 */
	boolean showDialog(ConnectingDialog.DlgLay msgId, ConnectingDialog.Listener btnListener);
	
	/** ダイアログを閉じる */
	void closeDialog();
}
