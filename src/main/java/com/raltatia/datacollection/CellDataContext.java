package com.raltatia.datacollection;

/**
 * The context cell readings are taken in, handed to the telephony provider and the cell records.
 */
public class CellDataContext {
}
