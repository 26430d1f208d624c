/*
 * Two-value holder with final fields that JsonObject uses for its ordered key-value entries, with
 * null-safe equality on both members.
 */
package json;

class Pair<F,S> {
	public final F first;
	public final S second;


	public Pair(F firstItem, S secondItem) {
		this.first = firstItem;
		this.second = secondItem;
	}


	public static <A,B> Pair<A,B> of(A anObject, B anotherObject){
		return new Pair<A,B>(anObject,anotherObject);
	}

	@Override
	public boolean equals(Object another){
		if (!(another instanceof Pair)){
			return false;
		}
		Pair pair = (Pair)another;
		return (pair.first == null ? this.first == null : pair.first.equals(this.first)) && (pair.second == null ? this.second == null : pair.second.equals(this.second));
	}

	@Override
	public int hashCode(){
		int hash = first == null ? 0 : first.hashCode();
		// XOR of the member hashes, so Pair(a, b) and Pair(b, a) share a hash; null members count
		// as 0.
		hash ^= (second == null ? 0 : second.hashCode());
		return hash;

	}

	public String toString(){
		return "Pair{" + first + " " + second + "}";
	}
}
