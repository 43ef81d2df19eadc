package jp.co.ralvivia.rd.dispaudio.lib.lpacommunication;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * LPAPペイロード解析クラス
 */
class LpapPayloadParser {
    /**
     * Required, so the constructor rejects null for it.
     */
    private final CanTranslator translator;
    /**
     * When null, CAN payloads go to the translator exactly as received, without decryption.
     */
    private final CanDataDecoder decoder; // may be null
    
    /**
     * ペイロード解析クラスを生成する。
     * 
     * @param decoder CAN通信のデコーダー
     * @param canTranslator CANメッセージの解析クラス
     */
    public LpapPayloadParser(CanDataDecoder decoder, final CanTranslator canTranslator)
    {
        if(canTranslator == null)
            throw new NullPointerException("canTranslator is null");
        
        this.decoder = decoder;
        this.translator = canTranslator;
    }
    
    /**
     * ペイロードを解析し、解析結果をレシピエントに通知する。
     * 
     * @param bytes 受信したバイト列
     * @param recipient 解析結果を受け付けるレシピエント
     * @return 解析に成功すればtrue、失敗するとfalse
     * 
     */
    public boolean parse(byte[] bytes, ParseResultRecipient recipient)
    {
        // An empty or null payload returns false without any recipient callback.
        if(bytes == null || bytes.length == 0) return false;
        if(recipient == null) return false;
        // Reading past the end throws EOFException, an IOException, so a truncated header yields
        // false below.
        final DataInputStream stream = new DataInputStream(new ByteArrayInputStream(bytes));
        try {
          // The first byte selects the command group and the second byte the command within it.
          final int commandGroup = stream.readUnsignedByte();
          switch(commandGroup) {
          case 0xB1: // APP認証グループ
              return parseAppAuth(stream, recipient);
          case 0xB3: // APP接続グループ
              return parseAppConn(stream, recipient);
          case 0xC1: // コマンドグループ
              return parseCommandGroup(stream, recipient);
          default:
              return false;
          }
        } catch(IOException e) {
          return false;
        } finally {
          // Closing a byte-array stream releases nothing, so a failure here is ignored.
          try { stream.close(); } catch(IOException e) { /* ignore */ }
        }
    }

    /**
     * APP認証グループコマンドをパースします。
     * 
     * @param stream 入力ストリーム
     * @param recipient 解析結果の通知先
     * @return 解析が成功すればtrue、あるいは失敗すればfalse
     * @throws IOException I/Oエラー
     */
    private boolean parseAppAuth(DataInputStream stream, ParseResultRecipient recipient) throws IOException
    {
        final int commandID = stream.readUnsignedByte();
        switch(commandID) {
        case 0: // APP認証(要求)
            commandAppAuthStart(recipient);
            return true;
        case 1: // APP認証(応答)
            return commandAppAuthFinish(stream, recipient);
        default:
            return false;
        }
    }
    
    /**
     * APP認証コマンド(要求)を実行します。
     * 
     * @param recipient 解析結果の通知先
     */
    private void commandAppAuthStart(ParseResultRecipient recipient)
    {
        recipient.appAuthStartRequest();
    }
    
    /**
     * APP認証コマンド(応答)を実行します。
     * 
     * @param stream 入力ストリーム
     * @param recipient 解析結果の通知先
     * @return 解析が成功すればtrue
     * @throws IOException I/Oエラー
     */
    private boolean commandAppAuthFinish(DataInputStream stream, ParseResultRecipient recipient) throws IOException
    {
        // Any nonzero byte enables encryption.
        final boolean cryptoFlag = (stream.readUnsignedByte() != 0);
        // The 8-byte key field is always consumed, even with encryption off, so the door status
        // and VIN that follow stay at fixed offsets.
        final byte[] publicKey = new byte[8];
        stream.readFully(publicKey);
        // The key is null when encryption is off. Otherwise 8 Base64 characters decode to at most
        // 6 bytes.
        final byte[] key = cryptoFlag ? Base64.decode(publicKey, Base64.NO_WRAP) : null;
        final int doorStatus = stream.readUnsignedByte();
        final String vin = ByteUtils.readString(stream, 2, "US-ASCII");
        recipient.appAuthFinishResponse(cryptoFlag, key, doorStatus, vin);
        return true;
    }

    /**
     * APP接続グループコマンドをパースします。
     * 
     * @param stream 入力ストリーム
     * @param recipient 解析結果の通知先
     * @return 解析が成功すればtrue、あるいは失敗すればfalse
     */
    private boolean parseAppConn(DataInputStream stream, ParseResultRecipient recipient) throws IOException
    {
        final int commandID = stream.readUnsignedByte();
        switch(commandID) {
        case 0: // APP接続切断連絡
            commandAppConnFinish(recipient);
            return true;
        default:
            return false;
        }
    }
    
    /**
     * APP接続切断連絡コマンド(要求)を実行します。
     * 
     * @param recipient 解析結果の通知先
     */
    private void commandAppConnFinish(ParseResultRecipient recipient)
    {
        recipient.appConnFinishNotice();
    }
    
    /**
     * コマンドグループコマンドをパースします
     * 
     * @param stream 入力ストリーム
     * @param recipient 解析結果の通知先
     * @return 解析が成功すればtrue、あるいは失敗すればfalse
     * @throws IOException I/Oエラー
     */
    private boolean parseCommandGroup(DataInputStream stream, ParseResultRecipient recipient) throws IOException
    {
        final int commandID = stream.readUnsignedByte();
        switch(commandID) {
        case 0: // コマンド
            return parseCommand(stream, recipient);
        case 1: // データ送達確認(応答)
            commandDataReceiptResponse(stream, recipient);
            return true;
        case 2: // CANデータ通信設定(応答)
            commandCanDataCommSettingsResponse(stream, recipient);
            return true;
        default:
            return false;
        }
    }

    /**
     * コマンドコマンドをパースします。
     * 
     * @param stream 入力ストリーム
     * @param recipient 解析結果の通知先
     * @return 解析が成功すればtrue、あるいは失敗すればfalse
     * @throws IOException I/Oエラー
     */
    private boolean parseCommand(DataInputStream stream, ParseResultRecipient recipient) throws IOException
    {
        final int commandID = stream.readUnsignedByte();
        switch(commandID) {
        case 2: // CANデータ
            return parseCanData(stream, recipient);
        case 0: // 汎用バイナリデータ
            return parseBinaryData(stream, recipient);
        case 1: // メッセージ
            return parseMessage(stream, recipient);
        case 3: // 汎用バイナリデータフラグメント
            return parseBinaryDataFragment(stream, recipient);
        default:
            return false;
        }
    }
    /**
     * 汎用バイナリデータコマンドをパースします。
     * 
     * @param stream 入力ストリーム
     * @param recipient 解析結果の通知先
     * @return 常にtrue
     * @throws IOException I/Oエラー
     */
    private boolean parseBinaryData(DataInputStream stream, ParseResultRecipient recipient) throws IOException
    {
        // Read outside the try: if this byte is missing, parse returns false with no callback.
        // Once it is read, any later shortage is reported through incompleteBinaryData and the
        // command still counts as parsed.
        final byte transmissionID = stream.readByte();
        try {
          final int category = stream.readUnsignedByte();
          // Unsigned 16-bit length, 0 to 65535 bytes.
          final int payloadLength = stream.readUnsignedShort();
          final byte[] payload = ByteUtils.readBytes(stream, payloadLength);
          recipient.binaryData(transmissionID, category, payload);
        } catch(IOException e) {
          recipient.incompleteBinaryData(transmissionID);
        }
        return true;
    }

    /**
     * メッセージコマンドをパースします。
     * 
     * @param stream 入力ストリーム
     * @param recipient 解析結果の通知先
     * @return 常にtrue
     * @throws IOException I/Oエラー
     */
    private boolean parseMessage(DataInputStream stream, ParseResultRecipient recipient) throws IOException
    {
        final int messageType = stream.readUnsignedByte();
        // Read as unsigned, 0 to 255.
        final int value = stream.readUnsignedByte();
        recipient.message(messageType, value);
        return true;

    }

    /**
     * CANデータコマンドをパースします。
     * 
     * @param stream 入力ストリーム
     * @param recipient 解析結果の通知先
     * @return 常にtrue
     * @throws IOException I/Oエラー
     */
    private boolean parseCanData(DataInputStream stream, ParseResultRecipient recipient) throws IOException
    {
        // Same pattern as the binary data command: failures after this byte go to
        // incompleteCanData.
        final byte transmissionID = stream.readByte();
        try {
          // Consumes 8 bytes: a date int followed by a time int.
          final long timestamp = readTimestamp(stream);
          final int packetGroupNumber = stream.readUnsignedByte();
          final int dataLength2 = stream.readUnsignedShort();
          final int dataLength1 = stream.readUnsignedByte();
          // 24-bit big-endian length, high 16 bits first. Example: bytes 01 02 03 give 0x0102 << 8
          // | 0x03 = 66051.
          final int dataLength = (dataLength2 << 8) | dataLength1;
          // Checked before allocating, so a length larger than the packet (up to about 16 MiB)
          // allocates nothing. For a byte-array stream, available() is the exact number of
          // remaining bytes.
          if(dataLength > stream.available())
              throw new EOFException("CAN data length exceeds received bytes");
          byte[] payload = new byte[dataLength];
          stream.readFully(payload);
          if(decoder != null) {
              payload = decoder.decrypt(payload);
              // A null result from decryption is treated like a truncated packet.
              if(payload == null)
                  throw new IOException("Failed to decrypt CAN data");
          }
          final CanMessage[] canMessages = translator.translate(payload);
          // A null translation also ends up in incompleteCanData rather than canData.
          if(canMessages == null)
              throw new IOException("Failed to parse CAN data");
          recipient.canData(transmissionID, timestamp, packetGroupNumber, canMessages);
        } catch(IOException e) {
          recipient.incompleteCanData(transmissionID);
        }
        return true;
    }

    /**
     * 汎用バイナリデータフラグメントコマンドをパースします。
     * 
     * @param stream 入力ストリーム
     * @param recipient 解析結果の通知先
     * @return 常にtrue
     * @throws IOException I/Oエラー
     */
    private boolean parseBinaryDataFragment(DataInputStream stream, ParseResultRecipient recipient) throws IOException
    {
        final byte transmissionID = stream.readByte();
        try {
          final int category = stream.readUnsignedByte();
          // 16-bit here, unlike the 8-bit packet group number in CAN data.
          final int packetGroupNumber = stream.readUnsignedShort();
          // Size of the whole reassembled data. payloadLength below is the size of this fragment
          // only.
          final int totalDataLength = stream.readUnsignedShort();
          final int payloadLength = stream.readUnsignedShort();
          final byte[] payload = ByteUtils.readBytes(stream, payloadLength);
          recipient.binaryDataFragment(transmissionID, category, packetGroupNumber, totalDataLength, payload);
        } catch(IOException e) {
          recipient.incompleteBinaryDataFragment(transmissionID);
        }
        return true;        
    }

    /**
     * CANデータ通信設定(応答)コマンドをパースします。
     * 
     * @param stream 入力ストリーム
     * @param recipient 解析結果の通知先
     * @throws IOException I/Oエラー
     */
    private void commandCanDataCommSettingsResponse(DataInputStream stream, ParseResultRecipient recipient) throws IOException
    {
        // Zero means success here, the opposite of the data receipt response below.
        final boolean result = (stream.readUnsignedByte() == 0);
        final int setNumber = stream.readUnsignedByte();
        recipient.canDataCommSettingsResponse(result, setNumber);        
    }

    /**
     * データ送達確認(応答)コマンドをパースします。
     * 
     * @param stream 入力ストリーム
     * @param recipient 解析結果の通知先
     * @throws IOException I/Oエラー
     */
    private void commandDataReceiptResponse(DataInputStream stream, ParseResultRecipient recipient) throws IOException
    {
        final byte confirmationID = stream.readByte();
        // Nonzero means success here.
        final boolean result = (stream.readUnsignedByte() != 0);
        recipient.dataReceiptResponse(confirmationID, result);
    }
    
    /**
     * 時刻をパースします。
     * 
     * @param stream 入力ストリーム
     * @return タイムスタンプ(ミリ秒)
     * @throws IOException I/Oエラー
     */
    private static long readTimestamp(DataInputStream stream) throws IOException
    {
        // The date is decimal digits YYYYMMDD in one int, and the time is HHMMSScc, where cc is
        // hundredths of a second.
        final long datePart = stream.readInt();
        final long timePart = stream.readInt();
        
        final int year = (int) (datePart / 10000L);
        final int month = (int) ((datePart - year * 10000) / 100L);
        final int day = (int) (datePart - (year * 10000) - (month * 100));
        final int hour = (int) (timePart / 1000000L);
        final int minute = (int) ((timePart - hour * 1000000) / 10000L);
        // Example: time 13452678 gives hour 13, minute 45, second 26 and 78 hundredths.
        final int second = (int) ((timePart - hour * 1000000 - minute * 10000) / 100L);
        // Despite the name, this is hundredths of a second and is scaled by 10 below. Example: 78
        // becomes 780 ms.
        final int msec = (int) (timePart - hour * 1000000 - minute * 10000 - second * 100);
        
        // The calendar is shared and not thread-safe, so every use holds its lock. Every field
        // from year to millisecond is set on each call, so nothing carries over from a previous
        // timestamp.
        synchronized(CALENDAR)
        {
            // Calendar months are zero-based. The calendar is lenient by default, so out-of-range
            // digits roll over into the next field instead of failing.
            CALENDAR.set(year, month - 1, day, hour, minute, second);
            CALENDAR.set(Calendar.MILLISECOND, 10*msec);
            
            return CALENDAR.getTimeInMillis();
        }        
    }
    
    /**
     * The digits are read as GMT, not device local time, so the result is plain epoch
     * milliseconds.
     */
    private static final Calendar CALENDAR = Calendar.getInstance(TimeZone.getTimeZone("GMT")); ///< UTC version of calendar
    
    /**
     * 解析したペイロードの内容を受け付けるインターフェース
     */
    public interface ParseResultRecipient
    {
        /**
         * APP認証コマンド(要求)の結果を通知する
         */
        public void appAuthStartRequest();
        
        /**
         * APP認証コマンド(応答)の結果を通知する
         * @param cryptoFlag 暗号化フラグ
         * @param commonKey 共通鍵
         * @param doorState ドアロック状態
         * @param vin 車台番号 (Vehicle Identification Number)
         */
        public void appAuthFinishResponse(boolean cryptoFlag, byte[] commonKey, int doorState, String vin);

        /**
         * APP接続切断連絡コマンド(要求)の結果を通知する
         */
        public void appConnFinishNotice();
        
        /**
         * CANデータコマンドの結果を通知する
         * 
         * @param transmissionID 送信ID
         * @param timestamp タイムスタンプ（GMT)
         * @param packetGroupNumber パケットグループ番号
         * @param canMessages CANメッセージ
         */
        public void canData(byte transmissionID, long timestamp, int packetGroupNumber, CanMessage[] canMessages);
        
        /**
         * CANデータコマンドのデータ不全を通知する
         * @param transmissionID 送信ID
         */
        public void incompleteCanData(byte transmissionID);
        
        /**
         * CANデータ通信設定(応答)コマンドの結果を通知する
         * @param result 成功時はtrue
         * @param setNumber 設定番号
         */
        public void canDataCommSettingsResponse(boolean result, int setNumber);
        
        /**
         * データ送達確認(応答)コマンドの結果を通知する
         * @param confirmationID 送達確認ID
         * @param result 成功時はtrue
         */
        public void dataReceiptResponse(byte confirmationID, boolean result);
        
        /**
         * 汎用バイナリデータコマンドの結果を通知する。
         * @param transmissionID 送信ID
         * @param category カテゴリー
         * @param payload ペイロード
         */
        public void binaryData(byte transmissionID, int category, byte[] payload);
        
        /**
         * 汎用バイナリデータコマンドの不全を通知する。
         * @param confirmationID 送信ID
         */
        public void incompleteBinaryData(byte confirmationID);
        
        /**
        * メッセージコマンドの結果を通知する。
        * @param messageType メッセージ種別
        * @param value 値
        */
        public void message(int messageType, int value);
        
        /**
        * 汎用バイナリデータフラグメントコマンドの結果を通知する。
        * @param transmissionID 送信ID
        * @param category カテゴリー
        * @param packetGroupNumber パケットグループ番号
        * @param totalDataLength 分割データの合計バイト数
        * @param payload ペイロード
        */
        public void binaryDataFragment(byte transmissionID, int category, int packetGroupNumber, int totalDataLength, byte[] payload);

        /**
        * 汎用バイナリデータフラグメントコマンドの不全を通知する。
        * @param confirmationID 送信ID
        */
        public void incompleteBinaryDataFragment(byte confirmationID);
    }
}
