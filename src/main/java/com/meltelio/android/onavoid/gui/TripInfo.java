/*
 * Mutable holder of a trip's id and its earliest and latest dates; toString formats them using
 * Date's default text, and prints a null date as null.
 */
package com.meltelio.android.onavoid.gui;

import java.util.Date;

public class TripInfo {
   public long tripID;
   public Date minDate;
   public Date maxDate;

   public TripInfo(long tripID, Date minDate, Date maxDate){
        this.tripID = tripID;
        this.minDate = minDate;
        this.maxDate = maxDate;
    }

    @Override
    public String toString()
    {
        return String.format("tripID=%s, minDate='%s', maxDate='%s'", tripID, minDate, maxDate);
    }
}
