/*
 * Turns navigation guidance into outgoing CAN messages. `createNavigationMessages` packs the
 * current guidance state into a single signal message. `createGuideMessages` and
 * `createCurrentMessages` both carry a byte array as a multi-packet transfer: one header message
 * gives the total length and packet count, and then a run of numbered data messages each hold up
 * to 7 bytes. The two transfer methods differ only in their signal-name suffix and CAN
 * identifiers, so a change to the framing in one has to be copied to the other.
 */
package jp.co.ralvivia.rd.dispaudio.lib.lpacommunication;

import java.util.HashMap;
import java.util.Map;

class GuideMessageFactory {
  /**
   * Each argument becomes one named signal of a single message, and the boolean flags are encoded
   * as 1 for true and 0 for false.
   */
  public static CanMessage[] createNavigationMessages(
          int heading,
          int headingDest,
          boolean angleFlag,
          boolean streetFlag,
          boolean unverifiedFlag,
          boolean doubleFlag,
          int guideType,
          int buffNum,
          int buffNumSingle,
          int msgType,
          boolean voiceFlag,
          int naviLanguageSetting,
          int distIndicator,
          int distUnit,
          int distNum
  ) {
    Map<String, CanSignal> signals = new HashMap<>();
    signals.put("C_HEADING", new CanSignal(heading));
    signals.put("C_HEADING_DEST", new CanSignal(headingDest));
    signals.put("C_ANGLE_FLAG", new CanSignal(angleFlag ? 1L : 0L));
    signals.put("C_STREET_FLAG", new CanSignal(streetFlag ? 1L : 0L));
    signals.put("C_UNVERIFIED_FLAG", new CanSignal(unverifiedFlag ? 1L : 0L));
    signals.put("C_DOUBLE_MNVR_FLAG", new CanSignal(doubleFlag ? 1L : 0L));
    signals.put("C_GUIDE_TYPE", new CanSignal(guideType));
    signals.put("C_BUFF_NUM_DBL", new CanSignal(buffNum));
    signals.put("C_BUFF_NUM_SINGLE", new CanSignal(buffNumSingle));
    signals.put("C_MSG_TYPE", new CanSignal(msgType));
    // Unlike the other flags, this one is inverted: true is sent as 0 and false as 1.
    signals.put("C_VOICE_FLAG", new CanSignal(voiceFlag ? 0L : 1L));
    signals.put("C_NAVI_LANGUAGE_SETTING", new CanSignal(naviLanguageSetting));
    signals.put("C_DIST_INDICATOR", new CanSignal(distIndicator));
    signals.put("C_DIST_UNIT", new CanSignal(distUnit));
    signals.put("C_DIST_NUM", new CanSignal(distNum));
    return new CanMessage[] {
             CanMessage.createCanMessage(0x12F95955, null, CanMessage.DATA_TYPE_SIGNALS, signals)
    };
  }

  public static CanMessage[] createGuideMessages(byte[] data) {

    // Returns null instead of an empty array, so callers must check for null before iterating.
    if(data == null || data.length == 0) { // no data to send
      return null;
    }
    // The header carries the length as two bytes (high and low), so lengths above 0xFFFF cannot be
    // encoded and yield null.
    if(data.length > 0xFFFF) { // exception: 0000-0xFFFF
      return null;
    }

    // Ceiling of length / 7. For example, 15 bytes gives (14 / 7) + 1 = 3 packets holding 7, 7 and
    // 1 bytes, and exactly 14 bytes gives 2.
    final int allPackets = ((data.length - 1) / 7) + 1;

    // Slot 0 holds the header message and slots 1 to allPackets hold the data packets in order.
    final int canMessageSize = 1 + allPackets;
    CanMessage[] result = new CanMessage[canMessageSize];

    Map<String, CanSignal> args = new HashMap<>();
    int packetNo;
    // The header gives the byte count split into high and low bytes (300 bytes gives 1 and 44) and
    // the number of data packets that follow.
    args.put("C_MP_CTRL_GUIDE", new CanSignal(0x20L));
    args.put("C_MP_BYTE_H_GUIDE", new CanSignal((data.length >> 8) & 0xFF));
    args.put("C_MP_BYTE_L_GUIDE", new CanSignal(data.length & 0xFF));
    args.put("C_MP_PACKET_ALL_GUIDE", new CanSignal(allPackets));
    result[0] =  CanMessage.createCanMessage(0x12F95B55, null, CanMessage.DATA_TYPE_SIGNALS, args);

    for(packetNo = 0; packetNo < allPackets; packetNo++) {
      // Clearing the map keeps the header's signals, and the previous packet's data signals, out
      // of this packet.
      args.clear();
      // Packet numbers sent on the bus start at 1, while packetNo itself starts at 0.
      args.put("C_MP_PACKET_NO_GUIDE", new CanSignal(packetNo + 1));

      final int basicIndex = packetNo * 7;
      // The switch falls through on purpose on the number of bytes still left. With 7 or more left
      // (default), DATA7 down to DATA1 are all set. With fewer left, only DATA1 to DATAn are set;
      // for 15 bytes, the last packet has basicIndex 14 and 1 byte left, so only DATA1 = data[14]
      // is set.
      switch (data.length - basicIndex) {
        default:
        case 7:
          args.put("C_MP_PACKET_DATA7_GUIDE", new CanSignal(data[basicIndex + 6]));
        case 6:
          args.put("C_MP_PACKET_DATA6_GUIDE", new CanSignal(data[basicIndex + 5]));
        case 5:
          args.put("C_MP_PACKET_DATA5_GUIDE", new CanSignal(data[basicIndex + 4]));
        case 4:
          args.put("C_MP_PACKET_DATA4_GUIDE", new CanSignal(data[basicIndex + 3]));
        case 3:
          args.put("C_MP_PACKET_DATA3_GUIDE", new CanSignal(data[basicIndex + 2]));
        case 2:
          args.put("C_MP_PACKET_DATA2_GUIDE", new CanSignal(data[basicIndex + 1]));
        case 1:
          args.put("C_MP_PACKET_DATA1_GUIDE", new CanSignal(data[basicIndex]));
        case 0:
      }
      // Data packets use a CAN identifier different from the header's.
      result[packetNo + 1] = CanMessage.createCanMessage(0x12F95C55, null, CanMessage.DATA_TYPE_SIGNALS, args);
    }

    return result;
  }

  /**
   * Uses the same header and 7-byte packet framing as createGuideMessages, but with the CURRENT
   * signal names and its own pair of CAN identifiers.
   */
  public static CanMessage[] createCurrentMessages(byte[] data) {
    if(data == null || data.length == 0) { // no data to send
      return null;
    }
    if(data.length > 0xFFFF) { // exception: 0000-0xFFFF
      return null;
    }

    final int allPackets = ((data.length - 1) / 7) + 1;

    final int canMessageSize = 1 + allPackets;
    CanMessage[] result = new CanMessage[canMessageSize];

    Map<String, CanSignal> args = new HashMap<>();
    int packetNo;
    args.put("C_MP_CTRL_CURRENT", new CanSignal(0x20L));
    args.put("C_MP_BYTE_H_CURRENT", new CanSignal((data.length >> 8) & 0xFF));
    args.put("C_MP_BYTE_L_CURRENT", new CanSignal(data.length & 0xFF));
    args.put("C_MP_PACKET_ALL_CURRENT", new CanSignal(allPackets));
    result[0] =  CanMessage.createCanMessage(0x12F95D55, null, CanMessage.DATA_TYPE_SIGNALS, args);

    for(packetNo = 0; packetNo < allPackets; packetNo++) {
      args.clear();
      args.put("C_MP_PACKET_NO_CURRENT", new CanSignal(packetNo + 1));

      final int basicIndex = packetNo * 7;
      switch (data.length - basicIndex) {
        default:
        case 7:
          args.put("C_MP_PACKET_DATA7_CURRENT", new CanSignal(data[basicIndex + 6]));
        case 6:
          args.put("C_MP_PACKET_DATA6_CURRENT", new CanSignal(data[basicIndex + 5]));
        case 5:
          args.put("C_MP_PACKET_DATA5_CURRENT", new CanSignal(data[basicIndex + 4]));
        case 4:
          args.put("C_MP_PACKET_DATA4_CURRENT", new CanSignal(data[basicIndex + 3]));
        case 3:
          args.put("C_MP_PACKET_DATA3_CURRENT", new CanSignal(data[basicIndex + 2]));
        case 2:
          args.put("C_MP_PACKET_DATA2_CURRENT", new CanSignal(data[basicIndex + 1]));
        case 1:
          args.put("C_MP_PACKET_DATA1_CURRENT", new CanSignal(data[basicIndex]));
        case 0:
      }

      result[packetNo + 1] = CanMessage.createCanMessage(0x12F95E55, null, CanMessage.DATA_TYPE_SIGNALS, args);
    }
    return result;
  }
}
