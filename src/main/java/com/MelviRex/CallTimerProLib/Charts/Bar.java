package com.MelviRex.CallTimerProLib.Charts;

/**
 * One column of a bar chart: the usage it stands for.
 */
public class Bar {
    public double value;

    public Bar(double value) {
        this.value = value;
    }
}
