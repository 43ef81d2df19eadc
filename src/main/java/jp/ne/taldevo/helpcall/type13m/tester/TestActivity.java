/*
 * Builds, entirely in code, a test screen that drives HelpCallService and shows what it reports
 * back. Button presses in onClick do one of two things. Some prefix a payload with
 * OID_HELPNET_UPLOAD and broadcast it to the service through _sendIntent. Others frame it with
 * Frame.makeFrameBytes and POST it over HTTP from a worker thread in sendWeb. The service answers
 * with Action.SERVICE broadcasts; the receiver registered in onStart hands them to onReceive,
 * which writes the text into one of three ViewPager pages: status, received data and sent data.
 * Every label update is posted to the main-thread handler, so worker threads may report too.
 */
package jp.ne.taldevo.helpcall.type13m.tester;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import jp.ne.taldevo.helpcall.R;
import jp.ne.taldevo.helpcall.type13m.Action;
import jp.ne.taldevo.helpcall.type13m.HelpCallService;
import jp.ne.taldevo.helpcall.type13m.TestFunction;
import jp.ne.taldevo.helpcall.type13m.acp.Frame;

import static jp.ne.taldevo.helpcall.type13m.acp.Protocol.OID_HELPNET_UPLOAD;

/* TestActivity
 *
 * ヘルプネットサービス動作確認アプリのView/Controller。
 *
 */
public class TestActivity extends Activity implements View.OnClickListener
{

	/* 画面遷移用ViewPager。 */
	ViewPager mViewPager;

	/* 画面遷移時のPagerAdapter。 */
	private MyPagerAdapter mPagerAdapter;

	/* 画面遷移数。 */
	private static int NUM_OF_VIEWS = 3;


	/**
	 * Serves the three pages built in onCreate. Each page is a fixed ScrollView created once, so
	 * the adapter only attaches and detaches existing views and never builds new ones. The object
	 * it returns from instantiateItem is the page view itself, and the other callbacks rely on
	 * that.
	 */
	private class MyPagerAdapter extends PagerAdapter {

		//Viewの数を決定。
		@Override
		public int getCount() {
			// NUM_OF_VIEWS is 3, so the pager asks for positions 0, 1 and 2. That matches the
			// three if branches in instantiateItem, where any position other than 0 or 1 falls to
			// the third page.
			return TestActivity.NUM_OF_VIEWS;
		}

		//ページのViewを登録して返す。
		@Override
		public Object instantiateItem(View container, int position) {

			// Positions map to pages by plain comparison: 0 is the status page, 1 is the
			// received-data page, and everything else is the sent-data page. With a count of 3,
			// everything else means 2. If NUM_OF_VIEWS is raised without adding a branch here,
			// position 3 would get the sent-data page a second time.
			if (position == 0) {

				// A View may have only one parent, and addView throws IllegalStateException if the
				// child already has one. So before adding, the page is detached from any parent it
				// still has. Without this step, a page that the pager instantiates again while
				// still attached would crash the activity.
				ViewGroup vg = (ViewGroup)page0view.getParent();
				if (vg != null) { vg.removeView(page0view); }

				((ViewPager) container).addView(page0view, 0);
				// The page view doubles as the key object that the pager stores for this position.
				// destroyItem later casts that key back to a View, and isViewFromObject compares
				// against it, so both depend on this return value.
				return page0view;
			}
			else if (position == 1) {

				// Same detach-then-add step as for page 0, applied to the received-data page that
				// holds lblReceive.
				ViewGroup vg = (ViewGroup)page1view.getParent();
				if (vg != null) { vg.removeView(page1view); }

				((ViewPager) container).addView(page1view, 0);
				return page1view;
			}
			else {

				// Same detach-then-add step, for the sent-data page that holds lblSent. Every
				// position not caught by the two branches above ends here.
				ViewGroup vg = (ViewGroup)page2view.getParent();
				if (vg != null) { vg.removeView(page2view); }

				((ViewPager) container).addView(page2view, 0);
				return page2view;
			}
		}

		//Viewが指定するオブジェクトであることを確認するフラグを返す。
		@Override
		public boolean isViewFromObject(View s, Object o) {
			// instantiateItem returns the page view itself as the key, so a view belongs to a key
			// exactly when the two are equal. The pager uses this to find which child view goes
			// with which position.
			return s.equals(o);
		}

		//Viewの削除。
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}
	}


    /* デバイス選択用Intent/Activity用のリクエストコード。 */
    private static final int RQ_CONNECT_DEVICE = 1;

    /* BTアダプタ有効化用Intent/Activity用のリクエストコード。 */
    private static final int RQ_ENABLE_BT = 2;

    /* BTアダプタ検出可能化用Intent/Activity用のリクエストコード。 */
    private static final int RQ_DISCOVERABLE_BT = 3;



    /* BroadcastReceiver。 */
    private BroadcastReceiver receiver = null;

    /* インテントフィルタ。 */
    private IntentFilter intentFilter;




    /* 送信ボタン。 */
	private Button btnSendWithChksum;

	/* 送信ボタン(レスポンス)。 */
	private Button btnSend200;
	/**
	 * Like btnSend200, each of these response-test buttons is matched in onClick by reference
	 * comparison (v == field). The field must therefore hold the very instance that onCreate added
	 * to the first row.
	 */
	private Button btnSend301;
	private Button btnSend304;
	private Button btnSend404;
	private Button btnSend500;
	private Button btnSend503;
	private Button btnSend504;

	/* 送信ボタン(異常系)。 */
	private Button btnSendUnknownHost;
	/**
	 * Second-row buttons labelled Unk, Unr, Bad and 301x. Their payloads differ from the first-row
	 * cases in host name, JSON shape or script path, and are sent the same way through
	 * _sendIntent.
	 */
	private Button btnSendUnreachable;
	private Button btnSendBadJSON;
	private Button btnSendBad301;


	/* 送信ボタン(Web push)。 */
	private Button btnSendWeb200;
	/**
	 * Third-row counterparts of the response buttons. Their onClick branches build a similar
	 * payload but send it through sendWeb as an HTTP post rather than as a broadcast to the
	 * service.
	 */
	private Button btnSendWeb301;
	private Button btnSendWeb304;
	private Button btnSendWeb404;
	private Button btnSendWeb500;
	private Button btnSendWeb503;
	private Button btnSendWeb504;

	/* 送信ボタン(Web push,異常系)。 */
	private Button btnSendWebUnknownHost;
	/**
	 * Fourth-row Web counterparts of the second-row cases. They go through sendWeb and show a
	 * failure on the received-data page when the post throws an IOException.
	 */
	private Button btnSendWebUnreachable;
	private Button btnSendWebBadJSON;
	private Button btnSendWebBad301;


	/* 送信ボタン。 */
	private Button btnSend;

    /* 送信テキスト入力エリア。 */
    private EditText edtSend;


	/* 画面遷移1ページ目。 */
	private ScrollView page0view;

    /* 状態テキスト出力用。 */
	private TextView lblStatus;



	/* 画面遷移2ページ目。 */
	private ScrollView page1view;

	/* 受信データ出力テキスト。 */
	private TextView lblReceive;



	/* 画面遷移3ページ目。 */
	private ScrollView page2view;

	/* 送信データ出力テキスト。 */
	private TextView lblSent;





	/* MessageID。 */
	int websent_msgid = 0;





    /* メニュー用ID*/
    private class MenuID {
        /**
         * Item ids handed to menu.add in onCreateOptionsMenu and matched by the switch in
         * onOptionsItemSelected. Each constant must be unique, or two menu items would run the
         * same case.
         */
        static final int CONNECT_DEVICE = 1;
        static final int SEARCH_ENABLE = 2;
        static final int STOP_SERVICE = 3;
        static final int START_SERVICE = 4;
        static final int MAIN_APP = 5;
        static final int DEBUG_CONFIG = 6;
        static final int DEBUG_CONFIG_INIT = 7;
    };

    /* 画面更新用Handler。 */
    private final Handler handler = new Handler() {
        // The Handler is created in a field initializer, which runs while the activity is
        // constructed on the main thread, so it is bound to the main looper. handleMessage does
        // nothing; the class uses only handler.post, which runs Runnables on that thread. This is
        // what lets the sendWeb worker thread update labels.
        @Override
        public void handleMessage(Message msg) { }
    };


	/* ボタンを作る。 */
	private Button makeNewButton(String title)
	{
		// Every button gets this activity as its click listener, so all presses arrive in the
		// single onClick method. There, each press is told apart by comparing the view with the
		// stored field.
		Button btn = new Button(this);
		btn.setText(title);
		btn.setOnClickListener(this);
		_setLLParams(btn);
		return btn;
	}

	/* テキストビューを作る。 */
	private TextView makeNewTextView(String text)
	{
		// Builds a label in black 16-unit text that fills the page width. Its text is later
		// replaced by the _addStatusText, _addRecvText and _addSentText helpers.
		TextView text_new = new TextView(this);
		text_new.setId(1);
		text_new.setText(text);
		text_new.setTextSize(16);
		text_new.setTextColor(Color.rgb(0, 0, 0));
		_setLLParams(text_new, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		return text_new;
	}

    /** デバイスの作成中に呼び出される。 */
    @Override
    public void onCreate(Bundle savedInstanceState)
	{

        // The order of the steps here matters. requestWindowFeature must be called before
        // setContentView, or the platform rejects the feature request. The soft-keyboard mode
        // keeps the input field from opening the keyboard when the screen is first shown.
        super.onCreate(savedInstanceState);

		/* タイトルバーなし。 */
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		/* ソフトキーボードを表示しない。 */
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		/* 縦並びの画面。 */
	    LinearLayout vlay = new LinearLayout(this);
		// The vertical root holds, top to bottom: the input field, four button rows, and the
		// ViewPager. The pager is added last so that it takes the remaining height.
		vlay.setBackgroundColor(Color.WHITE);
	    vlay.setOrientation(LinearLayout.VERTICAL);
		setContentView( vlay );

		/* 送信テキスト入力エリアを作る。 */
        edtSend = new EditText(this);
        // The id on the input field lets the platform save and restore its text across recreation.
        edtSend.setId(2);
        edtSend.setText("",TextView.BufferType.NORMAL);
		_setLLParams(edtSend, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        // The input field is read by the ACP button, and by the btnSend branch in onClick. It
        // stays empty until the tester types.
        vlay.addView( edtSend );


		/* 送信方法選択群を登録する横並び。 */
		LinearLayout hlay1 = new LinearLayout(this);
		hlay1.setBackgroundColor(Color.WHITE);
		hlay1.setOrientation(LinearLayout.HORIZONTAL);
		// First row: the ACP button that sends the typed text, then the seven canned HTTP response
		// cases, all sent through _sendIntent.
		vlay.addView( hlay1 );

		/* ボタンを作る。 */
		btnSendWithChksum = makeNewButton("ACP");
		// Labelled ACP. It sends whatever is in the input field with SEND_ACP_WITH_CHECKSUM, and
		// only when the field is not empty.
		hlay1.addView(btnSendWithChksum);

		// The labels are the response codes the canned payloads request in their URL query. The
		// 200 case posts to the plain script without a response-code parameter.
		btnSend200 = makeNewButton("200");
		hlay1.addView(btnSend200);
		btnSend301 = makeNewButton("301");
		hlay1.addView(btnSend301);
		btnSend304 = makeNewButton("304");
		hlay1.addView(btnSend304);
		btnSend404 = makeNewButton("404");
		hlay1.addView(btnSend404);
		btnSend500 = makeNewButton("500");
		hlay1.addView(btnSend500);
		btnSend503 = makeNewButton("503");
		hlay1.addView(btnSend503);
		btnSend504 = makeNewButton("504");
		hlay1.addView(btnSend504);

		/* 送信方法選択群を登録する横並び。 */
		LinearLayout hlay2 = new LinearLayout(this);
		hlay2.setBackgroundColor(Color.WHITE);
		hlay2.setOrientation(LinearLayout.HORIZONTAL);
		vlay.addView( hlay2 );


		/* ボタンを作る。 */
		btnSendUnknownHost = makeNewButton("Unk");
		// Second row of abnormal cases, each still sent to the service as a SEND_ACP_WITH_CHECKSUM
		// broadcast.
		hlay2.addView(btnSendUnknownHost);
		btnSendUnreachable = makeNewButton("Unr");
		hlay2.addView(btnSendUnreachable);
		btnSendBadJSON = makeNewButton("Bad");
		hlay2.addView(btnSendBadJSON);
		btnSendBad301 = makeNewButton("301x");
		hlay2.addView(btnSendBad301);

		/* 送信方法選択群を登録する横並び。 */
		LinearLayout hlay3 = new LinearLayout(this);
		hlay3.setBackgroundColor(Color.WHITE);
		hlay3.setOrientation(LinearLayout.HORIZONTAL);
		vlay.addView( hlay3 );

		/* ボタンを作る。 */
		btnSendWeb200 = makeNewButton("ios");
		// The third row sends through sendWeb. Its first button is labelled "ios" but is handled
		// as the Web 200 case in onClick.
		hlay3.addView(btnSendWeb200);
		btnSendWeb301 = makeNewButton("301");
		hlay3.addView(btnSendWeb301);
		btnSendWeb304 = makeNewButton("304");
		hlay3.addView(btnSendWeb304);
		btnSendWeb404 = makeNewButton("404");
		hlay3.addView(btnSendWeb404);
		btnSendWeb500 = makeNewButton("500");
		hlay3.addView(btnSendWeb500);
		btnSendWeb503 = makeNewButton("503");
		hlay3.addView(btnSendWeb503);
		btnSendWeb504 = makeNewButton("504");
		hlay3.addView(btnSendWeb504);


		/* 送信方法選択群を登録する横並び。 */
		LinearLayout hlay4 = new LinearLayout(this);
		hlay4.setBackgroundColor(Color.WHITE);
		hlay4.setOrientation(LinearLayout.HORIZONTAL);
		vlay.addView( hlay4 );

		/* ボタンを作る。 */
		btnSendWebUnknownHost = makeNewButton("Unk");
		// Fourth row: the abnormal cases for the Web path, each handled in onClick by building a
		// payload and calling sendWeb.
		hlay4.addView(btnSendWebUnknownHost);
		btnSendWebUnreachable = makeNewButton("Unr");
		hlay4.addView(btnSendWebUnreachable);
		btnSendWebBadJSON = makeNewButton("Bad");
		hlay4.addView(btnSendWebBadJSON);
		btnSendWebBad301 = makeNewButton("301x");
		hlay4.addView(btnSendWebBad301);




		/* オブジェクトの生成 */
		mPagerAdapter = new MyPagerAdapter();
		// The pager gets FILL_PARENT in both directions. Because it is added to the vertical
		// layout last, it takes whatever space the input field and the four rows leave.
		mViewPager = new ViewPager(this);
		_setLLParams(mViewPager, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		vlay.addView( mViewPager );


		/* PagerAdapterをViewPagerに登録 */
		mViewPager.setAdapter(mPagerAdapter);


		// The assignment inside the argument both stores the new ScrollView in page0view and gives
		// it layout parameters in one statement. A ScrollView holds a single child, so each page
		// gets exactly one label.
		_setLLParams(page0view = new ScrollView(this),
					 LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

		// Status page. Its text is replaced by _addStatusText when onReceive gets
		// ECHO_CHANGE_STATUS.
		lblStatus = makeNewTextView("状態:");
		page0view.addView(lblStatus);


		_setLLParams(page1view = new ScrollView(this),
					 LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

		// Received-data page. Its text is replaced by _addRecvText for ECHO_RECV and for every
		// send failure shown by onClick or sendWeb.
		lblReceive = makeNewTextView("受信データ:");
		page1view.addView(lblReceive);


		_setLLParams(page2view = new ScrollView(this),
					 LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

		// Sent-data page. Its text is replaced by _addSentText when onReceive gets ECHO_SENT.
		lblSent = makeNewTextView("送信データ:");
		page2view.addView(lblSent);
    }

	/**
	 * Gives the view WRAP_CONTENT in both directions, as LinearLayout.LayoutParams. The buttons
	 * use this form so that a row packs them side by side at their natural width.
	 */
	private static void _setLLParams(View v) {

		v.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Sets LinearLayout parameters of the given width and height on any view. The parameter object
	 * is a LinearLayout one even when the view's parent is a ViewPager or a ScrollView.
	 */
	private static void _setLLParams(View v, int w, int h) {

		v.setLayoutParams(new LinearLayout.LayoutParams(w, h));
	}


    /** 起動時、または画面が可視化されるときに呼び出される。 */
    @Override
    public void onStart()
	{
        // Runs on every start, not just the first. So the receiver guard below prevents a second
        // registration, the service check avoids a redundant start, and the Bluetooth request may
        // be shown again each time the adapter is off.
        super.onStart();

		/** ブロードキャスト受信用フィルタの作成と登録。 */
		if(receiver == null) {

			// The receiver is created once and kept in a field. onStop does not unregister it, so
			// after the first onStart it stays registered until onDestroy, and the null check
			// skips registration on later starts.
			receiver = new BroadcastReceiver () {
				// The context given to onReceive need not be this activity, so no cast: the work
				// is handed to the activity's own onReceive(Intent).
				@Override
				public void onReceive(Context context, Intent intent) {
					// Delegates to the activity's own onReceive(Intent), which runs on the main
					// thread because the receiver was registered without a handler.
					TestActivity.this.onReceive(intent);
				}
			};

			// The filter lists only Action.SERVICE. So the broadcasts the service sends back
			// (echoes, status changes and call requests) are the ones that reach onReceive through
			// this receiver.
			intentFilter = new IntentFilter();
			intentFilter.addAction(Action.SERVICE);
			// From Android 13 a runtime receiver takes an export flag. RECEIVER_NOT_EXPORTED keeps
			// broadcasts from other apps out, so the sender of this action must be inside this
			// app. Older versions have no flag and ask the sender for the app's signature
			// permission instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(receiver, intentFilter, HelpCallService.RECEIVER_PERMISSION, null);
			}

		}

        /* サービス起動チェック・起動。 */
        if( ! HelpCallService.isServiceRunning(this)) {
			// isServiceRunning is checked before startService. The same check-then-start appears
			// in onActivityResult and in the START_SERVICE menu case.
			Log.d("TestActivity", "start HelpCallService.");
			startService(new Intent(this, HelpCallService.class));
		}

        /* BTが開始されていなければ、ユーザに有効化を要求。 */
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // When the adapter is off, the system enable dialog is started for a result. Its answer
        // returns in onActivityResult under RQ_ENABLE_BT, where the service is started if it is
        // not running.
        if(!adapter.isEnabled()) {

			Log.d("TestActivity", "BluetoothAdapter disabled.");
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Starting for a result with RQ_ENABLE_BT is what links this request to the
            // RQ_ENABLE_BT case in onActivityResult, whatever the user chose.
            startActivityForResult(enableIntent, RQ_ENABLE_BT);

        }
    }

    /* 再開時に呼び出される。 */
    @Override
    public synchronized void onResume()
	{
        // Only calls the superclass. Label updates do not depend on resume, because they are
        // posted through the handler whenever a broadcast arrives.
        super.onResume();
    }

    @Override
    public void onStop()
	{
        // The receiver is deliberately left registered here. Broadcasts arriving while the
        // activity is stopped still update the labels through the handler.
        super.onStop();
    }

	@Override
	public void onDestroy()
	{
		// Unregisters the receiver that onStart registered once. Then the superclass tears down
		// the activity.
		unregisterReceiver(receiver);
		super.onDestroy();
	}

    /* アクティビティの結果を受け取る。 */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Dispatches on the request code that was passed to startActivityForResult. The codes come
		// from the connect-device menu item, the Bluetooth enable request in onStart, and
		// ensureDiscoverable.
		switch(requestCode) {

		case RQ_CONNECT_DEVICE:

			// Only a confirmed choice from DeviceListActivity is acted on. A cancelled list leaves
			// the connection untouched.
			if(resultCode == Activity.RESULT_OK) {

				Bundle extra = data.getExtras();
				// The chosen device address string is turned into bytes and broadcast to the
				// service with BT_CONNECT. The service, not this screen, makes the connection.
				_sendIntent(TestFunction.BT_CONNECT, extra.getString( DeviceListActivity.EXTRA_DEVICE_ADDRESS ).getBytes());

			}
			break;

		case RQ_ENABLE_BT:
		case RQ_DISCOVERABLE_BT:

			// Both the enable request and the discoverable request end here whatever the result
			// code. The service is started if it is not already running.
			Log.d("TestActivity", "start BT service.");

			/* サービス起動チェック・起動。 */
			if( ! HelpCallService.isServiceRunning(this)) {
				startService(new Intent(this, HelpCallService.class));
			}
			/* breakなしでdefaultへ続く。 */

		default:

			Log.w("TestActivity", "unknown requestCode.");
		}
	}

    /** オプションメニューを作成する。 */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
	{
        // Items are added in display order. Those with an icon use platform drawables. The stop
        // and start items take their titles from string resources instead of literals.
        super.onCreateOptionsMenu(menu);
		menu.add(0, MenuID.MAIN_APP, 0, "通報アプリ").setIcon(android.R.drawable.ic_menu_call);
		menu.add(0, MenuID.CONNECT_DEVICE, 0, "端末検索").setIcon(android.R.drawable.ic_search_category_default);
        menu.add(0, MenuID.STOP_SERVICE, 0, R.string.type13m_menu_stopserv);
        menu.add(0, MenuID.START_SERVICE, 0, R.string.type13m_menu_startserv);
		menu.add(0, MenuID.DEBUG_CONFIG, 0, "デバッグ設定").setIcon(android.R.drawable.ic_menu_manage);
		menu.add(0, MenuID.DEBUG_CONFIG_INIT, 0, "デバッグ設定初期化").setIcon(android.R.drawable.ic_menu_manage);
        // Returning true makes the menu appear.
        return true;
    }

    /** メニュー項目選択時の処理。 */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
        // Each case returns true to mark the item handled. An id not listed falls to default,
        // which logs a warning and returns false.
        switch (item.getItemId()) {

        case MenuID.CONNECT_DEVICE:
            // The device list returns the chosen address under RQ_CONNECT_DEVICE, and
            // onActivityResult forwards it to the service.
            startActivityForResult(new Intent(this, DeviceListActivity.class),
								   RQ_CONNECT_DEVICE);
            return true;

        case MenuID.SEARCH_ENABLE:
            // The service is stopped before the discoverable request. When that request returns
            // under RQ_DISCOVERABLE_BT, onActivityResult starts the service again.
            stopService(new Intent(this, HelpCallService.class));
            ensureDiscoverable();
            return true;

        case MenuID.STOP_SERVICE:
            stopService(new Intent(this, HelpCallService.class));
            return true;

        case MenuID.START_SERVICE:
            // Starting is skipped when the service already runs. That keeps a second menu press
            // from issuing another start.
            if( ! HelpCallService.isServiceRunning(this)) {
                startService(new Intent(this, HelpCallService.class));
			}
			return true;

		case MenuID.MAIN_APP:
			try {
				// The target activity's class name comes from a string resource and is loaded by
				// reflection. So this screen can open the main app without a compile-time
				// reference to it.
				String name = getResources().getString(R.string.type13m_main_activity_name);
				Class<?> cls = Class.forName(name);
				startActivity(new Intent(this, cls));
			} catch(Resources.NotFoundException e) {
				// A missing resource or class only prints a stack trace. The menu item still
				// counts as handled and nothing is shown to the tester.
				e.printStackTrace();
			} catch(ClassNotFoundException e) {
				e.printStackTrace();
			}

			return true;

		case MenuID.DEBUG_CONFIG:
			// Opens the debug settings screen directly. It returns nothing, so no request code is
			// involved.
			startActivity(new Intent(this, DebugSettingActivity.class));
			return true;

		case MenuID.DEBUG_CONFIG_INIT:
			{
				// Built like _sendIntent but with no "message" extra. The service receives only
				// INIT_CONFIG as "func", and no payload comes with it.
				Intent intnt= new Intent().setAction(HelpCallService.ACTION_TESTUIACTV);
				intnt.setPackage("jp.ne.taldevo.helpcall");
				intnt.putExtra("func", TestFunction.INIT_CONFIG);
				getBaseContext().sendBroadcast(intnt);
				return true;
			}
		default:

			Log.w("TestActivity", "unknown MenuID.");
			return false;
		}

	}

	/** 端末検出のインテントを使い、デバイスを可検出状態にする。 */
	private void ensureDiscoverable()
	{
		// The discoverable request goes through the platform dialog, so the user must confirm it.
		Intent discoverableIntent = new Intent(
				BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
		// The duration extra is in seconds, so 300 asks for five minutes of discoverability.
		discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
		startActivityForResult(discoverableIntent, RQ_DISCOVERABLE_BT);
    }


    /* 状態表示用テキストを表示する。 */
    private synchronized void _addStatusText(final String buf)
	{
        // Posting to the main-thread handler lets callers on any thread update the label. The
        // synchronized modifier only serialises the posting; the text is set later on the main
        // thread.
        handler.post(new Runnable() {
                @Override
                public void run() {

					// Each call replaces the label with the prefix, a line separator and the new
					// text; nothing is appended. Two quick updates leave only the second on
					// screen.
					lblStatus.setText("状態:" +
									  System.getProperty("line.separator") + buf);
                }
            });
    }

    /** 受信データテキストを表示する。 */
    private synchronized void _addRecvText(final String buf)
	{
        // Posted for the same reason as _addStatusText. sendWeb calls this from its worker thread,
        // where touching the TextView directly would throw.
        handler.post(new Runnable() {
                @Override
                public void run() {

					// Replaces the previous received text. For example, a failed send followed by
					// an ECHO_RECV shows only the echo.
					lblReceive.setText("受信データ:" +
									   System.getProperty("line.separator") + buf);

				}
            });
    }

    /** 送信データテキストを表示する。 */
    private synchronized void _addSentText(final String buf)
	{
        // Same posting pattern, for the sent-data page fed by ECHO_SENT broadcasts.
        handler.post(new Runnable() {
                @Override
                public void run() {

					lblSent.setText("送信データ:" +
									System.getProperty("line.separator") + buf);
                }
            });
    }



	/** 各ボタンの処理。 */
	@Override
    public void onClick(View v)
	{
        // Buttons are told apart by reference equality against the fields assigned in onCreate. A
        // button added to a row without a matching branch here would do nothing when pressed.
        if(v == btnSend) {

            /* 送信。 */
			try {
				// getBytes uses the platform default charset. The logged hex dump therefore shows
				// exactly the bytes that are appended after the prefix.
				String buf = edtSend.getText().toString();

				Log.d("SEND_RAW_TEXT", dumpBytes(buf.getBytes()));

				// The emptiness check counts characters. An empty field sends nothing and shows no
				// message.
				if(buf.length() > 0) {

					// The payload is the OID_HELPNET_UPLOAD bytes followed by the text bytes,
					// joined by concatBytes. For example, with text "ab" the payload is the prefix
					// followed by 0x61 0x62.
					_sendIntent(TestFunction.SEND_RAW, concatBytes(OID_HELPNET_UPLOAD,
											   buf.getBytes()));
				}

			} catch(Exception e) {

				// Any exception while building or broadcasting the payload is reported only on the
				// received-data page. It is not logged.
				_addRecvText("通信失敗しました");
			}

		} else if(v == btnSendWithChksum) {

            /* 送信。 */
			try {

				// Same input handling as the raw branch. The only difference is the function code,
				// SEND_ACP_WITH_CHECKSUM.
				String buf = edtSend.getText().toString();
				Log.d("SEND_TEXT", dumpBytes(buf.getBytes()));

				if(buf.length() > 0) {

					/* 送信。 */
					_sendIntent(TestFunction.SEND_ACP_WITH_CHECKSUM, concatBytes(OID_HELPNET_UPLOAD,
											   buf.getBytes()));
				}

			} catch(Exception e) {

				_addRecvText("通信失敗しました");
			}


		} else if(v == btnSend200) { // RESPONSE-TEST-CASE

            /* 送信。 */
			try {

				// A canned request is sent as a JSON object with URL, Method, a MsgHdrArray of
				// name/value header pairs, and a form-encoded Body. It goes out with the usual
				// prefix and SEND_ACP_WITH_CHECKSUM. This case carries the long body with 64
				// position entries.
				_sendIntent(TestFunction.SEND_ACP_WITH_CHECKSUM, concatBytes(OID_HELPNET_UPLOAD,
										   ("{\"URL\" : \"http://pd.helpnet-test.example/tester/pseudoHelpnet.php\","
										+ "\"Method\" : \"POST\","
										+ "\"MsgHdrArray\" : [{"
										+ "\"MsgHdrName\" : \"User-Agent\","
										+ "\"MsgHdrValue\" : \"ANY_USER_AGENT/0.0.0\""
										+ "},{"
										+ "\"MsgHdrName\" : \"Accept\","
										+ "\"MsgHdrValue\" : \"text/html\""
										+ "},{"
										+ "\"MsgHdrName\" : \"Accept-Language\","
										+ "\"MsgHdrValue\" : \"ja\""
										+ "},{"
										+ "\"MsgHdrName\" : \"Connection\","
										+ "\"MsgHdrValue\" : \"Close\""
										+ "},{"
										+ "\"MsgHdrName\" : \"Content-Type\","
										+ "\"MsgHdrValue\" : \"application/x-www-form-urlencoded\""
										+ "},{"
										+ "\"MsgHdrName\" : \"Content-Length\","
										+ "\"MsgHdrValue\" : \"8296\""
										+ "} ],"
										+ "\"Body\" : \"E_ID=00&SQ_NO=01&E_TIM=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&TEL=00000000001&U_ID=01101234567899012345678901234567&S_ID=121&T_TYPE=C&D_TYPE=0&C_TYPE=0&S_KIND=33303300&S_KIND2=30100000&S_DVL1=0&S_DVW1=0&S_DVL2=0&S_DVW2=0&R_KIND=02&UNIT=0&DTUM=0&FORM=1&P_NO=64&P_TIM1=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT1=N35.41.5.42&P_LON1=E139.29.43.55&P_DIR1=280&P_SPD1=0&P_DEF1=99999&P_TIM2=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT2=N35.40.52.42&P_LON2=E139.33.38.95&P_DIR2=253&P_SPD2=255&P_DEF2=99999&P_TIM3=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT3=N35.40.52.32&P_LON3=E139.33.35.20&P_DIR3=253&P_SPD3=255&P_DEF3=99999&P_TIM4=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT4=N35.40.52.22&P_LON4=E139.33.31.55&P_DIR4=252&P_SPD4=255&P_DEF4=99999&P_TIM5=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT5=N35.40.52.06&P_LON5=E139.33.27.80&P_DIR5=252&P_SPD5=255&P_DEF5=99999&P_TIM6=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT6=N35.40.52.18&P_LON6=E139.33.24.10&P_DIR6=252&P_SPD6=255&P_DEF6=99999&P_TIM7=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT7=N35.40.52.55&P_LON7=E139.33.20.45&P_DIR7=252&P_SPD7=255&P_DEF7=99999&P_TIM8=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT8=N35.40.53.01&P_LON8=E139.33.16.70&P_DIR8=273&P_SPD8=255&P_DEF8=99999&P_TIM9=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT9=N35.40.53.32&P_LON9=E139.33.13.00&P_DIR9=274&P_SPD9=255&P_DEF9=99999&P_TIM10=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT10=N35.40.53.63&P_LON10=E139.33.9.25&P_DIR10=276&P_SPD10=255&P_DEF10=99999&P_TIM11=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT11=N35.40.53.92&P_LON11=E139.33.5.55&P_DIR11=276&P_SPD11=255&P_DEF11=99999&P_TIM12=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT12=N35.40.54.20&P_LON12=E139.33.1.85&P_DIR12=276&P_SPD12=255&P_DEF12=99999&P_TIM13=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT13=N35.40.54.47&P_LON13=E139.32.58.15&P_DIR13=276&P_SPD13=255&P_DEF13=99999&P_TIM14=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT14=N35.40.54.77&P_LON14=E139.32.54.45&P_DIR14=276&P_SPD14=255&P_DEF14=99999&P_TIM15=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT15=N35.40.54.77&P_LON15=E139.32.50.75&P_DIR15=275&P_SPD15=255&P_DEF15=99999&P_TIM16=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT16=N35.40.54.40&P_LON16=E139.32.47.00&P_DIR16=275&P_SPD16=255&P_DEF16=99999&P_TIM17=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT17=N35.40.54.16&P_LON17=E139.32.43.30&P_DIR17=254&P_SPD17=255&P_DEF17=99999&P_TIM18=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT18=N35.40.53.82&P_LON18=E139.32.39.65&P_DIR18=254&P_SPD18=255&P_DEF18=99999&P_TIM19=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT19=N35.40.53.57&P_LON19=E139.32.35.90&P_DIR19=250&P_SPD19=255&P_DEF19=99999&P_TIM20=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT20=N35.40.53.26&P_LON20=E139.32.32.20&P_DIR20=249&P_SPD20=255&P_DEF20=99999&P_TIM21=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT21=N35.40.52.98&P_LON21=E139.32.28.50&P_DIR21=249&P_SPD21=255&P_DEF21=99999&P_TIM22=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT22=N35.40.52.72&P_LON22=E139.32.24.75&P_DIR22=249&P_SPD22=255&P_DEF22=99999&P_TIM23=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT23=N35.40.52.42&P_LON23=E139.32.21.05&P_DIR23=249&P_SPD23=255&P_DEF23=99999&P_TIM24=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT24=N35.40.52.32&P_LON24=E139.32.17.35&P_DIR24=249&P_SPD24=255&P_DEF24=99999&P_TIM25=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT25=N35.40.52.51&P_LON25=E139.32.13.65&P_DIR25=250&P_SPD25=255&P_DEF25=99999&P_TIM26=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT26=N35.40.52.86&P_LON26=E139.32.9.95&P_DIR26=250&P_SPD26=255&P_DEF26=99999&P_TIM27=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT27=N35.40.53.06&P_LON27=E139.32.6.25&P_DIR27=272&P_SPD27=255&P_DEF27=99999&P_TIM28=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT28=N35.40.53.22&P_LON28=E139.32.2.55&P_DIR28=273&P_SPD28=255&P_DEF28=99999&P_TIM29=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT29=N35.40.53.53&P_LON29=E139.31.58.80&P_DIR29=275&P_SPD29=255&P_DEF29=99999&P_TIM30=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT30=N35.40.53.77&P_LON30=E139.31.55.10&P_DIR30=275&P_SPD30=255&P_DEF30=99999&P_TIM31=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT31=N35.40.53.98&P_LON31=E139.31.51.40&P_DIR31=275&P_SPD31=255&P_DEF31=99999&P_TIM32=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT32=N35.40.54.26&P_LON32=E139.31.47.55&P_DIR32=275&P_SPD32=255&P_DEF32=99999&P_TIM33=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT33=N35.40.54.48&P_LON33=E139.31.43.90&P_DIR33=275&P_SPD33=255&P_DEF33=99999&P_TIM34=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT34=N35.40.54.72&P_LON34=E139.31.40.20&P_DIR34=275&P_SPD34=255&P_DEF34=99999&P_TIM35=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT35=N35.40.54.95&P_LON35=E139.31.36.45&P_DIR35=275&P_SPD35=255&P_DEF35=99999&P_TIM36=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT36=N35.40.55.17&P_LON36=E139.31.32.75&P_DIR36=275&P_SPD36=255&P_DEF36=99999&P_TIM37=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT37=N35.40.55.40&P_LON37=E139.31.29.00&P_DIR37=275&P_SPD37=255&P_DEF37=99999&P_TIM38=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT38=N35.40.55.63&P_LON38=E139.31.25.30&P_DIR38=275&P_SPD38=255&P_DEF38=99999&P_TIM39=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT39=N35.40.55.88&P_LON39=E139.31.21.55&P_DIR39=275&P_SPD39=255&P_DEF39=99999&P_TIM40=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT40=N35.40.56.10&P_LON40=E139.31.17.90&P_DIR40=275&P_SPD40=255&P_DEF40=99999&P_TIM41=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT41=N35.40.55.32&P_LON41=E139.31.13.05&P_DIR41=275&P_SPD41=255&P_DEF41=99999&P_TIM42=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT42=N35.40.55.56&P_LON42=E139.31.9.25&P_DIR42=275&P_SPD42=255&P_DEF42=99999&P_TIM43=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT43=N35.40.55.77&P_LON43=E139.31.5.55&P_DIR43=275&P_SPD43=255&P_DEF43=99999&P_TIM44=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT44=N35.40.56.01&P_LON44=E139.31.1.80&P_DIR44=275&P_SPD44=255&P_DEF44=99999&P_TIM45=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT45=N35.40.56.23&P_LON45=E139.30.58.10&P_DIR45=275&P_SPD45=255&P_DEF45=99999&P_TIM46=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT46=N35.40.56.45&P_LON46=E139.30.54.40&P_DIR46=275&P_SPD46=255&P_DEF46=99999&P_TIM47=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT47=N35.40.55.88&P_LON47=E139.30.50.60&P_DIR47=275&P_SPD47=255&P_DEF47=99999&P_TIM48=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT48=N35.40.55.80&P_LON48=E139.30.46.80&P_DIR48=274&P_SPD48=255&P_DEF48=99999&P_TIM49=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT49=N35.40.55.97&P_LON49=E139.30.43.10&P_DIR49=274&P_SPD49=255&P_DEF49=99999&P_TIM50=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT50=N35.40.56.12&P_LON50=E139.30.39.40&P_DIR50=273&P_SPD50=255&P_DEF50=99999&P_TIM51=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT51=N35.40.56.28&P_LON51=E139.30.35.70&P_DIR51=273&P_SPD51=255&P_DEF51=99999&P_TIM52=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT52=N35.40.57.72&P_LON52=E139.30.32.05&P_DIR52=273&P_SPD52=255&P_DEF52=99999&P_TIM53=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT53=N35.40.58.05&P_LON53=E139.30.28.30&P_DIR53=273&P_SPD53=255&P_DEF53=99999&P_TIM54=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT54=N35.40.58.41&P_LON54=E139.30.24.60&P_DIR54=273&P_SPD54=255&P_DEF54=99999&P_TIM55=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT55=N35.40.59.07&P_LON55=E139.30.17.65&P_DIR55=277&P_SPD55=255&P_DEF55=99999&P_TIM56=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT56=N35.40.59.42&P_LON56=E139.30.13.95&P_DIR56=277&P_SPD56=255&P_DEF56=99999&P_TIM57=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT57=N35.40.59.76&P_LON57=E139.30.10.25&P_DIR57=277&P_SPD57=255&P_DEF57=99999&P_TIM58=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT58=N35.41.0.10&P_LON58=E139.30.6.55&P_DIR58=277&P_SPD58=255&P_DEF58=99999&P_TIM59=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT59=N35.41.2.48&P_LON59=E139.30.1.80&P_DIR59=277&P_SPD59=255&P_DEF59=10&P_TIM60=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT60=N35.41.3.47&P_LON60=E139.29.58.15&P_DIR60=277&P_SPD60=255&P_DEF60=10&P_TIM61=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT61=N35.41.4.16&P_LON61=E139.29.54.55&P_DIR61=284&P_SPD61=255&P_DEF61=10&P_TIM62=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT62=N35.41.4.63&P_LON62=E139.29.50.80&P_DIR62=282&P_SPD62=255&P_DEF62=10&P_TIM63=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT63=N35.41.5.13&P_LON63=E139.29.47.20&P_DIR63=281&P_SPD63=255&P_DEF63=10&P_TIM64=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT64=N35.41.5.42&P_LON64=E139.29.43.55&P_DIR64=280&P_SPD64=255&P_DEF64=99999\"}")
										.getBytes()));

			} catch(Exception e) {

				_addRecvText("通信失敗しました");
			}

		} else if(v == btnSend301) {

            /* 送信。 */
			try {

				// Uses the same JSON layout as the 200 case with a shorter body. It points at a
				// different script and asks for code 301 in the query.
				_sendIntent(TestFunction.SEND_ACP_WITH_CHECKSUM, concatBytes(OID_HELPNET_UPLOAD,
										   ("{\"URL\" : \"http://pd.helpnet-test.example/tester/red.php?respcd=301\","
										+ "\"Method\" : \"POST\","
										+ "\"MsgHdrArray\" : [{"
										+ "\"MsgHdrName\" : \"User-Agent\","
										+ "\"MsgHdrValue\" : \"ANY_USER_AGENT/0.0.0\""
										+ "},{ "
										+ "\"MsgHdrName\" : \"Accept\", "
										+ "\"MsgHdrValue\" : \"text/html\" "
										+ "},{ "
										+ "\"MsgHdrName\" : \"Accept-Language\", "
										+ "\"MsgHdrValue\" : \"ja\" "
										+ "},{ "
										+ "\"MsgHdrName\" : \"Connection\", "
										+ "\"MsgHdrValue\" : \"Close\" "
										+ "},{ "
										+ "\"MsgHdrName\" : \"Content-Type\", "
										+ "\"MsgHdrValue\" : \"application/x-www-form-urlencoded\" "
										+ "},{ "
										+ "\"MsgHdrName\" : \"Content-Length\", "
										+ "\"MsgHdrValue\" : \"6577\" "
										+ "}],"
										+ "\"Body\" : \"E_ID=00&SQ_NO=01&E_TIM=2003-12-17T11:19:57+09:00&TEL=09012345678&U_ID=123012301001234567001&S_ID=001&T_TYPE=C&D_TYPE=1&C_TYPE=0&S_KIND=21111100&UNIT=1&DTUM=0&FORM=1&P_NO=64&P_TIM1=2003-12-17T11:23:54+09:00&P_LAT1=N4C83BC&P_LON1=E119C276&P_DIR1=5&P_SPD1=76&P_DEF1=15&P_TIM2=2003-12-17T11:23:53+09:00&P_LAT2=N4C83BC&P_LO\"}")
										.getBytes()));

			} catch(Exception e) {

				_addRecvText("通信失敗しました");
			}


		} else if(v == btnSendBad301) {

            /* 送信。 */
			try {

				// Identical in payload to the 301 case except for the script path in the URL. This
				// tells the two redirect-style cases apart.
				_sendIntent(TestFunction.SEND_ACP_WITH_CHECKSUM, concatBytes(OID_HELPNET_UPLOAD,
										   ("{\"URL\" : \"http://pd.helpnet-test.example/tester/err.php?respcd=301\","
										+ "\"Method\" : \"POST\","
										+ "\"MsgHdrArray\" : [{"
										+ "\"MsgHdrName\" : \"User-Agent\","
										+ "\"MsgHdrValue\" : \"ANY_USER_AGENT/0.0.0\""
										+ "},{ "
										+ "\"MsgHdrName\" : \"Accept\", "
										+ "\"MsgHdrValue\" : \"text/html\" "
										+ "},{ "
										+ "\"MsgHdrName\" : \"Accept-Language\", "
										+ "\"MsgHdrValue\" : \"ja\" "
										+ "},{ "
										+ "\"MsgHdrName\" : \"Connection\", "
										+ "\"MsgHdrValue\" : \"Close\" "
										+ "},{ "
										+ "\"MsgHdrName\" : \"Content-Type\", "
										+ "\"MsgHdrValue\" : \"application/x-www-form-urlencoded\" "
										+ "},{ "
										+ "\"MsgHdrName\" : \"Content-Length\", "
										+ "\"MsgHdrValue\" : \"6577\" "
										+ "}],"
										+ "\"Body\" : \"E_ID=00&SQ_NO=01&E_TIM=2003-12-17T11:19:57+09:00&TEL=09012345678&U_ID=123012301001234567001&S_ID=001&T_TYPE=C&D_TYPE=1&C_TYPE=0&S_KIND=21111100&UNIT=1&DTUM=0&FORM=1&P_NO=64&P_TIM1=2003-12-17T11:23:54+09:00&P_LAT1=N4C83BC&P_LON1=E119C276&P_DIR1=5&P_SPD1=76&P_DEF1=15&P_TIM2=2003-12-17T11:23:53+09:00&P_LAT2=N4C83BC&P_LO\"}")
										.getBytes()));

			} catch(Exception e) {

				_addRecvText("通信失敗しました");
			}


		} else if(v == btnSend304) {

            /* 送信。 */
			try {

				// Same payload as the 301x case except for the respcd value, 304. The 404, 500,
				// 503 and 504 branches below follow the same pattern.
				_sendIntent(TestFunction.SEND_ACP_WITH_CHECKSUM, concatBytes(OID_HELPNET_UPLOAD,
										   ("{\"URL\" : \"http://pd.helpnet-test.example/tester/err.php?respcd=304\","
										+ "\"Method\" : \"POST\","
										+ "\"MsgHdrArray\" : [{"
										+ "\"MsgHdrName\" : \"User-Agent\","
										+ "\"MsgHdrValue\" : \"ANY_USER_AGENT/0.0.0\""
										+ "},{ "
										+ "\"MsgHdrName\" : \"Accept\", "
										+ "\"MsgHdrValue\" : \"text/html\" "
										+ "},{ "
										+ "\"MsgHdrName\" : \"Accept-Language\", "
										+ "\"MsgHdrValue\" : \"ja\" "
										+ "},{ "
										+ "\"MsgHdrName\" : \"Connection\", "
										+ "\"MsgHdrValue\" : \"Close\" "
										+ "},{ "
										+ "\"MsgHdrName\" : \"Content-Type\", "
										+ "\"MsgHdrValue\" : \"application/x-www-form-urlencoded\" "
										+ "},{ "
										+ "\"MsgHdrName\" : \"Content-Length\", "
										+ "\"MsgHdrValue\" : \"6577\" "
										+ "}],"
										+ "\"Body\" : \"E_ID=00&SQ_NO=01&E_TIM=2003-12-17T11:19:57+09:00&TEL=09012345678&U_ID=123012301001234567001&S_ID=001&T_TYPE=C&D_TYPE=1&C_TYPE=0&S_KIND=21111100&UNIT=1&DTUM=0&FORM=1&P_NO=64&P_TIM1=2003-12-17T11:23:54+09:00&P_LAT1=N4C83BC&P_LON1=E119C276&P_DIR1=5&P_SPD1=76&P_DEF1=15&P_TIM2=2003-12-17T11:23:53+09:00&P_LAT2=N4C83BC&P_LO\"}")
										.getBytes()));

			} catch(Exception e) {

				_addRecvText("通信失敗しました");
			}


		} else if(v == btnSend404) {

            /* 送信。 */
			try {

				// Same payload as the neighbouring cases, with respcd=404 in the URL.
				_sendIntent(TestFunction.SEND_ACP_WITH_CHECKSUM, concatBytes(OID_HELPNET_UPLOAD,
										   ("{\"URL\" : \"http://pd.helpnet-test.example/tester/err.php?respcd=404\","
										+ "\"Method\" : \"POST\","
										+ "\"MsgHdrArray\" : [{"
										+ "\"MsgHdrName\" : \"User-Agent\","
										+ "\"MsgHdrValue\" : \"ANY_USER_AGENT/0.0.0\""
										+ "},{ "
										+ "\"MsgHdrName\" : \"Accept\", "
										+ "\"MsgHdrValue\" : \"text/html\" "
										+ "},{ "
										+ "\"MsgHdrName\" : \"Accept-Language\", "
										+ "\"MsgHdrValue\" : \"ja\" "
										+ "},{ "
										+ "\"MsgHdrName\" : \"Connection\", "
										+ "\"MsgHdrValue\" : \"Close\" "
										+ "},{ "
										+ "\"MsgHdrName\" : \"Content-Type\", "
										+ "\"MsgHdrValue\" : \"application/x-www-form-urlencoded\" "
										+ "},{ "
										+ "\"MsgHdrName\" : \"Content-Length\", "
										+ "\"MsgHdrValue\" : \"6577\" "
										+ "}],"
										+ "\"Body\" : \"E_ID=00&SQ_NO=01&E_TIM=2003-12-17T11:19:57+09:00&TEL=09012345678&U_ID=123012301001234567001&S_ID=001&T_TYPE=C&D_TYPE=1&C_TYPE=0&S_KIND=21111100&UNIT=1&DTUM=0&FORM=1&P_NO=64&P_TIM1=2003-12-17T11:23:54+09:00&P_LAT1=N4C83BC&P_LON1=E119C276&P_DIR1=5&P_SPD1=76&P_DEF1=15&P_TIM2=2003-12-17T11:23:53+09:00&P_LAT2=N4C83BC&P_LO\"}")
										.getBytes()));

			} catch(Exception e) {

				_addRecvText("通信失敗しました");
			}


		} else if(v == btnSend500) {

            /* 送信。 */
			try {

				// Same payload as the neighbouring cases, with respcd=500 in the URL.
				_sendIntent(TestFunction.SEND_ACP_WITH_CHECKSUM, concatBytes(OID_HELPNET_UPLOAD,
										   ("{\"URL\" : \"http://pd.helpnet-test.example/tester/err.php?respcd=500\","
										+ "\"Method\" : \"POST\","
										+ "\"MsgHdrArray\" : [{"
										+ "\"MsgHdrName\" : \"User-Agent\","
										+ "\"MsgHdrValue\" : \"ANY_USER_AGENT/0.0.0\""
										+ "},{ "
										+ "\"MsgHdrName\" : \"Accept\", "
										+ "\"MsgHdrValue\" : \"text/html\" "
										+ "},{ "
										+ "\"MsgHdrName\" : \"Accept-Language\", "
										+ "\"MsgHdrValue\" : \"ja\" "
										+ "},{ "
										+ "\"MsgHdrName\" : \"Connection\", "
										+ "\"MsgHdrValue\" : \"Close\" "
										+ "},{ "
										+ "\"MsgHdrName\" : \"Content-Type\", "
										+ "\"MsgHdrValue\" : \"application/x-www-form-urlencoded\" "
										+ "},{ "
										+ "\"MsgHdrName\" : \"Content-Length\", "
										+ "\"MsgHdrValue\" : \"6577\" "
										+ "}],"
										+ "\"Body\" : \"E_ID=00&SQ_NO=01&E_TIM=2003-12-17T11:19:57+09:00&TEL=09012345678&U_ID=123012301001234567001&S_ID=001&T_TYPE=C&D_TYPE=1&C_TYPE=0&S_KIND=21111100&UNIT=1&DTUM=0&FORM=1&P_NO=64&P_TIM1=2003-12-17T11:23:54+09:00&P_LAT1=N4C83BC&P_LON1=E119C276&P_DIR1=5&P_SPD1=76&P_DEF1=15&P_TIM2=2003-12-17T11:23:53+09:00&P_LAT2=N4C83BC&P_LO\"}")
										.getBytes()));

			} catch(Exception e) {

				_addRecvText("通信失敗しました");
			}


		} else if(v == btnSend503) {

            /* 送信。 */
			try {

				// Same payload as the neighbouring cases, with respcd=503 in the URL.
				_sendIntent(TestFunction.SEND_ACP_WITH_CHECKSUM, concatBytes(OID_HELPNET_UPLOAD,
										   ("{\"URL\" : \"http://pd.helpnet-test.example/tester/err.php?respcd=503\","
										+ "\"Method\" : \"POST\","
										+ "\"MsgHdrArray\" : [{"
										+ "\"MsgHdrName\" : \"User-Agent\","
										+ "\"MsgHdrValue\" : \"ANY_USER_AGENT/0.0.0\""
										+ "},{ "
										+ "\"MsgHdrName\" : \"Accept\", "
										+ "\"MsgHdrValue\" : \"text/html\" "
										+ "},{ "
										+ "\"MsgHdrName\" : \"Accept-Language\", "
										+ "\"MsgHdrValue\" : \"ja\" "
										+ "},{ "
										+ "\"MsgHdrName\" : \"Connection\", "
										+ "\"MsgHdrValue\" : \"Close\" "
										+ "},{ "
										+ "\"MsgHdrName\" : \"Content-Type\", "
										+ "\"MsgHdrValue\" : \"application/x-www-form-urlencoded\" "
										+ "},{ "
										+ "\"MsgHdrName\" : \"Content-Length\", "
										+ "\"MsgHdrValue\" : \"6577\" "
										+ "}],"
										+ "\"Body\" : \"E_ID=00&SQ_NO=01&E_TIM=2003-12-17T11:19:57+09:00&TEL=09012345678&U_ID=123012301001234567001&S_ID=001&T_TYPE=C&D_TYPE=1&C_TYPE=0&S_KIND=21111100&UNIT=1&DTUM=0&FORM=1&P_NO=64&P_TIM1=2003-12-17T11:23:54+09:00&P_LAT1=N4C83BC&P_LON1=E119C276&P_DIR1=5&P_SPD1=76&P_DEF1=15&P_TIM2=2003-12-17T11:23:53+09:00&P_LAT2=N4C83BC&P_LO\"}")
										.getBytes()));

			} catch(Exception e) {

				_addRecvText("通信失敗しました");
			}


		} else if(v == btnSend504) {

            /* 送信。 */
			try {

				// Same payload as the neighbouring cases, with respcd=504 in the URL.
				_sendIntent(TestFunction.SEND_ACP_WITH_CHECKSUM, concatBytes(OID_HELPNET_UPLOAD,
										   ("{\"URL\" : \"http://pd.helpnet-test.example/tester/err.php?respcd=504\","
										+ "\"Method\" : \"POST\","
										+ "\"MsgHdrArray\" : [{"
										+ "\"MsgHdrName\" : \"User-Agent\","
										+ "\"MsgHdrValue\" : \"ANY_USER_AGENT/0.0.0\""
										+ "},{ "
										+ "\"MsgHdrName\" : \"Accept\", "
										+ "\"MsgHdrValue\" : \"text/html\" "
										+ "},{ "
										+ "\"MsgHdrName\" : \"Accept-Language\", "
										+ "\"MsgHdrValue\" : \"ja\" "
										+ "},{ "
										+ "\"MsgHdrName\" : \"Connection\", "
										+ "\"MsgHdrValue\" : \"Close\" "
										+ "},{ "
										+ "\"MsgHdrName\" : \"Content-Type\", "
										+ "\"MsgHdrValue\" : \"application/x-www-form-urlencoded\" "
										+ "},{ "
										+ "\"MsgHdrName\" : \"Content-Length\", "
										+ "\"MsgHdrValue\" : \"6577\" "
										+ "}],"
										+ "\"Body\" : \"E_ID=00&SQ_NO=01&E_TIM=2003-12-17T11:19:57+09:00&TEL=09012345678&U_ID=123012301001234567001&S_ID=001&T_TYPE=C&D_TYPE=1&C_TYPE=0&S_KIND=21111100&UNIT=1&DTUM=0&FORM=1&P_NO=64&P_TIM1=2003-12-17T11:23:54+09:00&P_LAT1=N4C83BC&P_LON1=E119C276&P_DIR1=5&P_SPD1=76&P_DEF1=15&P_TIM2=2003-12-17T11:23:53+09:00&P_LAT2=N4C83BC&P_LO\"}")
										.getBytes()));

			} catch(Exception e) {

				_addRecvText("通信失敗しました");
			}


		} else if(v == btnSendUnknownHost) {

            /* 送信。 */
			try {

				// Same long body as the 200 case. Only the host name in the URL differs, so
				// whatever handles the URL meets a host other than the one the 200 case uses.
				_sendIntent(TestFunction.SEND_ACP_WITH_CHECKSUM, concatBytes(OID_HELPNET_UPLOAD,
										   ("{\"URL\" : \"http://ppd.helpnet-test.example/tester/pseudoHelpnet.php\","
										+ "\"Method\" : \"POST\","
										+ "\"MsgHdrArray\" : [{"
										+ "\"MsgHdrName\" : \"User-Agent\","
										+ "\"MsgHdrValue\" : \"ANY_USER_AGENT/0.0.0\""
										+ "},{"
										+ "\"MsgHdrName\" : \"Accept\","
										+ "\"MsgHdrValue\" : \"text/html\""
										+ "},{"
										+ "\"MsgHdrName\" : \"Accept-Language\","
										+ "\"MsgHdrValue\" : \"ja\""
										+ "},{"
										+ "\"MsgHdrName\" : \"Connection\","
										+ "\"MsgHdrValue\" : \"Close\""
										+ "},{"
										+ "\"MsgHdrName\" : \"Content-Type\","
										+ "\"MsgHdrValue\" : \"application/x-www-form-urlencoded\""
										+ "},{"
										+ "\"MsgHdrName\" : \"Content-Length\","
										+ "\"MsgHdrValue\" : \"8296\""
										+ "} ],"
										+ "\"Body\" : \"E_ID=00&SQ_NO=01&E_TIM=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&TEL=00000000001&U_ID=01101234567899012345678901234567&S_ID=121&T_TYPE=C&D_TYPE=0&C_TYPE=0&S_KIND=33303300&S_KIND2=30100000&S_DVL1=0&S_DVW1=0&S_DVL2=0&S_DVW2=0&R_KIND=02&UNIT=0&DTUM=0&FORM=1&P_NO=64&P_TIM1=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT1=N35.41.5.42&P_LON1=E139.29.43.55&P_DIR1=280&P_SPD1=0&P_DEF1=99999&P_TIM2=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT2=N35.40.52.42&P_LON2=E139.33.38.95&P_DIR2=253&P_SPD2=255&P_DEF2=99999&P_TIM3=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT3=N35.40.52.32&P_LON3=E139.33.35.20&P_DIR3=253&P_SPD3=255&P_DEF3=99999&P_TIM4=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT4=N35.40.52.22&P_LON4=E139.33.31.55&P_DIR4=252&P_SPD4=255&P_DEF4=99999&P_TIM5=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT5=N35.40.52.06&P_LON5=E139.33.27.80&P_DIR5=252&P_SPD5=255&P_DEF5=99999&P_TIM6=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT6=N35.40.52.18&P_LON6=E139.33.24.10&P_DIR6=252&P_SPD6=255&P_DEF6=99999&P_TIM7=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT7=N35.40.52.55&P_LON7=E139.33.20.45&P_DIR7=252&P_SPD7=255&P_DEF7=99999&P_TIM8=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT8=N35.40.53.01&P_LON8=E139.33.16.70&P_DIR8=273&P_SPD8=255&P_DEF8=99999&P_TIM9=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT9=N35.40.53.32&P_LON9=E139.33.13.00&P_DIR9=274&P_SPD9=255&P_DEF9=99999&P_TIM10=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT10=N35.40.53.63&P_LON10=E139.33.9.25&P_DIR10=276&P_SPD10=255&P_DEF10=99999&P_TIM11=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT11=N35.40.53.92&P_LON11=E139.33.5.55&P_DIR11=276&P_SPD11=255&P_DEF11=99999&P_TIM12=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT12=N35.40.54.20&P_LON12=E139.33.1.85&P_DIR12=276&P_SPD12=255&P_DEF12=99999&P_TIM13=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT13=N35.40.54.47&P_LON13=E139.32.58.15&P_DIR13=276&P_SPD13=255&P_DEF13=99999&P_TIM14=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT14=N35.40.54.77&P_LON14=E139.32.54.45&P_DIR14=276&P_SPD14=255&P_DEF14=99999&P_TIM15=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT15=N35.40.54.77&P_LON15=E139.32.50.75&P_DIR15=275&P_SPD15=255&P_DEF15=99999&P_TIM16=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT16=N35.40.54.40&P_LON16=E139.32.47.00&P_DIR16=275&P_SPD16=255&P_DEF16=99999&P_TIM17=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT17=N35.40.54.16&P_LON17=E139.32.43.30&P_DIR17=254&P_SPD17=255&P_DEF17=99999&P_TIM18=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT18=N35.40.53.82&P_LON18=E139.32.39.65&P_DIR18=254&P_SPD18=255&P_DEF18=99999&P_TIM19=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT19=N35.40.53.57&P_LON19=E139.32.35.90&P_DIR19=250&P_SPD19=255&P_DEF19=99999&P_TIM20=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT20=N35.40.53.26&P_LON20=E139.32.32.20&P_DIR20=249&P_SPD20=255&P_DEF20=99999&P_TIM21=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT21=N35.40.52.98&P_LON21=E139.32.28.50&P_DIR21=249&P_SPD21=255&P_DEF21=99999&P_TIM22=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT22=N35.40.52.72&P_LON22=E139.32.24.75&P_DIR22=249&P_SPD22=255&P_DEF22=99999&P_TIM23=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT23=N35.40.52.42&P_LON23=E139.32.21.05&P_DIR23=249&P_SPD23=255&P_DEF23=99999&P_TIM24=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT24=N35.40.52.32&P_LON24=E139.32.17.35&P_DIR24=249&P_SPD24=255&P_DEF24=99999&P_TIM25=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT25=N35.40.52.51&P_LON25=E139.32.13.65&P_DIR25=250&P_SPD25=255&P_DEF25=99999&P_TIM26=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT26=N35.40.52.86&P_LON26=E139.32.9.95&P_DIR26=250&P_SPD26=255&P_DEF26=99999&P_TIM27=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT27=N35.40.53.06&P_LON27=E139.32.6.25&P_DIR27=272&P_SPD27=255&P_DEF27=99999&P_TIM28=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT28=N35.40.53.22&P_LON28=E139.32.2.55&P_DIR28=273&P_SPD28=255&P_DEF28=99999&P_TIM29=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT29=N35.40.53.53&P_LON29=E139.31.58.80&P_DIR29=275&P_SPD29=255&P_DEF29=99999&P_TIM30=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT30=N35.40.53.77&P_LON30=E139.31.55.10&P_DIR30=275&P_SPD30=255&P_DEF30=99999&P_TIM31=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT31=N35.40.53.98&P_LON31=E139.31.51.40&P_DIR31=275&P_SPD31=255&P_DEF31=99999&P_TIM32=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT32=N35.40.54.26&P_LON32=E139.31.47.55&P_DIR32=275&P_SPD32=255&P_DEF32=99999&P_TIM33=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT33=N35.40.54.48&P_LON33=E139.31.43.90&P_DIR33=275&P_SPD33=255&P_DEF33=99999&P_TIM34=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT34=N35.40.54.72&P_LON34=E139.31.40.20&P_DIR34=275&P_SPD34=255&P_DEF34=99999&P_TIM35=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT35=N35.40.54.95&P_LON35=E139.31.36.45&P_DIR35=275&P_SPD35=255&P_DEF35=99999&P_TIM36=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT36=N35.40.55.17&P_LON36=E139.31.32.75&P_DIR36=275&P_SPD36=255&P_DEF36=99999&P_TIM37=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT37=N35.40.55.40&P_LON37=E139.31.29.00&P_DIR37=275&P_SPD37=255&P_DEF37=99999&P_TIM38=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT38=N35.40.55.63&P_LON38=E139.31.25.30&P_DIR38=275&P_SPD38=255&P_DEF38=99999&P_TIM39=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT39=N35.40.55.88&P_LON39=E139.31.21.55&P_DIR39=275&P_SPD39=255&P_DEF39=99999&P_TIM40=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT40=N35.40.56.10&P_LON40=E139.31.17.90&P_DIR40=275&P_SPD40=255&P_DEF40=99999&P_TIM41=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT41=N35.40.55.32&P_LON41=E139.31.13.05&P_DIR41=275&P_SPD41=255&P_DEF41=99999&P_TIM42=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT42=N35.40.55.56&P_LON42=E139.31.9.25&P_DIR42=275&P_SPD42=255&P_DEF42=99999&P_TIM43=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT43=N35.40.55.77&P_LON43=E139.31.5.55&P_DIR43=275&P_SPD43=255&P_DEF43=99999&P_TIM44=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT44=N35.40.56.01&P_LON44=E139.31.1.80&P_DIR44=275&P_SPD44=255&P_DEF44=99999&P_TIM45=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT45=N35.40.56.23&P_LON45=E139.30.58.10&P_DIR45=275&P_SPD45=255&P_DEF45=99999&P_TIM46=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT46=N35.40.56.45&P_LON46=E139.30.54.40&P_DIR46=275&P_SPD46=255&P_DEF46=99999&P_TIM47=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT47=N35.40.55.88&P_LON47=E139.30.50.60&P_DIR47=275&P_SPD47=255&P_DEF47=99999&P_TIM48=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT48=N35.40.55.80&P_LON48=E139.30.46.80&P_DIR48=274&P_SPD48=255&P_DEF48=99999&P_TIM49=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT49=N35.40.55.97&P_LON49=E139.30.43.10&P_DIR49=274&P_SPD49=255&P_DEF49=99999&P_TIM50=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT50=N35.40.56.12&P_LON50=E139.30.39.40&P_DIR50=273&P_SPD50=255&P_DEF50=99999&P_TIM51=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT51=N35.40.56.28&P_LON51=E139.30.35.70&P_DIR51=273&P_SPD51=255&P_DEF51=99999&P_TIM52=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT52=N35.40.57.72&P_LON52=E139.30.32.05&P_DIR52=273&P_SPD52=255&P_DEF52=99999&P_TIM53=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT53=N35.40.58.05&P_LON53=E139.30.28.30&P_DIR53=273&P_SPD53=255&P_DEF53=99999&P_TIM54=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT54=N35.40.58.41&P_LON54=E139.30.24.60&P_DIR54=273&P_SPD54=255&P_DEF54=99999&P_TIM55=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT55=N35.40.59.07&P_LON55=E139.30.17.65&P_DIR55=277&P_SPD55=255&P_DEF55=99999&P_TIM56=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT56=N35.40.59.42&P_LON56=E139.30.13.95&P_DIR56=277&P_SPD56=255&P_DEF56=99999&P_TIM57=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT57=N35.40.59.76&P_LON57=E139.30.10.25&P_DIR57=277&P_SPD57=255&P_DEF57=99999&P_TIM58=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT58=N35.41.0.10&P_LON58=E139.30.6.55&P_DIR58=277&P_SPD58=255&P_DEF58=99999&P_TIM59=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT59=N35.41.2.48&P_LON59=E139.30.1.80&P_DIR59=277&P_SPD59=255&P_DEF59=10&P_TIM60=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT60=N35.41.3.47&P_LON60=E139.29.58.15&P_DIR60=277&P_SPD60=255&P_DEF60=10&P_TIM61=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT61=N35.41.4.16&P_LON61=E139.29.54.55&P_DIR61=284&P_SPD61=255&P_DEF61=10&P_TIM62=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT62=N35.41.4.63&P_LON62=E139.29.50.80&P_DIR62=282&P_SPD62=255&P_DEF62=10&P_TIM63=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT63=N35.41.5.13&P_LON63=E139.29.47.20&P_DIR63=281&P_SPD63=255&P_DEF63=10&P_TIM64=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT64=N35.41.5.42&P_LON64=E139.29.43.55&P_DIR64=280&P_SPD64=255&P_DEF64=99999\"}")
										.getBytes()));

			} catch(Exception e) {

				_addRecvText("通信失敗しました");
			}

		} else if(v == btnSendUnreachable) {

            /* 送信。 */
			try {

				// Same long body again, with a private-range IP literal in place of the host name.
				_sendIntent(TestFunction.SEND_ACP_WITH_CHECKSUM, concatBytes(OID_HELPNET_UPLOAD,
										   ("{\"URL\" : \"http://192.168.0.1/tester/pseudoHelpnet.php\","
										+ "\"Method\" : \"POST\","
										+ "\"MsgHdrArray\" : [{"
										+ "\"MsgHdrName\" : \"User-Agent\","
										+ "\"MsgHdrValue\" : \"ANY_USER_AGENT/0.0.0\""
										+ "},{"
										+ "\"MsgHdrName\" : \"Accept\","
										+ "\"MsgHdrValue\" : \"text/html\""
										+ "},{"
										+ "\"MsgHdrName\" : \"Accept-Language\","
										+ "\"MsgHdrValue\" : \"ja\""
										+ "},{"
										+ "\"MsgHdrName\" : \"Connection\","
										+ "\"MsgHdrValue\" : \"Close\""
										+ "},{"
										+ "\"MsgHdrName\" : \"Content-Type\","
										+ "\"MsgHdrValue\" : \"application/x-www-form-urlencoded\""
										+ "},{"
										+ "\"MsgHdrName\" : \"Content-Length\","
										+ "\"MsgHdrValue\" : \"8296\""
										+ "} ],"
										+ "\"Body\" : \"E_ID=00&SQ_NO=01&E_TIM=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&TEL=00000000001&U_ID=01101234567899012345678901234567&S_ID=121&T_TYPE=C&D_TYPE=0&C_TYPE=0&S_KIND=33303300&S_KIND2=30100000&S_DVL1=0&S_DVW1=0&S_DVL2=0&S_DVW2=0&R_KIND=02&UNIT=0&DTUM=0&FORM=1&P_NO=64&P_TIM1=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT1=N35.41.5.42&P_LON1=E139.29.43.55&P_DIR1=280&P_SPD1=0&P_DEF1=99999&P_TIM2=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT2=N35.40.52.42&P_LON2=E139.33.38.95&P_DIR2=253&P_SPD2=255&P_DEF2=99999&P_TIM3=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT3=N35.40.52.32&P_LON3=E139.33.35.20&P_DIR3=253&P_SPD3=255&P_DEF3=99999&P_TIM4=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT4=N35.40.52.22&P_LON4=E139.33.31.55&P_DIR4=252&P_SPD4=255&P_DEF4=99999&P_TIM5=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT5=N35.40.52.06&P_LON5=E139.33.27.80&P_DIR5=252&P_SPD5=255&P_DEF5=99999&P_TIM6=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT6=N35.40.52.18&P_LON6=E139.33.24.10&P_DIR6=252&P_SPD6=255&P_DEF6=99999&P_TIM7=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT7=N35.40.52.55&P_LON7=E139.33.20.45&P_DIR7=252&P_SPD7=255&P_DEF7=99999&P_TIM8=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT8=N35.40.53.01&P_LON8=E139.33.16.70&P_DIR8=273&P_SPD8=255&P_DEF8=99999&P_TIM9=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT9=N35.40.53.32&P_LON9=E139.33.13.00&P_DIR9=274&P_SPD9=255&P_DEF9=99999&P_TIM10=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT10=N35.40.53.63&P_LON10=E139.33.9.25&P_DIR10=276&P_SPD10=255&P_DEF10=99999&P_TIM11=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT11=N35.40.53.92&P_LON11=E139.33.5.55&P_DIR11=276&P_SPD11=255&P_DEF11=99999&P_TIM12=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT12=N35.40.54.20&P_LON12=E139.33.1.85&P_DIR12=276&P_SPD12=255&P_DEF12=99999&P_TIM13=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT13=N35.40.54.47&P_LON13=E139.32.58.15&P_DIR13=276&P_SPD13=255&P_DEF13=99999&P_TIM14=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT14=N35.40.54.77&P_LON14=E139.32.54.45&P_DIR14=276&P_SPD14=255&P_DEF14=99999&P_TIM15=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT15=N35.40.54.77&P_LON15=E139.32.50.75&P_DIR15=275&P_SPD15=255&P_DEF15=99999&P_TIM16=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT16=N35.40.54.40&P_LON16=E139.32.47.00&P_DIR16=275&P_SPD16=255&P_DEF16=99999&P_TIM17=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT17=N35.40.54.16&P_LON17=E139.32.43.30&P_DIR17=254&P_SPD17=255&P_DEF17=99999&P_TIM18=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT18=N35.40.53.82&P_LON18=E139.32.39.65&P_DIR18=254&P_SPD18=255&P_DEF18=99999&P_TIM19=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT19=N35.40.53.57&P_LON19=E139.32.35.90&P_DIR19=250&P_SPD19=255&P_DEF19=99999&P_TIM20=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT20=N35.40.53.26&P_LON20=E139.32.32.20&P_DIR20=249&P_SPD20=255&P_DEF20=99999&P_TIM21=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT21=N35.40.52.98&P_LON21=E139.32.28.50&P_DIR21=249&P_SPD21=255&P_DEF21=99999&P_TIM22=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT22=N35.40.52.72&P_LON22=E139.32.24.75&P_DIR22=249&P_SPD22=255&P_DEF22=99999&P_TIM23=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT23=N35.40.52.42&P_LON23=E139.32.21.05&P_DIR23=249&P_SPD23=255&P_DEF23=99999&P_TIM24=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT24=N35.40.52.32&P_LON24=E139.32.17.35&P_DIR24=249&P_SPD24=255&P_DEF24=99999&P_TIM25=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT25=N35.40.52.51&P_LON25=E139.32.13.65&P_DIR25=250&P_SPD25=255&P_DEF25=99999&P_TIM26=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT26=N35.40.52.86&P_LON26=E139.32.9.95&P_DIR26=250&P_SPD26=255&P_DEF26=99999&P_TIM27=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT27=N35.40.53.06&P_LON27=E139.32.6.25&P_DIR27=272&P_SPD27=255&P_DEF27=99999&P_TIM28=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT28=N35.40.53.22&P_LON28=E139.32.2.55&P_DIR28=273&P_SPD28=255&P_DEF28=99999&P_TIM29=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT29=N35.40.53.53&P_LON29=E139.31.58.80&P_DIR29=275&P_SPD29=255&P_DEF29=99999&P_TIM30=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT30=N35.40.53.77&P_LON30=E139.31.55.10&P_DIR30=275&P_SPD30=255&P_DEF30=99999&P_TIM31=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT31=N35.40.53.98&P_LON31=E139.31.51.40&P_DIR31=275&P_SPD31=255&P_DEF31=99999&P_TIM32=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT32=N35.40.54.26&P_LON32=E139.31.47.55&P_DIR32=275&P_SPD32=255&P_DEF32=99999&P_TIM33=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT33=N35.40.54.48&P_LON33=E139.31.43.90&P_DIR33=275&P_SPD33=255&P_DEF33=99999&P_TIM34=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT34=N35.40.54.72&P_LON34=E139.31.40.20&P_DIR34=275&P_SPD34=255&P_DEF34=99999&P_TIM35=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT35=N35.40.54.95&P_LON35=E139.31.36.45&P_DIR35=275&P_SPD35=255&P_DEF35=99999&P_TIM36=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT36=N35.40.55.17&P_LON36=E139.31.32.75&P_DIR36=275&P_SPD36=255&P_DEF36=99999&P_TIM37=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT37=N35.40.55.40&P_LON37=E139.31.29.00&P_DIR37=275&P_SPD37=255&P_DEF37=99999&P_TIM38=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT38=N35.40.55.63&P_LON38=E139.31.25.30&P_DIR38=275&P_SPD38=255&P_DEF38=99999&P_TIM39=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT39=N35.40.55.88&P_LON39=E139.31.21.55&P_DIR39=275&P_SPD39=255&P_DEF39=99999&P_TIM40=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT40=N35.40.56.10&P_LON40=E139.31.17.90&P_DIR40=275&P_SPD40=255&P_DEF40=99999&P_TIM41=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT41=N35.40.55.32&P_LON41=E139.31.13.05&P_DIR41=275&P_SPD41=255&P_DEF41=99999&P_TIM42=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT42=N35.40.55.56&P_LON42=E139.31.9.25&P_DIR42=275&P_SPD42=255&P_DEF42=99999&P_TIM43=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT43=N35.40.55.77&P_LON43=E139.31.5.55&P_DIR43=275&P_SPD43=255&P_DEF43=99999&P_TIM44=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT44=N35.40.56.01&P_LON44=E139.31.1.80&P_DIR44=275&P_SPD44=255&P_DEF44=99999&P_TIM45=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT45=N35.40.56.23&P_LON45=E139.30.58.10&P_DIR45=275&P_SPD45=255&P_DEF45=99999&P_TIM46=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT46=N35.40.56.45&P_LON46=E139.30.54.40&P_DIR46=275&P_SPD46=255&P_DEF46=99999&P_TIM47=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT47=N35.40.55.88&P_LON47=E139.30.50.60&P_DIR47=275&P_SPD47=255&P_DEF47=99999&P_TIM48=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT48=N35.40.55.80&P_LON48=E139.30.46.80&P_DIR48=274&P_SPD48=255&P_DEF48=99999&P_TIM49=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT49=N35.40.55.97&P_LON49=E139.30.43.10&P_DIR49=274&P_SPD49=255&P_DEF49=99999&P_TIM50=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT50=N35.40.56.12&P_LON50=E139.30.39.40&P_DIR50=273&P_SPD50=255&P_DEF50=99999&P_TIM51=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT51=N35.40.56.28&P_LON51=E139.30.35.70&P_DIR51=273&P_SPD51=255&P_DEF51=99999&P_TIM52=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT52=N35.40.57.72&P_LON52=E139.30.32.05&P_DIR52=273&P_SPD52=255&P_DEF52=99999&P_TIM53=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT53=N35.40.58.05&P_LON53=E139.30.28.30&P_DIR53=273&P_SPD53=255&P_DEF53=99999&P_TIM54=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT54=N35.40.58.41&P_LON54=E139.30.24.60&P_DIR54=273&P_SPD54=255&P_DEF54=99999&P_TIM55=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT55=N35.40.59.07&P_LON55=E139.30.17.65&P_DIR55=277&P_SPD55=255&P_DEF55=99999&P_TIM56=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT56=N35.40.59.42&P_LON56=E139.30.13.95&P_DIR56=277&P_SPD56=255&P_DEF56=99999&P_TIM57=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT57=N35.40.59.76&P_LON57=E139.30.10.25&P_DIR57=277&P_SPD57=255&P_DEF57=99999&P_TIM58=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT58=N35.41.0.10&P_LON58=E139.30.6.55&P_DIR58=277&P_SPD58=255&P_DEF58=99999&P_TIM59=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT59=N35.41.2.48&P_LON59=E139.30.1.80&P_DIR59=277&P_SPD59=255&P_DEF59=10&P_TIM60=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT60=N35.41.3.47&P_LON60=E139.29.58.15&P_DIR60=277&P_SPD60=255&P_DEF60=10&P_TIM61=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT61=N35.41.4.16&P_LON61=E139.29.54.55&P_DIR61=284&P_SPD61=255&P_DEF61=10&P_TIM62=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT62=N35.41.4.63&P_LON62=E139.29.50.80&P_DIR62=282&P_SPD62=255&P_DEF62=10&P_TIM63=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT63=N35.41.5.13&P_LON63=E139.29.47.20&P_DIR63=281&P_SPD63=255&P_DEF63=10&P_TIM64=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT64=N35.41.5.42&P_LON64=E139.29.43.55&P_DIR64=280&P_SPD64=255&P_DEF64=99999\"}")
										.getBytes()));

			} catch(Exception e) {

				_addRecvText("通信失敗しました");
			}

		} else if(v == btnSendBadJSON) {

            /* 送信。 */
			try {

				// Same text as the Unk case, except that the MsgHdrArray opens without a brace. So
				// the payload no longer parses as JSON.
				_sendIntent(TestFunction.SEND_ACP_WITH_CHECKSUM, concatBytes(OID_HELPNET_UPLOAD,
										   ("{\"URL\" : \"http://ppd.helpnet-test.example/tester/pseudoHelpnet.php\","
										+ "\"Method\" : \"POST\","
										+ "\"MsgHdrArray\" : ["
										+ "\"MsgHdrName\" : \"User-Agent\","
										+ "\"MsgHdrValue\" : \"ANY_USER_AGENT/0.0.0\""
										+ "},{"
										+ "\"MsgHdrName\" : \"Accept\","
										+ "\"MsgHdrValue\" : \"text/html\""
										+ "},{"
										+ "\"MsgHdrName\" : \"Accept-Language\","
										+ "\"MsgHdrValue\" : \"ja\""
										+ "},{"
										+ "\"MsgHdrName\" : \"Connection\","
										+ "\"MsgHdrValue\" : \"Close\""
										+ "},{"
										+ "\"MsgHdrName\" : \"Content-Type\","
										+ "\"MsgHdrValue\" : \"application/x-www-form-urlencoded\""
										+ "},{"
										+ "\"MsgHdrName\" : \"Content-Length\","
										+ "\"MsgHdrValue\" : \"8296\""
										+ "} ],"
										+ "\"Body\" : \"E_ID=00&SQ_NO=01&E_TIM=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&TEL=00000000001&U_ID=01101234567899012345678901234567&S_ID=121&T_TYPE=C&D_TYPE=0&C_TYPE=0&S_KIND=33303300&S_KIND2=30100000&S_DVL1=0&S_DVW1=0&S_DVL2=0&S_DVW2=0&R_KIND=02&UNIT=0&DTUM=0&FORM=1&P_NO=64&P_TIM1=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT1=N35.41.5.42&P_LON1=E139.29.43.55&P_DIR1=280&P_SPD1=0&P_DEF1=99999&P_TIM2=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT2=N35.40.52.42&P_LON2=E139.33.38.95&P_DIR2=253&P_SPD2=255&P_DEF2=99999&P_TIM3=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT3=N35.40.52.32&P_LON3=E139.33.35.20&P_DIR3=253&P_SPD3=255&P_DEF3=99999&P_TIM4=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT4=N35.40.52.22&P_LON4=E139.33.31.55&P_DIR4=252&P_SPD4=255&P_DEF4=99999&P_TIM5=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT5=N35.40.52.06&P_LON5=E139.33.27.80&P_DIR5=252&P_SPD5=255&P_DEF5=99999&P_TIM6=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT6=N35.40.52.18&P_LON6=E139.33.24.10&P_DIR6=252&P_SPD6=255&P_DEF6=99999&P_TIM7=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT7=N35.40.52.55&P_LON7=E139.33.20.45&P_DIR7=252&P_SPD7=255&P_DEF7=99999&P_TIM8=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT8=N35.40.53.01&P_LON8=E139.33.16.70&P_DIR8=273&P_SPD8=255&P_DEF8=99999&P_TIM9=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT9=N35.40.53.32&P_LON9=E139.33.13.00&P_DIR9=274&P_SPD9=255&P_DEF9=99999&P_TIM10=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT10=N35.40.53.63&P_LON10=E139.33.9.25&P_DIR10=276&P_SPD10=255&P_DEF10=99999&P_TIM11=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT11=N35.40.53.92&P_LON11=E139.33.5.55&P_DIR11=276&P_SPD11=255&P_DEF11=99999&P_TIM12=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT12=N35.40.54.20&P_LON12=E139.33.1.85&P_DIR12=276&P_SPD12=255&P_DEF12=99999&P_TIM13=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT13=N35.40.54.47&P_LON13=E139.32.58.15&P_DIR13=276&P_SPD13=255&P_DEF13=99999&P_TIM14=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT14=N35.40.54.77&P_LON14=E139.32.54.45&P_DIR14=276&P_SPD14=255&P_DEF14=99999&P_TIM15=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT15=N35.40.54.77&P_LON15=E139.32.50.75&P_DIR15=275&P_SPD15=255&P_DEF15=99999&P_TIM16=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT16=N35.40.54.40&P_LON16=E139.32.47.00&P_DIR16=275&P_SPD16=255&P_DEF16=99999&P_TIM17=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT17=N35.40.54.16&P_LON17=E139.32.43.30&P_DIR17=254&P_SPD17=255&P_DEF17=99999&P_TIM18=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT18=N35.40.53.82&P_LON18=E139.32.39.65&P_DIR18=254&P_SPD18=255&P_DEF18=99999&P_TIM19=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT19=N35.40.53.57&P_LON19=E139.32.35.90&P_DIR19=250&P_SPD19=255&P_DEF19=99999&P_TIM20=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT20=N35.40.53.26&P_LON20=E139.32.32.20&P_DIR20=249&P_SPD20=255&P_DEF20=99999&P_TIM21=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT21=N35.40.52.98&P_LON21=E139.32.28.50&P_DIR21=249&P_SPD21=255&P_DEF21=99999&P_TIM22=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT22=N35.40.52.72&P_LON22=E139.32.24.75&P_DIR22=249&P_SPD22=255&P_DEF22=99999&P_TIM23=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT23=N35.40.52.42&P_LON23=E139.32.21.05&P_DIR23=249&P_SPD23=255&P_DEF23=99999&P_TIM24=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT24=N35.40.52.32&P_LON24=E139.32.17.35&P_DIR24=249&P_SPD24=255&P_DEF24=99999&P_TIM25=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT25=N35.40.52.51&P_LON25=E139.32.13.65&P_DIR25=250&P_SPD25=255&P_DEF25=99999&P_TIM26=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT26=N35.40.52.86&P_LON26=E139.32.9.95&P_DIR26=250&P_SPD26=255&P_DEF26=99999&P_TIM27=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT27=N35.40.53.06&P_LON27=E139.32.6.25&P_DIR27=272&P_SPD27=255&P_DEF27=99999&P_TIM28=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT28=N35.40.53.22&P_LON28=E139.32.2.55&P_DIR28=273&P_SPD28=255&P_DEF28=99999&P_TIM29=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT29=N35.40.53.53&P_LON29=E139.31.58.80&P_DIR29=275&P_SPD29=255&P_DEF29=99999&P_TIM30=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT30=N35.40.53.77&P_LON30=E139.31.55.10&P_DIR30=275&P_SPD30=255&P_DEF30=99999&P_TIM31=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT31=N35.40.53.98&P_LON31=E139.31.51.40&P_DIR31=275&P_SPD31=255&P_DEF31=99999&P_TIM32=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT32=N35.40.54.26&P_LON32=E139.31.47.55&P_DIR32=275&P_SPD32=255&P_DEF32=99999&P_TIM33=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT33=N35.40.54.48&P_LON33=E139.31.43.90&P_DIR33=275&P_SPD33=255&P_DEF33=99999&P_TIM34=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT34=N35.40.54.72&P_LON34=E139.31.40.20&P_DIR34=275&P_SPD34=255&P_DEF34=99999&P_TIM35=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT35=N35.40.54.95&P_LON35=E139.31.36.45&P_DIR35=275&P_SPD35=255&P_DEF35=99999&P_TIM36=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT36=N35.40.55.17&P_LON36=E139.31.32.75&P_DIR36=275&P_SPD36=255&P_DEF36=99999&P_TIM37=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT37=N35.40.55.40&P_LON37=E139.31.29.00&P_DIR37=275&P_SPD37=255&P_DEF37=99999&P_TIM38=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT38=N35.40.55.63&P_LON38=E139.31.25.30&P_DIR38=275&P_SPD38=255&P_DEF38=99999&P_TIM39=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT39=N35.40.55.88&P_LON39=E139.31.21.55&P_DIR39=275&P_SPD39=255&P_DEF39=99999&P_TIM40=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT40=N35.40.56.10&P_LON40=E139.31.17.90&P_DIR40=275&P_SPD40=255&P_DEF40=99999&P_TIM41=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT41=N35.40.55.32&P_LON41=E139.31.13.05&P_DIR41=275&P_SPD41=255&P_DEF41=99999&P_TIM42=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT42=N35.40.55.56&P_LON42=E139.31.9.25&P_DIR42=275&P_SPD42=255&P_DEF42=99999&P_TIM43=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT43=N35.40.55.77&P_LON43=E139.31.5.55&P_DIR43=275&P_SPD43=255&P_DEF43=99999&P_TIM44=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT44=N35.40.56.01&P_LON44=E139.31.1.80&P_DIR44=275&P_SPD44=255&P_DEF44=99999&P_TIM45=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT45=N35.40.56.23&P_LON45=E139.30.58.10&P_DIR45=275&P_SPD45=255&P_DEF45=99999&P_TIM46=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT46=N35.40.56.45&P_LON46=E139.30.54.40&P_DIR46=275&P_SPD46=255&P_DEF46=99999&P_TIM47=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT47=N35.40.55.88&P_LON47=E139.30.50.60&P_DIR47=275&P_SPD47=255&P_DEF47=99999&P_TIM48=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT48=N35.40.55.80&P_LON48=E139.30.46.80&P_DIR48=274&P_SPD48=255&P_DEF48=99999&P_TIM49=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT49=N35.40.55.97&P_LON49=E139.30.43.10&P_DIR49=274&P_SPD49=255&P_DEF49=99999&P_TIM50=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT50=N35.40.56.12&P_LON50=E139.30.39.40&P_DIR50=273&P_SPD50=255&P_DEF50=99999&P_TIM51=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT51=N35.40.56.28&P_LON51=E139.30.35.70&P_DIR51=273&P_SPD51=255&P_DEF51=99999&P_TIM52=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT52=N35.40.57.72&P_LON52=E139.30.32.05&P_DIR52=273&P_SPD52=255&P_DEF52=99999&P_TIM53=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT53=N35.40.58.05&P_LON53=E139.30.28.30&P_DIR53=273&P_SPD53=255&P_DEF53=99999&P_TIM54=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT54=N35.40.58.41&P_LON54=E139.30.24.60&P_DIR54=273&P_SPD54=255&P_DEF54=99999&P_TIM55=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT55=N35.40.59.07&P_LON55=E139.30.17.65&P_DIR55=277&P_SPD55=255&P_DEF55=99999&P_TIM56=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT56=N35.40.59.42&P_LON56=E139.30.13.95&P_DIR56=277&P_SPD56=255&P_DEF56=99999&P_TIM57=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT57=N35.40.59.76&P_LON57=E139.30.10.25&P_DIR57=277&P_SPD57=255&P_DEF57=99999&P_TIM58=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT58=N35.41.0.10&P_LON58=E139.30.6.55&P_DIR58=277&P_SPD58=255&P_DEF58=99999&P_TIM59=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT59=N35.41.2.48&P_LON59=E139.30.1.80&P_DIR59=277&P_SPD59=255&P_DEF59=10&P_TIM60=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT60=N35.41.3.47&P_LON60=E139.29.58.15&P_DIR60=277&P_SPD60=255&P_DEF60=10&P_TIM61=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT61=N35.41.4.16&P_LON61=E139.29.54.55&P_DIR61=284&P_SPD61=255&P_DEF61=10&P_TIM62=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT62=N35.41.4.63&P_LON62=E139.29.50.80&P_DIR62=282&P_SPD62=255&P_DEF62=10&P_TIM63=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT63=N35.41.5.13&P_LON63=E139.29.47.20&P_DIR63=281&P_SPD63=255&P_DEF63=10&P_TIM64=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT64=N35.41.5.42&P_LON64=E139.29.43.55&P_DIR64=280&P_SPD64=255&P_DEF64=99999\"}")
										.getBytes()));

			} catch(Exception e) {

				_addRecvText("通信失敗しました");
			}

		} else if(v == btnSendWeb200) {

			/* Web-Push送信。 */
			try {

				// The Web cases use a shorter body with two position entries. They go through
				// sendWeb as an HTTP post instead of being broadcast to the service.
				byte[] buf = concatBytes(OID_HELPNET_UPLOAD,
											 ("{\"URL\" : "
											 + "\"http://pd.helpnet-test.example"
											 + "/tester/pseudoHelpnet.php?\","
											 + "\"Method\" : \"POST\","
											 + "\"MsgHdrArray\" : [ "
											 + "{\"MsgHdrName\" : \"User-Agent\","
											 + "\"MsgHdrValue\" : \"ANY_USER_AGENT/0.0.0\"},"
											 + "{\"MsgHdrName\" : \"Accept\","
											 + "\"MsgHdrValue\" : \"text/html\"},"
											 + "{\"MsgHdrName\" : \"Accept-Language\","
											 + "\"MsgHdrValue\" : \"ja\"},"
											 + "{\"MsgHdrName\" : \"Connection\","
											 + "\"MsgHdrValue\" : \"Close\"},"
											 + "{\"MsgHdrName\" : \"Content-Type\","
											 + "\"MsgHdrValue\" : \"application/x-www-form-urlencoded\"},"
											 + "{\"MsgHdrName\" : \"Content-Length\","
											 + "\"MsgHdrValue\" : \"495\"} ],"
											 + "\"Body\" : \"E_ID=00&SQ_NO=00&E_TIM=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&TEL=00000000002&U_ID=01101234567899012345678901234567&S_ID=121&T_TYPE=C&D_TYPE=0&C_TYPE=0&S_KIND=21202100&S_KIND2=10100000&S_DVL1=0&S_DVW1=0&S_DVL2=0&S_DVW2=0&R_KIND=02&UNIT=0&DTUM=0&FORM=1&P_NO=2&P_TIM1=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT1=N35.33.49.53&P_LON1=E139.35.17.40&P_DIR1=238&P_SPD1=0&P_DEF1=99999&P_TIM2=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT2=N35.33.49.53&P_LON2=E139.35.17.40&P_DIR2=238&P_SPD2=0&P_DEF2=99999\"}"
											 ).getBytes());

				// The pre-increment advances the shared counter before use. The first Web send
				// carries id 1, the next 2, and so on, for every Web button.
				sendWeb(++websent_msgid, buf);

			} catch(IOException exc) {

				// sendWeb posts on a thread of its own and shows a failed post there in the same
				// way, so nothing it does reaches this catch.
				Log.d("HTTP_REQUEST", "EXCEPTION:" + exc.getMessage());
				_addRecvText("通信失敗しました");

			}
		} else if(v == btnSendWeb301) {

			/* Web-Push送信。 */
			try {

				byte[] buf = concatBytes(OID_HELPNET_UPLOAD,
											 ("{\"URL\" : "
											 + "\"http://pd.helpnet-test.example"
											 + "/tester/red.php?respcd=301\","
											 + "\"Method\" : \"POST\","
											 + "\"MsgHdrArray\" : [ "
											 + "{\"MsgHdrName\" : \"User-Agent\","
											 + "\"MsgHdrValue\" : \"ANY_USER_AGENT/0.0.0\"},"
											 + "{\"MsgHdrName\" : \"Accept\","
											 + "\"MsgHdrValue\" : \"text/html\"},"
											 + "{\"MsgHdrName\" : \"Accept-Language\","
											 + "\"MsgHdrValue\" : \"ja\"},"
											 + "{\"MsgHdrName\" : \"Connection\","
											 + "\"MsgHdrValue\" : \"Close\"},"
											 + "{\"MsgHdrName\" : \"Content-Type\","
											 + "\"MsgHdrValue\" : \"application/x-www-form-urlencoded\"},"
											 + "{\"MsgHdrName\" : \"Content-Length\","
											 + "\"MsgHdrValue\" : \"495\"} ],"
											 + "\"Body\" : \"E_ID=00&SQ_NO=00&E_TIM=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&TEL=00000000002&U_ID=01101234567899012345678901234567&S_ID=121&T_TYPE=C&D_TYPE=0&C_TYPE=0&S_KIND=21202100&S_KIND2=10100000&S_DVL1=0&S_DVW1=0&S_DVL2=0&S_DVW2=0&R_KIND=02&UNIT=0&DTUM=0&FORM=1&P_NO=2&P_TIM1=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT1=N35.33.49.53&P_LON1=E139.35.17.40&P_DIR1=238&P_SPD1=0&P_DEF1=99999&P_TIM2=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT2=N35.33.49.53&P_LON2=E139.35.17.40&P_DIR2=238&P_SPD2=0&P_DEF2=99999\"}"
											 ).getBytes());

				// Redirect-style Web case. The id comes from the same counter as every other Web
				// button.
				sendWeb(++websent_msgid, buf);

			} catch(IOException exc) {

				Log.d("HTTP_REQUEST", "EXCEPTION:" + exc.getMessage());
				_addRecvText("通信失敗しました");

			}
		} else if(v == btnSendWebBad301) {

			/* Web-Push送信。 */
			try {

				byte[] buf = concatBytes(OID_HELPNET_UPLOAD,
											 ("{\"URL\" : "
											 + "\"http://pd.helpnet-test.example"
											 + "/tester/err.php?respcd=301\","
											 + "\"Method\" : \"POST\","
											 + "\"MsgHdrArray\" : [ "
											 + "{\"MsgHdrName\" : \"User-Agent\","
											 + "\"MsgHdrValue\" : \"ANY_USER_AGENT/0.0.0\"},"
											 + "{\"MsgHdrName\" : \"Accept\","
											 + "\"MsgHdrValue\" : \"text/html\"},"
											 + "{\"MsgHdrName\" : \"Accept-Language\","
											 + "\"MsgHdrValue\" : \"ja\"},"
											 + "{\"MsgHdrName\" : \"Connection\","
											 + "\"MsgHdrValue\" : \"Close\"},"
											 + "{\"MsgHdrName\" : \"Content-Type\","
											 + "\"MsgHdrValue\" : \"application/x-www-form-urlencoded\"},"
											 + "{\"MsgHdrName\" : \"Content-Length\","
											 + "\"MsgHdrValue\" : \"495\"} ],"
											 + "\"Body\" : \"E_ID=00&SQ_NO=00&E_TIM=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&TEL=00000000002&U_ID=01101234567899012345678901234567&S_ID=121&T_TYPE=C&D_TYPE=0&C_TYPE=0&S_KIND=21202100&S_KIND2=10100000&S_DVL1=0&S_DVW1=0&S_DVL2=0&S_DVW2=0&R_KIND=02&UNIT=0&DTUM=0&FORM=1&P_NO=2&P_TIM1=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT1=N35.33.49.53&P_LON1=E139.35.17.40&P_DIR1=238&P_SPD1=0&P_DEF1=99999&P_TIM2=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT2=N35.33.49.53&P_LON2=E139.35.17.40&P_DIR2=238&P_SPD2=0&P_DEF2=99999\"}"
											 ).getBytes());

				// Web counterpart of the 301x case: the script path differs from the Web 301 case.
				sendWeb(++websent_msgid, buf);

			} catch(IOException exc) {

				Log.d("HTTP_REQUEST", "EXCEPTION:" + exc.getMessage());
				_addRecvText("通信失敗しました");

			}
		} else if(v == btnSendWeb304) {

			/* Web-Push送信。 */
			try {

				byte[] buf = concatBytes(OID_HELPNET_UPLOAD,
											 ("{\"URL\" : "
											 + "\"http://pd.helpnet-test.example"
											 + "/tester/err.php?respcd=304\","
											 + "\"Method\" : \"POST\","
											 + "\"MsgHdrArray\" : [ "
											 + "{\"MsgHdrName\" : \"User-Agent\","
											 + "\"MsgHdrValue\" : \"ANY_USER_AGENT/0.0.0\"},"
											 + "{\"MsgHdrName\" : \"Accept\","
											 + "\"MsgHdrValue\" : \"text/html\"},"
											 + "{\"MsgHdrName\" : \"Accept-Language\","
											 + "\"MsgHdrValue\" : \"ja\"},"
											 + "{\"MsgHdrName\" : \"Connection\","
											 + "\"MsgHdrValue\" : \"Close\"},"
											 + "{\"MsgHdrName\" : \"Content-Type\","
											 + "\"MsgHdrValue\" : \"application/x-www-form-urlencoded\"},"
											 + "{\"MsgHdrName\" : \"Content-Length\","
											 + "\"MsgHdrValue\" : \"495\"} ],"
											 + "\"Body\" : \"E_ID=00&SQ_NO=00&E_TIM=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&TEL=00000000002&U_ID=01101234567899012345678901234567&S_ID=121&T_TYPE=C&D_TYPE=0&C_TYPE=0&S_KIND=21202100&S_KIND2=10100000&S_DVL1=0&S_DVW1=0&S_DVL2=0&S_DVW2=0&R_KIND=02&UNIT=0&DTUM=0&FORM=1&P_NO=2&P_TIM1=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT1=N35.33.49.53&P_LON1=E139.35.17.40&P_DIR1=238&P_SPD1=0&P_DEF1=99999&P_TIM2=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT2=N35.33.49.53&P_LON2=E139.35.17.40&P_DIR2=238&P_SPD2=0&P_DEF2=99999\"}"
											 ).getBytes());

				// Web case with respcd=304. The payload is otherwise the same as the other Web
				// response cases.
				sendWeb(++websent_msgid, buf);

			} catch(IOException exc) {

				Log.d("HTTP_REQUEST", "EXCEPTION:" + exc.getMessage());
				_addRecvText("通信失敗しました");

			}
		} else if(v == btnSendWeb404) {

			/* Web-Push送信。 */
			try {

				byte[] buf = concatBytes(OID_HELPNET_UPLOAD,
											 ("{\"URL\" : "
											 + "\"http://pd.helpnet-test.example"
											 + "/tester/err.php?respcd=404\","
											 + "\"Method\" : \"POST\","
											 + "\"MsgHdrArray\" : [ "
											 + "{\"MsgHdrName\" : \"User-Agent\","
											 + "\"MsgHdrValue\" : \"ANY_USER_AGENT/0.0.0\"},"
											 + "{\"MsgHdrName\" : \"Accept\","
											 + "\"MsgHdrValue\" : \"text/html\"},"
											 + "{\"MsgHdrName\" : \"Accept-Language\","
											 + "\"MsgHdrValue\" : \"ja\"},"
											 + "{\"MsgHdrName\" : \"Connection\","
											 + "\"MsgHdrValue\" : \"Close\"},"
											 + "{\"MsgHdrName\" : \"Content-Type\","
											 + "\"MsgHdrValue\" : \"application/x-www-form-urlencoded\"},"
											 + "{\"MsgHdrName\" : \"Content-Length\","
											 + "\"MsgHdrValue\" : \"495\"} ],"
											 + "\"Body\" : \"E_ID=00&SQ_NO=00&E_TIM=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&TEL=00000000002&U_ID=01101234567899012345678901234567&S_ID=121&T_TYPE=C&D_TYPE=0&C_TYPE=0&S_KIND=21202100&S_KIND2=10100000&S_DVL1=0&S_DVW1=0&S_DVL2=0&S_DVW2=0&R_KIND=02&UNIT=0&DTUM=0&FORM=1&P_NO=2&P_TIM1=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT1=N35.33.49.53&P_LON1=E139.35.17.40&P_DIR1=238&P_SPD1=0&P_DEF1=99999&P_TIM2=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT2=N35.33.49.53&P_LON2=E139.35.17.40&P_DIR2=238&P_SPD2=0&P_DEF2=99999\"}"
											 ).getBytes());

				// Web case with respcd=404.
				sendWeb(++websent_msgid, buf);

			} catch(IOException exc) {

				Log.d("HTTP_REQUEST", "EXCEPTION:" + exc.getMessage());
				_addRecvText("通信失敗しました");

			}
		} else if(v == btnSendWeb500) {

			/* Web-Push送信。 */
			try {

				byte[] buf = concatBytes(OID_HELPNET_UPLOAD,
											 ("{\"URL\" : "
											 + "\"http://pd.helpnet-test.example"
											 + "/tester/err.php?respcd=500\","
											 + "\"Method\" : \"POST\","
											 + "\"MsgHdrArray\" : [ "
											 + "{\"MsgHdrName\" : \"User-Agent\","
											 + "\"MsgHdrValue\" : \"ANY_USER_AGENT/0.0.0\"},"
											 + "{\"MsgHdrName\" : \"Accept\","
											 + "\"MsgHdrValue\" : \"text/html\"},"
											 + "{\"MsgHdrName\" : \"Accept-Language\","
											 + "\"MsgHdrValue\" : \"ja\"},"
											 + "{\"MsgHdrName\" : \"Connection\","
											 + "\"MsgHdrValue\" : \"Close\"},"
											 + "{\"MsgHdrName\" : \"Content-Type\","
											 + "\"MsgHdrValue\" : \"application/x-www-form-urlencoded\"},"
											 + "{\"MsgHdrName\" : \"Content-Length\","
											 + "\"MsgHdrValue\" : \"495\"} ],"
											 + "\"Body\" : \"E_ID=00&SQ_NO=00&E_TIM=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&TEL=00000000002&U_ID=01101234567899012345678901234567&S_ID=121&T_TYPE=C&D_TYPE=0&C_TYPE=0&S_KIND=21202100&S_KIND2=10100000&S_DVL1=0&S_DVW1=0&S_DVL2=0&S_DVW2=0&R_KIND=02&UNIT=0&DTUM=0&FORM=1&P_NO=2&P_TIM1=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT1=N35.33.49.53&P_LON1=E139.35.17.40&P_DIR1=238&P_SPD1=0&P_DEF1=99999&P_TIM2=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT2=N35.33.49.53&P_LON2=E139.35.17.40&P_DIR2=238&P_SPD2=0&P_DEF2=99999\"}"
											 ).getBytes());

				// Web case with respcd=500.
				sendWeb(++websent_msgid, buf);

			} catch(IOException exc) {

				Log.d("HTTP_REQUEST", "EXCEPTION:" + exc.getMessage());
				_addRecvText("通信失敗しました");

			}
		} else if(v == btnSendWeb503) {

			/* Web-Push送信。 */
			try {

				byte[] buf = concatBytes(OID_HELPNET_UPLOAD,
											 ("{\"URL\" : "
											 + "\"http://pd.helpnet-test.example"
											 + "/tester/err.php?respcd=503\","
											 + "\"Method\" : \"POST\","
											 + "\"MsgHdrArray\" : [ "
											 + "{\"MsgHdrName\" : \"User-Agent\","
											 + "\"MsgHdrValue\" : \"ANY_USER_AGENT/0.0.0\"},"
											 + "{\"MsgHdrName\" : \"Accept\","
											 + "\"MsgHdrValue\" : \"text/html\"},"
											 + "{\"MsgHdrName\" : \"Accept-Language\","
											 + "\"MsgHdrValue\" : \"ja\"},"
											 + "{\"MsgHdrName\" : \"Connection\","
											 + "\"MsgHdrValue\" : \"Close\"},"
											 + "{\"MsgHdrName\" : \"Content-Type\","
											 + "\"MsgHdrValue\" : \"application/x-www-form-urlencoded\"},"
											 + "{\"MsgHdrName\" : \"Content-Length\","
											 + "\"MsgHdrValue\" : \"495\"} ],"
											 + "\"Body\" : \"E_ID=00&SQ_NO=00&E_TIM=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&TEL=00000000002&U_ID=01101234567899012345678901234567&S_ID=121&T_TYPE=C&D_TYPE=0&C_TYPE=0&S_KIND=21202100&S_KIND2=10100000&S_DVL1=0&S_DVW1=0&S_DVL2=0&S_DVW2=0&R_KIND=02&UNIT=0&DTUM=0&FORM=1&P_NO=2&P_TIM1=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT1=N35.33.49.53&P_LON1=E139.35.17.40&P_DIR1=238&P_SPD1=0&P_DEF1=99999&P_TIM2=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT2=N35.33.49.53&P_LON2=E139.35.17.40&P_DIR2=238&P_SPD2=0&P_DEF2=99999\"}"
											 ).getBytes());

				// Web case with respcd=503.
				sendWeb(++websent_msgid, buf);

			} catch(IOException exc) {

				Log.d("HTTP_REQUEST", "EXCEPTION:" + exc.getMessage());
				_addRecvText("通信失敗しました");

			}
		} else if(v == btnSendWeb504) {

			/* Web-Push送信。 */
			try {

				byte[] buf = concatBytes(OID_HELPNET_UPLOAD,
											 ("{\"URL\" : "
											 + "\"http://pd.helpnet-test.example"
											 + "/tester/err.php?respcd=504\","
											 + "\"Method\" : \"POST\","
											 + "\"MsgHdrArray\" : [ "
											 + "{\"MsgHdrName\" : \"User-Agent\","
											 + "\"MsgHdrValue\" : \"ANY_USER_AGENT/0.0.0\"},"
											 + "{\"MsgHdrName\" : \"Accept\","
											 + "\"MsgHdrValue\" : \"text/html\"},"
											 + "{\"MsgHdrName\" : \"Accept-Language\","
											 + "\"MsgHdrValue\" : \"ja\"},"
											 + "{\"MsgHdrName\" : \"Connection\","
											 + "\"MsgHdrValue\" : \"Close\"},"
											 + "{\"MsgHdrName\" : \"Content-Type\","
											 + "\"MsgHdrValue\" : \"application/x-www-form-urlencoded\"},"
											 + "{\"MsgHdrName\" : \"Content-Length\","
											 + "\"MsgHdrValue\" : \"495\"} ],"
											 + "\"Body\" : \"E_ID=00&SQ_NO=00&E_TIM=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&TEL=00000000002&U_ID=01101234567899012345678901234567&S_ID=121&T_TYPE=C&D_TYPE=0&C_TYPE=0&S_KIND=21202100&S_KIND2=10100000&S_DVL1=0&S_DVW1=0&S_DVL2=0&S_DVW2=0&R_KIND=02&UNIT=0&DTUM=0&FORM=1&P_NO=2&P_TIM1=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT1=N35.33.49.53&P_LON1=E139.35.17.40&P_DIR1=238&P_SPD1=0&P_DEF1=99999&P_TIM2=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT2=N35.33.49.53&P_LON2=E139.35.17.40&P_DIR2=238&P_SPD2=0&P_DEF2=99999\"}"
											 ).getBytes());

				// Web case with respcd=504.
				sendWeb(++websent_msgid, buf);

			} catch(IOException exc) {

				Log.d("HTTP_REQUEST", "EXCEPTION:" + exc.getMessage());
				_addRecvText("通信失敗しました");

			}
		} else if(v == btnSendWebUnknownHost) {

			/* Web-Push送信。 */
			try {

				// The host name is split across two literals. Joined, they name a host other than
				// the one the other Web cases use.
				byte[] buf = concatBytes(OID_HELPNET_UPLOAD,
											 ("{\"URL\" : "
											 + "\"http://ppd"
											 + ".helpnet-test.example"
											 + "/tester/err.php?respcd=504\","
											 + "\"Method\" : \"POST\","
											 + "\"MsgHdrArray\" : [ "
											 + "{\"MsgHdrName\" : \"User-Agent\","
											 + "\"MsgHdrValue\" : \"ANY_USER_AGENT/0.0.0\"},"
											 + "{\"MsgHdrName\" : \"Accept\","
											 + "\"MsgHdrValue\" : \"text/html\"},"
											 + "{\"MsgHdrName\" : \"Accept-Language\","
											 + "\"MsgHdrValue\" : \"ja\"},"
											 + "{\"MsgHdrName\" : \"Connection\","
											 + "\"MsgHdrValue\" : \"Close\"},"
											 + "{\"MsgHdrName\" : \"Content-Type\","
											 + "\"MsgHdrValue\" : \"application/x-www-form-urlencoded\"},"
											 + "{\"MsgHdrName\" : \"Content-Length\","
											 + "\"MsgHdrValue\" : \"495\"} ],"
											 + "\"Body\" : \"E_ID=00&SQ_NO=00&E_TIM=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&TEL=00000000002&U_ID=01101234567899012345678901234567&S_ID=121&T_TYPE=C&D_TYPE=0&C_TYPE=0&S_KIND=21202100&S_KIND2=10100000&S_DVL1=0&S_DVW1=0&S_DVL2=0&S_DVW2=0&R_KIND=02&UNIT=0&DTUM=0&FORM=1&P_NO=2&P_TIM1=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT1=N35.33.49.53&P_LON1=E139.35.17.40&P_DIR1=238&P_SPD1=0&P_DEF1=99999&P_TIM2=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT2=N35.33.49.53&P_LON2=E139.35.17.40&P_DIR2=238&P_SPD2=0&P_DEF2=99999\"}"
											 ).getBytes());

				sendWeb(++websent_msgid, buf);

			} catch(IOException exc) {

				Log.d("HTTP_REQUEST", "EXCEPTION:" + exc.getMessage());
				_addRecvText("通信失敗しました");

			}
		} else if(v == btnSendWebUnreachable) {

			/* Web-Push送信。 */
			try {

				// The Web path with a private-range IP literal as the host.
				byte[] buf = concatBytes(OID_HELPNET_UPLOAD,
											 ("{\"URL\" : "
											 + "\"http://192.168.0.1"
											 + "/tester/err.php?respcd=504\","
											 + "\"Method\" : \"POST\","
											 + "\"MsgHdrArray\" : [ "
											 + "{\"MsgHdrName\" : \"User-Agent\","
											 + "\"MsgHdrValue\" : \"ANY_USER_AGENT/0.0.0\"},"
											 + "{\"MsgHdrName\" : \"Accept\","
											 + "\"MsgHdrValue\" : \"text/html\"},"
											 + "{\"MsgHdrName\" : \"Accept-Language\","
											 + "\"MsgHdrValue\" : \"ja\"},"
											 + "{\"MsgHdrName\" : \"Connection\","
											 + "\"MsgHdrValue\" : \"Close\"},"
											 + "{\"MsgHdrName\" : \"Content-Type\","
											 + "\"MsgHdrValue\" : \"application/x-www-form-urlencoded\"},"
											 + "{\"MsgHdrName\" : \"Content-Length\","
											 + "\"MsgHdrValue\" : \"495\"} ],"
											 + "\"Body\" : \"E_ID=00&SQ_NO=00&E_TIM=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&TEL=00000000002&U_ID=01101234567899012345678901234567&S_ID=121&T_TYPE=C&D_TYPE=0&C_TYPE=0&S_KIND=21202100&S_KIND2=10100000&S_DVL1=0&S_DVW1=0&S_DVL2=0&S_DVW2=0&R_KIND=02&UNIT=0&DTUM=0&FORM=1&P_NO=2&P_TIM1=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT1=N35.33.49.53&P_LON1=E139.35.17.40&P_DIR1=238&P_SPD1=0&P_DEF1=99999&P_TIM2=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT2=N35.33.49.53&P_LON2=E139.35.17.40&P_DIR2=238&P_SPD2=0&P_DEF2=99999\"}"
										 ).getBytes());

				sendWeb(++websent_msgid, buf);

			} catch(IOException exc) {

				Log.d("HTTP_REQUEST", "EXCEPTION:" + exc.getMessage());
				_addRecvText("通信失敗しました");

			}
		} else if(v == btnSendWebBadJSON) {

			/* Web-Push送信。 */
			try {

				// The header array opens without a brace before its first pair, so the payload is
				// not valid JSON when sent.
				byte[] buf = concatBytes(OID_HELPNET_UPLOAD,
											 ("{\"URL\" : "
											 + "\"http://pd.helpnet-test.example"
											 + "/tester/err.php?respcd=504\","
											 + "\"Method\" : \"POST\","
											 + "\"MsgHdrArray\" : [ "
											 + "\"MsgHdrName\" : \"User-Agent\","
											 + "\"MsgHdrValue\" : \"ANY_USER_AGENT/0.0.0\"},"
											 + "{\"MsgHdrName\" : \"Accept\","
											 + "\"MsgHdrValue\" : \"text/html\"},"
											 + "{\"MsgHdrName\" : \"Accept-Language\","
											 + "\"MsgHdrValue\" : \"ja\"},"
											 + "{\"MsgHdrName\" : \"Connection\","
											 + "\"MsgHdrValue\" : \"Close\"},"
											 + "{\"MsgHdrName\" : \"Content-Type\","
											 + "\"MsgHdrValue\" : \"application/x-www-form-urlencoded\"},"
											 + "{\"MsgHdrName\" : \"Content-Length\","
											 + "\"MsgHdrValue\" : \"495\"} ],"
											 + "\"Body\" : \"E_ID=00&SQ_NO=00&E_TIM=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&TEL=00000000002&U_ID=01101234567899012345678901234567&S_ID=121&T_TYPE=C&D_TYPE=0&C_TYPE=0&S_KIND=21202100&S_KIND2=10100000&S_DVL1=0&S_DVW1=0&S_DVL2=0&S_DVW2=0&R_KIND=02&UNIT=0&DTUM=0&FORM=1&P_NO=2&P_TIM1=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT1=N35.33.49.53&P_LON1=E139.35.17.40&P_DIR1=238&P_SPD1=0&P_DEF1=99999&P_TIM2=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&P_LAT2=N35.33.49.53&P_LON2=E139.35.17.40&P_DIR2=238&P_SPD2=0&P_DEF2=99999\"}"
											 ).getBytes());

				sendWeb(++websent_msgid, buf);

			} catch(IOException exc) {

				Log.d("HTTP_REQUEST", "EXCEPTION:" + exc.getMessage());
				_addRecvText("通信失敗しました");
			}
		}
	}

	/**
	 * Frames buf together with the message id through Frame and posts the result to a fixed push
	 * URL. Android allows no network I/O on the main thread, so the post runs on a thread of its
	 * own, which logs a transport failure and shows the failure message; nothing is thrown to the
	 * caller.
	 */
	private void sendWeb(final int id, final byte[] buf)
		throws IOException
	{

		/* パケット化。 */
		final byte[] txData = Frame.makeFrameBytes(id, buf);

		// The worker thread is started and forgotten. Several quick presses run their posts at the
		// same time, and results may be logged out of order.
		new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						/* HTTPリクエスト送信。 */
						String sndurl = "http://pd.helpnet-test.example/tester/a2i.php/push";
						// The framed bytes are posted to a fixed push URL. The response is read as
						// a string and only logged, never shown on screen.
						String res = new HttpQuery().setURL(sndurl)
							.setPostData(txData).exec().getResponseByString();

						Log.d("HTTP_REQUEST", "RESULT:" + res);
					} catch(IOException exc) {
						Log.d("HTTP_REQUEST", "EXCEPTION:" + exc.getMessage());
						// Called from the worker thread. This works because _addRecvText posts to
						// the main-thread handler.
						_addRecvText("通信失敗しました");
					}
				}
			}).start();
	}


	/**
	 * Joins the arrays in argument order into one new array. For example, {0x01, 0x02} and {0x03}
	 * give {0x01, 0x02, 0x03}. With no arguments the result is an empty array.
	 */
	static byte[] concatBytes(final byte[]... args)
	{
		int offs = 0;
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// offs stays 0, so each argument is written whole. The array form of
		// ByteArrayOutputStream.write declares no checked exception, so this loop cannot fail with
		// an IOException.
		for(byte[] arg : args) { out.write(arg, offs, arg.length); }
		return out.toByteArray();
	}

		/**
		 * Renders bytes as lowercase hex, two digits each, with a line break after every fourth
		 * byte. For example, bytes 0x41 0x42 0x43 0x44 0x45 give "41424344", a newline, then "45".
		 * An empty array gives an empty string.
		 */
		static String dumpBytes(final byte[] buf)
	{
		final StringBuilder sb = new StringBuilder();

		for(int i = 0; i < buf.length; i++) {

			// For a Byte argument, %02x prints the unsigned value. So byte -1 becomes "ff", not a
			// sign-extended form.
			sb.append(String.format("%02x", buf[i]));
			// i % 4 equals 3 after the 4th, 8th, 12th byte and so on. That is where the line
			// breaks fall.
			if((i % 4) == 3) { sb.append('\n'); }
		}

		return sb.toString();
	}

	private void _sendIntent(int func, byte[] msg)
	{
		// Every service request from this screen goes through this broadcast. "func" picks the
		// function and "message" carries the byte payload.
		Intent intnt= new Intent().setAction(HelpCallService.ACTION_TESTUIACTV);
		// Setting the package limits delivery to receivers in that package, so no other app's
		// receiver gets the payload.
		intnt.setPackage("jp.ne.taldevo.helpcall");
		intnt.putExtra("func", func);
		intnt.putExtra("message", msg);
		// Broadcast through the base context. The call returns at once, and any answer comes back
		// later as an Action.SERVICE broadcast to onReceive.
		getBaseContext().sendBroadcast(intnt);
		return;
	}


    /** ローカルBroadcastReceiver。 */
    public void onReceive(Intent intnt)
    {
        // Runs on the main thread, through the receiver registered in onStart.
        Log.d("TestActivity", "RECECVE INTENT.");
        final String action = intnt.getAction();
        // String.equals is called on the action, so an intent without an action would throw a
        // NullPointerException here.
        if(action.equals(BluetoothAdapter.ACTION_REQUEST_ENABLE)) {

			Log.d("TestActivity", "BluetoothAdapter.ACTION_REQUEST_ENABLE");
            /* サービスを停止して終了。 */
            stopService(new Intent(this, HelpCallService.class));
            finish();

        } else if(action.equals(Action.SERVICE)) {

            // The service's answer travels in extras. "func" selects the page or action, and
            // "text" carries the string to show.
            Bundle extras = intnt.getExtras();
            // Bundle.getInt returns 0 when "func" is missing. Such an intent ends in the default
            // case unless one of the TestFunction codes equals 0.
            switch(extras.getInt("func")) {

			case TestFunction.ECHO_RECV:

				/* 受信データ出力。 */
				_addRecvText(extras.getString("text"));
				// The received-data label is replaced, not appended to, so each echo overwrites
				// the last.
				break;

			case TestFunction.ECHO_SENT:

				/* 送信データ出力。 */
				_addSentText(extras.getString("text"));
				// Shows what the service reports it sent, on the third page.
				break;

			case TestFunction.CALL:

				// ACTION_CALL dials at once, without the dialer confirmation step. The platform
				// requires the CALL_PHONE permission for it.
				Intent intcall = new
					Intent(Intent.ACTION_CALL, Uri.parse("tel:00000000003"));
				startActivity(intcall);
				break;

			case TestFunction.ECHO_CHANGE_STATUS:

				/* 状態出力。 */
				_addStatusText(extras.getString("text"));
				// Status updates go to the first page, replacing the earlier status text.
				break;

			default:

				// Unknown function codes are only logged. No page is changed.
				Log.w("TestActivity", "unknown TestFunction.");
				break;
			}

		}
    }
}
