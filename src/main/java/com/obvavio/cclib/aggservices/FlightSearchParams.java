/*
 * Plain holder for flight search inputs: flight and carrier, route, dates, type, class,
 * return-trip flag and passenger counts by age group. The empty constructor leaves strings null
 * and counts zero for setting field by field. The full constructor copies its thirteen arguments
 * in declaration order, so arguments of the same type must be passed carefully because a swap
 * still compiles.
 */
package com.obvavio.cclib.aggservices;

public class FlightSearchParams
{
    public String flightCode;
    public String carrierId;
    public String carrierName;
    public String origin;
    public String dest;
    public String onwardDate;
    public String returnDate;
    public String flightType;
    public boolean isReturnTrip;
    public String flightClass;
    public int adultsCount;
    public int kidsCount;
    public int infantsCount;

    public FlightSearchParams(){}

    public FlightSearchParams(final String _flightcode, final String _carrierId, final String _carrierName,
                              final String _origin, final String _dest, final String _onwardDate,
                              final String _returnDate, final String _flightType, final boolean _isReturnTrip,
                              final String _flightClass, final int _adultsCount, final int _kidsCount, final int _infantsCount)
    {
        this.flightCode = _flightcode;
        this.carrierId = _carrierId;
        this.carrierName = _carrierName;
        this.origin = _origin;
        this.dest = _dest;
        this.onwardDate = _onwardDate;
        this.returnDate = _returnDate;
        this.flightType = _flightType;
        this.isReturnTrip = _isReturnTrip;
        this.flightClass = _flightClass;
        this.adultsCount = _adultsCount;
        this.kidsCount = _kidsCount;
        this.infantsCount = _infantsCount;
    }
}
