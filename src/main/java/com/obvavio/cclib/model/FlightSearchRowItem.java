/*
 * Holds one flight result row exactly as given to the constructor, with every value a display
 * string except the price. Only duration can change after construction, through setDuration.
 */
package com.obvavio.cclib.model;

public class FlightSearchRowItem {
	private String carrierName, flightCode, carrierId, startTime, arrTime, duration, stops, seatsAvl, priceType;
	private Double price;

	/**
	 * The arrivalTime argument is stored as arrTime and read back by getArrivalTime; price is a
	 * boxed Double, so a null passed here comes back unchanged from getPrice.
	 */
	public FlightSearchRowItem(String carrierName, String flightCode, String carrierId, String startTime, String arrivalTime, String duration, String stops, String seatsAvl,
			Double price, String priceType) {
		this.carrierName = carrierName;
		this.flightCode = flightCode;
		this.carrierId = carrierId;
		this.startTime = startTime;
		this.arrTime = arrivalTime;
		this.duration = duration;
		this.stops = stops;
		this.seatsAvl = seatsAvl;
		this.priceType = priceType;
		this.price = price;
	}

	public String getCarrierName() {
		return carrierName;
	}

	public String getFlightCode() {
		return flightCode;
	}

	public String getCarrierId() {
		return carrierId;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getArrivalTime() {
		return arrTime;
	}

	public String getDuration() {
		return duration;
	}

	/**
	 * The only setter here, so duration is the one field that can differ from the construction
	 * values.
	 */
	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getStops() {
		return stops;
	}
	
	public String getSeatsAvl() {
		return seatsAvl;
	}
	
	public Double getPrice() {
		return price;
	}
	
	public String getPriceType() {
		return priceType;
	}
}
