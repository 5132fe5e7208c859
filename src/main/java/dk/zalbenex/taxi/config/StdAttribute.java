package dk.zalbenex.taxi.config;

/**
 * The standard order attributes that Config.ATTRIBUTE_LIST offers.
 */
public enum StdAttribute {
	FourPeople, StationWagon, SixPeople, SevenPeople, EightPeople
}
