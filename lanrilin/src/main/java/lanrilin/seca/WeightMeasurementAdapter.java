/*
 * Base weight listener whose callback does nothing, so subclasses override only
 * onMeasurementReceived.
 */
package lanrilin.seca;

public abstract class WeightMeasurementAdapter implements WeightMeasurementListener {
	public void onMeasurementReceived(WeightMeasurement weightMeasurement) {
		return;
	}
}
