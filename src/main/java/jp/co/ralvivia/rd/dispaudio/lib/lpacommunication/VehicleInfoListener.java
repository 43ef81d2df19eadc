package jp.co.ralvivia.rd.dispaudio.lib.lpacommunication;

/**
 * Receives batches of vehicle information that changed since the previous notification.
 */
public interface VehicleInfoListener
{
    /**
     * 更新された車両情報を通知する。
     * @param provider 情報取得クラスインスタンス
     * @param infoUpdated 変化した車両情報
     */
    public void onVehicleInfoUpdated(VehicleInfoProvider provider, VehicleInfo[] infoUpdated);
}
