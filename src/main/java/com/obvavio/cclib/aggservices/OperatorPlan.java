/*
 * One operator plan with its amount and a UI selection flag.
 */
package com.obvavio.cclib.aggservices;

public class OperatorPlan
{
   public String plan_type;
   public String remark;
   public String talktime;
   public String validity;
   public Double amount;
   public boolean isSelected;
}
