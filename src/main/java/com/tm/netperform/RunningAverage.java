/*
 * Keeps a running sum and count so the mean of all added values is available at any time.
 */
package com.tm.netperform;

/**
 *  Class for keeping and calculating an online average
 *
 */
public class RunningAverage {

    private double sum = 0;
    private int count = 0;

    public void add(double val){
        sum += val;
        count++;
    }

    @Override
    public String toString(){
        return "Average{" +
                "sum=" + sum +
                ", count=" + count +
                ", avg=" + average() +
                '}';
    }

    public double average(){
        // Returns NaN before any value is added, instead of dividing by zero.
        return count > 0 ? sum / (count * 1.0) : Double.NaN;
    }
}
