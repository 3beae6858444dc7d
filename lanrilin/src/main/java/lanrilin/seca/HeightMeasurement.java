/*
 * Holds the data of one height reading: its value, unit, converted value, formatted text, time,
 * source device id and a set of status flags. It is handed to
 * HeightMeasurementListener.onMeasurementReceived. Every field is private and has only a plain
 * getter and setter, with no checks or conversions, so any consistency between the fields is up to
 * the code that fills them. Flags start false, deviceId and both floats start at 0, and the unit,
 * formatted text and time stay null until set.
 */
package lanrilin.seca;

import java.util.Calendar;

public class HeightMeasurement
{
    /**
     * Stays false unless a setter marks the reading as a usable height.
     */
    private boolean validHeight = false;
    private boolean periodicHeight = false;//Sends periodic height - during measurement
    private boolean userHasZeroActive = false; //if user zero or false zero active
    private boolean sensorModuleOn = false;
    private boolean negativeHeight = false;
    private boolean holdActive = false;
    /**
     * Marks that convertedMeasurement was derived from a reading in another unit; nothing here
     * ties it to the unit field.
     */
    private boolean convertedFromDifferentUnit = false;
    private int deviceId;
    /**
     * Text form of the reading; it is stored separately and never computed from measurement or
     * unit here.
     */
    private String formattedMeasurement;
    private float convertedMeasurement;
    /**
     * Set by the caller; null until setMeasurementTime is called.
     */
    private Calendar measurementTime;
    /**
     * Raw value in the unit held by the unit field; this class does no unit conversion itself.
     */
    private float measurement;
    private String unit;

    public boolean isConvertedFromDifferentUnit()
    {
        return convertedFromDifferentUnit;
    }

    public void setConvertedFromDifferentUnit(boolean convertedFromDifferentUnit)
    {
        this.convertedFromDifferentUnit = convertedFromDifferentUnit;
    }

    public Calendar getMeasurementTime()
    {
        return measurementTime;
    }

    public void setMeasurementTime(Calendar measurementTime)
    {
        this.measurementTime = measurementTime;
    }

    public int getDeviceId()
    {
        return deviceId;
    }

    public void setDeviceId(int deviceId)
    {
        this.deviceId = deviceId;
    }

    public float getMeasurement()
    {
        return measurement;
    }

    public void setMeasurement(float measurement)
    {
        this.measurement = measurement;
    }

    public String getUnit()
    {
        return unit;
    }

    public void setUnit(String unit)
    {
        this.unit = unit;
    }

    public boolean isValidHeight()
    {
        return validHeight;
    }

    public void setValidHeight(boolean validHeight)
    {
        this.validHeight = validHeight;
    }

    public boolean isPeriodicHeight()
    {
        return periodicHeight;
    }

    public void setPeriodicHeight(boolean periodicHeight)
    {
        this.periodicHeight = periodicHeight;
    }

    public boolean isUserHasZeroActive()
    {
        return userHasZeroActive;
    }

    public void setUserHasZeroActive(boolean userHasZeroActive)
    {
        this.userHasZeroActive = userHasZeroActive;
    }

    public boolean isSensorModuleOn()
    {
        return sensorModuleOn;
    }

    public void setSensorModuleOn(boolean sensorModuleOn)
    {
        this.sensorModuleOn = sensorModuleOn;
    }

    public boolean isNegativeHeight()
    {
        return negativeHeight;
    }

    public void setNegativeHeight(boolean negativeHeight)
    {
        this.negativeHeight = negativeHeight;
    }

    public boolean isHoldActive()
    {
        return holdActive;
    }

    public void setHoldActive(boolean holdActive)
    {
        this.holdActive = holdActive;
    }

    public String getFormattedMeasurement()
    {
        return formattedMeasurement;
    }

    public void setFormattedMeasurement(String formattedMeasurement)
    {
        this.formattedMeasurement = formattedMeasurement;
    }

    public float getConvertedMeasurement()
    {
        return convertedMeasurement;
    }

    public void setConvertedMeasurement(float convertedMeasurement)
    {
        this.convertedMeasurement = convertedMeasurement;
    }
}
