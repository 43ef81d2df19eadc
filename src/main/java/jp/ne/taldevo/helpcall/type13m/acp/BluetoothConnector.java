/*
 * Manages one RFCOMM link as a process-wide singleton: it listens as a server by default, can dial
 * out to a device as a client, and hands each live socket to a reader thread that splits incoming
 * bytes into frames. State changes, frames, undecodable data and errors are posted to the Handler
 * given at first creation. A background observer polls the adapter every two seconds. It restarts
 * listening when Bluetooth is on and the state is STATE_NONE, and stops everything when Bluetooth
 * turns off. The three thread fields hold the current accept, connect and connected thread, and
 * synchronized methods cancel the old threads before starting new ones.
 */
package jp.ne.taldevo.helpcall.type13m.acp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.ne.taldevo.helpcall.type13m.Action;
import jp.ne.taldevo.helpcall.type13m.Config;
import jp.ne.taldevo.helpcall.type13m.Function;
import jp.ne.taldevo.helpcall.type13m.HelpCallService;

public class BluetoothConnector {
	/**
	 * State codes sent as arg1 of MSG_STATE_CHANGE by setState; the observer and the accept loop
	 * branch on them.
	 */
	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	/**
	 * Sent as arg1 of MSG_RAISE_ERROR when the adapter is off or no server socket can be obtained.
	 */
	public static final int ERR_BT_TURNOFF = 101;
	
	private static final String NAME = "BT_HELPNET";

    /**
     * Used both for the listening service record and for outgoing sockets, so both ends must use
     * the same value to find each other.
     */
    private static final UUID MY_UUID = UUID.fromString("e1c8b595-8930-4658-bc91-b5ab9cb7461a");
    
	/**
	 * Created by the first getInstance call, so the Context and Handler of later calls are
	 * ignored.
	 */
	static BluetoothConnector self = null;
    private static boolean useObserver = true;

    
    private BluetoothAdapter adapter;

    private AcceptThread _acceptThread;
    private ConnectThread _connectThread;
    private ConnectedThread _connectedThread;
    
    private int _state;
    
    private Handler handler;
    private Context context;
    
    /**
     * Single-thread executor: a second observer task queued here waits until the running loop has
     * exited.
     */
    final ExecutorService bt_observe = Executors.newSingleThreadExecutor();
	/**
	 * These flags are shared between callers and the observer thread: bt_observer_runnable keeps
	 * the loop going, _destroying blocks automatic restarts, and observer_runing marks that a loop
	 * task is active.
	 */
	private boolean bt_observer_runnable = true;
	private boolean _destroying = false;
	private boolean observer_runing = false;
	private final String CLASSNAME;
	
	
	private BluetoothConnector(Context context,Handler handler) {
		super();

		this._state = STATE_NONE;
		this.adapter = BluetoothAdapter.getDefaultAdapter();
        this.handler = handler;
        this.context = context;
        CLASSNAME  = this.getClass().getSimpleName();
        
        MyLog.d(CLASSNAME,"countructor()");
	}
	/**
	 * Each call also calls start(), which cancels any current link and listens again, so calling
	 * this while connected drops the connection.
	 */
	public static BluetoothConnector getInstance(Context context,Handler handler){
		if(self==null){
			self = new BluetoothConnector(context, handler);
		}
		if(useObserver){
			self.startObserver();
		}
		self.start();
		
		return self;
	}

	private void startObserver() {
		MyLog.d(CLASSNAME,"startObserver()?");
		
		// A new observer is skipped only when all three conditions hold. After onDestroy clears
		// bt_observer_runnable, a new task is queued and runs once the old loop ends.
		if((bt_observer_runnable==true)&&(bt_observe.isShutdown()==false)&&(observer_runing==true)){
			MyLog.d(CLASSNAME,"observer is not started.");
			return;
		}
		
		MyLog.d(CLASSNAME,"start observer!");
		MyLog.d(CLASSNAME,"bt_observer_runnable?" + (bt_observer_runnable?"TRUE":"False"));

		bt_observer_runnable = true;
		observer_runing = true;
		_destroying = false;

		bt_observe.execute(new Runnable(){
			public void run() {
				boolean isEnable;
				int loopCount = 0;
				while(bt_observer_runnable){
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					isEnable = isBTEnabled();  
					if(loopCount==0){
						MyLog.d(CLASSNAME,"BTAdapter:"+(isEnable?"enable":"disable"));
					}
					switch(getState()){
						case STATE_NONE:
							if(loopCount==0){
								MyLog.d(CLASSNAME,"BluetoothService.Status:STATE_NONE");
							}
							// An idle connector with the adapter on is put back into listening,
							// and Function.REPORT_BTON is broadcast, unless onDestroy has been
							// called.
							if((isEnable)&&(_destroying==false)){

								start();

								Intent		intent = new Intent(Action.BT_EVENT).setPackage("jp.ne.taldevo.helpcall");
								intent.putExtra("func",Function.REPORT_BTON);
								context.sendBroadcast(intent);

								if(loopCount==0){
									MyLog.d(CLASSNAME,"BT service started.(bt_observe restart)");
								}
							}
							break;
						case STATE_LISTEN:
							if(loopCount==0){
								MyLog.d(CLASSNAME,"BluetoothService.Status:STATE_LISTEN");
							}
							break;
						case STATE_CONNECTING:
							if(loopCount==0){
								MyLog.d(CLASSNAME,"BluetoothService.Status:STATE_CONNECTING");
							}
							break;
						case STATE_CONNECTED:
							if(loopCount==0){
								MyLog.d(CLASSNAME,"BluetoothService.Status:STATE_CONNECTED");
							}
							break;
						default:
							MyLog.w(CLASSNAME,"BluetoothService.Status:UnKnown state.");
							break;
					}
					

					// When the adapter is off outside STATE_NONE, stop() moves to STATE_NONE and
					// the error is reported once. Later passes then wait in STATE_NONE until the
					// adapter comes back.
					if((!isEnable)&&(getState()!=STATE_NONE)){
						stop();
						handler.obtainMessage(HelpCallService.MSG_RAISE_ERROR ,ERR_BT_TURNOFF,-1).sendToTarget();
					}
					 // デバックメッセージ類を抑制する
					loopCount++;
					// loopCount cycles 0 to 4, so the state logs appear on every fifth pass, about
					// every 10 seconds.
					loopCount = loopCount %5;
				}
				// Cleared only after the loop exits, so startObserver can tell when a fresh task
				// is needed.
				observer_runing = false;
			}
		});
		return;
	}
	
	/**
	 * Ends the observer loop and blocks automatic restarts. The accept, connect and connected
	 * threads keep running; stop() is what closes them.
	 */
	public void onDestroy() {
		MyLog.d(CLASSNAME,"stopObserver()!");
		_destroying =true;
		bt_observer_runnable = false;
		try {
			Thread.sleep(1000);			//１ルーチンが終わるぐらい待ち受ける
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
    
    
    /**
     * The state is stored and reported under the same lock, so listeners see changes in the order
     * they were made.
     */
    private synchronized void setState(int state){
    	this._state = state;
        handler.obtainMessage(HelpCallService.MSG_STATE_CHANGE, state, -1).sendToTarget();
    }

    /**
     * Used for STATE_CONNECTED; the remote device address travels as the message obj.
     */
    private synchronized void setState(int state,String address){
    	this._state = state;
        handler.obtainMessage(HelpCallService.MSG_STATE_CHANGE, state, -1, address).sendToTarget();
    }
    
    public synchronized int getState(){
    	return this._state;
    }
    
    /**
     * Nulling the field after cancel makes the threads' own "field == this" checks fail, so a
     * cancelled thread does not restart the connector.
     */
    private synchronized void stopConnectThread(){
        if (_connectThread != null) {_connectThread.cancel(); _connectThread = null;}
    }
    private synchronized void stopConnectedThread(){
        if (_connectedThread != null) {_connectedThread.cancel(); _connectedThread = null;}
    }
    private synchronized void stopAcceptThread(){
        if (_acceptThread != null) {_acceptThread.cancel(); _acceptThread = null;}
    }
    
    /**
     * Tears down every thread and enters server mode. This is called from getInstance, the
     * observer, disconnect, and the failure paths of the connect and connected threads.
     */
    public synchronized void start() {
        MyLog.d(CLASSNAME,"start");

        stopConnectThread();						//クライアントモードのキャンセル
        stopConnectedThread();						//通信中スレッドのキャンセル
        stopAcceptThread();							//サーバーモードのキャンセル

        //サーバーモード動作
        setState(STATE_LISTEN);
        _acceptThread = new AcceptThread();
        _acceptThread.start();
    }
    
	public boolean isBTEnabled(){
		return this.adapter.isEnabled();
	}

    /**
     * From any state other than STATE_LISTEN, including STATE_NONE, this falls back to listening;
     * in STATE_LISTEN it does nothing.
     */
    public synchronized void disconnect(){
    	//Serverモードで"STATE_CONNECTED"の場合、強制切断します。
    	if(getState()!=STATE_LISTEN){
            if (_acceptThread != null) {_acceptThread.cancel();}
            start();
    	}
    	return;
    }
    
    /**
     * The accept thread is left running, so an incoming connection can still win while this
     * attempt is in progress (see the switch in AcceptThread). The state is set inside the same
     * lock, so a failing ConnectThread cannot act before it.
     */
    public synchronized void connect(BluetoothDevice device) {
        MyLog.d(CLASSNAME,"connect");

        // 既に試行中のスレッドのキャンセル
        if (_state == STATE_CONNECTING) { stopConnectThread(); }
        // 既に実行中のスレッドのキャンセル
        stopConnectedThread();

        // デバイスに対する接続試行
        _connectThread = new ConnectThread(device);
        _connectThread.start();
        setState(STATE_CONNECTING);
    }

    /**
     * Takes a live socket from ConnectThread or AcceptThread and cancels all other threads,
     * including the caller. An AcceptThread caller has already released its server socket, so its
     * cancel only sets the flag.
     */
    synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        MyLog.d(CLASSNAME,"connected");
        
        // 既に試行中のスレッドのキャンセル
        stopConnectThread();
        // 既に実行中のスレッドのキャンセル
        stopConnectedThread();
        // 既にサーバーモードが起動しているスレッドのキャンセル
        stopAcceptThread();
        
        _connectedThread = new ConnectedThread(socket);
        _connectedThread.start();

        setState(STATE_CONNECTED,socket.getRemoteDevice().getAddress());
    }
    
    /**
     * After this the observer restarts listening on its next pass, provided the adapter is on and
     * onDestroy has not been called.
     */
    public synchronized void stop() {
        MyLog.d(CLASSNAME,"stop");
        
        stopConnectThread();
        stopConnectedThread();
        stopAcceptThread();
        setState(STATE_NONE);
    }

    /**
     * The thread reference is taken under the lock, but the write runs outside it, so a blocking
     * write does not hold up other synchronized calls. Data is dropped silently when not
     * connected.
     */
    public void write(byte[] out) {
        MyLog.d(CLASSNAME,"write");
        ConnectedThread r;

        synchronized (this) {
            if (_state != STATE_CONNECTED) return;
            r = _connectedThread;
        }
        r.write(out);
    }

/*-------------------- BluetoothSocketラッパークラス --------------------*/
    private class ConnectedThread extends Thread {
        private InputStream input;
        private OutputStream output;
        /**
         * Reassembly buffer for frames that arrive across several reads; _current_read_cur is the
         * number of bytes held in it.
         */
        private byte[] received = new byte[70000];
        private int _current_read_cur = 0;
        private BluetoothSocket socket;

        public ConnectedThread(BluetoothSocket socket) {
            BluetoothDevice device = socket.getRemoteDevice();
            MyLog.d(CLASSNAME,"device name     :" + device.getName());
            MyLog.d(CLASSNAME,"device address  :" + device.getAddress());
            MyLog.d(CLASSNAME,"device BTClass  :" + device.getBluetoothClass());
            MyLog.d(CLASSNAME,"device BondState:" + device.getBondState());
            
            this.socket = socket;
            InputStream tmpInput = null;
            OutputStream tmpOutput = null;

            try {
                tmpInput = this.socket.getInputStream(); tmpOutput = this.socket.getOutputStream();
            } catch (IOException e) { }
            input = tmpInput;
            output = tmpOutput;
        }

        public void run() {
        	int	msgLen;
            // Each read takes at most 1024 bytes.
            byte[] buffer = new byte[1024];
            int bytes;
            
            // 受信待ち受けループ
            while (true) {
                try {
                    bytes = input.read(buffer);
                    MyLog.d(CLASSNAME,  "ConnectedThread:received.");
                    // If the chunk does not fit, the bytes held so far are discarded and the chunk
                    // is stored from offset 0.
                    if(bytes > this.received.length - this._current_read_cur){
                    	MyLog.d(CLASSNAME,"receive buffer full. dispose:" + this._current_read_cur + "bytes");
                    	this._current_read_cur = 0;
                    }
                    System.arraycopy(buffer,0,this.received,this._current_read_cur,bytes);
                    
                    MyLog.d(CLASSNAME," MSGLEN:" + Frame.getMsgLenByBytes(this.received));
                    MyLog.d(CLASSNAME," HEADDUMP:\n" + Byte.dump(this.received,0,20));

                    // ひとまとまりのメッセージを抜き出す
                    if(Protocol.isACP(this.received)==false){
                    	byte[] tmpbytes = new byte[bytes];
                		System.arraycopy(buffer,0,tmpbytes,0,bytes);
                        handler.obtainMessage(HelpCallService.MSG_DUMP,bytes, -1, tmpbytes).sendToTarget();
                		MyLog.d(CLASSNAME,"dispose:" + new String (tmpbytes));
                		this._current_read_cur = 0;
                		continue;
                    }
                    
                    this._current_read_cur += bytes;
                    
                    // The length field cannot be read until a whole header has arrived.
                    if(this._current_read_cur<Frame.CML_HEADER_LENGTH) {
                    	continue;
                    }
                    
                    msgLen = Frame.getMsgLenByBytes(this.received);
                    
                    // The upper bound keeps msgLen+4 within the 70000-byte buffer.
                    if(msgLen < 0 || msgLen > this.received.length - 4){
                    	MyLog.d(CLASSNAME,"invalid MSGLEN:" + msgLen + " dispose:" + this._current_read_cur + "bytes");
                    	this._current_read_cur = 0;
                    	continue;
                    }
                    
                    // A frame is msgLen plus 4 bytes. For example, msgLen 100 is delivered once
                    // 104 bytes are buffered, as what=2 with arg1 104. The buffer is reset, or the
                    // bytes past the frame are kept below as the start of the next one.
                    if(this._current_read_cur>=msgLen+4){	// メッセージ長+4バイト分たまったら1メッセージとして通知
                        byte[] tmpbytes = new byte[msgLen+4];
                        System.arraycopy(this.received,0,tmpbytes,0,msgLen+4);

                        handler.obtainMessage(HelpCallService.MSG_READ, msgLen+4, -1, tmpbytes).sendToTarget();

                        if(this._current_read_cur==msgLen+4) this._current_read_cur=0;
                    }
                    if(this._current_read_cur>msgLen+4){
                    	MyLog.d(CLASSNAME,"retreive odd data.:" + (this._current_read_cur-(msgLen+4))+"bytes");
                    	// For example, with 130 bytes buffered and msgLen 100, the 26 trailing
                    	// bytes move to the front and the count becomes 26. At most one frame is
                    	// sent per read, so a second complete frame in the leftover waits for the
                    	// next read.
                    	System.arraycopy(this.received,msgLen+4,this.received,0,this._current_read_cur-(msgLen+4));
                    	this._current_read_cur -= msgLen+4;
                    }
                    
                } catch (IOException e) {
                    e.printStackTrace();
                    // The read fails when the link drops or cancel() closes the socket. A dropped
                    // link falls back to listening, and start() cancels this thread as well. A
                    // cancelled thread is no longer the current one and leaves the state to the
                    // call that cancelled it (connect, connected, start or stop).
                    synchronized (BluetoothConnector.this) {
                        if (_connectedThread == this) BluetoothConnector.this.start();
                    }
                    break;
                }
            }
        }

        void write(byte[] buffer){
    		if(Config.DEBUG_MODE){
    			MyLog.d(CLASSNAME,"write invoked.");
    			MyLog.d(CLASSNAME,"write data:\n" + Byte.dump(buffer));
    		}
    	    try {
                // Write failures are swallowed, so the caller gets no sign that the data was not
                // sent.
                output.write(buffer);
            } catch (IOException e) { }
        }

        /**
         * Closing the socket makes the blocked read in run() throw, which ends the thread.
         */
        void cancel() {
            try {
        		MyLog.d(CLASSNAME,"Socket　release:" + socket.toString());
                socket.close();
            } catch (IOException e) { }
    		MyLog.d(CLASSNAME,"cancel invoked.");
        }
    }

    private class ConnectThread extends Thread {
        private BluetoothSocket socket;
        private BluetoothDevice device;

        public ConnectThread(BluetoothDevice device) {
            BluetoothSocket tmp = null;
            try {
            	this.device = device;
                // An outgoing RFCOMM socket to the device's record for MY_UUID; the connection is
                // made later in run().
                tmp = device.createRfcommSocketToServiceRecord(MY_UUID);	// BluetoothSocketインスタンス造
        		MyLog.d("BluetoothService_resource","Socket　retain:" + tmp.toString());
            } catch (IOException e) { }
            socket = tmp;
        }
        public void run() {
            if (adapter.isDiscovering()) {
                // An ongoing device scan slows connection attempts, so it is stopped first.
                adapter.cancelDiscovery();		//自分以外のBTデバイスを検索停止
            }

            try{					// 非同期で接続
                socket.connect();
            } catch (IOException e) {
            	// 接続失敗時はServerモードで待ち受け開始
                // An attempt cancelled by connected(), start(), stop() or a newer connect() is no
                // longer the current one and leaves the connector as that call set it.
                synchronized (BluetoothConnector.this) {
                    if (_connectThread != this) return;
                    BluetoothConnector.this.setState(STATE_LISTEN);
                    try { socket.close(); } catch (IOException e2) { }
                    BluetoothConnector.this.start();
                }

            	return;
            }

            synchronized (BluetoothConnector.this) {						// ここでのコネクトスレッドのnullセット（ConnectedThreadはnullセットしない）
                // The field is cleared before connected() so that its stopConnectThread() does not
                // close the socket being handed over.
                _connectThread = null;
            }
            connected(socket, device);
        }

        /**
         * Closing the socket makes a blocked connect() in run() throw, which leads to the failure
         * branch.
         */
        void cancel() {
            try {
        		MyLog.d("BluetoothService_resource","Socket　release:" + socket.toString());
                socket.close();
            } catch (IOException e) { }
    		MyLog.d(CLASSNAME,"ConnectThread.canceled().");
        }
    }

/*-------------------- BluetoothServerSocketラッパークラス --------------------*/    
    private class AcceptThread extends Thread {
        /**
         * Obtained lazily in run() and released as soon as one client connects or the thread is
         * cancelled.
         */
        private BluetoothServerSocket serverSocket;
        private boolean canceled;

        public AcceptThread() {
            canceled = false;
        }
        
        public void run() {
            if(this.serverSocket==null){
				try {
					this.serverSocket = adapter.listenUsingRfcommWithServiceRecord(NAME, MY_UUID);
				} catch (IOException e) {
					e.printStackTrace();
				}	// サーバーソケットをＯＳから取得。
            }
            
            // If no server socket can be obtained, for example because the adapter is off, the
            // error is reported and stop() leaves STATE_NONE for the observer to retry.
            if(this.serverSocket==null){
	            handler.obtainMessage(HelpCallService.MSG_RAISE_ERROR,ERR_BT_TURNOFF,-1).sendToTarget();
            	
            	MyLog.d(CLASSNAME,"AcceptThread stop:no serverSocket");
            	BluetoothConnector.this.stop();
            	return;
            }
            
    		MyLog.d("BluetoothService_resource","ServerSocket　retain:" + this.serverSocket.toString());

            //サーバーモードでタスクの実行
            int count = 0;
            BluetoothSocket socket = null;

            
            // Loops until some thread reaches STATE_CONNECTED; _state is read here without the
            // connector lock.
            while(BluetoothConnector.this._state!=STATE_CONNECTED) {
            	MyLog.d(CLASSNAME,"AcceptThread is Running." + count++);
            	// The flag is read under this thread's own monitor, the same one cancel() uses to
            	// set it.
            	synchronized (this) {
                    if(this.canceled){ 
                    	this.closeServerSocket();
 						this.serverSocket = null;
                    	return;
                    }
                }

				// When the adapter turns off, the thread releases its sockets, reports the error
				// and calls stop(), which also cancels this thread, then leaves the loop.
				if(isBTEnabled()==false || this.serverSocket==null){
					this.closeSocket(socket);
					this.closeServerSocket();
					this.serverSocket = null;
					
					MyLog.d(CLASSNAME,"serverSocket released.");
        			MyLog.d(CLASSNAME,"adapter is "+ (adapter==null?"Null":"Not Null"));
					handler.obtainMessage(HelpCallService.MSG_RAISE_ERROR,ERR_BT_TURNOFF,-1).sendToTarget();
			    	BluetoothConnector.this.stop();
					
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					break;
				}

				try {
                    // accept() blocks until a client arrives or cancel() closes the server socket.
                    // In the second case it throws, socket becomes null, and the next pass sees
                    // the canceled flag.
                    socket = this.serverSocket.accept();//クライアントからの接続待ち
                } catch (IOException e) {
                	e.printStackTrace();
                	this.closeSocket(socket);
                    socket = null;
                }

            	if (socket != null) {						// クライアントから接続要求あり
                        // The server socket is closed on the first client, so only one incoming
                        // link is served; start() opens a new one later.
                        this.closeServerSocket();
                        this.serverSocket = null;			// サーバの処理はここまで。

                        synchronized (BluetoothConnector.this) {
                            // The state is read before connected() runs. An incoming link is taken
                            // in STATE_LISTEN or STATE_CONNECTING, where it replaces the outgoing
                            // attempt; in other states it is refused.
                            switch (_state) {
                            case STATE_LISTEN:				//この時点の (接続処理前の)BluetoothService状態で分岐
                            case STATE_CONNECTING:
                                connected(socket, socket.getRemoteDevice());
                                break;
                            default:
    	                        try {socket.close();} catch (IOException e) { e.printStackTrace(); }
                                break;
                            }
                        }
            	} // end of ~ null.
            }//end-of-while-loop
    	}//end-of-run

	    private void closeSocket(BluetoothSocket socket) {
	    	if(socket==null) return;
	        try {
	    		MyLog.d(CLASSNAME,"BluetoothSocket close:" + socket.toString());
				socket.close();
			} catch (IOException e) { }
		}

	    private void closeServerSocket() {
	    	if(this.serverSocket==null) return;
	    	
	        try {
	    		MyLog.d(CLASSNAME,"ServerSocket　release:" + this.serverSocket.toString());
				this.serverSocket.close();
			} catch (IOException e) { }
		}

        /**
         * The server socket is closed first so that a blocked accept() returns, and then the flag
         * is set for the loop to read.
         */
        void cancel() {
        	this.closeServerSocket();
            synchronized (this) {this.canceled = true;}
    		MyLog.d(CLASSNAME,"AcceptThread.canceled.");
        }
    }
}
