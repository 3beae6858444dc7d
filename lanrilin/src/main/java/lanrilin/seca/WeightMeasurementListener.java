/*
 * Callback that Seca calls with each newly parsed weight reading.
 */
package lanrilin.seca;

public interface WeightMeasurementListener {	
	void onMeasurementReceived(WeightMeasurement weightMeasurement);
}
