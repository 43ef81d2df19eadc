package jp.co.ralvivia.rd.dispaudio.lib.lpacommunication;

/**
 * 運転状況通知を受け取るリスナークラス
 *
 */
public interface DrivingStatusListener {
    /**
     * 運転状況変化通知を受け取る
     *
     * @param running 通常走行中の場合は {@code true}、停車・駐車時は {@code false}
     */
    void onRunningStatusChanged(boolean running);

    /**
     * パーキングブレーキの変化通知を受け取る
     *
     * @param engaged パーキングブレーキがONの場合は {@code true}、OFFの場合は {@code false}
     */
    void onParkingBrakeStatusChanged(boolean engaged);
}
