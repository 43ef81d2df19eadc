/*
 * Serializes outgoing protocol messages onto one background thread with stop-and-wait delivery.
 * Callers enqueue with send or sendWithChecksum, and the loop started by run writes one message,
 * then holds the rest until receiveACK clears it, resending on a matching NAK or after a timeout.
 * initiate starts a separate loop on the same single-thread executor that repeats a session-init
 * message until it is ACKed; the run loop idles while that initiation flag is set. Flags and
 * in-flight state are shared between caller threads and the executor thread under the singleton's
 * monitor, and stop ends whichever loop is running.
 */
package jp.ne.taldevo.helpcall.type13m.acp;

import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class SendQueue {
    /**
     * Created lazily by getInstance and also used as the lock guarding the flags, _prev_sent,
     * _receivedNAK and the retry count between caller threads and the executor thread.
     */
    static SendQueue self;
    /**
     * Milliseconds both loops sleep between checks, so timeouts and NAKs are acted on with up to
     * this much delay.
     */
    private static final int POLL_INTERVAL = 100;
    /**
     * An unanswered message is resent once now passes senttime + 4000 ms; e.g. a message sent at
     * 10,000 is resent at the first poll after 14,000.
     */
    private static final long TIME_OUT = 4000L;
    /**
     * With a single thread, the runnables submitted by initiate and run execute one after another
     * in submission order, never at the same time.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final ConcurrentLinkedQueue<Message> queue = new ConcurrentLinkedQueue<Message>();
    private boolean initflg;
    /**
     * Msgid of the last NAK received, -1 meaning none; each Message.send resets it, so one NAK
     * causes one resend.
     */
    private int _receivedNAK;
    /**
     * The message awaiting an ACK; while it is non-null nothing more is taken from the queue.
     */
    private Message _prev_sent;
    private int _send_retry_count;
    private int _max_retry = 2;
    private Protocol protocol;
    private Message _init_message = null;
    private final String CLASSNAME = getClass().getSimpleName();
    private boolean execflg;

    private SendQueue(){}
    static SendQueue getInstance(){
        if(self == null ){
            self = new SendQueue();
        }
        return self;
    }

    void run(Protocol protocol){
        MyLog.d(CLASSNAME, "run() invoked.");
        MyLog.d(CLASSNAME, "executor exists?" + (executor != null?"YES":"NO") );
        // Resets under the lock; the queue is cleared, so messages enqueued before run is called
        // are dropped.
        synchronized(self){
            _initialize(protocol);
            execflg = true;
            queue.clear();
            _prev_sent = null;
        }
        executor.execute( new Runnable(){
            @Override
            public void run(){
                // The loop ends only when it sees execflg false, which stop sets.
                while(true){
                    try{
                        Thread.sleep(POLL_INTERVAL);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    synchronized(self){
                        if( initflg ){
                            // wait until the session initiation has completed
                            MyLog.d(CLASSNAME, "wait initiation:");
                            continue;
                        }
                        if( execflg ){
                            // normal execution.
                            if( _prev_sent != null ){
                                // Checked before the NAK and timeout tests: send sets the count to
                                // 0, and the third timeout or NAK resend raises it to 3, so the
                                // next poll gives up unless the ACK has arrived by then.
                                if( _send_retry_count > _max_retry ){
                                    MyLog.d("Sender", String.format("ABORT:%04x",
                                            _prev_sent.getMsgid() ));
                                    _prev_sent = null;
                                    _send_retry_count = 0;
                                    continue;
                                }
                                // The -1 guard keeps a NAK state of "none" from matching a message
                                // whose id is still unset.
                                if( _receivedNAK != -1 && _prev_sent.getMsgid() == _receivedNAK ){
                                    MyLog.d("Sender", String.format("RECV_NAK:%04x",
                                            _prev_sent.getMsgid() ));
                                    _prev_sent.send();
                                    _send_retry_count++;
                                }else if( _prev_sent != null && (
                                        _prev_sent.getSenttime() + TIME_OUT) < (new Date()).getTime() ){
                                    MyLog.d(CLASSNAME, String.format("TIME_OUT:%04x",
                                            _prev_sent.getMsgid() ));
                                    MyLog.d(CLASSNAME, String.format(
                                            "Retry: limit:%d, now:%d",
                                            _prev_sent.getSenttime() + TIME_OUT,
                                            (new Date()).getTime() ));
                                    _prev_sent.send();
                                    _send_retry_count++;
                                }
                                continue;
                            }
                            if( queue.isEmpty() ) continue;
                            Message msg = queue.poll();
                            msg.send();
                            MyLog.d(CLASSNAME, String.format("SEND:%04x", msg.getMsgid() ));
                            // Kept so receiveACK can match the returned id and release the next
                            // queued message.
                            _prev_sent = msg;
                            _send_retry_count = 0;
                        }else{
                            MyLog.d(CLASSNAME,"break sender thread:");
                            break;
                        }
                    }
                }
                MyLog.d(CLASSNAME,"STOP:");
            }
        });
    }
    /**
     * Unlike the run loop, this loop has no retry limit; it resends until the init message is
     * ACKed or stop is called.
     */
    void initiate(Protocol protocol){
        MyLog.d(CLASSNAME, "initiate invoked.");
        synchronized(self){
            _initialize(protocol);
            initflg = true;
            _init_message = null;
        }
        MyLog.d(CLASSNAME, "executor exists?" + (executor != null?"YES":"NO") );
        executor.execute( new Runnable(){
            @Override
            public void run() {
                while(true){
                    synchronized(self){
                        // receiveACK clears initflg when the init message's id is acknowledged,
                        // which is the normal way out; stop also clears it.
                        if( initflg == false ) break;
                        // A null _init_message means nothing has been sent yet, because initiate
                        // resets it and receiveACK nulls it only together with initflg.
                        if( _init_message == null ){
                            _init_message = new Message(
                                    Byte.concatBytes(
                                            Protocol.OID_SYSTEM_SESSION_INIT,
                                            Protocol.ACP_APPID),null,true);
                            _init_message.send();
                            MyLog.d(CLASSNAME, String.format("SEND_INIT:%04x",
                                    _init_message.getMsgid() ));
                        }else if( _receivedNAK != -1 &&
                                _init_message.getMsgid() == _receivedNAK ){
                            MyLog.d(CLASSNAME, "RECV_INIT_NAK" + String.format("%04x",
                                    _init_message.getMsgid() ));
                            _init_message.send();
                        }else if(  _init_message.getSenttime() + TIME_OUT <
                                (new Date()).getTime() ){
                            MyLog.d(CLASSNAME,
                                    "INIT_TIME_OUT:" + String.format("%04x",
                                    _init_message.getMsgid() ));
                            MyLog.d(CLASSNAME,
                                    String.format("INIT_Retry: limit:%d, now:%d ",
                                            _init_message.getSenttime() + TIME_OUT,
                                            (new Date()).getTime() ));
                            _init_message.send();
                        }
                    }
                    try{
                        MyLog.d(CLASSNAME,"initiating....");
                        Thread.sleep(POLL_INTERVAL);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
    /**
     * Only clears the flags; each loop notices on its next pass, so a message already written is
     * not recalled.
     */
    void stop(){
        MyLog.d(CLASSNAME, "stop involked");
        synchronized(self){
            execflg = false;
            initflg = false;
        }
    }
    /**
     * No lock is needed because the queue is concurrent; the run loop sends entries in FIFO order.
     * new String uses the platform default charset for logging only.
     */
    void send(byte[] msg, List<Frame.OptionHeader> options ){
        MyLog.d(CLASSNAME, "send invoked");
        queue.add(new Message(msg, options, false ));
        MyLog.d(CLASSNAME, String.format("addQueue:%s",new String(msg)));
        MyLog.d(CLASSNAME, String.format("queue size:%d", queue.size()));
    }
    /**
     * Locks the instance itself, which is the same monitor as self when obtained through
     * getInstance.
     */
    synchronized void sendWithChecksum(byte[] msg, List<Frame.OptionHeader> options ){
        MyLog.d(CLASSNAME, "sendWithChecksum invoked");
        queue.add(new Message(msg, options, true ));
        MyLog.d(CLASSNAME, String.format("addQueue:%s",new String(msg)));
        MyLog.d(CLASSNAME, String.format("queue size:%d",queue.size()));
    }

    /**
     * An id matching neither outstanding message is ignored, so late or duplicate ACKs are
     * harmless.
     */
    void receiveACK(int msgid){
        MyLog.d(CLASSNAME, String.format("receiveACK invoked. msgid:%d",msgid));
        synchronized(self){
            if( _prev_sent != null && msgid == _prev_sent.getMsgid() ){
                _prev_sent = null;
            }
            if( _init_message != null && _init_message.getMsgid() == msgid ){
                _init_message = null;
                initflg = false;
                MyLog.d(CLASSNAME, "initiation COMPLETED:");
            }
        }
    }
    /**
     * Only records the id; the loop that owns the matching message resends it on its next poll.
     */
    void receiveNAK(int msgid){
        MyLog.d(CLASSNAME, String.format("receiveNAK involked. msgid:%d",msgid));
        synchronized(self){
            _receivedNAK = msgid;
        }
    }

    private class Message {
        private long senttime;
        private byte[] msg;
        /**
         * Stays -1 until the first send assigns the id returned by the protocol write.
         */
        private int msgid = -1;
        private boolean needChecksum;
        private List<Frame.OptionHeader> opts;
        Message(byte[] msg, List<Frame.OptionHeader> opts, boolean needChecksum){
            this.msg = msg;
            this.opts = opts;
            senttime = 0;
            this.needChecksum = needChecksum;
        }
        /**
         * Called from the loops inside synchronized(self), which also guards the _receivedNAK
         * write. The id is replaced by the write's return value on every send, so ACK/NAK matching
         * uses the latest one.
         */
        void send(){
            this.setSenttime( (new Date()).getTime() );
            _receivedNAK = -1;
            this.setMsgid( needChecksum()?
                    protocol.writeRequestWithChecksum(getMessage(), opts) :
                        protocol.writeRequest(getMessage(), opts) );
        }

        private boolean needChecksum(){ return this.needChecksum; }

        private void setMsgid(int msgid){ this.msgid = msgid; }
        private void setSenttime(long time){ senttime = time; }
        byte[] getMessage(){ return msg; }
        int getMsgid(){ return msgid; }
        long getSenttime(){ return senttime; }
    }

    /**
     * Shared by run and initiate so either entry point starts with a fresh protocol, no pending
     * NAK and a zero retry count.
     */
    private void _initialize(Protocol protocol){
        this.protocol = protocol;
        _receivedNAK = -1;
        _send_retry_count = 0;
    }
}
