/*
 * Vehicle information holding a single Number; each accessor converts it through the matching
 * Number method.
 */
package jp.co.ralvivia.rd.dispaudio.lib.lpacommunication;

/* package */ class NumberVehicleInfo extends VehicleInfo {

  // instance members
  private final Number value;

  public NumberVehicleInfo(int id, int dataType, long lastUpdateDate, Number value) {
    // The superclass takes lastUpdateDate before dataType, the reverse of this constructor's
    // order.
    super(id, lastUpdateDate, dataType);
    this.value = value;
  }

  @Override
  public long getRawBits() {
    return value.longValue();
  }

  @Override
  public boolean booleanValue() {
    // Any nonzero long is true; a fractional value such as 0.5 truncates to 0 and so reads as
    // false.
    return (value.longValue() != 0);
  }

  @Override
  public int intValue() {
    return value.intValue();
  }

  @Override
  public long longValue() {
    return value.longValue();
  }

  @Override
  public double doubleValue() {
    return value.doubleValue();
  }

  @Override
  public String toString() {
    return "<NumberVI: " + getId() + ", " + value + ">";
  }
}
