/*
 * Mutable holder for one weight reading as filled in by Seca's weight parser. It keeps the number
 * shown on the display, its display text, the kilogram value, the parse time, the source device
 * code and the status flags. Every flag starts false, and Seca's status parser only ever sets
 * flags to true.
 */
package lanrilin.seca;

import java.util.Calendar;

public class WeightMeasurement {
	/**
	 * Status flags taken from the reading's STATUS_1 byte; each stays false unless its bit was
	 * set.
	 */
	private boolean weightStable = false;
	private boolean lowBattery = false;
	private boolean holdActive = false;
	private boolean negativeValue = false;
	private boolean tareActive = false;
	private boolean valueMayNotBeUsed = false;
	private boolean temparatureDifferenceGreaterThan3Degress = false;
	private boolean zeroPointWhenScaleSwitchingOn = false;
	/**
	 * False for the kilogram display masks and true for pound, stone and ounce masks.
	 */
	private boolean convertedFromDifferentUnit = false;
	/**
	 * One of Seca's device type constants: PERSONAL_SCALE, MEASURING_ROD or BABY_SCALE.
	 */
	private int deviceId;
	private String formattedMeasurement;
	/**
	 * The kilogram value computed by Seca. It differs from measurement only when the display used
	 * pounds, stones or ounces.
	 */
	private float convertedMeasurement;
	private Calendar measurementTime;
	/**
	 * The number as read from the display in its own unit, e.g. 120.5 for "120.5 lbs"; for stone
	 * and pound-ounce masks only the larger unit is kept.
	 */
	private float measurement;
	
	public float getMeasurement() {
		return measurement;
	}
	public void setMeasurement(float measurement) {
		this.measurement = measurement;
	}
	public boolean isConvertedFromDifferentUnit() {
		return convertedFromDifferentUnit;
	}
	public void setConvertedFromDifferentUnit(boolean convertedFromDifferentUnit) {
		this.convertedFromDifferentUnit = convertedFromDifferentUnit;
	}
	public Calendar getMeasurementTime() {
		return measurementTime;
	}
	public void setMeasurementTime(Calendar measurementTime) {
		this.measurementTime = measurementTime;
	}
	public String getFormattedMeasurement() {
		return formattedMeasurement;
	}
	public void setFormattedMeasurement(String formattedMeasurement) {
		this.formattedMeasurement = formattedMeasurement;
	}
	public float getConvertedMeasurement() {
		return convertedMeasurement;
	}
	public void setConvertedMeasurement(float convertedMeasurement) {
		this.convertedMeasurement = convertedMeasurement;
	}
	public int getDeviceId() {
		return deviceId;
	}
	public void setDeviceId(int deviceId) {
		this.deviceId = deviceId;
	}
	public boolean isWeightStable() {
		return weightStable;
	}
	public void setWeightStable(boolean weightStable) {
		this.weightStable = weightStable;
	}
	public boolean isLowBattery() {
		return lowBattery;
	}
	public void setLowBattery(boolean lowBattery) {
		this.lowBattery = lowBattery;
	}
	public boolean isHoldActive() {
		return holdActive;
	}
	public void setHoldActive(boolean holdActive) {
		this.holdActive = holdActive;
	}
	public boolean isNegativeValue() {
		return negativeValue;
	}
	public void setNegativeValue(boolean negativeValue) {
		this.negativeValue = negativeValue;
	}
	public boolean isTareActive() {
		return tareActive;
	}
	public void setTareActive(boolean tareActive) {
		this.tareActive = tareActive;
	}
	public boolean isValueMayNotBeUsed() {
		return valueMayNotBeUsed;
	}
	public void setValueMayNotBeUsed(boolean valueMayNotBeUsed) {
		this.valueMayNotBeUsed = valueMayNotBeUsed;
	}
	public boolean isTemparatureDifferenceGreaterThan3Degress() {
		return temparatureDifferenceGreaterThan3Degress;
	}
	public void setTemparatureDifferenceGreaterThan3Degress(boolean temparatureDifferenceGreaterThan3Degress) {
		this.temparatureDifferenceGreaterThan3Degress = temparatureDifferenceGreaterThan3Degress;
	}
	public boolean isZeroPointWhenScaleSwitchingOn() {
		return zeroPointWhenScaleSwitchingOn;
	}
	public void setZeroPointWhenScaleSwitchingOn(boolean zeroPointWhenScaleSwitchingOn) {
		this.zeroPointWhenScaleSwitchingOn = zeroPointWhenScaleSwitchingOn;
	}
}
