/*
 * Common type for grouping keys; every key must also be convertible to JSON.
 */
package com.tm.y.cache;

import json.JsonConvertible;

public interface CellKey extends JsonConvertible
{
}
