package lanrilin.seca;

/**
 * Listener called when SECA height meter posts new data.
 */
public interface HeightMeasurementListener
{
    /**
     * Method called when SECA height meter measured aka posted new height measurement data
     * @param heightMeasurement Object containing exact measured data
     */
    void onMeasurementReceived(HeightMeasurement heightMeasurement);
}
