/*
 * A flight search row that also carries an alert request id, which the constructor leaves null.
 */
package com.obvavio.cclib.model;

public class FlightAlertRowItem extends FlightSearchRowItem {
	public String alertReqId;

	public FlightAlertRowItem(String carrierName, String flightCode, String carrierId, String startTime, String arrivalTime, String duration, String stops, String seatsAvl,
			Double price, String priceType) {
		super(carrierName, flightCode, carrierId, startTime, arrivalTime, duration, stops, seatsAvl, price, priceType);
	}
}
