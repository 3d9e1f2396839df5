/*
 * A mutable key/value pair whose natural ordering compares keys in reverse, so sorting puts the
 * largest key first.
 */
package unnamed;

public class Pair<T1 extends Comparable<T1>, T2> implements Comparable
{
    private T1 key;
    private T2 value;

    public Pair(T1 key, T2 value) {
        this.key = key;
        this.value = value;
    }
    
    public T1 getKey() {
        return key;
    }
    
	public void setKey(T1 key) {
		this.key = key;
	}

	public T2 getValue() {
		return value;
	}

	public void setValue(T2 value) {
		this.value = value;
	}

	public int compareKeys(Pair<T1, T2> p) {
        // The other pair's key is compared with this one, e.g. keys 1 and 3 sort as 3, 1.
        return p.getKey().compareTo(this.getKey());
    }
    
    @Override
    public int compareTo(Object obj) {
        return compareKeys((Pair<T1, T2>) obj);
    }
}
