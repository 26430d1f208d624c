/*
 * Wraps a cell identity as a grouping key whose equality and hash follow the wrapped BaseCell, so
 * items from the same cell fall into one bucket. The hash is computed once in the constructor and
 * cached, and writeJson emits the identity under "cellIdentity".
 */
package com.tm.y.cache;

import json.JsonObject;
import app.telephony.cell.BaseCell;

public class CellIdentityKey implements CellKey
{
    private final BaseCell cellIdentity;
    /**
     * Cached at construction, so it stays consistent only while the wrapped cell's own hashCode
     * does not change.
     */
    private final int hash;

    public CellIdentityKey(BaseCell identity)
    {
        cellIdentity = identity;
        hash = computeHash();
    }

    private int computeHash()
    {
        // A null identity hashes to 0 and, per equals, matches only another key wrapping null.
        return (cellIdentity != null ? cellIdentity.hashCode() : 0);
    }

    @Override
    public boolean equals(Object object)
    {
        if (this == object)
        {
            return true;
        }

        if (object == null || getClass() != object.getClass())
        {
            return false;
        }

        CellIdentityKey that = (CellIdentityKey) object;

        return (cellIdentity != null) ? cellIdentity.equals(that.cellIdentity) : that.cellIdentity == null;
    }

    @Override
    public int hashCode()
    {
        return this.hash;
    }

    @Override public void writeJson(JsonObject jsonObject)
    {
        jsonObject.putConvertible("cellIdentity", cellIdentity);
    }
}
