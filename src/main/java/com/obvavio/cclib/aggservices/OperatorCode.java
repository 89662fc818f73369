/*
 * Pairs an operator code with its display name; the empty constructor leaves both null.
 */
package com.obvavio.cclib.aggservices;

public class OperatorCode
{
    public String operator_code;
    public String operator_name;

    public OperatorCode(){}

    public OperatorCode(final String opr_code, final String opr_name)
    {
        this.operator_code = opr_code;
        this.operator_name = opr_name;
    }
}
