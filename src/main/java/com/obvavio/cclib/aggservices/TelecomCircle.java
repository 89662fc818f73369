/*
 * A telecom circle code paired with its display name.
 */
package com.obvavio.cclib.aggservices;

public class TelecomCircle
{
    public String code;
    public String name;
}
