/*
 * Immutable value holding vehicle and head unit details taken from received CAN data: the VIN, the
 * head unit ID, three capability flags and a destination place. The second constructor copies the
 * flags and destination from an existing instance while replacing the VIN and ID. equals and
 * hashCode cover all six fields, while toString leaves out the diagnostic flag.
 */
package jp.co.ralvivia.rd.dispaudio.lib.lpacommunication;

/**
 * 受信したCAN情報から取り出した車体固有情報
 * 
 * コンストラクタはパッケージprivate。
 * 
 */
public class HeadUnitInfo {

    private final String vin;

    /**
     * An ID of 0 makes getHeadUnitId return null, while getRawHeadUnitId still returns 0.
     */
    private final long headUnitId;

    private final boolean navigationLinkCapable;

    private final boolean callLinkCapable;

    private final boolean diagnosticCapable;

    private final String destinationPlace;

    /**
     * 
     * @param vin
     *            VIN
     * @param headUnitId
     *            ヘッドユニットのID
     * @param navigationLinkCapability
     *            ヘッドユニットのナビ連携能力フラグ
     * @param callLinkCapability
     *            ヘッドユニットの通信連携能力フラグ
     * @param diagnosticCapability
     *            ヘッドユニットの端末情報提供能力フラグ
     * @param destinationPlace
     *            通信先
     */
    HeadUnitInfo(String vin, long headUnitId,
                 boolean navigationLinkCapability, boolean callLinkCapability,
                 boolean diagnosticCapability,
                 String destinationPlace) {
        this.vin = vin;
        this.headUnitId = headUnitId;
        this.navigationLinkCapable = navigationLinkCapability;
        this.callLinkCapable = callLinkCapability;
        this.diagnosticCapable = diagnosticCapability;
        this.destinationPlace = destinationPlace;
    }

    /**
     * ラップ元のオブジェクトで、一部の情報を上書きする。
     * 
     * @param vin
     *            ヘッドユニットのVIN
     * @param headUnitId
     *            ヘッドユニットID
     * @param wrapped
     *            ラップ元のオブジェクト
     */
    HeadUnitInfo(String vin, long headUnitId, HeadUnitInfo wrapped) {
        // wrapped must not be null, since its fields are read directly and a null throws
        // NullPointerException.
        this.vin = vin;
        this.headUnitId = headUnitId;
        this.navigationLinkCapable = wrapped.navigationLinkCapable;
        this.callLinkCapable = wrapped.callLinkCapable;
        this.diagnosticCapable = wrapped.diagnosticCapable;
        this.destinationPlace = wrapped.destinationPlace;
    }

    /**
     * ヘッドユニットのIDを文字列で返す
     * 
     * @return ヘッドユニットのID、IDが0ならnull
     */
    public String getHeadUnitId() {
        // Unlike toString, which formats the ID even when it is 0, this returns null for 0.
        return (headUnitId != 0) ? ByteUtils.formatHex(headUnitId, 8) : null;
    }

    long getRawHeadUnitId() {
        return headUnitId;
    }

    /**
     * Package-private like getRawHeadUnitId, so only code in this package can read the diagnostic
     * flag.
     */
    boolean isDiagnosticCapable() {
        return diagnosticCapable;
    }

    /**
     * @hide
     */
    public String getDestinationPlace() {
        return destinationPlace;
    }

    /**
     * VINを取得する
     * 
     * @return VIN, null if it's unknown
     */
    public String getVin() {
        return vin;
    }

    /**
     * ナビ連携アプリ対応の車種か否か
     * 
     * @return ナビ連携アプリに対応しているなら{@code true}
     */
    public boolean hasNavigationLinkCapability() {
        return navigationLinkCapable;
    }

    /**
     * 通信連携アプリ対応の車種か否か
     * 
     * @return 通信連携アプリに対応しているなら{@code true}
     */
    public boolean hasCallLinkCapability() {
        return callLinkCapable;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName()).append('{');
        sb.append("VIN=").append(vin)
                .append(",HeadUnitId=").append(ByteUtils.formatHex(headUnitId, 8))
                .append(",").append("DestinationPlace=").append(destinationPlace)
                .append(",").append("NavigationLinkCapability=").append(navigationLinkCapable)
                .append(",").append("CallLinkCapability=").append(callLinkCapable);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof HeadUnitInfo)) return false;
        HeadUnitInfo info = (HeadUnitInfo)o;
        // String fields use null-safe equality, so two null VINs are equal.
        if (!((vin == null) ? (info.vin == null) : vin.equals(info.vin))) {
            return false;
        }
        if (!((destinationPlace == null) ? (info.destinationPlace == null) : destinationPlace.equals(info.destinationPlace))) {
            return false;
        }
        // The diagnostic flag takes part in equality even though toString does not show it.
        return ((headUnitId == info.headUnitId)
                && (navigationLinkCapable == info.navigationLinkCapable)
                && (callLinkCapable == info.callLinkCapable)
                && (diagnosticCapable == info.diagnosticCapable));
    }

    @Override
    public int hashCode() {
        // Each step multiplies by 31 and adds the next field. The long ID is folded as its high 32
        // bits XOR its low 32 bits, and the flags add 1231 for true and 1237 for false, the same
        // values Boolean.hashCode uses. With null strings, ID 0 and all flags false, the result is
        // 888732022.
        int hash = 0x1F + (vin != null ? vin.hashCode() : 0);
        hash = hash * 0x1F + (destinationPlace != null ? destinationPlace.hashCode() : 0);
        hash = hash * 0x1F + ((int)(headUnitId ^ (headUnitId >>> 32)));
        hash = hash * 0x1F + ((navigationLinkCapable) ? 1231 : 1237);
        hash = hash * 0x1F + ((callLinkCapable) ? 1231 : 1237);
        hash = hash * 0x1F + ((diagnosticCapable) ? 1231 : 1237);
        return hash;
    }
}
