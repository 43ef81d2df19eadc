/*
 * Identifies a CAN value by message ID and an optional signal name, where a null name means the
 * whole message. Instances are immutable and can serve as hash keys, since equals and hashCode
 * both cover both fields.
 */
package jp.co.ralvivia.rd.dispaudio.lib.lpacommunication;

import org.json.JSONException;
import org.json.JSONObject;

public class CanDataIdentifier {

    /**
     * CAN規格のメッセージIDで、情報の種類ごとに異なる
     */
    public final int messageId;

    /**
     * 信号名で、信号の種類ごとに異なる。
     * 
     * null の場合は信号名が指定されず、「信号データ群」（message
     * idで参照される値）を明示的に示すことを意味する。
     */
    public final String signalName;

    /**
     * メッセージIDのみ指定するコンストラクタ
     * 
     * @param messageId
     *            メッセージID
     */
    public CanDataIdentifier(int messageId) {
        this.messageId = messageId;
        this.signalName = null;
    }

	/**
	 * メッセージIDと信号名を組合せて指定するコンストラクタ
	 * 
	 * @param messageId
	 *            メッセージID
	 * @param signalName
	 *            信号名
	 */
    public CanDataIdentifier(int messageId, String signalName) {
        this.messageId = messageId;
        this.signalName = signalName;
    }

    /**
     * @hide
     */
    CanDataIdentifier(JSONObject json) throws JSONException {
        // Both keys are required: getInt and getString throw JSONException when a key is missing.
        this(json.getInt("messageId"), json.getString("signalName"));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // The ID prints in lower-case hex, so ID 26 with signal SPD gives CanDataIdentifier{0x1a,
        // SPD}; with no signal the comma part is left out.
        sb.append(getClass().getSimpleName())
          .append("{0x").append(Integer.toHexString(messageId));
        if (signalName != null) {
            sb.append(", ").append(signalName);
        }
        sb.append("}");
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof also accepts subclasses, and a null signal name equals only another null
        // name.
        if (!(o instanceof CanDataIdentifier)) return false;
        CanDataIdentifier o2 = (CanDataIdentifier)o;
        return (messageId == o2.messageId)
            && ((signalName != null) ?
                    signalName.equals(o2.signalName) : o2.signalName == null);
    }

    @Override
    public int hashCode() {
        // The hash is 31 times the ID, plus 961, plus the name's hash (0 for a null name). For
        // example, ID 1 with no name gives 31 + 961 = 992.
        int hashCode = 0x1F * messageId;
        hashCode += 0x3C1 + (signalName != null ? signalName.hashCode() : 0);
        return hashCode;
    }
}
