/*
 * Declares only a callback that receives the battery charge percentage and whether the device is
 * charging.
 */
package valrarix._engine30;

/**
 * Battery watching; only its listener is used.
 */
public class BatteryCheckTask {
  public interface BatteryCheckListener {
    void onBatteryChanged(float chargePercentage, boolean isCharging);
  }
}
