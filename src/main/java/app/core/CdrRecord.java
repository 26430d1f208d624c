/*
 * Holds one record: a timestamp, integer type and direction codes, and an integer value. The
 * fields are public, so setters and getters are not the only way to reach them. Equality and
 * hashing use only timestamp, type and direction, so records that differ just in value count as
 * equal and collide in hash sets and maps.
 */
package app.core;

public final class CdrRecord {
    
    public CdrRecord() {
    }

    public CdrRecord(long pTimestamp, int pType, int pDirection, int pValue) {
        super();
        timestamp = pTimestamp;
        type = pType;
        direction = pDirection;
        value = pValue;
    }

    /**
     * Leaves timestamp and value at zero.
     */
    public CdrRecord(int pType, int pDirection) {
        super();
        type = pType;
        direction = pDirection;
    }
    public long timestamp;
    public int type;
    public int direction;
    public int value;


    /**
     * @return the timestamp
     */
    public long getTimestamp() {
        return timestamp;
    }

    public int getType() {
        return type;
    }

    public int getDirection() {
        return direction;
    }

    public int getValue() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (other == null || getClass() != other.getClass())
            return false;

        CdrRecord that = (CdrRecord) other;

        if (timestamp != that.timestamp)
            return false;
        if (type != that.type)
            return false;

        return direction == that.direction;

    }

    @Override
    public int hashCode() {
        // Folds the 64-bit timestamp into an int by XOR of its high and low halves, then mixes in
        // type and direction with multiplier 31. Value is left out to stay consistent with equals.
        int result = (int) (timestamp ^ (timestamp >>> 32));
        result = 31 * result + type;
        result = 31 * result + direction;
        return result;
    }

    @Override
    public String toString() {
        return "CDRData{" +
                "ts=" + timestamp +
                ", type=" + type +
                ", dir=" + direction +
                ", value=" + value +
                '}';
    }

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public void setType(int type) {
		this.type = type;
	}
}
