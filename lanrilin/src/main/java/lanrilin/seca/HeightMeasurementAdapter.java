package lanrilin.seca;

/**
 * Adapter for the HeightMeasurementListener interface.
 */
public abstract class HeightMeasurementAdapter implements HeightMeasurementListener
{
    /**
     * Method called when SECA height meter measured aka posted new height measurement data
     * @param heightMeasurement Object containing exact measured data
     */
    @Override
    public void onMeasurementReceived(HeightMeasurement heightMeasurement)
    {

    }
}
