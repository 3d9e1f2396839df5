/*
 * A mutable holder for three values of independent types; the no-argument constructor leaves all
 * three null for the setters to fill.
 */
package unnamed;

public class Triple<T1, T2,T3> {
	
	 private T1 first;
	 private T2 second;
	 private T3 third;
		
	    public Triple(){
		}
	    public Triple(T1 first, T2 second,T3 third){
			super();
			this.first = first;
			this.second = second;
			this.third=third;
		}

	    public T1 getFirst() {
	        return first;
	    }
	    
		public void setFirst(T1 first) {
			this.first = first;
		}

		public T2 getSecond() {
			return second;
		}

		public void setSecond(T2 second) {
			this.second = second;
		}

		public T3 getThird() {
			return third;
		}

		public void setThird(T3 third) {
			this.third = third;
		}

		

}
